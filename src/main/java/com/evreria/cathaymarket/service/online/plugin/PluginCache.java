/*
 * Serves a file from under the cache path to the embedded HTTP server. It reads from the local
 * cache directory when MktServer reports the USB link alive, and otherwise from the SMB root
 * passed in. In both branches the uri is appended to the base, the canonical path must stay inside
 * that base, and the target must exist as a regular file. The body is streamed as text/html with
 * Content-Length and Accept-Ranges headers. A miss or an IOException returns null.
 */
package com.evreria.cathaymarket.service.online.plugin;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.online.NanoHTTPD;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class PluginCache implements WebServerPlugin {

	@Override
	public String getPath() {
		return "cache";
	}
	
	@Override
	public NanoHTTPD.Response serve(String uri, Map<String, String> headers, Map<String, String> parms, final SmbFile rootDir) {
		NanoHTTPD.Response resp404 = null;
		try
		{
			if (MktServer.getInstance().isUSBAlive) {		
				File file = new File(MktConst.instance().CACHE_DIR + File.separator + uri);
				// The separator added to the prefix rejects siblings that share the base name as a
				// prefix; with base cache, a path resolving into cache2/x fails the check.
				if (file.getCanonicalPath().startsWith(MktConst.instance().CACHE_DIR.getCanonicalPath() + File.separator) && file.exists() && file.isFile()) {
					final long xx = file.length();
					// available() is overridden to report the full file length, truncated to int,
					// from the start instead of whatever the stream itself reports.
					final NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/html", new FileInputStream(file) {
						@Override
						public int available() throws IOException {
							return (int)xx;
						}
					});
					resp.addHeader("Content-Length", "" + file.length());
					resp.addHeader("Accept-Ranges", "bytes");
					return resp;
				}
				return resp404;
			} else {	
				// The same containment, existence and regular-file checks as the local branch,
				// applied to the SMB share.
				SmbFile f = new SmbFile(rootDir.toString() + uri);
				if (f.getCanonicalPath().startsWith(rootDir.getCanonicalPath()) && f.exists() && f.isFile()) {
					final long xx = f.length();
					final NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/html", new  SmbFileInputStream(f) {
						@Override
						public int available() throws IOException {
							return (int)xx;
						}
					});
					resp.addHeader("Content-Length", "" + f.length());
					resp.addHeader("Accept-Ranges", "bytes");
					return resp;
				}
			}
		}
		catch ( IOException  ioe )
		{
			ioe.printStackTrace();
		}
		return resp404;
	}

}

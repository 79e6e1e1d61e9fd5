package com.evreria.cathaymarket.service.online;

import com.evreria.cathaymarket.service.online.plugin.PluginCache;
import com.evreria.cathaymarket.service.online.plugin.WebServerPlugin;
import com.evreria.cathaymarket.util.MktConst;

import jcifs.smb.SmbFile;

/**
 * 本机的http服务(端口LOCAL_HTTP_PORT)，/cache/下的路径交给PluginCache(USB缓存目录或SMB根目录)
 */
public class MktHttpServer extends NanoHTTPD {
	private static MktHttpServer mInstance = null;
	private final WebServerPlugin mCache = new PluginCache();
	private SmbFile mSmbRootDir = null;

	private MktHttpServer() {
		super(MktConst.instance().LOCAL_HTTP_PORT);
	}

	public static synchronized MktHttpServer instance() {
		if (mInstance == null)
			mInstance = new MktHttpServer();
		return mInstance;
	}

	public void setSmbRootDir(SmbFile rootDir) {
		mSmbRootDir = rootDir;
	}

	@Override
	public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
		String prefix = "/" + mCache.getPath() + "/";
		String uri = session.getUri();
		fi.iki.elonen.NanoHTTPD.Response resp = null;
		if (uri.startsWith(prefix)) {
			resp = mCache.serve(uri.substring(prefix.length()), session.getHeaders(), session.getParms(), mSmbRootDir);
		}
		if (resp == null) {
			resp = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
		return resp;
	}
}

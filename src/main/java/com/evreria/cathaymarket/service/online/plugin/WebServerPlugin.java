/*
 * Contract for web-server route handlers: getPath gives the path segment handled, and serve builds
 * the response from the uri, the request data and the SMB root.
 */
package com.evreria.cathaymarket.service.online.plugin;

import com.evreria.cathaymarket.service.online.NanoHTTPD;

import java.util.Map;

import jcifs.smb.SmbFile;

public interface WebServerPlugin {

	String getPath();
	
	NanoHTTPD.Response serve(String uri, Map<String, String> headers, Map<String, String> parms, final SmbFile rootDir);

}

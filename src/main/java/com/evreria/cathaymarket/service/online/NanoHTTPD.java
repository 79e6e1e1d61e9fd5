package com.evreria.cathaymarket.service.online;

import java.io.IOException;
import java.io.InputStream;

/**
 * org.nanohttpd 2.3.1之上的适配：插件以三参数构造Response(长度取自InputStream.available())，
 * 并自行设置Content-Length，所以不做gzip编码
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(int port) {
		super(port);
	}

	@Override
	protected boolean useGzipWhenAccepted(fi.iki.elonen.NanoHTTPD.Response r) {
		return false;
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
		public Response(IStatus status, String mimeType, InputStream data) throws IOException {
			super(status, mimeType, data, data.available());
		}
	}
}

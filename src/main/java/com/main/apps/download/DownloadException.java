package com.main.apps.download;

/**
 * 下载失败：code 1 取消，6 读写错误，7 HTTP 状态错误(httpCode)；partialLength 为失败时已下载的字节数
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;
	private long partialLength;
	private int code;

	public DownloadException(String msg, long partialLength, int code, int httpCode) {
		super(msg);
		this.partialLength = partialLength;
		this.code = code;
	}

	public DownloadException(String msg, long partialLength, int code) {
		this(msg, partialLength, code, 0);
	}

	public DownloadException(int code, String msg) {
		this(msg, 0L, code, 0);
	}

	public DownloadException(String msg, long partialLength) {
		this(msg, partialLength, 0, 0);
	}

	public long getPartialLength() {
		return partialLength;
	}

	public int getCode() {
		return code;
	}
}

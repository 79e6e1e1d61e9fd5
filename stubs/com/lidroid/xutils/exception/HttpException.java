/* Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served by Maven Central: only the members this
 * project calls. The failure of an HTTP request. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }

    /** the HTTP status, or 0 when no answer came */
    public int getExceptionCode() {
        return exceptionCode;
    }
}

/* Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served by Maven Central: only the members this
 * project calls. */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}

/* Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served by Maven Central: only the members this
 * project calls. Its methods are called on the main thread. */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** progress of a download (total > 0) */
    public void onLoading(long total, long current, boolean isUploading) {
    }
}

// Stand-in replacement for xUtils 2's HTTP request callback, written for this project.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Both methods are called on the main thread. */
public abstract class RequestCallBack<T> {
    /**
     * No onStart or onLoading here, unlike xUtils.
     */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}

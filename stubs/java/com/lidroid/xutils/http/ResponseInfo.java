// Stand-in replacement for xUtils 2's HTTP response holder, written for this project.
package com.lidroid.xutils.http;

/**
 * Only the body here; xUtils also carries the status code and headers.
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

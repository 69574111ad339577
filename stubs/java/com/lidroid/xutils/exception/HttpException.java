// Stand-in replacement for xUtils 2's HTTP exception, written for this project.
package com.lidroid.xutils.exception;

/**
 * No exception code here, unlike xUtils, which carries the HTTP status.
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}

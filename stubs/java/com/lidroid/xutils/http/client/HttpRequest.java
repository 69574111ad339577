// Stand-in replacement for xUtils 2's HttpRequest (only its method enum), written for this project.
package com.lidroid.xutils.http.client;

public final class HttpRequest {
    private HttpRequest() {
    }

    /**
     * Only POST here; xUtils also has GET, PUT, DELETE and others.
     */
    public enum HttpMethod { POST }
}

// Stand-in replacement for xUtils 2's HttpUtils (form POST over HttpURLConnection), written for this project.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private static final int CONNECT_TIMEOUT = 15000;

    private String charset = "UTF-8";
    private int retryCount = 3;
    private int threadPoolSize = 3;
    private int soTimeout = 15000;
    // Stored only: xUtils applies these to cached GET text, and this stand-in only sends POST.
    private int httpCacheSize;
    private long defaultHttpCacheExpiry;
    private ExecutorService executor;

    public HttpUtils configHttpCacheSize(int httpCacheSize) {
        this.httpCacheSize = httpCacheSize;
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long defaultExpiry) {
        this.defaultHttpCacheExpiry = defaultExpiry;
        return this;
    }

    public HttpUtils configResponseTextCharset(String charsetName) {
        this.charset = charsetName;
        return this;
    }

    /** Number of retries after a failed (IOException) attempt. */
    public HttpUtils configRequestRetryCount(int count) {
        this.retryCount = Math.max(0, count);
        return this;
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        threadPoolSize = Math.max(1, size);
        return this;
    }

    /** Read timeout in milliseconds. */
    public HttpUtils configSoTimeout(int timeout) {
        this.soTimeout = timeout;
        return this;
    }

    /**
     * Sends the body parameters in the background (multipart/form-data when one is a File, else
     * url-encoded UTF-8) and calls back on the main thread: onSuccess for a 2xx status, else onFailure.
     */
    public void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        List<Map.Entry<String, Object>> body = params == null ? List.of() : List.copyOf(params.getBodyParams());
        String charsetName = charset;
        int attempts = retryCount + 1;
        int readTimeout = soTimeout;
        executor().execute(() -> {
            HttpException error;
            try {
                boolean hasFile = body.stream().anyMatch(p -> p.getValue() instanceof File);
                String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
                byte[] data = hasFile ? multipart(body, boundary) : urlEncoded(body);
                String contentType = hasFile ? "multipart/form-data; boundary=" + boundary
                        : "application/x-www-form-urlencoded; charset=UTF-8";
                HttpURLConnection conn = null;
                for (int attempt = 1; ; attempt++) {
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestMethod(method.name());
                        conn.setConnectTimeout(CONNECT_TIMEOUT);
                        conn.setReadTimeout(readTimeout);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", contentType);
                        conn.setFixedLengthStreamingMode(data.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(data);
                        }
                        int code = conn.getResponseCode();
                        if (code / 100 == 2) {
                            String text;
                            try (InputStream in = conn.getInputStream()) {
                                text = new String(in.readAllBytes(), Charset.forName(charsetName));
                            }
                            onMain(() -> callBack.onSuccess(new ResponseInfo<>(text)));
                            return;
                        }
                        String reason = conn.getResponseMessage();
                        error = new HttpException("HTTP " + code + (reason == null ? "" : " " + reason));
                        break;
                    } catch (IOException e) {
                        if (attempt >= attempts) {
                            throw e;
                        }
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            } catch (Exception e) {
                error = new HttpException(e);
            }
            HttpException failure = error;
            onMain(() -> callBack.onFailure(failure, failure.getMessage()));
        });
    }

    private static byte[] urlEncoded(List<Map.Entry<String, Object>> body) throws IOException {
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, Object> p : body) {
            form.add(URLEncoder.encode(p.getKey(), "UTF-8") + "=" + URLEncoder.encode((String) p.getValue(), "UTF-8"));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] multipart(List<Map.Entry<String, Object>> body, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> p : body) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(p.getKey()) + "\"";
            byte[] content;
            if (p.getValue() instanceof File file) {
                content = Files.readAllBytes(file.toPath()); // an unreadable file fails the request
                head += "; filename=\"" + quote(file.getName()) + "\"\r\nContent-Type: application/octet-stream";
            } else {
                content = ((String) p.getValue()).getBytes(StandardCharsets.UTF_8);
                head += "\r\nContent-Type: text/plain; charset=UTF-8";
            }
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String quote(String s) {
        return s.replace("\"", "%22").replace("\r", " ").replace("\n", " ");
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            // The pool is built on the first send with the size set at that moment. Later calls to
            // configRequestThreadPoolSize change nothing, unlike xUtils, which resizes its shared
            // pool.
            executor = Executors.newFixedThreadPool(threadPoolSize, r -> {
                Thread t = new Thread(r, "HttpUtils");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

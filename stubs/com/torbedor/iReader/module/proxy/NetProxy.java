// Stand-in for the host's network service: real HTTP with HttpURLConnection off the main thread.
// Answers reach the listener on the main thread, as event 10 with the response headers (lower-case
// keys), then 5 with the body string; a failure is event 0.
package com.torbedor.iReader.module.proxy;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.module.idriver.net.IHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NetProxy {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final AtomicInteger CHANNELS = new AtomicInteger();
    private static final Map<Integer, IHttpListener> LIVE = new ConcurrentHashMap<>();

    public enum CacheMode {
        NET_ONLY(0);

        private final int type;

        CacheMode(int type) {
            this.type = type;
        }

        public int getRequstType() {
            return type;
        }
    }

    public void getUrlString(String url, Map<String, String> params, IHttpListener listener) {
        request(url, params, listener);
    }

    /** Returns the request's channel, which cancelHttpChannel takes. */
    public int getUrlString(String url, Map<String, String> params, int requestType, IHttpListener listener) {
        return request(url, params, listener);
    }

    public void onPost(String url, Map<String, String> params, IHttpListener listener) {
        request(url, params == null ? new HashMap<String, String>() : params, listener);
    }

    public void addSignParam(Map<String, String> params) {
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    /** Adds the host's common parameter: the signed-in user. */
    public String appendURLParamNoSign(String url) {
        return url + (url.contains("?") ? "&" : "?") + "usr=" + Uri.encode(new AccountProxy().getUserName());
    }

    /** A cancelled request's answer never reaches its listener. */
    public void cancelHttpChannel(int channel) {
        LIVE.remove(channel);
    }

    /** Without params a GET; with params a POST of them as a form. */
    private int request(final String url, final Map<String, String> params, final IHttpListener listener) {
        final int channel = CHANNELS.incrementAndGet();
        LIVE.put(channel, listener);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> headers = new HashMap<>();
                String body;
                int what = 5;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (params != null) {
                        Uri.Builder form = new Uri.Builder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            form.appendQueryParameter(entry.getKey(), entry.getValue());
                        }
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
                        out.close();
                    }
                    for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                            headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                        }
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                    in.close();
                    body = bytes.toString("UTF-8");
                } catch (Exception e) {
                    what = 0;
                    body = e.toString();
                }
                final int event = what;
                final String result = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (LIVE.remove(channel) == null) {
                            return;
                        }
                        if (event == 5) {
                            listener.onHttpEvent(10, headers);
                        }
                        listener.onHttpEvent(event, result);
                    }
                });
            }
        });
        return channel;
    }
}

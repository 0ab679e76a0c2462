// Stand-in for the reading app's server (it can't be had here): a small working server on
// 127.0.0.1 for the plug-in's calls. It keeps pendants per book from a JSON data file
//   {"expire": seconds, "books": {"<bookId>": [pendant, ...]}}
// and really records claims, deletions and voucher awards. Image names in the data (icon, pic,
// imageIcon, imagePic) that are not URLs are served from the data file's folder under /files/.
package com.torbedor.iReader.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadingServer implements HttpHandler {
    private static final String[] IMAGE_KEYS = {"icon", "pic", "imageIcon", "imagePic"};

    private final HttpServer mServer;
    private File mFolder;
    private long mExpire;
    private final Map<String, JSONArray> mBooks = new HashMap<>();
    private final Set<String> mClaims = new HashSet<>();
    private final Set<String> mAwards = new HashSet<>();
    private final List<String> mRequests = new ArrayList<>();

    private ReadingServer(int port) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Starts on the port (0: any free one). */
    public static ReadingServer start(int port) throws Exception {
        return new ReadingServer(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Replaces all state with the data file's pendants. */
    public synchronized void load(File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        mFolder = dataFile.getAbsoluteFile().getParentFile();
        mExpire = data.optLong("expire", 8 * 3600);
        mBooks.clear();
        mClaims.clear();
        mAwards.clear();
        mRequests.clear();
        JSONObject books = data.optJSONObject("books");
        if (books != null) {
            for (java.util.Iterator<String> it = books.keys(); it.hasNext(); ) {
                String bookId = it.next();
                mBooks.put(bookId, books.getJSONArray(bookId));
            }
        }
    }

    /** Each request so far: its path, then its query and form parameters. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File file = new File(mFolder, new File(path.substring(7)).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], "image/png");
                return;
            }
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            JSONObject answer;
            synchronized (this) {
                mRequests.add(path + " " + params);
                answer = answer(path, params, "http://127.0.0.1:" + getPort() + "/files/");
            }
            if (answer == null) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, answer.toString().getBytes("UTF-8"), "application/json");
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> params, String fileBase) throws Exception {
        String usr = String.valueOf(params.get("usr"));
        JSONArray book = mBooks.get(params.get("bookId"));
        if (path.endsWith("/shelf/giftExpire")) {
            JSONArray list = new JSONArray();
            for (int i = 0; book != null && i < book.length(); i++) {
                JSONObject pendant = new JSONObject(book.getJSONObject(i).toString());
                if (mClaims.contains(usr + "/" + pendant.optLong("id"))) {
                    continue;
                }
                for (String key : IMAGE_KEYS) {
                    String name = pendant.optString(key);
                    if (!name.isEmpty() && !name.contains("://")) {
                        pendant.put(key, fileBase + name);
                    }
                }
                list.put(pendant);
            }
            return code("0").put("body", new JSONObject().put("expire", mExpire).put("list", list));
        } else if (path.endsWith("/shelf/drawGift")) {
            String claim = usr + "/" + params.get("actIds");
            if (indexOf(book, params.get("actIds")) < 0) {
                return code("30001").put("msg", "活动不存在");
            } else if (!mClaims.add(claim)) {
                return code("32981").put("msg", "已经领取过了");
            }
            return code("0");
        } else if (path.endsWith("/shelf/deleteDataGift")) {
            for (String id : String.valueOf(params.get("pendantId")).split(",")) {
                int index = indexOf(book, id);
                if (index >= 0) {
                    book.remove(index);
                }
            }
            return code("0");
        } else if (path.endsWith("/apk/android/report")) {
            boolean awarded = mAwards.add(usr + "/" + params.get("appID"));
            return code("0").put("body", new JSONObject().put("isAwarded", awarded));
        }
        return null;
    }

    private static JSONObject code(String code) throws Exception {
        return new JSONObject().put("code", code);
    }

    private static int indexOf(JSONArray book, String id) {
        for (int i = 0; book != null && i < book.length(); i++) {
            if (String.valueOf(book.optJSONObject(i).optLong("id")).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static void parse(String query, Map<String, String> params) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

/*
 * Stand-in for the shop's HTTP API, which can't be had here: a small working server on 127.0.0.1
 * that answers the app's endpoints from a live JSON state (`data`, loaded from apiserver/seed.json:
 * "android" versions, "products", "stores", "orders" with their claims in "ordersafe").
 * Every endpoint answers {"success", "msg", "data"}:
 *   newestVersion, searchStore, storeById, searchOrder, orderById, addOrder, editOrder,
 *   addOrderSafe, editOrderSafe (form-encoded body or query params),
 *   uploadImage, uploadVideo (multipart/form-data: fields, then one file part).
 * It also serves GET /files/<name> (seeded images from the class path, uploaded files from a temp
 * dir) and GET /apk/<name> (generated APK bytes, streamed slowly so a download takes about 1 s).
 * Relative references in the state ("files/x.png", "apk/x.apk") are answered as absolute URLs.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request comes through handle. Paths under files/ and apk/ are streamed directly. Any other
 * path is treated as an endpoint name: its query and body params are parsed, then api runs while
 * holding data's lock. Endpoint logic therefore runs one request at a time, while file and APK
 * transfers overlap on the executor's threads.
 */
public class ApiServer implements HttpHandler {

    /**
     * 256 KiB sent in 16 KiB chunks gives 16 chunks with 15 pauses of 66 ms between them, about
     * 990 ms in all, so a download takes roughly one second.
     */
    static final int APK_SIZE = 256 * 1024, APK_CHUNK = 16 * 1024, APK_PAUSE_MS = 66;
    /**
     * addOrder and editOrder reject a request that lacks any of these, or has one that is blank.
     * They then copy every one into the order, overwriting the old values on an edit.
     */
    static final String[] ORDER_FIELDS = {"client_name", "client_tel", "tel_imei", "phone_info", "idcard_no",
            "idcard_zm", "idcard_fm", "phone_image_1", "phone_image_2", "phone_image_3", "phone_image_imei", "phone_video"};
    /**
     * Claims require a subset of ORDER_FIELDS: one phone photo only, and no IMEI photo.
     */
    static final String[] CLAIM_FIELDS = {"client_name", "client_tel", "tel_imei", "phone_info", "idcard_no",
            "idcard_zm", "idcard_fm", "phone_image_1", "phone_video"};
    /**
     * Display names used only by failMissing; a key that is not listed here is shown as itself.
     */
    static final Map<String, String> LABELS = Map.ofEntries(Map.entry("id", "编号"), Map.entry("order_id", "订单编号"),
            Map.entry("product_id", "商品编号"), Map.entry("client_name", "姓名"), Map.entry("client_tel", "手机号"),
            Map.entry("tel_imei", "手机串号"), Map.entry("phone_info", "手机型号"), Map.entry("idcard_no", "身份证号码"),
            Map.entry("idcard_zm", "身份证正面照"), Map.entry("idcard_fm", "身份证背面照"),
            Map.entry("phone_image_1", "手机照片1"), Map.entry("phone_image_2", "手机照片2"),
            Map.entry("phone_image_3", "手机照片3"), Map.entry("phone_image_imei", "手机串号照片"),
            Map.entry("phone_video", "手机外观视频"));

    /** The live state; requests read and change it under its lock. */
    public final JSONObject data;
    /** How long an APK download waits before its headers (and so its length) are sent. */
    public volatile long apkHeaderDelayMs;
    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * A fresh temp directory per instance; stop empties it and then deletes it.
     */
    private final Path uploadDir;
    /**
     * Changed only inside api, which runs under data's lock, so two uploads never get the same
     * stored name.
     */
    private int uploads;

    /**
     * Each instance parses its own copy of seed.json, so two servers in one JVM never share orders
     * or uploads.
     */
    private ApiServer(HttpServer server, ExecutorService executor) throws IOException, JSONException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        this.server = server;
        this.executor = executor;
        uploadDir = Files.createTempDirectory("apiserver");
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) {
        try {
            // A backlog of 0 lets HttpServer use the system default. Port 0 makes the OS pick a
            // port, which baseUrl later reads back.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            // Daemon threads, so a slow APK download never blocks other requests or the JVM's exit.
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "apiserver");
                t.setDaemon(true);
                return t;
            });
            ApiServer api = new ApiServer(http, executor);
            // A single context at "/" sends every path to handle, which does all the routing
            // itself.
            http.createContext("/", api);
            http.setExecutor(executor);
            http.start();
            return api;
        } catch (IOException | JSONException e) {
            // Checked failures are rethrown unchecked, so start either returns a running server or
            // throws.
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        // The port is read from the bound socket, so it is correct even when start was given 0.
        // Every absolute URL and the APK name check are built from this.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // The server stops first, so no new exchange starts. shutdownNow then interrupts the
        // workers, which ends a sleeping APK download. The uploads are deleted last, because a
        // directory can only be deleted once it is empty.
        server.stop(0);
        executor.shutdownNow();
        File[] files = uploadDir.toFile().listFiles();
        if (files != null) for (File f : files) f.delete();
        uploadDir.toFile().delete();
    }

    public static void main(String[] args) throws InterruptedException {
        // The port comes from the first argument, or 8090 if none is given.
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.out.println(api.baseUrl());
        // Joining its own thread blocks main forever; the shutdown hook stops the server when the
        // JVM exits.
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // The leading slash is dropped, so "/searchOrder" becomes the endpoint name
            // "searchOrder"; "files/" is the 6 characters cut below.
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring(6));
                return;
            }
            if (path.startsWith("apk/")) {
                // The whole "apk/..." path is passed on because serveApk compares full URLs.
                serveApk(ex, path);
                return;
            }
            Map<String, String> params = new HashMap<>();
            // Query params go in first, so a body field with the same name replaces them.
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map.Entry<String, byte[]> file = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                // The boundary is the text after "boundary=" (9 characters). For example,
                // "multipart/form-data; boundary=XyZ" gives "XyZ".
                file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject answer;
            synchronized (data) {
                // This lock also guards the uploads counter and every read of the orders, products
                // and stores.
                answer = api(path, params, file);
            }
            // Only an unknown endpoint gives 404. A known endpoint answers 200 even when it fails,
            // with success false in the body.
            send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8",
                    (answer == null ? fail("未知接口") : answer).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any exception, such as a bad percent escape in the form or a malformed state,
            // becomes a 500 response with the exception text as msg.
            send(ex, 500, "application/json; charset=utf-8", fail(e.toString()).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one endpoint, or null for an unknown name. */
    private JSONObject api(String name, Map<String, String> p, Map.Entry<String, byte[]> file) throws JSONException, IOException {
        // The orders array is read once here. addOrder replaces it through prepend but returns
        // straight away, so the old reference is never used after that.
        JSONArray orders = data.getJSONArray("orders");
        String missing;
        switch (name) {
            case "newestVersion":
                return ok("获取成功", new JSONObject().put("android", data.getJSONArray("android")));
            case "searchStore": {
                // With no keyword, contains("") is true for every store, so all stores are listed.
                String keyword = p.getOrDefault("keyword", "");
                JSONArray stores = data.getJSONArray("stores"), list = new JSONArray();
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject s = stores.getJSONObject(i);
                    if (s.optString("name").contains(keyword) || s.optString("address").contains(keyword)) list.put(s);
                }
                return ok("查询成功", new JSONObject().put("total", list.length()).put("list", list));
            }
            case "storeById": {
                if ((missing = missing(p, "id")) != null) return failMissing(missing);
                JSONObject store = find(data.getJSONArray("stores"), p.get("id"));
                return store == null ? fail("店铺不存在") : ok("查询成功", store);
            }
            case "searchOrder": {
                // Both params are required. The ID card number is matched ignoring case and the
                // name exactly; only the request values are trimmed, not the stored ones.
                if ((missing = missing(p, "idcard_no", "client_name")) != null) return failMissing(missing);
                JSONArray list = new JSONArray();
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (o.optString("idcard_no").equalsIgnoreCase(p.get("idcard_no").trim())
                            && o.optString("client_name").equals(p.get("client_name").trim())) list.put(o);
                }
                return ok("查询成功", new JSONObject().put("total", list.length()).put("list", list));
            }
            case "orderById": {
                if ((missing = missing(p, "id")) != null) return failMissing(missing);
                JSONObject order = find(orders, p.get("id"));
                return order == null ? fail("订单不存在") : ok("查询成功", order);
            }
            case "addOrder": {
                // product_id is checked before the order fields, so when it is absent it is the
                // key reported.
                if ((missing = missing(p, "product_id")) != null || (missing = missing(p, ORDER_FIELDS)) != null)
                    return failMissing(missing);
                JSONObject product = find(data.getJSONArray("products"), p.get("product_id"));
                if (product == null) return fail("商品不存在");
                // The new id is the largest numeric id plus one: ids "3" and "7" give "8". Ids are
                // stored as strings.
                JSONObject order = new JSONObject().put("id", String.valueOf(maxId(orders) + 1))
                        .put("product_id", product.optString("id")).put("store_id", p.getOrDefault("store_id", ""))
                        .put("user_id", p.getOrDefault("user_id", "")).put("is_pass", "wait");
                copy(p, order, ORDER_FIELDS);
                // Price, image and use_day are copied from the product when the order is made, so
                // later product edits don't reach it. use_day is 0 when the product has none.
                order.put("main_img", product.opt("main_img")).put("price", product.opt("price"))
                        .put("sale_price", product.opt("sale_price")).put("created_time", now())
                        .put("use_day", product.optInt("use_day")).put("ordersafe", new JSONArray());
                prepend(data, "orders", order);
                return ok("提交成功", order);
            }
            case "editOrder": {
                if ((missing = missing(p, "id")) != null || (missing = missing(p, ORDER_FIELDS)) != null)
                    return failMissing(missing);
                JSONObject order = find(orders, p.get("id"));
                if (order == null) return fail("订单不存在");
                copy(p, order, ORDER_FIELDS);
                // user_id is replaced only when a non-blank one is sent; otherwise the old one
                // stays.
                if (missing(p, "user_id") == null) order.put("user_id", p.get("user_id"));
                // Any edit sends the order back to review.
                order.put("is_pass", "wait");
                return ok("提交成功", order);
            }
            case "addOrderSafe": {
                if ((missing = missing(p, "order_id")) != null || (missing = missing(p, CLAIM_FIELDS)) != null)
                    return failMissing(missing);
                JSONObject order = find(orders, p.get("order_id"));
                if (order == null) return fail("订单不存在");
                // Claim ids are unique across all orders: the largest id in every order's
                // ordersafe, plus one; with no claims anywhere, the first is "1".
                long maxClaim = 0;
                for (int i = 0; i < orders.length(); i++)
                    maxClaim = Math.max(maxClaim, maxId(orders.getJSONObject(i).optJSONArray("ordersafe")));
                JSONObject claim = new JSONObject().put("id", String.valueOf(maxClaim + 1)).put("order_id", order.optString("id"))
                        .put("user_id", missing(p, "user_id") == null ? p.get("user_id") : order.optString("user_id"))
                        .put("product_id", order.optString("product_id")).put("store_id", order.optString("store_id"));
                copy(p, claim, CLAIM_FIELDS);
                claim.put("is_pass", "wait").put("created_time", now());
                prepend(order, "ordersafe", claim);
                return ok("提交成功", claim);
            }
            case "editOrderSafe": {
                if ((missing = missing(p, "id")) != null || (missing = missing(p, CLAIM_FIELDS)) != null)
                    return failMissing(missing);
                JSONObject claim = null;
                // Each order's claims are searched in turn, stopping at the first claim whose id
                // matches.
                for (int i = 0; i < orders.length() && claim == null; i++)
                    claim = find(orders.getJSONObject(i).optJSONArray("ordersafe"), p.get("id"));
                if (claim == null) return fail("报修记录不存在");
                copy(p, claim, CLAIM_FIELDS);
                if (missing(p, "user_id") == null) claim.put("user_id", p.get("user_id"));
                claim.put("is_pass", "wait");
                return ok("提交成功", claim);
            }
            case "uploadImage":
            case "uploadVideo": {
                if (file == null) return fail("请选择要上传的文件");
                // The lazy prefix leaves the last dot-extension to the optional group: "a.tar.gz"
                // gives ".gz", "photo.jpg" gives ".jpg", and "noext" or "x.jp-g" give "".
                String ext = file.getKey().replaceAll("^.*?(\\.[A-Za-z0-9]+)?$", "$1");
                // The counter is incremented before use, so the first upload is stored as upload1
                // plus its extension.
                String stored = "upload" + (++uploads) + ext;
                Files.write(uploadDir.resolve(stored), file.getValue());
                // The URL is returned relative; ok makes it absolute, and serveFile finds the file
                // in uploadDir.
                return ok("上传成功", new JSONObject().put("url", "files/" + stored));
            }
            default:
                return null;
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = null;
        // Only a flat name with no slash or ".." is looked up, so reads stay within uploadDir or
        // the files/ resource folder; an empty name gives 404.
        if (!name.isEmpty() && !name.contains("/") && !name.contains("..")) {
            Path uploaded = uploadDir.resolve(name);
            // An upload shadows a seeded resource of the same name.
            if (Files.isRegularFile(uploaded)) {
                bytes = Files.readAllBytes(uploaded);
            } else {
                try (InputStream in = ApiServer.class.getResourceAsStream("files/" + name)) {
                    if (in != null) bytes = in.readAllBytes();
                }
            }
        }
        if (bytes == null) {
            send(ex, 404, "application/json; charset=utf-8", fail("文件不存在").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The content type comes from the extension alone; anything else is sent as octet-stream.
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    /** Streams APK_SIZE generated bytes in chunks with a pause between them, if a version names this path. */
    private void serveApk(HttpExchange ex, String path) throws IOException, JSONException {
        boolean named = false;
        // The versions are read under the lock, like every other access to data.
        synchronized (data) {
            JSONArray versions = data.getJSONArray("android");
            for (int i = 0; i < versions.length(); i++)
                named |= (baseUrl() + path).equals(absolute(null, versions.getJSONObject(i).optString("download_url")));
        }
        if (!named) {
            send(ex, 404, "application/json; charset=utf-8", fail("文件不存在").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        try {
            // The headers, and so the length, are held back for apkHeaderDelayMs. If the wait is
            // interrupted, for example by stop, the exchange is closed with no response.
            Thread.sleep(apkHeaderDelayMs);
        } catch (InterruptedException e) {
            ex.close();
            return;
        }
        // The exact length is declared, so the client knows the total size as soon as the headers
        // arrive.
        ex.sendResponseHeaders(200, APK_SIZE);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] chunk = new byte[APK_CHUNK];
            for (int off = 0; off < APK_SIZE; off += APK_CHUNK) {
                // There is no pause before the first chunk, so the 16 chunks have 15 pauses
                // between them.
                if (off > 0) Thread.sleep(APK_PAUSE_MS);
                // Each byte depends only on its absolute offset n, as (n*31)>>3 cut to 8 bits, so
                // offset 8 gives 31 and every download is identical. The largest product, about
                // 8.1 million, fits in an int.
                for (int i = 0; i < APK_CHUNK; i++) chunk[i] = (byte) ((off + i) * 31 >> 3);
                out.write(chunk);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away mid-download, or the server stopped.
        } finally {
            // The exchange is closed whether the download finished or was cut short.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // An empty file gives length 0, which HttpServer treats as chunked encoding rather than no
        // body; closing the stream ends it either way.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        // getRawQuery gives null when there is no query.
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value, which missing treats as
            // absent. A repeated key keeps its last value.
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder also turns '+' into a space.
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Puts the text fields into params and returns the file part (its filename and bytes), or null. */
    private static Map.Entry<String, byte[]> parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        // ISO-8859-1 maps bytes to chars one to one, so indexes in the text are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1), marker = "--" + boundary.replace("\"", "");
        Map.Entry<String, byte[]> file = null;
        // Scanning starts at the first delimiter, so any preamble before it is skipped.
        int start = text.indexOf(marker);
        // The loop ends at the closing delimiter "--boundary--", or when no delimiter is found.
        while (start >= 0 && !text.startsWith("--", start + marker.length())) {
            // A part's headers start after the CRLF that ends its delimiter line; next is the
            // following delimiter.
            int headers = text.indexOf("\r\n", start) + 2, next = text.indexOf(marker, headers);
            // The content starts after the blank line that ends the headers.
            int content = text.indexOf("\r\n\r\n", headers) + 4;
            // Parsing stops at a malformed part: no later delimiter, no blank line (indexOf's -1
            // plus 4 gives 3), or a blank line that lies past the next delimiter.
            if (next < 0 || content < 4 || content > next) break;
            // next - 2 drops the CRLF in front of the next delimiter, which belongs to the
            // delimiter, not the content.
            String head = text.substring(headers, content), part = text.substring(content, next - 2);
            // filename is checked first because file parts also carry a name.
            String name = headerParam(head, "name"), fileName = headerParam(head, "filename");
            if (fileName != null) {
                // The filename bytes are decoded again as UTF-8 to restore non-ASCII names. A
                // later file part replaces an earlier one, so only the last file is kept.
                file = new AbstractMap.SimpleEntry<>(new String(fileName.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8), part.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                // A text field replaces a query param of the same name.
                params.put(name, new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            start = next;
        }
        return file;
    }

    private static String headerParam(String head, String key) {
        // The leading "; " or space keeps "name" from matching inside "filename". With 'form-data;
        // name="f"; filename="a.png"', the key "name" gives "f" and the key "filename" gives
        // "a.png".
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) i = head.indexOf(" " + key + "=\"");
        if (i < 0) return null;
        int from = head.indexOf('"', i) + 1;
        // The value runs to the next quote.
        return head.substring(from, head.indexOf('"', from));
    }

    /** The first of keys that is absent or empty, or null. */
    private static String missing(Map<String, String> p, String... keys) {
        for (String key : keys) {
            String value = p.get(key);
            // A value that is only whitespace counts as missing.
            if (value == null || value.trim().isEmpty()) return key;
        }
        return null;
    }

    private static void copy(Map<String, String> p, JSONObject to, String[] keys) throws JSONException {
        // Callers check these keys with missing first, so every value copied here is non-blank.
        for (String key : keys) to.put(key, p.get(key));
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        // A null list, such as an order without ordersafe, gives null. Ids are compared as exact
        // strings, so "07" does not find "7".
        if (list != null)
            for (int i = 0; i < list.length(); i++)
                if (list.getJSONObject(i).optString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    private static long maxId(JSONArray list) throws JSONException {
        long max = 0;
        // optLong gives 0 for an absent or non-numeric id, and an empty or null list gives 0, so
        // the first id is 1.
        if (list != null) for (int i = 0; i < list.length(); i++) max = Math.max(max, list.getJSONObject(i).optLong("id"));
        return max;
    }

    /** New records go first: the app lists orders as given and reads a claim from ordersafe[0]. */
    private static void prepend(JSONObject parent, String key, JSONObject item) throws JSONException {
        // A new array is built with the item first, then the old items in their old order; the put
        // below replaces the array stored in parent.
        JSONArray old = parent.optJSONArray(key), list = new JSONArray().put(item);
        if (old != null) for (int i = 0; i < old.length(); i++) list.put(old.get(i));
        parent.put(key, list);
    }

    private static String now() {
        // The time is formatted in the JVM's local time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private JSONObject ok(String msg, JSONObject result) throws JSONException {
        // The data goes out through absolute as a deep copy, so the state keeps its relative
        // references.
        return new JSONObject().put("success", true).put("msg", msg).put("data", absolute(null, result));
    }

    private static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("success", false).put("msg", msg);
        } catch (JSONException e) {
            // The checked exception is wrapped, so fail can be called where no JSONException is
            // declared.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject failMissing(String key) {
        // For example, a missing idcard_no gives "缺少参数：身份证号码(idcard_no)".
        return fail("缺少参数：" + LABELS.getOrDefault(key, key) + "(" + key + ")");
    }

    /** A deep copy with relative references made absolute and img_json turned into a JSON array string. */
    private Object absolute(String key, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject from = (JSONObject) value, copy = new JSONObject();
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String k = keys.next();
                // Each value is copied under its own key, so an img_json entry anywhere in the
                // tree is recognised.
                copy.put(k, absolute(k, from.get(k)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray from = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < from.length(); i++) copy.put(absolute(null, from.get(i)));
            // Only an array under img_json becomes a string, after its elements have been made
            // absolute. For example, ["files/a.png"] becomes the text of an array holding the full
            // URL; an img_json that is not an array is copied as it is.
            return "img_json".equals(key) ? copy.toString() : copy;
        }
        if (value instanceof String && (((String) value).startsWith("files/") || ((String) value).startsWith("apk/")))
            return baseUrl() + value;
        return value;
    }
}

// Stand-in for the cloud service used in tests: token, activation, device info,
// store info, unbind, uploads and downloads. The licence server parts (device
// info and activation) always refuse; nothing here ever grants a licence.
package com.welrarex.middleware.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudServer {
    private static final String API = "/service/index.php/api/sb_app/";
    private static final String RANKUP = "/vendorapi/index.php/core/tp/rankup/";
    private static final String FILES = "/files/";
    private static final byte[] CRLF2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final File dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger records = new AtomicInteger();
    private String storeName;
    private String storeContact;
    private String storeMobile;
    private HttpServer server;
    private ExecutorService executor;

    public CloudServer(File dir) {
        this.dir = dir;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void forgetTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(FILES)) {
                File f = new File(dir, "files/" + path.substring(FILES.length()));
                if (path.contains("..") || !f.isFile()) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else if (path.startsWith(RANKUP)) {
                saveFile(ex, "rankup", multipart(ex, body));
            } else if (path.startsWith(API + "token/")) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                String token = HexFormat.of().formatHex(b);
                tokens.add(token);
                long expires = System.currentTimeMillis() / 1000 + 3600;
                json(ex, "{\"ok\":true,\"token\":\"" + token + "\",\"expires_time\":" + expires + "}");
            } else if (path.startsWith(API + "upload/")) {
                saveFile(ex, "upload", multipart(ex, body));
            } else if (path.startsWith(API)) {
                api(ex, path.substring(API.length()), body);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call, byte[] body) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String token = param(query == null ? null : query.replace('&', ';'), "token");
        if (token == null || !tokens.contains(token)) {
            json(ex, "{\"ok\":false,\"msg\":\"token过期\"}");
        } else if (call.startsWith("info/")) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String data;
            synchronized (this) {
                data = "{\"code\":\"403\",\"store_name\":" + quote(storeName)
                        + ",\"store_contact\":" + quote(storeContact)
                        + ",\"store_mobile\":" + quote(storeMobile)
                        + ",\"server_date\":" + quote(date) + "}";
            }
            json(ex, "{\"ok\":true,\"data\":" + data + "}");
        } else if (call.startsWith("activate/")) {
            json(ex, "{\"ok\":false,\"msg\":\"激活码无效\"}");
        } else if (call.startsWith("set/")) {
            Map<String, String> form = fields(multipart(ex, body));
            synchronized (this) {
                storeName = form.get("store_name");
                storeContact = form.get("store_contact");
                storeMobile = form.get("store_mobile");
            }
            json(ex, "{\"ok\":true}");
        } else if (call.equals("jb")) {
            json(ex, "{\"ok\":true}");
        } else if (call.startsWith("record/")) {
            StringBuilder sb = new StringBuilder();
            fields(multipart(ex, body)).forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
            File f = new File(dir, "record/record-" + System.currentTimeMillis() + "-"
                    + records.incrementAndGet() + ".txt");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            json(ex, "{\"ok\":true}");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void saveFile(HttpExchange ex, String folder, Map<String, Part> form) throws IOException {
        Part part = form.get("file");
        if (part != null && part.filename() != null) {
            File f = new File(new File(dir, folder), new File(part.filename()).getName());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), part.data());
        }
        json(ex, "{\"ok\":true}");
    }

    private record Part(String filename, byte[] data) {
    }

    private static Map<String, String> fields(Map<String, Part> parts) {
        Map<String, String> map = new LinkedHashMap<>();
        parts.forEach((k, p) -> map.put(k, new String(p.data(), StandardCharsets.UTF_8)));
        return map;
    }

    // Splits a multipart/form-data body into its parts, keyed by field name.
    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (boundary == null) {
            return parts;
        }
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first boundary has no CRLF in front, so pretend it starts 2 bytes earlier.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delim.length + 2; // skip the CRLF (or "--" at the end)
            int next = indexOf(body, delim, start);
            int headersEnd = indexOf(body, CRLF2, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String name = param(line, "name");
                if (line.toLowerCase().startsWith("content-disposition:") && name != null) {
                    byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
                    parts.put(name, new Part(param(line, "filename"), data));
                }
            }
            pos = next;
        }
        return parts;
    }

    // Reads name="value" or name=value out of a header such as Content-Disposition.
    private static String param(String header, String name) {
        for (String piece : header == null ? new String[0] : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")
                        ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the platform servers (weather server and sport upload servers); not the real thing.
// Listens on 127.0.0.1:8081 (weather-service.example, sport-api.example and platform.example map there).
// Run alone: java stubs/server/PlatformServer.java [uploadDir]; in tests: PlatformServer.start(dir).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PlatformServer {
    public static final int PORT = 8081;
    private static final int MAX_BODY = 32 * 1024 * 1024;
    private static PlatformServer running;

    /** Form fields of the last weather request (imei, LocalCity, city). */
    public static volatile Map<String, String> lastWeatherForm = Collections.emptyMap();

    private final File uploadDir;
    private HttpServer http;

    private PlatformServer(File uploadDir) {
        this.uploadDir = uploadDir;
    }

    /** Starts the server once per JVM (later calls return the running one); null dir = a temporary folder. */
    public static synchronized PlatformServer start(File uploadDir) {
        if (running != null) return running;
        try {
            File dir = uploadDir != null ? uploadDir : Files.createTempDirectory("platform-uploads").toFile();
            Files.createDirectories(dir.toPath());
            PlatformServer s = new PlatformServer(dir);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            http.createContext("/", s::handle);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            s.http = http;
            return running = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the running server, so that the platform is unreachable until start is called again. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** The folder where accepted uploads are kept as <id>.zip. */
    public File uploadDir() {
        return uploadDir;
    }

    public static void main(String[] args) throws InterruptedException {
        PlatformServer s = start(args.length > 0 ? new File(args[0]) : null);
        System.out.println("PlatformServer on http://127.0.0.1:" + PORT + ", uploads in " + s.uploadDir());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (post && "/v2tianqi/getTianQi".equals(path)) {
                reply(ex, 200, weather(readBody(ex), type));
            } else if (post && "/v2Sport/SetStepdatas".equals(path)) {
                reply(ex, 200, upload(readBody(ex), type));
            } else {
                reply(ex, 404, fail("not found: " + ex.getRequestMethod() + " " + path));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, fail(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private String weather(byte[] body, String contentType) {
        Map<String, String> form = new LinkedHashMap<>();
        Charset cs = charset(contentType);
        for (String pair : new String(body, cs).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        lastWeatherForm = Collections.unmodifiableMap(form);
        String local = form.get("LocalCity"), city = form.get("city");
        if (local == null || local.isEmpty()) return fail("LocalCity missing");
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        StringBuilder sb = new StringBuilder("{\"isOk\":true,\"datas\":[").append(entry(1, local, time));
        if (city != null && !city.isEmpty()) sb.append(',').append(entry(0, city, time));
        return sb.append("]}").toString();
    }

    private static String entry(int type, String city, String time) {
        return "{\"type\":" + type + ",\"tianqiinfo\":[{\"citymc\":" + q(city) + ",\"time\":" + q(time) + "}]}";
    }

    private String upload(byte[] body, String contentType) throws IOException {
        Matcher bm = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find()) return fail("not multipart/form-data");
        byte[] delim = ("\r\n--" + (bm.group(2) != null ? bm.group(2) : bm.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> files = new LinkedHashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            pos += delim.length - 2;
            if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) return fail("malformed multipart body");
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"").matcher(head.replaceAll("\r\n", ";"));
            String name = n.find() ? n.group(1) : "";
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            if (Pattern.compile("(?i);\\s*filename=").matcher(head).find()) files.put(name, data);
            pos = next + 2;
        }
        if (files.isEmpty()) return fail("no sport file");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String id = f.getKey();
            if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.contains("..") || id.indexOf('\0') >= 0)
                return fail("bad sport id: " + id);
            if (!holdsSport(f.getValue(), id)) return fail("not a zip holding the txt of sport " + id);
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Path tmp = Files.createTempFile(uploadDir.toPath(), ".up", ".tmp");
            Files.write(tmp, f.getValue());
            Files.move(tmp, new File(uploadDir, f.getKey() + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return "{\"isOk\":true}";
    }

    /** Whether data is a readable zip with a .txt whose first line starts with "*<id>,". */
    private static boolean holdsSport(byte[] data, String id) {
        boolean found = false;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] content = zin.readAllBytes(); // reading to the end also checks the CRC
                if (e.isDirectory() || !e.getName().toLowerCase().endsWith(".txt")) continue;
                String text = new String(content, StandardCharsets.UTF_8);
                found |= text.startsWith("*" + id + ",");
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        return found;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = in.readNBytes(MAX_BODY + 1);
            if (b.length > MAX_BODY) throw new IllegalStateException("request body too large");
            return b;
        }
    }

    private static Charset charset(String contentType) {
        Matcher m = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(contentType);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String fail(String info) {
        return "{\"isOk\":false,\"info\":" + q(info) + "}";
    }

    /** A JSON string literal with quotes, backslashes and control characters escaped. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}

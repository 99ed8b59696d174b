package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's server (the base URL of the "serverUrl" setting, AppUtils.getServerUrl) on this machine:
 * it serves model files from a folder, with Range requests for resumed downloads, and takes the crash report
 * ("/sw/report") and feedback ("/sw/feedback") POSTs, answering 200 to a JSON object body. Listens on a free port
 * on 127.0.0.1; tests and the start command point the setting at {@link #url()}. Model downloads ask for
 * "/hf/&lt;repository&gt;/resolve/main/&lt;file&gt;" or "/mirror/&lt;path&gt;" (ModelDownloadManager.downloadUrl), so the folder
 * holds the files at those paths.
 */
public final class LocalServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final File folder;
    /** Every report and feedback POST taken, as "path body". */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    /** Pause after each 64 KiB of a served file, as a slow network would (0: none). */
    public volatile long pauseMillis;

    private LocalServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "local-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server that serves the files under {@code folder}. */
    public static LocalServer start(File folder) throws IOException {
        return new LocalServer(folder);
    }

    /** The base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && (path.equals("/sw/report") || path.equals("/sw/feedback"))) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (!body.trim().startsWith("{")) {
                    send(exchange, 400, "{\"ok\":false}");
                    return;
                }
                posts.add(path + " " + body);
                send(exchange, 200, "{\"ok\":true}");
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(exchange, path, method.equals("HEAD"));
            } else {
                send(exchange, 405, "");
            }
        }
    }

    private void serveFile(HttpExchange exchange, String path, boolean headOnly) throws IOException {
        File file = new File(folder, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "");
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
                if (pauseMillis > 0) {
                    out.flush();
                    try {
                        Thread.sleep(pauseMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

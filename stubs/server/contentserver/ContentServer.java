// Stands in for the app maker's content server, which cannot be had. It answers three paths:
//   GET  /content  the content file, served as it is (application/json; charset=utf-8)
//   POST /vote     form body chapter=..&item=..&vote=..; counts a vote for the item when vote=true
//   POST /submit   form body text=..&link=..(&anything else); stores the fields as one entry
// The content file is a JSON object of this form (the server does not parse it):
//   {"contentMode": 0,
//    "categories": [{"id": 1, "parentId": 0, "title": "...", "imageUrl": "", "sortWeight": 1, "content": ""}],
//    "items": [{"id": 10, "categoryId": 1, "question": "...", "answer": "...", "content": "...", "likes": 0}]}
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A small HTTP server on 127.0.0.1 that serves content and records votes and submissions. */
public class ContentServer {

    private final File contentFile;
    private final Map<String, Integer> votes = new HashMap<>();
    private final List<Map<String, String>> submissions = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(File contentFile) {
        this.contentFile = contentFile;
    }

    /** Binds 127.0.0.1 on port (0 = any free port), starts serving and returns the bound port. */
    public int start(int port) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/content", exchange -> handle(exchange, "/content", "GET"));
        server.createContext("/vote", exchange -> handle(exchange, "/vote", "POST"));
        server.createContext("/submit", exchange -> handle(exchange, "/submit", "POST"));
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops serving at once. */
    public void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** How many true votes arrived for itemId. */
    public synchronized int votes(String itemId) {
        return votes.getOrDefault(itemId, 0);
    }

    /** A copy of the submitted entries, in arrival order. */
    public synchronized List<Map<String, String>> submissions() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> entry : submissions) copy.add(new LinkedHashMap<>(entry));
        return copy;
    }

    private void handle(HttpExchange exchange, String path, String method) throws IOException {
        try {
            // Contexts match by prefix; only the exact path is served.
            if (!exchange.getRequestURI().getPath().equals(path)) {
                send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
            } else if (!exchange.getRequestMethod().equals(method)) {
                exchange.getResponseHeaders().set("Allow", method);
                send(exchange, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
            } else if (path.equals("/content")) {
                content(exchange);
            } else {
                Map<String, String> form;
                try {
                    form = parseForm(new String(
                            exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) { // a bad %-escape
                    send(exchange, 400, "text/plain; charset=utf-8", bytes("bad form body"));
                    return;
                }
                if (path.equals("/vote")) vote(exchange, form);
                else submit(exchange, form);
            }
        } finally {
            exchange.close();
        }
    }

    private void content(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = Files.readAllBytes(contentFile.toPath());
        } catch (IOException e) {
            send(exchange, 404, "text/plain; charset=utf-8", bytes("no content"));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private void vote(HttpExchange exchange, Map<String, String> form) throws IOException {
        String item = form.get("item");
        if (item == null || item.isEmpty()) {
            send(exchange, 400, "text/plain; charset=utf-8", bytes("missing item"));
            return;
        }
        if ("true".equals(form.get("vote"))) {
            synchronized (this) {
                votes.merge(item, 1, Integer::sum);
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", bytes("ok"));
    }

    private void submit(HttpExchange exchange, Map<String, String> form) throws IOException {
        String text = form.get("text");
        if (text == null || text.isEmpty()) {
            send(exchange, 400, "text/plain; charset=utf-8", bytes("missing text"));
            return;
        }
        synchronized (this) {
            submissions.add(form);
        }
        send(exchange, 200, "text/plain; charset=utf-8", bytes("ok"));
    }

    /** Decodes an application/x-www-form-urlencoded body, keeping the field order. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** args[0] = content file, optional args[1] = port (default 8765). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: ContentServer <content.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        ContentServer server = new ContentServer(new File(args[0]));
        int bound = server.start(port);
        System.out.println("http://127.0.0.1:" + bound + "/");
        Thread.currentThread().join();
    }
}

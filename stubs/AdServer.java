/*
 * Stand-in for the ad server, an outside service that is not rebuilt here. Run with the JDK alone:
 *   java stubs/AdServer.java PORT DATAFILE
 * It serves on 127.0.0.1: GET /config, the data file's first line; GET /ad, the next of the
 * following lines in turn (each a JSON ad); GET /img/NAME, the file NAME beside the data file;
 * GET /impression, an empty answer. It prints one line for each request, path and query (the
 * test flag and an impression's bidId among them).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
    /** The lines printed so far, one for each request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final Path folder;
    private final String config;
    private final List<String> ads = new ArrayList<>();
    private int next;

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ad server stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    public AdServer(int port, Path data) throws IOException {
        folder = data.toAbsolutePath().getParent();
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        config = lines.get(0);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) {
                ads.add(line);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized String nextAd() {
        return ads.get(next++ % ads.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String line = path + (uri.getQuery() == null ? "" : " " + uri.getQuery());
        System.out.println(line);
        requests.add(line);
        byte[] body = new byte[0];
        int status = 200;
        if (path.equals("/config")) {
            body = config.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ad")) {
            body = nextAd().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/img/") && Files.isRegularFile(folder.resolve(path.substring(5)))) {
            body = Files.readAllBytes(folder.resolve(path.substring(5)));
        } else if (!path.equals("/impression")) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the app's song server (ApiUtils.BASE_URL), which cannot be reached from here.
 * It serves one folder: POST /ptisongs/api/Songlist/all lists the folder's .mp3 files and
 * GET /ptisongs/assets/uploads/<file> sends one of them. Runs and tests reach it as the JVM's
 * HTTP proxy (http.proxyHost / http.proxyPort), so the app's own URLs stay as they are.
 *
 * By hand: java stubs/songserver/SongServer.java <folder> <port>
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SongServer {
    private static final String MP3 = ".mp3";
    private final File folder;
    private final HttpServer server;

    /** Serves folder on the loopback address; port 0 takes any free port. */
    public SongServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ptisongs/api/Songlist/all", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                listSongs(exchange);
            }
        });
        server.createContext("/ptisongs/assets/uploads/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendSong(exchange);
            }
        });
    }

    public SongServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** {"status":"success","data":[{"name":...}]}, each name without ".mp3"; 500 if the folder can't be read. */
    private void listSongs(HttpExchange exchange) throws IOException {
        String[] files = folder.list();
        if (files == null) {
            send(exchange, 500, "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{\"status\":\"success\",\"data\":[");
        String separator = "";
        for (String file : files) {
            if (file.endsWith(MP3) && new File(folder, file).isFile()) {
                String name = file.substring(0, file.length() - MP3.length());
                json.append(separator).append("{\"name\":\"")
                        .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                separator = ",";
            }
        }
        json.append("]}");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The named file's bytes, or 404 when the folder holds no such file. */
    private void sendSong(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/ptisongs/assets/uploads/".length());
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SongServer songServer = new SongServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Song server on 127.0.0.1:" + songServer.getPort() + " serving " + args[0]);
    }
}

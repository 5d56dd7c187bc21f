/*
 * Stand-in for the servers that the app can't reach from this machine: the app maker's settings server
 * (the modules' settings and map files), the maker's sync server (the /sync/ calls of AppCommon) and the
 * manga sites (their pages). It serves the files below a folder and keeps what the sync calls upload in
 * memory, for as long as it runs, and, with -Dstore=<file>, in that file too: it reads the file when it
 * starts and writes it on each upload, so that the uploads last from one run to the next.
 *
 *   java [-Dstore=<file>] stubs/StandInServer.java <folder> <port> [<https port> <PKCS12 keystore> <password>]
 *
 * A request to host H is served from <folder>/H where that folder exists, else from <folder> itself; a
 * path that names a folder is served from its index.html; the query string is not part of the file name.
 *
 * Sync calls, per module folder F (the module's SERVER_FOLDER):
 *   POST /sync/F/manga?id=ID, /sync/F/chapters?id=ID, /sync/F/images?id=CHAPTER_ID  store the body
 *   GET  the same addresses                  what was stored there (404 when nothing)
 *   GET  /sync/F/updated                     the IDs whose manga or chapters came within the last day
 *   GET  /sync/F/find?name=NAME              the Link of the stored manga of that Name, "" when none
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static File root;
    /** "F/call/ID" to the body that was uploaded there. */
    private static final Map<String, String> stored = new ConcurrentHashMap<>();
    /** "F/ID" to the time that the manga's data or chapters came. */
    private static final Map<String, Long> received = new ConcurrentHashMap<>();
    /** The file that keeps both maps between runs, or null. */
    private static final String STORE = System.getProperty("store");

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        if (STORE != null && new File(STORE).isFile()) load();
        start(HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0));
        if (args.length > 4) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[3])) {
                keys.load(in, args[4].toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, args[4].toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            start(https);
        }
        System.out.println("Stand-in serving " + root + " on port " + args[1] + (args.length > 4 ? " and " + args[2] : ""));
    }

    private static void start(HttpServer server) {
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/sync/") ? sync(exchange, path.split("/")) : file(exchange, path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] file(HttpExchange exchange, String path) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        File file = new File(new File(root, host).isDirectory() ? new File(root, host) : root, path);
        if (file.isDirectory()) file = new File(file, "index.html");
        if (!file.isFile()) return null;
        exchange.getResponseHeaders().set("Content-Type", (file.getName().endsWith(".json") ? "application/json" : "text/html") + "; charset=utf-8");
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] sync(HttpExchange exchange, String[] path) throws IOException {
        String folder = path[2], call = path[3];
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        if (exchange.getRequestMethod().equals("POST")) {
            stored.put(folder + "/" + call + "/" + query.get("id"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!call.equals("images")) received.put(folder + "/" + query.get("id"), System.currentTimeMillis());
            if (STORE != null) keep();
            return new byte[0];
        }
        if (call.equals("updated")) {
            List<String> ids = new ArrayList<>();
            received.forEach((key, time) -> {
                if (key.startsWith(folder + "/") && time > System.currentTimeMillis() - 24 * 3600 * 1000L) {
                    ids.add("\"" + key.substring(folder.length() + 1) + "\"");
                }
            });
            return ("[" + String.join(",", ids) + "]").getBytes(StandardCharsets.UTF_8);
        }
        if (call.equals("find")) {
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                if (entry.getKey().startsWith(folder + "/manga/") && field(entry.getValue(), "Name").equals(query.get("name"))) {
                    return field(entry.getValue(), "Link").getBytes(StandardCharsets.UTF_8);
                }
            }
            return new byte[0];
        }
        String value = stored.get(folder + "/" + call + "/" + query.get("id"));
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the store file: a body under its key, a time under "time:" and its key. */
    private static void load() throws IOException {
        Properties kept = new Properties();
        try (Reader in = Files.newBufferedReader(new File(STORE).toPath(), StandardCharsets.UTF_8)) {
            kept.load(in);
        }
        for (String key : kept.stringPropertyNames()) {
            if (key.startsWith("time:")) received.put(key.substring(5), Long.parseLong(kept.getProperty(key)));
            else stored.put(key, kept.getProperty(key));
        }
    }

    private static synchronized void keep() throws IOException {
        Properties kept = new Properties();
        kept.putAll(stored);
        received.forEach((key, time) -> kept.setProperty("time:" + key, String.valueOf(time)));
        File file = new File(STORE).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            kept.store(out, "What the stand-in's sync calls stored");
        }
    }

    /** A string field of a JSON object, unescaped; "" when it has none. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return "";
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(matcher.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String code = escape.group(1);
            String character = code.length() == 5 ? String.valueOf((char) Integer.parseInt(code.substring(1), 16))
                    : code.equals("n") ? "\n" : code.equals("t") ? "\t" : code;
            escape.appendReplacement(value, Matcher.quoteReplacement(character));
        }
        escape.appendTail(value);
        return value.toString();
    }
}

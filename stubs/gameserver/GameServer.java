// Stand-in for the game's server: answers the app's score, ranking, stats and file requests over
// https on 127.0.0.1:46436 (the hosts file points the app's hosts here), keeping what it is sent
// in memory. Its key store is the PKCS12 file the clients trust (javax.net.ssl.trustStore).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {

    private static HttpsServer server;
    // group -> name -> best score, and each launch-stats name -> the last day it was seen
    private static final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private static final Map<String, LocalDate> launches = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 46436), 0);
        } catch (BindException e) {
            // Each Robolectric sandbox loads its own copy of this class: one that another copy started serves.
            return;
        }
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException | IOException e) {
            s.stop(0);
            throw new IOException(e);
        }
        s.createContext("/", GameServer::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("GameServer on https://127.0.0.1:46436");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/api/v2/")) {
            body = api(path, new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            // The files sit beside the hosts file, under the last part of the path asked for.
            Path file = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("files")
                    .resolve(path.substring(path.lastIndexOf('/') + 1));
            if (!Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String api(String path, String form) {
        Map<String, String> p = new HashMap<>();
        for (String kv : form.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        String n = p.getOrDefault("n", ""), g = p.getOrDefault("g", ""), t = p.getOrDefault("t", "");
        Map<String, Integer> group = scores.computeIfAbsent(g, k -> new HashMap<>());
        String list;
        if (path.equals("/api/v2/u-00r") && !n.isEmpty() && p.getOrDefault("c", "").matches("\\d{1,9}")) {
            group.merge(n, Integer.parseInt(p.get("c")), Math::max);
            return "{\"result\":\"OK\"}";
        } else if (!path.equals("/api/v2/q-00r")) {
            return "{\"result\":\"ERROR\"}";
        } else if (t.equals("1")) {
            // The ranking, highest first, then the asker's own best (the callers take the last entry as it).
            list = group.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .map(e -> entry(e.getKey(), e.getValue())).collect(Collectors.joining(","));
            list += (list.isEmpty() ? "" : ",") + entry(n, group.getOrDefault(n, 0));
        } else if (t.equals("9") && g.equals("1")) {
            list = entry("members", group.size());
        } else if (t.equals("9") && g.equals("2")) {
            launches.put(n, LocalDate.now());
            long today = launches.values().stream().filter(LocalDate.now()::equals).count();
            list = entry("today", (int) today) + "," + entry("total", launches.size());
        } else {
            return "{\"result\":\"ERROR\"}";
        }
        return "{\"result\":\"[" + list.replace("\"", "\\\"") + "]\"}";
    }

    private static String entry(String name, int count) {
        return "{\"name\":\"" + URLEncoder.encode(name, UTF_8) + "\",\"count\":" + count + "}";
    }
}

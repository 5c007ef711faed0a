/*
 * Stand-in for the app's remote servers, which can't be had here: the perf-report ingest endpoint,
 * the app's update feed and download host, and the camo pack download host. One HTTPS server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) with the key the build makes with keytool
 * (target/standin.p12). Point the app at it with the system property "mw2.server" (R.RemoteBase).
 *
 * It works from a data folder:
 *   POST /perf            stores a JSON report as a line of perf/reports.jsonl (200); a body that is not
 *                         {...} is rejected (400); while perf/maintenance exists it answers 503.
 *   GET  /perf/health     200 "ok", or 503 while perf/maintenance exists.
 *   GET  .../latest.json  the update feed: the newest APK of updates/ (files named
 *                         <versionName>_<versionCode>.apk) as {"versionName","versionCode","apk"}; 404 without one.
 *   GET  /updates/<file>  that APK.
 *   GET  .../releases/download/<tag>/<asset>   the camo pack archive <asset> from packs/.
 *
 * Run alone: java -cp target/classes server.StandInServer <data folder> [port] [keystore]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String PASSWORD = "standin";
    private static final Pattern APK_NAME = Pattern.compile("(.+)_(\\d+)\\.apk");

    public final File dataDir;
    private final HttpsServer server;

    private StandInServer(File dataDir, HttpsServer server) {
        this.dataDir = dataDir;
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static StandInServer start(File dataDir, int port, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer s = new StandInServer(dataDir, https);
        https.createContext("/", s::handle);
        https.start();
        return s;
    }

    /** The base URL for "mw2.server", e.g. https://127.0.0.1:8443 */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            File perf = new File(dataDir, "perf");
            if (path.equals("/perf") && post) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (new File(perf, "maintenance").exists()) {
                    sendText(ex, 503, "maintenance");
                    return;
                }
                String trimmed = body.trim();
                if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                    sendText(ex, 400, "not a JSON object");
                    return;
                }
                synchronized (this) {
                    perf.mkdirs();
                    try (OutputStream out = new FileOutputStream(new File(perf, "reports.jsonl"), true)) {
                        out.write((body.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                sendText(ex, 200, "stored");
            } else if (path.equals("/perf/health")) {
                boolean down = new File(perf, "maintenance").exists();
                sendText(ex, down ? 503 : 200, down ? "maintenance" : "ok");
            } else if (path.endsWith("/latest.json")) {
                Matcher newest = null;
                File[] apks = new File(dataDir, "updates").listFiles();
                for (File f : apks == null ? new File[0] : apks) {
                    Matcher m = APK_NAME.matcher(f.getName());
                    if (m.matches() && (newest == null || Long.parseLong(m.group(2)) > Long.parseLong(newest.group(2)))) {
                        newest = m;
                    }
                }
                if (newest == null) {
                    sendText(ex, 404, "no release");
                    return;
                }
                String feed = "{\"versionName\":\"" + newest.group(1) + "\",\"versionCode\":" + Long.parseLong(newest.group(2))
                        + ",\"apk\":\"" + baseUrl() + "/updates/" + newest.group() + "\"}";
                send(ex, 200, "application/json", feed.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/updates/")) {
                sendFile(ex, new File(dataDir, "updates"), path, "application/vnd.android.package-archive");
            } else if (path.contains("/releases/download/")) {
                sendFile(ex, new File(dataDir, "packs"), path, "application/octet-stream");
            } else {
                sendText(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** Serves the file of dir named by the path's last segment; "..", or a missing file, is a 404. */
    private static void sendFile(HttpExchange ex, File dir, String path, String type) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(dir, name);
        if (name.equals("..") || !file.isFile()) {
            sendText(ex, 404, "not found");
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "standin-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        File keyStore = new File(args.length > 2 ? args[2] : "target/standin.p12");
        StandInServer s = start(data, port, keyStore);
        System.out.println(s.baseUrl());
    }
}

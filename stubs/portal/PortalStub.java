/*
 * start reads each non-empty line that does not begin with # as a semicolon-split record whose
 * first field is its kind (user, cmi, share or node). It then writes the key store to a temp file,
 * saves the certificate beside it with a .cer suffix and binds port 0, so the system picks a free
 * port that url() then reports; certificate() and url() give usable values only after start has
 * returned. handle is synchronized, so the session map and the record scans serve one request at a
 * time. A login adds a random session id mapped to the user, and sessionUser looks up each later
 * request's cookie in that map. In /webi/list, cmi records the user owns fill nodes, and cmi
 * records reached through the user's share records fill extraNodes.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web portal, which can't be had here: one small HTTPS server on 127.0.0.1 with
 * a self-signed certificate (made by the JDK's keytool at start), answering from the plain data
 * file stubs/portal-data.txt. It checks logins, keeps the session in a cookie and answers only
 * for the session user's controllers: 401 without a session, 403 for a controller that is not
 * theirs, 404 for one that doesn't exist.
 *
 * POST /webi/login (user, password, stay) | GET /webi/loginstate | GET /webi/list
 * | GET /webi/ip?snr=SERIAL | GET /webi/nodes?snr=SERIAL
 */
public final class PortalStub implements HttpHandler {

    private final List<String[]> records = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private HttpsServer server;
    private File certificate;

    public static PortalStub start(File dataFile) throws Exception {
        PortalStub stub = new PortalStub();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                stub.records.add(line.split(";", -1));
            }
        }
        File keyStore = File.createTempFile("portal-stub", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "portal",
                "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "30")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "portal".toCharArray());
        }
        stub.certificate = new File(keyStore.getPath().replace(".p12", ".cer"));
        Files.write(stub.certificate.toPath(), ks.getCertificate("portal").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "portal".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub.server.createContext("/webi/", stub);
        stub.server.start();
        return stub;
    }

    /** The server's certificate (DER), for the app's portal.certificate setting. */
    public File certificate() {
        return certificate;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String user = sessionUser(exchange);
        if (path.equals("/webi/login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String login = body.getOrDefault("user", "");
            String password = body.getOrDefault("password", "");
            if (login.isEmpty() || password.isEmpty() || find("user", login, password) == null) {
                reply(exchange, 401, "");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, login);
            exchange.getResponseHeaders().add("Set-Cookie", "portal_session=" + session + "; Path=/");
            reply(exchange, 200, "{}");
        } else if (user == null) {
            reply(exchange, 401, "");
        } else if (path.equals("/webi/loginstate")) {
            reply(exchange, 200, "{\"user\":" + quote(user) + "}");
        } else if (path.equals("/webi/list")) {
            StringBuilder nodes = new StringBuilder();
            StringBuilder extraNodes = new StringBuilder();
            for (String[] r : records) {
                String[] cmi = r[0].equals("share") && r[1].equals(user) ? find("cmi", null, r[2])
                        : r[0].equals("cmi") && r[1].equals(user) ? r : null;
                if (cmi != null) {
                    StringBuilder list = cmi == r ? nodes : extraNodes;
                    list.append(list.length() == 0 ? "" : ",")
                            .append("{\"id\":").append(quote(cmi[2])).append(",\"bez\":").append(quote(cmi[3])).append("}");
                }
            }
            reply(exchange, 200, "{\"nodes\":[" + nodes + "],\"extraNodes\":[" + extraNodes + "]}");
        } else if (path.equals("/webi/ip") || path.equals("/webi/nodes")) {
            String snr = query.getOrDefault("snr", "");
            String[] cmi = find("cmi", null, snr);
            if (cmi == null) {
                reply(exchange, 404, "");
            } else if (!cmi[1].equals(user) && find("share", user, snr) == null) {
                reply(exchange, 403, "");
            } else if (path.equals("/webi/ip")) {
                reply(exchange, 200, "{\"ip\":" + quote(cmi[4]) + "}");
            } else {
                StringBuilder nodes = new StringBuilder();
                for (String[] r : records) {
                    if (r[0].equals("node") && r[1].equals(snr)) {
                        nodes.append(nodes.length() == 0 ? "" : ",").append("{\"id\":").append(quote(r[2]))
                                .append(",\"name\":").append(quote(r[3])).append(",\"device\":").append(quote(r[4])).append("}");
                    }
                }
                reply(exchange, 200, "{\"nodes\":[" + nodes + "]}");
            }
        } else {
            reply(exchange, 404, "");
        }
    }

    /** The first record of that kind whose second field is key (any where null) and third is value. */
    private String[] find(String kind, String key, String value) {
        for (String[] r : records) {
            if (r[0].equals(kind) && (key == null || r[1].equals(key)) && r[2].equals(value)) {
                return r;
            }
        }
        return null;
    }

    private String sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("portal_session") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the VPN account service, a sign-in service that cannot be had here. It answers for
// https://auth-service.example/ on port 443 of 127.0.0.1 (the JVM setting
// -Djdk.net.hosts.file=stubs/hosts points that name there), with the TLS key that build/android.sh
// makes, and for the main tunnel it names, http on port 80, from its own data file
// stubs/host/accounts.txt:
//   GET /?app=<id>, over TLS only   the main tunnel {"ip","port","path"}, naming its port 80
//   POST <path> country_list=1     the servers
//   POST <path> user, pass, pin, server_id, transport_type, uuid, logout=0: a sign-in; status 7
//                                  for no such account, 2 when it has expired, 4 when it is bound
//                                  to another device (the first sign-in binds the uuid), else 1
//   POST <path> logout=1           a sign-out, recorded and answered with status 0
package stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountService implements Closeable {
    public static final String DATA = "stubs/host/accounts.txt";
    public static final String PATH = "/vpn/";
    public static final String KEYS = "target/stubs/account.p12";

    /** How long a sign-in waits before it is answered, as a slow service does; 0 unless a run sets it. */
    public volatile long signInDelayMillis;

    /** The user of each sign-out, in order. */
    public final List<String> signOuts = new CopyOnWriteArrayList<>();

    private final List<String[]> servers = new ArrayList<>();
    private final List<String[]> accounts = new ArrayList<>();
    private final Map<String[], String> devices = new HashMap<>();
    private final String vpnHost;
    private final int vpnPort;
    private final String httpHost;
    private final HttpServer server;
    private final HttpsServer secure;

    /** vpnHost and vpnPort: the VPN server that sign-ins are sent to; httpHost: its HTTP host, or "". */
    public AccountService(String vpnHost, int vpnPort, String httpHost) throws IOException {
        this.vpnHost = vpnHost;
        this.vpnPort = vpnPort;
        this.httpHost = httpHost;
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+", 6);
            if (fields[0].equals("server")) {
                servers.add(fields);
            } else if (fields[0].equals("account")) {
                accounts.add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this::handle);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        secure.start();
    }

    /** The first provider's TLS, Conscrypt under Robolectric: the JDK's own fails there on Conscrypt's EC parameters. */
    private static SSLContext tls() throws IOException {
        char[] password = "stubs-only".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(KEYS))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        secure.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = null;
        try {
            if (exchange.getRequestMethod().equals("GET") && exchange instanceof HttpsExchange) {
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("app=") && query.length() > 4) {
                    answer = new JSONObject().put("ip", server.getAddress().getAddress().getHostAddress())
                            .put("port", server.getAddress().getPort()).put("path", PATH).toString();
                }
            } else if (exchange.getRequestURI().getPath().equals(PATH)) {
                answer = post(form(exchange.getRequestBody())).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private synchronized JSONObject post(Map<String, String> form) throws JSONException {
        if ("1".equals(form.get("country_list"))) {
            JSONArray list = new JSONArray();
            for (String[] s : servers) {
                list.put(new JSONObject().put("id", s[1]).put("country", s[5]).put("country_code", s[4])
                        .put("server_number", s[2]).put("connections", Integer.parseInt(s[3].split("/")[0]))
                        .put("load", Double.parseDouble(s[3].split("/")[1])).put("tunnel_ip", vpnHost));
            }
            return new JSONObject().put("country_list", list);
        }
        String user = form.getOrDefault("user", "");
        if ("1".equals(form.get("logout"))) {
            signOuts.add(user);
            return new JSONObject().put("status", 0);
        }
        try {
            Thread.sleep(signInDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String pin = form.getOrDefault("pin", "");
        String[] account = null;
        for (String[] a : accounts) {
            if (pin.isEmpty() ? a[1].equals(user) && a[2].equals(form.get("pass")) : a[3].equals(pin)) {
                account = a;
            }
        }
        if (account == null) {
            return new JSONObject().put("status", 7);
        }
        String expiry = account[4];
        if (LocalDate.parse(expiry).isBefore(LocalDate.now())) {
            return new JSONObject().put("status", 2);
        }
        String uuid = form.getOrDefault("uuid", "");
        devices.putIfAbsent(account, uuid);
        if (!devices.get(account).equals(uuid)) {
            return new JSONObject().put("status", 4);
        }
        String[] chosen = servers.get(0);
        for (String[] s : servers) {
            if (s[1].equals(form.get("server_id"))) {
                chosen = s;
            }
        }
        return new JSONObject().put("status", 1).put("expiry_date", expiry).put("tunnel_ip", vpnHost)
                .put("server_id", chosen[1]).put("country", chosen[5]).put("country_code", chosen[4])
                .put("server_number", chosen[2]).put("tunnel_name", chosen[5] + " " + chosen[1])
                .put("protocol", Integer.parseInt(form.getOrDefault("transport_type", "0")))
                .put("tunnel_port", vpnPort).put("http_host", httpHost);
    }
}

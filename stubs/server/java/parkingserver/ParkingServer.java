// Stand-in for the parking server (not the real one): HTTPS form/JSON endpoints on 1337 and socket.io on 1338 of 127.0.0.1 (or -Dparkingserver.host).
package parkingserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

/**
 * Start with {@code java -cp <test class path> parkingserver.ParkingServer}, or {@code new ParkingServer().start()} and
 * {@code stop()} from a test. Files: stubs/server/city.json (state), stubs/server/*.png|pdf (served as they are),
 * stubs/server.jks (TLS key for api.prod.example / web.prod.example). System properties: parkingserver.dir (the
 * stubs/server folder), parkingserver.data (another data file), parkingserver.now (server clock, yyyy:MM:dd:HH:mm:ss).
 */
public class ParkingServer {
    public static final String HOST = System.getProperty("parkingserver.host", "127.0.0.1"), PASSWORD = "changeit";
    public static final int HTTPS_PORT = 1337, IO_PORT = 1338, WEB_PORT = 443;

    final File dir, dataFile;
    final long offset;
    final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    City city;
    HttpsServer https, web;
    SSLContext ssl;
    SocketIOServer io;
    ExecutorService pool;
    ScheduledExecutorService timer;

    public ParkingServer() {
        this(System.getProperty("parkingserver.data"), System.getProperty("parkingserver.now"));
    }

    /** @param data a data file (null: stubs/server/city.json); @param now the server clock's start time (null: the real time). */
    public ParkingServer(String data, String now) {
        dir = home();
        dataFile = data != null ? new File(data) : new File(dir, "city.json");
        offset = now != null ? City.parse(now) - System.currentTimeMillis() : 0;
    }

    static File home() {
        String p = System.getProperty("parkingserver.dir");
        if (p != null) return new File(p);
        try {  // the project root holds stubs/server; look up from the working folder and from the class files
            File[] from = {new File("").getAbsoluteFile(), new File(ParkingServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())};
            for (File d : from) for (; d != null; d = d.getParentFile()) if (new File(d, "stubs/server/city.json").isFile()) return new File(d, "stubs/server");
        } catch (Exception e) { /* fall through */ }
        return new File("stubs/server").getAbsoluteFile();
    }

    public synchronized ParkingServer start() throws Exception {
        city = new City(dataFile, offset, this::broadcast);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir.getParentFile(), "server.jks"))) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ThreadFactory daemons = r -> { Thread t = new Thread(r, "parkingserver"); t.setDaemon(true); return t; };
        pool = Executors.newCachedThreadPool(daemons);
        try {
            https = https(ssl, HTTPS_PORT);
            try { web = https(ssl, WEB_PORT); } catch (IOException e) { web = null; }  // the TPV page's own port, when allowed
            io = socketIo();
            io.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        timer.scheduleWithFixedDelay(city::autostop, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    public synchronized void stop() {
        if (timer != null) timer.shutdownNow();
        if (https != null) https.stop(0);
        if (web != null) web.stop(0);
        if (io != null) io.stop();
        if (pool != null) pool.shutdownNow();
        timer = null; https = web = null; io = null; pool = null;
    }

    SocketIOServer socketIo() {
        Configuration cfg = new Configuration();
        cfg.setHostname(HOST);
        cfg.setPort(IO_PORT);
        cfg.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(cfg);
        s.addEventListener("hora", Object.class, (client, d, ack) -> client.sendEvent("hora", City.o("mensaje", City.fmt(city.now()))));
        return s;
    }

    /** A network cut, as POST /corte does: both the HTTPS and the socket.io listeners go away for ms and come back; the state stays. */
    public void corte(long ms) {
        timer.schedule(() -> { synchronized (this) { https.stop(0); io.stop(); } }, 200, TimeUnit.MILLISECONDS);
        timer.schedule(() -> {
            synchronized (this) {
                try { io = socketIo(); io.start(); https = https(ssl, HTTPS_PORT); } catch (IOException e) { e.printStackTrace(); }
            }
        }, 200 + ms, TimeUnit.MILLISECONDS);
    }

    /** A street sensor report, as POST /sr-calle does. */
    public void sensor(int calle, int num, int emisor) { synchronized (city) { city.sensor(calle, num, emisor); } }

    HttpsServer https(SSLContext ssl, int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        return s;
    }

    void broadcast(String event, ObjectNode payload) {
        SocketIOServer s = io;
        if (s != null) s.getBroadcastOperations().sendEvent(event, payload);
    }

    void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> f = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), f);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = x.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
            form(new String(body.toByteArray(), StandardCharsets.UTF_8), f);
            File file = new File(dir, path.substring(1));
            if (path.matches("/[\\w-]+\\.(png|pdf)") && file.isFile()) {
                send(x, 200, path.endsWith(".png") ? "image/png" : "application/pdf", Files.readAllBytes(file.toPath()));
            } else if (path.equals("/corte")) {
                corte(1000L * City.num(f.get("segundos"), 5));
                send(x, 200, "application/json; charset=utf-8", City.M.writeValueAsBytes(City.ok()));
            } else if (path.equals("/webAction") || path.equals("/acceder")) {
                send(x, 200, "text/html; charset=utf-8", page(path, f).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cerrar-sesiones")) {  // the operator ends every session; the connected apps are told
                sessions.clear();
                broadcast("mensaje", City.o("mensaje", "Desconectado."));
                send(x, 200, "application/json; charset=utf-8", City.M.writeValueAsBytes(City.ok()));
            } else {
                ObjectNode r;
                synchronized (city) {
                    Integer uid = sessions.get(cookie(x));
                    r = city.call(path.substring(1), f, uid == null ? null : city.usuarios.get(uid));
                    if (path.equals("/login-usuario") && r.path("correcto").asBoolean()) {
                        String sid = UUID.randomUUID().toString();
                        sessions.put(sid, r.path("usuario").path("id").asInt());
                        x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
                    }
                }
                int status = r == null ? 404 : 200;
                if (r == null) r = City.fail("c0033", "Ruta desconocida: " + path);
                send(x, status, "application/json; charset=utf-8", City.M.writeValueAsBytes(r));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(x, 500, "application/json; charset=utf-8", City.M.writeValueAsBytes(City.fail("e0001", String.valueOf(e)))); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Connection", "close");  // one request a connection: no idle connection is left to go stale
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }

    static void form(String s, Map<String, String> f) throws UnsupportedEncodingException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static String cookie(HttpExchange x) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
            for (String c : h.split(";")) if (c.trim().startsWith("sid=")) return c.trim().substring(4);
        return "";
    }

    /** The register page, and the TPV top-up page: a billing stand-in that never takes a payment (unpaid). */
    String page(String path, Map<String, String> f) {
        // No account is ever created: this page only says that sign-up is unavailable, and it
        // ignores every form field.
        if (path.equals("/acceder")) return html("Registro", "<p>El alta de usuarios no está disponible en este servidor de pruebas.</p>");
        ObjectNode u;
        synchronized (city) { u = city.usuarios.get(City.num(f.get("idUser"), -1)); }
        String who = u == null ? "un usuario desconocido" : u.path("nombre").asText() + " " + u.path("apellidos").asText();
        return html("Pago con tarjeta", "<p>Recarga de <b>" + esc(f.get("saldo")) + " €</b> para " + esc(who) + ".</p>"
                + "<p id=\"estado\">unpaid</p><p>Pago no realizado: esta pasarela de pruebas no cobra nada y el saldo no cambia.</p>");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    public static void main(String[] args) throws Exception {
        ParkingServer s = new ParkingServer().start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Parking server stand-in on https://" + HOST + ":" + HTTPS_PORT + (s.web != null ? " and :" + WEB_PORT : "")
                + ", socket.io on http://" + HOST + ":" + IO_PORT + ", data " + s.dataFile);
        Thread.currentThread().join();
    }
}

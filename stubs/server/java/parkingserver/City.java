// Stand-in for the parking server's state and endpoints (not the real server): city, tariffs, users, parkings, notifications, from city.json.
package parkingserver;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BiConsumer;

/** All state lives in the JSON tree read from the data file; callers hold the lock (synchronized on this). */
public class City {
    static final ObjectMapper M = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    static final String[] KINDS = {"calles", "zonas", "tramos", "nodos", "gestiones_coste", "vigencias", "tipos_coste"};
    static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("stop-usuario-aux", "obtener-saldo-libre",
            "estado-usuario", "historico-usuario", "asignar-terminos", "anular-denuncia", "comprobar-anulacion-denuncia",
            "lista-notificaciones", "marcar-notificacion", "start-usuario-aux"));
    static final long MIN = 60000;

    final ObjectNode data;
    final long offset, loaded = System.currentTimeMillis();
    final BiConsumer<String, ObjectNode> emit;
    final Map<Integer, ObjectNode> calles, zonas, tramos, nodos, tipos, usuarios, denuncias, vehiculos = new HashMap<>();
    final Map<Integer, Integer> totales = new HashMap<>();
    final Map<Integer, Long> cambio = new HashMap<>();
    final ArrayNode parkings;

    City(File file, long offset, BiConsumer<String, ObjectNode> emit) throws IOException {
        this.data = (ObjectNode) M.readTree(file);
        this.offset = offset;
        this.emit = emit;
        calles = idx("calles"); zonas = idx("zonas"); tramos = idx("tramos"); nodos = idx("nodos");
        tipos = idx("tipos_coste"); usuarios = idx("usuarios"); denuncias = idx("denuncias");
        for (ObjectNode u : usuarios.values()) {
            u.put("saldo", cents(u.path("saldo").asText("0")));
            for (JsonNode v : u.withArray("vehiculos")) vehiculos.put(v.path("id").asInt(), u);
        }
        for (ObjectNode t : tramos.values()) totales.merge(t.path("id_calle").asInt(), t.path("capacidad").asInt(), Integer::sum);
        for (Integer c : calles.keySet()) cambio.put(c, loaded);
        parkings = data.withArray("estacionamientos");
        for (JsonNode j : parkings) {  // seeds: closed parkings some minutes ago
            ObjectNode p = (ObjectNode) j;
            long ini = now() - p.path("hace_min").asLong() * MIN;
            p.put("usuario", vehiculos.get(p.path("vehiculo").asInt()).path("id").asInt());
            p.put("horaini", ini).put("horafin", ini + p.path("minutos").asLong() * MIN).put("ffin", ini + p.path("minutos").asLong() * MIN);
            p.put("importe", cents(p.path("importe").asText())).put("coste", p.path("importe").asInt());
            p.set("locini", proj(p.path("tramo").asInt(), null, null));
            p.set("lociniraw", p.get("locini"));
        }
    }

    Map<Integer, ObjectNode> idx(String key) {
        Map<Integer, ObjectNode> m = new LinkedHashMap<>();
        for (JsonNode n : data.withArray(key)) m.put(n.path("id").asInt(), (ObjectNode) n);
        return m;
    }

    // ---- small helpers ----
    long now() { return System.currentTimeMillis() + offset; }
    static SimpleDateFormat sdf() { return new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss"); }
    static String fmt(long t) { return sdf().format(new Date(t)); }
    static long parse(String s) { try { return sdf().parse(s).getTime(); } catch (ParseException | NullPointerException e) { return -1; } }
    static Calendar cal(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); return c; }
    static int cents(String euros) { try { return (int) Math.round(Double.parseDouble(euros.trim().replace(',', '.')) * 100); } catch (RuntimeException e) { return -1; } }
    static String euros(long c) { return String.format(Locale.ROOT, "%.2f", c / 100.0); }
    static int num(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; } }

    static ObjectNode o(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return n;
    }
    static ObjectNode ok(Object... kv) { ObjectNode n = M.createObjectNode().put("correcto", true); n.setAll(o(kv)); return n; }
    static ObjectNode fail(String code, String msg) { return o("correcto", false, "errcode", code, "mensaje", msg, "errmsg", msg); }

    ObjectNode user(String mail) {
        for (ObjectNode u : usuarios.values()) if (u.path("mail").asText().equalsIgnoreCase(mail == null ? "" : mail.trim())) return u;
        return null;
    }
    boolean owns(ObjectNode u, int vehiculo) { return vehiculos.get(vehiculo) == u; }

    // ---- dispatch: path without the leading "/", form fields, session user (or null) ----
    ObjectNode call(String p, Map<String, String> f, ObjectNode u) {
        if (u == null && PRIVATE.contains(p)) return fail("c0032", "Sesión caducada: vuelve a iniciar sesión.");
        switch (p) {
            case "login-usuario": return login(f);
            // Only checks that the mail belongs to a known user: no mail is sent and no password
            // changes, although the reply says a reset mail went out.
            case "resetear-clave": return user(f.get("mail")) != null ? ok("mensaje", "Te hemos enviado un correo para restablecer la contraseña.") : fail("c0033", "No hay ningún usuario con ese correo.");
            case "comprobar-version": return version(f.get("version"));
            case "hora": return ok("hora", fmt(now()));
            case "info": return ok("info", data.withArray("info"));
            case "last-terminos": return ok("terminos", data.get("terminos"));
            case "actualizar": return actualizar(f);
            case "consultar-estado-ciudad": return estadoCiudad();
            case "linea-tiempo": return lineaTiempo(f);
            case "sr-calle": return sensor(num(f.get("calle"), -1), num(f.get("num"), 0), num(f.get("emisor"), 1));
            case "obtener-saldo-libre": return ok("saldo", euros(u.path("saldo").asInt()));
            case "asignar-terminos": return asignarTerminos(f, u);
            case "start-usuario-aux": return start(f, u);
            case "stop-usuario-aux": return stop(f, u);
            case "estado-usuario": return estadoUsuario(f, u);
            case "historico-usuario": return historico(f, u);
            case "lista-notificaciones": return notificaciones(f, u);
            case "marcar-notificacion": return marcar(f, u);
            case "comprobar-anulacion-denuncia": return anulacion(f, u, false);
            case "anular-denuncia": return anulacion(f, u, true);
            default: return null;
        }
    }

    // ---- users ----
    ObjectNode login(Map<String, String> f) {
        ObjectNode u = user(f.get("mail"));
        if (u == null || !u.path("pass").asText().equals(f.get("pass"))) return fail("c0005", "Usuario o contraseña incorrectos");
        if (f.containsKey("token")) u.put("token", f.get("token"));
        int noLeidas = 0;
        for (JsonNode n : data.withArray("notificaciones"))
            if (owns(u, n.path("vehiculo").asInt()) && !"S".equals(n.path("leido").asText())) noLeidas++;
        boolean terminos = u.path("terminos").asText().equals(data.path("terminos").path("id").asText());
        return ok("usuario", o("nombre", u.get("nombre"), "apellidos", u.get("apellidos"), "id", u.get("id"),
                "vehiculos", u.get("vehiculos"), "no_leidas", noLeidas, "terminos_condiciones", terminos));
    }

    /** An accepted version passes; one older than every accepted one must update (c0030); any other is unknown here (c0033). */
    ObjectNode version(String v) {
        boolean older = true;
        for (JsonNode a : data.path("version").path("aceptadas")) {
            if (a.asText().equals(v)) return ok("version", v);
            older &= older(v, a.asText());
        }
        return older ? fail("c0030", data.path("version").path("mensaje").asText())
                : fail("c0033", "La versión " + v + " de la aplicación no está reconocida por el servidor.");
    }

    /** True when dotted version a is below b ("0.9" < "1.0" < "1.0.1"); a version that is not dotted numbers is never older. */
    static boolean older(String a, String b) {
        if (a == null || !a.matches("\\d+(\\.\\d+)*")) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
            if (d != 0) return d < 0;
        }
        return false;
    }

    ObjectNode asignarTerminos(Map<String, String> f, ObjectNode u) {
        String id = data.path("terminos").path("id").asText();
        if (!id.equals(f.get("id_term"))) return fail("c0033", "Esos términos no son los vigentes.");
        u.put("terminos", id);
        return ok("terminos", data.get("terminos"));
    }

    // ---- city data and occupancy ----
    ObjectNode actualizar(Map<String, String> f) {
        long fecha = parse(f.get("fecha"));
        ObjectNode r = ok();
        for (String k : KINDS) {
            ArrayNode a = r.putArray(k);
            if (fecha < loaded) for (JsonNode n : data.withArray(k)) a.add(k.equals("calles") ? ((ObjectNode) n.deepCopy()).without(Arrays.asList("zona", "ocupados")) : n);
        }
        return r;
    }

    ObjectNode calleEstado(ObjectNode c) {
        int id = c.path("id").asInt();
        return o("_id", id, "totales", totales.getOrDefault(id, 0), "ocupados", c.path("ocupados").asInt(),
                "zona", c.path("zona").asInt(), "actualizacion", fmt(cambio.get(id) + offset));
    }

    ObjectNode zonaEstado(int z) {
        int tot = 0, ocu = 0;
        long act = loaded;
        for (ObjectNode c : calles.values())
            if (c.path("zona").asInt() == z) {
                int id = c.path("id").asInt();
                tot += totales.getOrDefault(id, 0); ocu += c.path("ocupados").asInt(); act = Math.max(act, cambio.get(id));
            }
        return o("_id", z, "totales", tot, "ocupados", ocu, "actualizacion", fmt(act + offset));
    }

    ObjectNode estadoCiudad() {
        ObjectNode r = ok();
        for (ObjectNode c : calles.values()) r.withArray("calles").add(calleEstado(c));
        for (Integer z : zonas.keySet()) r.withArray("zonas").add(zonaEstado(z));
        for (Integer t : tramos.keySet()) r.withArray("tramos").add(o("_id", t, "tipo", proximoTipo(t, now())));
        return r;
    }

    /** Changes a street's occupancy (clamped to 0..capacity) and broadcasts "recuento-calle" with the extra fields. */
    void ocupar(int calle, int delta, Object... extra) {
        ObjectNode c = calles.get(calle);
        c.put("ocupados", Math.max(0, Math.min(totales.getOrDefault(calle, 0), c.path("ocupados").asInt() + delta)));
        cambio.put(calle, System.currentTimeMillis());
        ObjectNode e = calleEstado(c);
        e.put("ocupadosZona", zonaEstado(c.path("zona").asInt()).path("ocupados").asInt());
        e.setAll(o(extra));
        emit.accept("recuento-calle", e);
    }

    /** A city street sensor report: num places taken (negative: freed) by emisor (1 = automatic). */
    ObjectNode sensor(int calle, int num, int emisor) {
        if (!calles.containsKey(calle)) return fail("c0033", "Calle desconocida.");
        ocupar(calle, num);
        emit.accept("sr-calle", o("emisor", emisor, "calle", o("_id", calle), "num", num));
        return ok("calle", calleEstado(calles.get(calle)));
    }

    // ---- tariffs ----
    static int secs(String hms) { return num(hms.substring(0, 2), 0) * 3600 + num(hms.substring(3, 5), 0) * 60 + num(hms.substring(6, 8), 0); }

    /** The tipo de coste in force on the tramo at time t (first vigencia containing the time with a gestión for that weekday), 0 if free. */
    int tipoEn(int tramo, long t) {
        Calendar c = cal(t);
        String dia = String.valueOf((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);  // Monday=1 .. Sunday=7
        int s = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        for (JsonNode v : data.withArray("vigencias"))
            if (secs(v.path("hora_inicio").asText()) <= s && s <= secs(v.path("hora_fin").asText()))
                for (JsonNode g : data.withArray("gestiones_coste"))
                    if (g.path("tramo").asInt() == tramo && g.path("vigencia").asInt() == v.path("id").asInt()
                            && g.path("dias_semana").asText().contains(dia)) return g.path("tipo").asInt();
        return 0;
    }

    /** As the app does: the tipo now, or the first one found hour by hour in the next 72 hours; 0 if none. */
    int proximoTipo(int tramo, long t) {
        for (int h = 0; h <= 72; h++) { int x = tipoEn(tramo, t + h * 60 * MIN); if (x != 0) return x; }
        return 0;
    }

    /** Binary function from fecha, one entry a minute: est 1 while regulated, 0 while free. It ends when the first
     *  paid period ends or passes its tipo's time limit (or after 24 h), followed by an est -1 entry a minute later. */
    ObjectNode lineaTiempo(Map<String, String> f) {
        int tramo = num(f.get("tramo"), -1);
        long t = parse(f.get("fecha")), start = -1, limite = 0;
        if (!tramos.containsKey(tramo) || t < 0) return fail("c0033", "Tramo o fecha incorrectos.");
        SimpleDateFormat df = sdf();
        ArrayNode linea = M.createArrayNode();
        for (int k = 0; k <= 1440; k++, t += MIN) {
            int tipo = tipoEn(tramo, t);
            linea.add(o("est", tipo != 0 ? 1 : 0, "fec", df.format(new Date(t))));
            if (tipo != 0 && start < 0) { start = t; limite = tipos.get(tipo).path("limite_tiempo").asLong() * MIN; }
            if (start >= 0 && (tipo == 0 || t - start > limite)) break;
        }
        t = parse(linea.get(linea.size() - 1).path("fec").asText()) + MIN;
        linea.add(o("est", -1, "fec", df.format(new Date(t))));
        return ok("linea", linea);
    }

    // ---- parkings ----
    /** [lon, lat] of the point projected on the tramo's segment (its middle when no point is given). */
    ArrayNode proj(int tramo, String lon, String lat) {
        ObjectNode tr = tramos.get(tramo), a = nodos.get(tr.path("nodo1").asInt()), b = nodos.get(tr.path("nodo2").asInt());
        double ax = a.path("longitud").asDouble(), ay = a.path("latitud").asDouble(), bx = b.path("longitud").asDouble(), by = b.path("latitud").asDouble(), s = 0.5;
        try {
            double k = Math.cos(Math.toRadians(ay)), px = Double.parseDouble(lon), py = Double.parseDouble(lat);
            double dx = (bx - ax) * k, dy = by - ay, l2 = dx * dx + dy * dy;
            if (l2 > 0) s = Math.max(0, Math.min(1, ((px - ax) * k * dx + (py - ay) * dy) / l2));
        } catch (RuntimeException e) { /* no point given: middle */ }
        return M.createArrayNode().add(Math.round((ax + s * (bx - ax)) * 1e6) / 1e6).add(Math.round((ay + s * (by - ay)) * 1e6) / 1e6);
    }

    ObjectNode abierto(int vehiculo) {
        for (JsonNode p : parkings) if (p.path("vehiculo").asInt() == vehiculo && !p.has("ffin")) return (ObjectNode) p;
        return null;
    }

    static ObjectNode punto(ObjectNode p) {
        return o("locini", p.get("locini"), "lociniraw", p.get("lociniraw"), "tramo", p.get("tramo"), "_id", p.get("id"),
                "horafin", fmt(p.path("horafin").asLong()), "horaini", fmt(p.path("horaini").asLong()));
    }

    ObjectNode start(Map<String, String> f, ObjectNode u) {
        int v = num(f.get("_id_vehiculo"), -1), tramo = num(f.get("tramo"), -1), coste = cents(String.valueOf(f.get("coste")));
        long horafin = parse(f.get("horafin")), ahora = now();
        if (!owns(u, v) || (f.containsKey("usuario") && num(f.get("usuario"), -1) != u.path("id").asInt())) return fail("c0008", "Vehículo incorrecto.");
        if (abierto(v) != null) return fail("c0007", "El vehículo ya tiene un aparcamiento activo.");
        if (!tramos.containsKey(tramo) || coste < 0) return fail("c0033", "Parámetros incorrectos.");
        if (horafin <= ahora) return fail("c0009", "Hora de fin incorrecta.");
        if (coste > u.path("saldo").asInt()) return fail("c0033", "Saldo insuficiente.");
        int id = 1;
        for (JsonNode p : parkings) id = Math.max(id, p.path("id").asInt() + 1);
        ObjectNode p = parkings.addObject().put("id", id).put("vehiculo", v).put("usuario", u.path("id").asInt()).put("tramo", tramo)
                .put("horaini", ahora).put("horafin", horafin).put("coste", coste);
        p.set("locini", proj(tramo, f.get("lon"), f.get("lat")));
        try { p.set("lociniraw", M.createArrayNode().add(Double.parseDouble(f.get("lon"))).add(Double.parseDouble(f.get("lat")))); }
        catch (RuntimeException e) { p.set("lociniraw", p.get("locini")); }
        ocupar(tramos.get(tramo).path("id_calle").asInt(), 1, "_id_start", id, "_id_user_start", u.path("id").asInt());
        return ok("punto", punto(p), "estacionamiento", o("id", String.valueOf(id)));
    }

    /** Ends a parking, charging `coste` cents (never more than the balance). */
    ObjectNode cerrar(ObjectNode p, long fin, int coste, Object... extra) {
        ObjectNode u = usuarios.get(p.path("usuario").asInt());
        int cobro = Math.max(0, Math.min(coste, u.path("saldo").asInt()));
        u.put("saldo", u.path("saldo").asInt() - cobro);
        p.put("ffin", fin).put("importe", cobro);
        ocupar(tramos.get(p.path("tramo").asInt()).path("id_calle").asInt(), -1, extra);
        return ok("estacionamiento", o("id", String.valueOf(p.path("id").asInt()), "importe", euros(cobro),
                "f_inicio", fmt(p.path("horaini").asLong()), "f_fin", fmt(fin)), "saldo", euros(u.path("saldo").asInt()));
    }

    ObjectNode stop(Map<String, String> f, ObjectNode u) {
        int id = num(f.get("_id"), -1), coste = cents(String.valueOf(f.get("coste")));
        for (JsonNode j : parkings)
            if (j.path("id").asInt() == id && j.path("usuario").asInt() == u.path("id").asInt()) {
                if (j.has("ffin")) return fail("c0010", "El aparcamiento ya estaba finalizado.");
                return cerrar((ObjectNode) j, now(), Math.max(coste, 0));
            }
        return fail("c0011", "Aparcamiento incorrecto.");
    }

    /** Called every second: parkings whose horafin has passed end by themselves, charging their planned cost. */
    synchronized void autostop() {
        long ahora = now();
        for (JsonNode j : parkings)
            if (!j.has("ffin") && j.path("horafin").asLong() <= ahora)
                cerrar((ObjectNode) j, j.path("horafin").asLong(), j.path("coste").asInt(), "_id_autostop", j.path("id").asInt());
    }

    ObjectNode estadoUsuario(Map<String, String> f, ObjectNode u) {
        int v = num(f.get("_id_vehiculo"), -1);
        if (!owns(u, v)) return fail("c0008", "Vehículo incorrecto.");
        ObjectNode p = abierto(v);
        ObjectNode r = ok();
        r.putArray("punto");
        if (p != null) r.withArray("punto").add(punto(p));
        return r;
    }

    ObjectNode historico(Map<String, String> f, ObjectNode u) {
        int v = num(f.get("vehiculo"), -1);
        long ini = parse(f.get("horaini")), fin = parse(f.get("horafin"));
        if (!owns(u, v)) return fail("c0008", "Vehículo incorrecto.");
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode p : parkings) if (p.path("vehiculo").asInt() == v && p.path("horaini").asLong() >= ini && p.path("horaini").asLong() <= fin) l.add(p);
        if (l.isEmpty()) return fail("c0022", "No hay estacionamientos entre esas fechas.");
        l.sort((a, b) -> Long.compare(b.path("horaini").asLong(), a.path("horaini").asLong()));
        ObjectNode r = ok();
        for (JsonNode p : l) {
            ObjectNode h = r.withArray("estacionamiento").addObject();
            h.put("id", p.path("id").asText()).put("id_calle", tramos.get(p.path("tramo").asInt()).path("id_calle").asText())
                    .put("tramo", p.path("tramo").asText()).put("f_inicio", fmt(p.path("horaini").asLong()))
                    .put("f_fin", fmt(p.has("ffin") ? p.path("ffin").asLong() : p.path("horafin").asLong()))
                    .put("d_longitud_inicio", p.path("locini").path(0).asText()).put("d_latitud_inicio", p.path("locini").path(1).asText());
            if (p.has("ffin")) h.put("importe", euros(p.path("importe").asInt()));
        }
        return r;
    }

    // ---- notifications and fines ----
    ObjectNode notificaciones(Map<String, String> f, ObjectNode u) {
        int v = num(f.get("vehiculo"), -1), desde = Math.max(1, num(f.get("index"), 1)), n = Math.max(1, Math.min(100, num(f.get("offset"), 10)));
        if (!owns(u, v)) return fail("c0008", "Vehículo incorrecto.");
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode x : data.withArray("notificaciones"))
            if (x.path("vehiculo").asInt() == v && !("S".equals(f.get("no_leidos")) && "S".equals(x.path("leido").asText()))) l.add(x);
        l.sort((a, b) -> b.path("fecha").asText().compareTo(a.path("fecha").asText()));
        ObjectNode r = ok("total", l.size());
        r.putArray("notificaciones");
        for (JsonNode x : l.subList(Math.min(desde - 1, l.size()), Math.min(desde - 1 + n, l.size())))
            r.withArray("notificaciones").add(((ObjectNode) x.deepCopy()).without("vehiculo"));
        return r;
    }

    ObjectNode marcar(Map<String, String> f, ObjectNode u) {
        for (JsonNode x : data.withArray("notificaciones"))
            if (x.path("id").asText().equals(f.get("notificacion")) && owns(u, x.path("vehiculo").asInt())) {
                ((ObjectNode) x).put("leido", "S".equals(f.get("leido")) ? "S" : "N");
                return ok("notificacion", x.path("id").asText(), "leido", x.path("leido").asText());
            }
        return fail("c0020", "Notificación incorrecta.");
    }

    /** Price check (anular=false) or annulment (anular=true) of a fine of one of the user's vehicles. */
    ObjectNode anulacion(Map<String, String> f, ObjectNode u, boolean anular) {
        ObjectNode d = denuncias.get(num(f.get("id_denuncia"), -1));
        if (d == null || !owns(u, d.path("vehiculo").asInt())) return fail("c0026", "Denuncia incorrecta.");
        if (d.path("anulada").asBoolean()) return fail("c0026", "La denuncia ya está anulada.");
        if (!d.path("anulable").asBoolean()) return fail("c0026", "Esta denuncia no se puede anular.");
        int precio = cents(d.path("importe_anulacion").asText());
        if (precio > u.path("saldo").asInt()) return fail("c0028", "Saldo insuficiente para anular la denuncia (" + euros(precio) + " €).");
        if (!anular) return ok("anulacion", o("id_denuncia", d.path("id").asText(), "n_importe_anulacion", euros(precio)));
        u.put("saldo", u.path("saldo").asInt() - precio);
        d.put("anulada", true);
        for (JsonNode x : data.withArray("notificaciones"))
            if (x.path("id_relacion").asText().equals(d.path("id").asText())) ((ObjectNode) x).put("id_tipo_notificacion", "4");
        return ok("mensaje", "Denuncia anulada. Se han cobrado " + euros(precio) + " €.", "saldo", euros(u.path("saldo").asInt()));
    }
}

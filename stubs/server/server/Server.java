/*
 * Stand-in for the app's reseller backend. The real backend cannot be had, so this small working
 * server answers every path that the app calls under /app_v4_23_common/ on 127.0.0.1:
 * form POSTs, KEY_DATA and replies encrypted exactly as app.adapter.AesCipher does with
 * FakeActivity.encKey. Its state is seeded from seed.json beside this file; every accepted request
 * is checked, moves balances and is recorded, and every list and report is computed from the records.
 * Start: Server.start(port) (0 = any free port), or `java server.Server [port] [seed.json]`.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import fendaRia.v4.nbcash.FakeActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    private static final String BASE = "/app_v4_23_common/";
    private static final Set<String> PLAIN = Set.of("sTart", "register", "ePin", "getBillBranch");
    private static final Set<String> OPEN = Set.of("sTart", "login", "register", "ePin", "getBillBranch");
    /** Every key the app puts in KEY_DATA: a ", " splits entries only before one of these and "=". */
    private static final Pattern SPLIT = Pattern.compile(", (?=(?:" + String.join("",
            "KEY_USERNAME|KEY_USERLEVEL|KEY_USERID|KEY_SERVICE|KEY_PASSWORD|KEY_USERPIN|KEY_LATI|KEY_LOGI",
            "|KEY_PASS|KEY_NEWPASS|KEY_CONPASS|KEY_PIN|KEY_NEWPIN|KEY_CONPIN|KEY_COUNTRY|KEY_OPARATOR",
            "|KEY_OPERATOR|KEY_NUMBER|KEY_AMOUNT|KEY_TYPE|KEY_NID|KEY_SENDER|KEY_SMS|KEY_QTY|KEY_PROVIDER",
            "|KEY_AC_TITLE|KEY_AC_AREA|KEY_RECEIVER|KEY_NOTE|KEY_FLY_FROM|KEY_FLY_TO|KEY_FROM_DATE|KEY_OUT_DATE",
            "|KEY_LIMIT|KEY_CAT|KEY_FROM|KEY_TO|KEY_DATE|KEY_OPTION|KEY_CARDPIN|KEY_USERFULLNAME|KEY_USERMOBILE",
            "|KEY_USEREMAIL|KEY_RSNAME|KEY_ACCID|KEY_DETAILS|LOCK|OFFSET|P_TYPE|RSID|RSUSERNAME|RS_USERNAME",
            "|PASSWORD|PIN|FULLNAME|MOBILE|EMAIL|NOTE|STATUS|PER|AMOUNT|TYPE|DESC|RATEID|COMMISION|CHARGE",
            "|COMPLAINID|MESSAGE|SUBJECT") + ")=)");
    private static final String[] SVC = {"title", "logo", "type", "enable", "require_pin", "req_id", "req_idname",
            "country_id", "cat_id", "a_set", "opt_type", "num_len"};
    private static final String[] REC = {"sender", "username", "sender_name", "receiver", "amount", "type_name", "cost",
            "mycost", "bal", "transactionid", "last_update", "date_update", "time", "req_time", "send_time", "service", "ip",
            "cname", "oname", "cCode", "oCode", "cat", "sms", "sender_id", "serial", "pin", "expire_date", "usage_desc",
            "ac_title", "ac_area", "opt_name", "ref_id", "ref_number", "number", "fly_from", "fly_to", "from_date",
            "out_date", "note", "details"};
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private interface Handler { JSONObject run(Request q) throws Exception; }

    /** A refused business rule: answered with success 0 and the message. */
    private static final class Refuse extends RuntimeException { Refuse(String m) { super(m); } }

    /** One request: form fields merged with the decrypted KEY_DATA, the client address, the session's user. */
    private static final class Request {
        final Map<String, String> p; final String ip; JSONObject u;
        Request(Map<String, String> p, String ip) { this.p = p; this.ip = ip; }
        String s(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v; }
        double d(String k) { try { return Double.parseDouble(s(k).trim()); } catch (Exception e) { return Double.NaN; } }
        int page(String k) { double n = d(k); return n >= 20 ? (int) n : 20; }
    }

    private final HttpServer http;
    private final JSONObject seed;
    private final JSONArray users, services, countries, bcards, accounts, notices, complaints;
    private final List<JSONObject> recs = new ArrayList<>(), pays = new ArrayList<>(), logs = new ArrayList<>(),
            bpays = new ArrayList<>();
    private final Map<String, Handler> api = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 1000;

    public static Server start(int port) throws Exception { return start(port, null); }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given seed file, or seed.json beside this class when null. */
    public static Server start(int port, Path seedFile) throws Exception {
        String text;
        if (seedFile != null) text = Files.readString(seedFile);
        else try (InputStream in = Server.class.getResourceAsStream("seed.json")) {
            text = in != null ? new String(in.readAllBytes(), UTF_8) : Files.readString(Path.of("stubs/server/server/seed.json"));
        }
        return new Server(text, port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        Server s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080, a.length > 1 ? Path.of(a[1]) : null);
        System.out.println("Stand-in backend on http://127.0.0.1:" + s.port() + "/app_v4_23_common (domain 127.0.0.1:" + s.port() + ")");
    }

    private Server(String seedText, int port) throws Exception {
        seed = new JSONObject(seedText);
        users = seed.getJSONArray("users");
        services = seed.getJSONArray("services");
        countries = seed.getJSONArray("countries");
        bcards = seed.getJSONArray("balance_cards");
        accounts = seed.getJSONArray("accounts");
        notices = seed.getJSONArray("notices");
        complaints = seed.getJSONArray("complaints");
        JSONArray tpl = seed.getJSONArray("rates");
        for (JSONObject u : list(users)) {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < tpl.length(); i++) rows.put(rateRow(tpl.getJSONArray(i), u.getDouble("comm_cut")));
            u.put("rates", rows).put("seen", new JSONArray());
            pays.add(pay(0, 0, u.getInt("id"), u.getDouble("balance"), "Opening balance", ""));
        }
        for (JSONObject c : list(bcards)) c.put("create_by", user("id", c.get("creator")).getString("username"));
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE, this::exchange);
        http.start();
    }

    // ------------------------------------------------------------------ transport and crypto

    private void exchange(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> p = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            JSONObject r;
            synchronized (this) { r = serve(name, new Request(p, ex.getRemoteAddress().getAddress().getHostAddress())); }
            if (r == null) { ex.sendResponseHeaders(404, -1); return; }
            boolean plain = PLAIN.contains(name);
            byte[] out = (plain ? r.toString() : encrypt(r.toString())).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", (plain ? "application/json" : "text/plain") + "; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private JSONObject serve(String name, Request q) {
        Handler h = api.get(name);
        if (h == null) return null;
        try {
            if (!q.s("KEY_DATA").isEmpty()) q.p.putAll(data(q.s("KEY_DATA")));
            List<String> blocked = strings(seed.getJSONArray("blocked"));
            if (blocked.contains(q.ip) || blocked.contains(q.s("KEY_DEVICE"))) return code(3);
            if (!OPEN.contains(name)) {
                q.u = session(q);
                if (q.u == null) return code(2);
                if (q.u.getBoolean("blocked")) return code(3);
            }
            JSONObject r = h.run(q);
            if (name.equals("complainNew")) r.put("message", r.optString("error"));
            return r;
        } catch (Refuse e) {
            JSONObject r = no(e.getMessage());
            return name.equals("complainNew") ? put(r, "message", e.getMessage()) : r;
        } catch (Exception e) {
            return no("Bad request: " + e);
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        String s = FakeActivity.encKey;
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(s.substring(21, 37).getBytes(), "AES"), new IvParameterSpec(s.substring(5, 21).getBytes()));
        return c;
    }

    /** JSON text as UTF-8, space-padded to a whole block, encrypted, lower-case hex (AesCipher.encrypt + toHex). */
    static String encrypt(String text) throws Exception {
        byte[] b = text.getBytes(UTF_8), padded = Arrays.copyOf(b, b.length + 16 - b.length % 16);
        Arrays.fill(padded, b.length, padded.length, (byte) ' ');
        return HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE).doFinal(padded));
    }

    static String decrypt(String hex) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(hex.trim())), UTF_8);
    }

    /** KEY_DATA: the HashMap.toString() text "{K=v, K2=v2}" after decryption. */
    static Map<String, String> data(String hex) throws Exception {
        String t = decrypt(hex);
        t = t.substring(t.indexOf('{') + 1, t.lastIndexOf('}'));
        Map<String, String> m = new HashMap<>();
        for (String e : t.isEmpty() ? new String[0] : SPLIT.split(t)) {
            int i = e.indexOf('=');
            if (i > 0) m.put(e.substring(0, i), e.substring(i + 1));
        }
        return m;
    }

    // ------------------------------------------------------------------ small helpers

    private static JSONObject put(JSONObject o, String k, Object v) { try { return o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); } }
    private static JSONObject ok() { return put(new JSONObject(), "success", 1); }
    private static JSONObject ok(String msg) { return put(ok(), "error", msg); }
    private static JSONObject no(String msg) { return put(put(new JSONObject(), "success", 0), "error", msg); }
    private static JSONObject code(int c) { return put(put(new JSONObject(), "success", c), "error", c == 3 ? "Blocked." : "Session expired."); }
    private static void need(boolean ok, String msg) { if (!ok) throw new Refuse(msg); }
    private static String m(double d) { return String.format(Locale.ROOT, "%.2f", d); }
    private static String fmt(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }
    private static String now() { return LocalDateTime.now().format(TS); }
    private static String plusDays(int n) { return LocalDate.now().plusDays(n).toString(); }
    private static boolean empty(String s) { return s.isEmpty() || s.equals("0"); }
    private static double d(JSONObject o, String k) throws Exception { return Double.parseDouble(o.getString(k)); }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static List<String> strings(JSONArray a) throws Exception {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder().append(1 + rnd.nextInt(9));
        while (b.length() < n) b.append(rnd.nextInt(10));
        return b.toString();
    }

    private JSONObject user(String k, Object v) throws Exception {
        for (JSONObject u : list(users)) if (String.valueOf(u.opt(k)).equals(String.valueOf(v))) return u;
        return null;
    }

    private JSONObject find(JSONArray a, String k, String v) throws Exception {
        for (JSONObject o : list(a)) if (o.optString(k).equals(v)) return o;
        return null;
    }

    private JSONObject svc(String id) throws Exception { return find(services, "type", id); }

    private static boolean may(JSONObject u, JSONObject s) throws Exception {
        return (u.getInt("per") & s.getInt("type")) != 0;
    }

    /** The service of `key`, enabled and permitted for the caller. */
    private JSONObject usable(Request q, String key, String... cats) throws Exception {
        JSONObject s = svc(q.s(key));
        need(s != null && (cats.length == 0 || Arrays.asList(cats).contains(s.getString("cat_id"))), "Unknown service.");
        need(s.getString("enable").equals("1"), s.getString("title") + " is disabled.");
        need(may(q.u, s), "Service not permitted.");
        return s;
    }

    private void pin(Request q, JSONObject s, String key) throws Exception {
        if (s == null || s.getString("require_pin").equals("1")) need(q.u.getString("pin").equals(q.s(key)), "Wrong PIN.");
    }

    private static void numLen(JSONObject s, String num) throws Exception {
        String t = s.getString("num_len");
        need(!num.isEmpty() && num.matches("\\+?[0-9]+"), "Enter a valid number.");
        if (t.length() <= 4) return;
        JSONObject l = new JSONObject(t);
        need(num.length() >= l.getInt("min_len") && num.length() <= l.getInt("max_len"),
                "The number must have " + l.getInt("min_len") + " to " + l.getInt("max_len") + " digits.");
    }

    private static void limits(JSONObject s, String mode, double amt) throws Exception {
        need(amt > 0, "Enter a valid amount.");
        String t = s.getString("a_set");
        if (t.length() <= 4) return;
        JSONObject a = new JSONObject(t), l = a.optJSONObject(mode) != null ? a.optJSONObject(mode) : a.optJSONObject("-1");
        if (l != null) need(amt >= l.getDouble("min") && amt <= l.getDouble("max"),
                "Amount must be between " + fmt(l.getDouble("min")) + " and " + fmt(l.getDouble("max")) + ".");
    }

    private JSONObject session(Request q) throws Exception {
        String key = q.s("KEY_USERKEY"), name = q.s("KEY_USERNAME");
        if (key.isEmpty()) return null;
        JSONObject u = user("key", key);
        if (u == null || !u.getString("sdev").equals(q.s("KEY_DEVICE"))) return null;
        return name.isEmpty() || name.equals(u.getString("username")) ? u : null;
    }

    private void log(JSONObject u, Request q, String event, String text) throws Exception {
        logs.add(new JSONObject().put("uid", u.getInt("id")).put("date", now()).put("ip", q.ip).put("event", event).put("log", text));
    }

    private JSONObject pay(int type, int from, int to, double amt, String note, String serial) {
        JSONObject p = new JSONObject();
        put(p, "type", type); put(p, "from", from); put(p, "to", to); put(p, "amount", amt);
        put(p, "note", note); put(p, "serial", serial); put(p, "time", now());
        return p;
    }

    /** The caller's direct child named by RSID / RSUSERNAME (or RS_USERNAME), or null. */
    private JSONObject child(Request q) throws Exception {
        String id = q.s("RSID"), name = q.s("RSUSERNAME").isEmpty() ? q.s("RS_USERNAME") : q.s("RSUSERNAME");
        for (JSONObject c : list(users))
            if (c.getInt("parent") == q.u.getInt("id") && (id.isEmpty() || String.valueOf(c.getInt("id")).equals(id))
                    && (name.isEmpty() || c.getString("username").equals(name)) && !(id.isEmpty() && name.isEmpty())) return c;
        return null;
    }

    private List<JSONObject> children(JSONObject u) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : list(users)) if (c.getInt("parent") == u.getInt("id")) l.add(c);
        l.sort(Comparator.comparing(c -> c.optString("username")));
        return l;
    }

    /** The window of rows n−20 … n−1 of an ordered list, with `data` 1, or `data` 0 when it is empty. */
    private static JSONObject page(List<JSONObject> rows, int n, String key) {
        JSONArray a = new JSONArray();
        for (int i = n - 20; i < Math.min(n, rows.size()); i++) a.put(rows.get(i));
        return put(put(ok(), "data", a.length() > 0 ? 1 : 0), key, a);
    }

    private static <T> List<T> newest(List<T> l) { List<T> r = new ArrayList<>(l); Collections.reverse(r); return r; }

    // ------------------------------------------------------------------ rates, cost, records

    private JSONObject rateRow(JSONArray t, double cut) throws Exception {
        JSONObject s = svc(t.getString(0)), r = new JSONObject().put("id", String.valueOf(++seq));
        String[] f = {"service_id", "type", "prefix", "r_cnt", "r_opt", "oname", "rate", "commision", "min_commision",
                "max_commision", "charge", "min_charge", "max_charge"};
        for (int i = 0; i < f.length; i++) r.put(f[i], i < 6 ? t.getString(i) : fmt(t.getDouble(i)));
        r.put("commision", fmt(Math.max(0, t.getDouble(7) - cut))).put("enable", "1").put("title", s.getString("title"));
        String mode = "Offer";
        for (int i = 0; i < s.getJSONArray("modes").length(); i++)
            if (s.getJSONArray("modes").getJSONArray(i).getString(0).equals(t.getString(1))) mode = s.getJSONArray("modes").getJSONArray(i).getString(1);
        return r.put("type_name", mode);
    }

    /** The user's rate row; type and country null = any. */
    private JSONObject rate(JSONObject u, String sid, String type, String prefix, String cnt, String opt) throws Exception {
        for (JSONObject r : list(u.getJSONArray("rates")))
            if (r.getString("service_id").equals(sid) && (type == null || r.getString("type").equals(type))
                    && r.getString("prefix").equals(prefix) && (cnt == null || r.getString("r_cnt").equals(cnt))
                    && r.getString("r_opt").equals(opt)) return r;
        return null;
    }

    /** The longest rate prefix equal to the number with one or more trailing digits removed, else "-1". */
    private String prefix(JSONObject u, String sid, String type, String num) throws Exception {
        String best = "-1";
        for (JSONObject r : list(u.getJSONArray("rates"))) {
            String p = r.getString("prefix");
            if (r.getString("service_id").equals(sid) && (type == null || r.getString("type").equals(type)) && !p.equals("-1")
                    && num.length() > p.length() && num.startsWith(p) && (best.equals("-1") || p.length() > best.length())) best = p;
        }
        return best;
    }

    private JSONObject sameRow(JSONObject u, JSONObject row) throws Exception {
        return rate(u, row.getString("service_id"), row.getString("type"), row.getString("prefix"), row.getString("r_cnt"), row.getString("r_opt"));
    }

    private static double clamp(double v, double lo, double hi) { if (lo > 0 && v < lo) v = lo; if (hi > 0 && v > hi) v = hi; return v; }

    /** {cost, commission, charge} of an amount at rate row r. */
    private static double[] cost(JSONObject r, double amount, double disc, boolean caps) throws Exception {
        need(r != null, "Rate not available.");
        double base = amount * d(r, "rate"), comm = base * d(r, "commision") / 100, chg = base * d(r, "charge") / 100;
        if (caps) {
            comm = clamp(comm, d(r, "min_commision"), d(r, "max_commision"));
            chg = clamp(chg, d(r, "min_charge"), d(r, "max_charge"));
        }
        comm = Math.round(comm * 100) / 100.0;
        chg = Math.round(chg * 100) / 100.0;
        return new double[]{Math.round((base - comm + chg - disc) * 100) / 100.0, comm, chg};
    }

    /** Checks the balance, debits the cost and records the request in family `fam` (the history KEY_CAT). */
    private JSONObject rec(JSONObject u, Request q, JSONObject s, String fam, String receiver, double amt, double[] c, String mode, int status) throws Exception {
        need(u.getDouble("balance") >= c[0], "Insufficient balance.");
        u.put("balance", u.getDouble("balance") - c[0]);
        JSONObject r = new JSONObject();
        for (String k : REC) r.put(k, "");
        String t = now();
        r.put("id", String.valueOf(recs.size() + 1)).put("uid", u.getInt("id")).put("fam", fam).put("sender", u.getString("username"))
                .put("username", u.getString("username")).put("sender_name", u.getString("fullname")).put("receiver", receiver)
                .put("amount", m(amt)).put("cost", m(c[0])).put("mycost", m(c[0])).put("comm", c[1]).put("chg", c[2])
                .put("bal", m(u.getDouble("balance"))).put("type_name", mode).put("time", t).put("req_time", t).put("send_time", t)
                .put("last_update", t).put("date_update", t).put("ip", q.ip).put("service", s.getString("title"))
                .put("service_id", s.getInt("type")).put("cat", s.getString("cat_id")).put("status", status);
        recs.add(r);
        return r;
    }

    private JSONObject operator(String cnt, String oid) throws Exception {
        for (JSONObject c : list(countries))
            if (cnt == null || c.getString("id").equals(cnt)) {
                JSONObject o = find(c.getJSONArray("operators"), "oid", oid);
                if (o != null) return new JSONObject(o.toString()).put("cname", c.getString("name"));
            }
        return null;
    }

    private JSONObject cardOperator(JSONObject s, String comCode) throws Exception {
        for (JSONObject c : list(s.optJSONArray("countries"))) {
            JSONObject o = find(c.getJSONArray("operators"), "comCode", comCode);
            if (o != null) return o;
        }
        return null;
    }

    private JSONObject card(String pin) throws Exception {
        for (JSONObject c : list(bcards)) if (c.getString("pin").equals(pin.trim()) && c.getString("status").equals("0")) return c;
        return null;
    }

    // ------------------------------------------------------------------ reports

    private static boolean in(String ts, LocalDate[] w) {
        if (w == null) return true;
        String d = ts.substring(0, 10);
        return d.compareTo(w[0].toString()) >= 0 && d.compareTo(w[1].toString()) <= 0;
    }

    private static LocalDate[] window(String opt, String date) {
        LocalDate t = LocalDate.now(), m = t.withDayOfMonth(1);
        switch (opt) {
            case "1": return new LocalDate[]{m, t};
            case "2": return new LocalDate[]{m.minusMonths(1), m.minusDays(1)};
            case "3": return new LocalDate[]{m.minusMonths(2), t};
            case "4": return new LocalDate[]{m.minusMonths(5), t};
            case "30": return new LocalDate[]{t.minusDays(29), t};
            default:
                LocalDate d;
                try { d = LocalDate.parse(date.trim()); } catch (Exception e) { d = t; }
                return new LocalDate[]{d, d};
        }
    }

    /** {transfer, return, bSell, rBalance} of user u in window w. */
    private double[] ledger(JSONObject u, LocalDate[] w) throws Exception {
        int id = u.getInt("id");
        double[] l = new double[4];
        for (JSONObject p : pays) {
            if (!in(p.getString("time"), w)) continue;
            int t = p.getInt("type"), from = p.getInt("from"), to = p.getInt("to");
            double a = p.getDouble("amount");
            if (to == id && t != 2) l[0] += a;
            if (from == id && t == 2) l[1] += a;
            if (from == id && t == 1) l[2] += a;
            if (to == id && t == 2) l[3] += a;
        }
        for (JSONObject c : list(bcards)) if (c.getInt("creator") == id && in(c.getString("createdate"), w)) l[2] += Double.parseDouble(c.getString("cost"));
        return l;
    }

    /** Per service: {amount, cost, commission, charge} of u's records, then the same of u's direct children. */
    private Map<Integer, double[]> usage(JSONObject u, LocalDate[] w) throws Exception {
        Map<Integer, double[]> m = new TreeMap<>();
        for (JSONObject r : recs) {
            JSONObject owner = user("id", r.getInt("uid"));
            int k = owner.getInt("id") == u.getInt("id") ? 0 : owner.getInt("parent") == u.getInt("id") ? 4 : -1;
            if (k < 0 || r.getInt("status") == 5 || !in(r.getString("time"), w)) continue;
            double[] v = m.computeIfAbsent(r.getInt("service_id"), x -> new double[8]);
            v[k] += Double.parseDouble(r.getString("amount"));
            v[k + 1] += Double.parseDouble(r.getString("cost"));
            v[k + 2] += r.getDouble("comm");
            v[k + 3] += r.getDouble("chg");
        }
        return m;
    }

    private JSONObject statement(JSONObject u, LocalDate[] w, boolean ints) throws Exception {
        double[] l = ledger(u, w);
        JSONArray rows = new JSONArray();
        for (Map.Entry<Integer, double[]> e : usage(u, w).entrySet()) {
            if (e.getValue()[0] == 0 && e.getValue()[1] == 0) continue;
            JSONObject r = new JSONObject().put("service_id", (int) e.getKey());
            if (ints) r.put("amount", (int) Math.floor(e.getValue()[0])).put("cost", (int) Math.floor(e.getValue()[1]));
            else r.put("amount", e.getValue()[0]).put("cost", e.getValue()[1]);
            rows.put(r);
        }
        double bal = u.getDouble("balance");
        if (ints) return ok().put("transfer", (int) Math.floor(l[0])).put("return", (int) Math.floor(l[1]))
                .put("balance", (int) Math.floor(bal)).put("report", rows);
        return ok().put("rBalance", m(l[3])).put("bSell", m(l[2])).put("rcomm", m(0)).put("pcomm", m(0))
                .put("transfer", m(l[0])).put("return", m(l[1])).put("balance", m(bal)).put("report", rows);
    }

    private JSONObject payRow(JSONObject p, int me) throws Exception {
        int t = p.getInt("type"), other = p.getInt("from") == me ? p.getInt("to") : p.getInt("from");
        double a = p.getDouble("amount");
        return new JSONObject().put("bal_to_name", t == 3 ? p.getString("serial") : user("id", other).getString("username"))
                .put("amount", m(a)).put("actual", m(p.getInt("from") == me ? -a : a)).put("paytime", p.getString("time"))
                .put("note", p.getString("note")).put("type", String.valueOf(t));
    }

    private List<JSONObject> payRows(Request q, JSONObject with) throws Exception {
        int me = q.u.getInt("id");
        String t = q.s("P_TYPE");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : newest(pays)) {
            int type = p.getInt("type"), from = p.getInt("from"), to = p.getInt("to");
            if (type == 0 || (from != me && to != me) || (!empty(t) && !t.equals(String.valueOf(type)))) continue;
            if (with != null && from != with.getInt("id") && to != with.getInt("id")) continue;
            rows.add(payRow(p, me));
        }
        return rows;
    }

    private JSONObject complaint(Request q) throws Exception {
        JSONObject c = find(complaints, "id", q.s("COMPLAINID").trim());
        need(c != null && c.getInt("uid") == q.u.getInt("id"), "Complaint not found.");
        return c;
    }

    // ------------------------------------------------------------------ endpoints

    private void routes() {
        api.put("sTart", q -> ok());

        api.put("login", q -> {
            JSONObject u = user("username", q.s("KEY_USERNAME"));
            need(u != null, "Invalid username or password.");
            if (u.getBoolean("blocked")) return code(3);
            if (!u.getString("password").equals(q.s("KEY_PASSWORD")) || !u.getString("pin").equals(q.s("KEY_USERPIN"))) {
                log(u, q, "Login failed", "Wrong password or PIN");
                return no("Invalid username, password or PIN.");
            }
            need(u.getInt("status") == 1, "This account is not active.");
            need(u.getInt("lock") == 0 || u.getString("device").equals(q.s("KEY_DEVICE")), "This account is locked to another device.");
            byte[] k = new byte[16];
            rnd.nextBytes(k);
            u.put("key", HexFormat.of().formatHex(k)).put("sdev", q.s("KEY_DEVICE")).put("last_login", now());
            log(u, q, "Login", "Device " + q.s("KEY_DEVICE") + " at " + q.s("KEY_LATI") + "," + q.s("KEY_LOGI"));
            JSONArray sv = new JSONArray(), md = new JSONArray(), rt = new JSONArray();
            for (JSONObject s : list(services)) {
                if (!may(u, s)) continue;
                JSONObject o = new JSONObject();
                for (String f : SVC) o.put(f, s.getString(f));
                sv.put(o);
                JSONArray modes = s.getJSONArray("modes");
                for (int i = 0; i < modes.length(); i++)
                    md.put(new JSONObject().put("mode_id", modes.getJSONArray(i).getString(0)).put("mode_name", modes.getJSONArray(i).getString(1)).put("srv_id", s.getString("type")));
            }
            for (JSONObject r : list(u.getJSONArray("rates"))) if (may(u, svc(r.getString("service_id")))) rt.put(r);
            return ok().put("login", new JSONObject().put("balance", m(u.getDouble("balance"))).put("username", u.getString("username"))
                            .put("fullname", u.getString("fullname")).put("email", u.getString("email")).put("mobile", u.getString("mobile"))
                            .put("key", u.getString("key")).put("id", u.getInt("id")).put("type", u.getInt("type"))
                            .put("user_parent", u.getInt("parent")).put("lock", u.getInt("lock")))
                    .put("services", sv).put("service_modes", md).put("rates", rt);
        });

        api.put("register", q -> {
            String mob = q.s("KEY_MOBILE").trim(), name = q.s("KEY_FULLNAME").trim(), mail = q.s("KEY_EMAIL").trim(), un = mob.replace("+", "");
            need(!name.isEmpty(), "Enter your full name.");
            need(un.matches("[0-9]{9,}"), "Enter a valid mobile number.");
            need(mail.matches("^[A-Za-z0-9+_.-]+@(.+)$"), "Enter a valid email address.");
            for (JSONObject u : list(users))
                need(!u.getString("mobile").equals(mob) && !u.getString("username").equals(un) && !u.getString("email").equalsIgnoreCase(mail),
                        "This mobile number or email is already registered.");
            JSONObject parent = user("id", seed.getInt("default_parent"));
            String pw = digits(8), pin = digits(seed.getInt("pin_len"));
            JSONArray rows = new JSONArray();
            for (JSONObject r : list(parent.getJSONArray("rates"))) rows.put(new JSONObject(r.toString()).put("id", String.valueOf(++seq)));
            users.put(new JSONObject().put("id", users.length() + 1).put("username", un).put("password", pw).put("pin", pin)
                    .put("fullname", name).put("mobile", mob).put("email", mail).put("type", 1).put("parent", parent.getInt("id"))
                    .put("balance", 0).put("status", 1).put("lock", 0).put("device", "").put("blocked", false).put("per", parent.getInt("per"))
                    .put("pass_expire", plusDays(90)).put("pin_expire", plusDays(90)).put("api", 0).put("created", now())
                    .put("last_login", "").put("note", "").put("comm_cut", 0).put("rates", rows).put("seen", new JSONArray()));
            return ok("Registered. Username " + un + ", password " + pw + ", PIN " + pin + ".");
        });

        api.put("logout", q -> {
            q.u.remove("key");
            log(q.u, q, "Logout", "Session ended");
            return ok();
        });

        api.put("rsLock", q -> {
            pin(q, null, "KEY_USERPIN");
            boolean lock = q.s("LOCK").equals("1");
            q.u.put("lock", lock ? 1 : 0);
            if (lock) q.u.put("device", q.s("KEY_DEVICE"));
            log(q.u, q, lock ? "Lock" : "Unlock", "Device " + q.s("KEY_DEVICE"));
            return ok();
        });

        api.put("passChange", q -> {
            String old = q.u.getString("password"), n = q.s("KEY_NEWPASS");
            need(old.equals(q.s("KEY_PASS")), "The current password is wrong.");
            need(n.equals(q.s("KEY_CONPASS")), "The new passwords do not match.");
            need(n.length() >= 5, "The password needs at least 5 characters.");
            need(!n.equals(old), "The new password is the old one.");
            q.u.put("password", n).put("pass_expire", plusDays(90)).remove("key");
            log(q.u, q, "Password change", "Password changed");
            return ok("Password changed. Please log in again.");
        });

        api.put("pinChange", q -> {
            String n = q.s("KEY_NEWPIN");
            pin(q, null, "KEY_PIN");
            need(n.equals(q.s("KEY_CONPIN")), "The new PINs do not match.");
            need(n.matches("[0-9]+") && n.length() >= seed.getInt("pin_len"), "The PIN needs at least " + seed.getInt("pin_len") + " digits.");
            q.u.put("pin", n).put("pin_expire", plusDays(90)).remove("key");
            log(q.u, q, "PIN change", "PIN changed");
            return ok("PIN changed. Please log in again.");
        });

        api.put("options", q -> {
            need(q.s("KEY_OPTION").equals("pin_len"), "Unknown option.");
            return ok().put("options", seed.getInt("pin_len"));
        });

        api.put("dashboard", q -> {
            JSONObject u = q.u;
            JSONArray notis = new JSONArray(), seen = u.getJSONArray("seen");
            String notice = "";
            for (JSONObject n : newest(list(notices))) {
                if (!n.getBoolean("active")) continue;
                if (notice.isEmpty()) notice = n.getString("massege");
                if (strings(seen).contains(n.getString("noti_id"))) continue;
                notis.put(new JSONObject().put("noti_id", n.getString("noti_id")).put("subject", n.getString("subject")).put("massege", n.getString("massege")));
                seen.put(n.getString("noti_id"));
            }
            LocalDate t = LocalDate.now();
            return ok().put("balance", m(u.getDouble("balance"))).put("fullname", u.getString("fullname")).put("email", u.getString("email"))
                    .put("mobile", u.getString("mobile"))
                    .put("pinDate", (int) Math.max(0, ChronoUnit.DAYS.between(t, LocalDate.parse(u.getString("pin_expire")))))
                    .put("passDate", (int) Math.max(0, ChronoUnit.DAYS.between(t, LocalDate.parse(u.getString("pass_expire")))))
                    .put("notice", notice).put("offer", String.join(",", strings(seed.getJSONArray("offers")))).put("notis", notis);
        });

        // ---- recharge, package, SMS, card, bill, ticket

        api.put("intCountryList", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : list(countries))
                if (c.getJSONArray("operators").length() > 0) a.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
            need(a.length() > 0, "No country.");
            return ok().put("country", a);
        });

        api.put("intOptList", q -> {
            JSONObject c = find(countries, "id", q.s("KEY_COUNTRY"));
            need(c != null && c.getJSONArray("operators").length() > 0, "No operator.");
            JSONArray a = new JSONArray();
            for (JSONObject o : list(c.getJSONArray("operators")))
                a.put(new JSONObject().put("oid", o.getString("oid")).put("name", o.getString("name")).put("pid", o.getString("pid")));
            return ok().put("oparator", a);
        });

        api.put("optAmountList", q -> {
            JSONObject o = operator(q.s("KEY_COUNTRY"), q.s("KEY_OPARATOR"));
            need(o != null, "No operator.");
            return ok().put("opt_amounts", o.getJSONObject("offers"));
        });

        api.put("request", q -> {
            JSONObject u = q.u, s = usable(q, "KEY_SERVICE", "3", "5", "6");
            String sid = s.getString("type"), num = q.s("KEY_NUMBER").trim(), type = q.s("KEY_TYPE");
            pin(q, s, "KEY_PIN");
            numLen(s, num);
            double amt = q.d("KEY_AMOUNT");
            limits(s, type, amt);
            boolean pkg = !q.p.containsKey("KEY_COUNTRY");
            String cnt = q.s("KEY_COUNTRY").isEmpty() ? "-2" : q.s("KEY_COUNTRY"), opt = q.s("KEY_OPERATOR").isEmpty() ? "-2" : q.s("KEY_OPERATOR");
            String pre = !cnt.equals("-2") || s.getString("opt_type").equals("3") ? "-1" : prefix(u, sid, type, num);
            JSONObject row = rate(u, sid, type, pre, cnt, opt), o = cnt.equals("-2") ? null : operator(cnt, opt);
            double disc = 0;
            if (o != null) for (String kind : new String[]{"5", "4", "3", "2"})
                for (JSONObject f : list(o.getJSONObject("offers").optJSONArray(kind)))
                    if (Double.parseDouble(f.getString("amount")) == amt) disc = Double.parseDouble(f.getString("p_disc"));
            double[] c = cost(row, amt, disc, !pkg);
            JSONObject r = rec(u, q, s, "5", num, amt, c, row.getString("type_name"), 4);
            r.put("transactionid", "TX" + (seq++) + r.getString("id")).put("cname", o == null ? "" : o.getString("cname"))
                    .put("oname", o == null ? row.getString("oname") : o.getString("name"))
                    .put("cCode", o == null ? "" : cnt).put("oCode", o == null ? "" : opt);
            return ok("Request successful. " + m(amt) + " to " + num + ", cost " + m(c[0]) + ", balance " + r.getString("bal") + ".");
        });

        api.put("pkgOptList", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : list(countries)) for (JSONObject o : list(c.getJSONArray("operators")))
                if (o.optJSONArray("packages") != null) a.put(new JSONObject().put("id", o.getString("oid")).put("name", o.getString("name")));
            need(a.length() > 0, "No operator.");
            return ok().put("oparator", a);
        });

        api.put("pkgAmountList", q -> {
            JSONObject o = operator(null, q.s("KEY_OPARATOR"));
            need(o != null && o.optJSONArray("packages") != null, "No amount.");
            return ok().put("amount", o.getJSONArray("packages"));
        });

        api.put("sendmessege", q -> {
            JSONObject s = usable(q, "KEY_SERVICE", "1");
            String num = q.s("KEY_NUMBER").trim(), sms = q.s("KEY_SMS");
            numLen(s, num);
            need(!sms.trim().isEmpty(), "Write a message.");
            need(sms.length() <= 320, "The message is longer than 320 characters.");
            int parts = (sms.length() + 159) / 160;
            JSONObject row = rate(q.u, s.getString("type"), null, prefix(q.u, s.getString("type"), null, num), "-2", "-2");
            double[] c = cost(row, parts, 0, true);
            rec(q.u, q, s, "1", num, parts, c, row.getString("type_name"), 4).put("sms", sms).put("sender_id", q.s("KEY_SENDER"));
            return ok("SMS sent to " + num + " (" + parts + " part" + (parts > 1 ? "s" : "") + "), cost " + m(c[0]) + ".");
        });

        api.put("getCardCnt", q -> {
            JSONObject s = svc(q.s("KEY_SERVICE"));
            need(s != null && s.optJSONArray("countries") != null, "No card for this service.");
            JSONArray cl = new JSONArray(), ol = new JSONArray();
            for (JSONObject c : list(s.getJSONArray("countries"))) {
                if (c.getJSONArray("operators").length() == 0) continue;
                cl.put(new JSONObject().put("cntID", c.getString("cntID")).put("cname", c.getString("cname")));
                for (JSONObject o : list(c.getJSONArray("operators"))) ol.put(new JSONObject().put("comCode", o.getString("comCode")).put("oname", o.getString("oname")));
            }
            need(ol.length() > 0, "No card for this service.");
            return ok().put("cList", cl).put("opList", ol);
        });

        api.put("getCardOpt", q -> {
            JSONObject s = svc(q.s("KEY_SERVICE")), c = s == null ? null : find(s.optJSONArray("countries"), "cntID", q.s("KEY_COUNTRY"));
            need(c != null && c.getJSONArray("operators").length() > 0, "No operator.");
            JSONArray ol = new JSONArray();
            for (JSONObject o : list(c.getJSONArray("operators"))) ol.put(new JSONObject().put("comCode", o.getString("comCode")).put("oname", o.getString("oname")));
            return ok().put("opList", ol);
        });

        api.put("getcardAmount", q -> {
            JSONObject o = null;
            for (JSONObject s : list(services)) if (o == null && s.has("countries")) o = cardOperator(s, q.s("KEY_OPERATOR"));
            need(o != null && o.getJSONArray("amounts").length() > 0, "No amount.");
            JSONArray a = new JSONArray();
            for (JSONObject v : list(o.getJSONArray("amounts"))) a.put(new JSONObject().put("id", v.getString("id")).put("amount", v.getString("amount")));
            return ok().put("amount", a).put("desc", o.getString("desc"));
        });

        api.put("buyCard", q -> {
            JSONObject s = usable(q, "KEY_SERVICE", "2"), o = cardOperator(s, q.s("KEY_OPERATOR"));
            need(o != null, "Unknown operator.");
            JSONObject v = find(o.getJSONArray("amounts"), "id", q.s("KEY_AMOUNT"));
            need(v != null, "Choose a card value.");
            pin(q, s, "KEY_PIN");
            double qty = q.d("KEY_QTY"), face = Double.parseDouble(v.getString("amount"));
            need(qty >= 1 && qty <= 10 && qty == Math.floor(qty), "Quantity must be 1 to 10.");
            String sid = s.getString("type"), type = q.s("KEY_TYPE");
            JSONObject row = rate(q.u, sid, type, "-1", null, o.getString("comCode"));
            double[] c = cost(row != null ? row : (row = rate(q.u, sid, type, "-1", null, "-2")), face, 0, true);
            need(q.u.getDouble("balance") >= c[0] * qty, "Insufficient balance.");
            JSONObject first = null;
            for (int i = 0; i < qty; i++) {
                JSONArray stock = v.getJSONArray("stock"), sp = stock.length() > 0 ? (JSONArray) stock.remove(0) : null;
                JSONObject r = rec(q.u, q, s, "2", "", face, c, row.getString("type_name"), 4).put("oname", o.getString("oname"))
                        .put("serial", sp != null ? sp.getString(0) : "SN" + digits(10)).put("pin", sp != null ? sp.getString(1) : digits(14))
                        .put("expire_date", plusDays(365)).put("usage_desc", o.getString("desc"));
                if (first == null) first = r;
            }
            return ok("Buy card successfully").put("card", new JSONObject().put("operator", o.getString("oname")).put("amount", v.getString("amount"))
                    .put("serial", first.getString("serial")).put("pin", first.getString("pin")).put("buy_date", first.getString("time"))
                    .put("expire_date", first.getString("expire_date")).put("usage_desc", o.getString("desc")));
        });

        api.put("billProviders", q -> {
            JSONObject s = svc(q.s("KEY_SERVICE"));
            need(s != null && s.optJSONArray("providers") != null && s.getJSONArray("providers").length() > 0, "No provider.");
            JSONArray a = new JSONArray();
            for (JSONObject p : list(s.getJSONArray("providers")))
                a.put(new JSONObject().put("comCode", p.getString("comCode")).put("operator", p.getString("operator")).put("req_fields", p.getString("req_fields")));
            return ok().put("billPay", a);
        });

        api.put("getBillBranch", q -> {
            JSONObject s = svc(q.s("KEY_SERVICE"));
            JSONArray a = new JSONArray();
            if (s != null) for (JSONObject p : list(s.optJSONArray("providers")))
                for (String b : strings(p.getJSONArray("branches")))
                    a.put(new JSONObject().put("name", b).put("opt_id", p.getString("comCode")).put("srv_id", s.getString("type")));
            need(a.length() > 0, "No branch.");
            return ok().put("branches", a);
        });

        api.put("billPayReq", q -> {
            JSONObject s = usable(q, "KEY_SERVICE", "8"), p = find(s.getJSONArray("providers"), "comCode", q.s("KEY_PROVIDER"));
            need(p != null, "Unknown provider.");
            pin(q, s, "KEY_PIN");
            String acc = q.s("KEY_RECEIVER").trim(), title = q.s("KEY_AC_TITLE").trim(), area = q.s("KEY_AC_AREA").trim();
            JSONObject rf = new JSONObject(p.getString("req_fields"));
            need(!acc.isEmpty(), "Enter the account number.");
            need(rf.optInt("ac_name") <= 0 || !(title.isEmpty() || title.equals("N/A")), "Enter the account name.");
            need(rf.optInt("area_name") <= 0 || !(area.isEmpty() || area.equals("N/A")), "Enter the area.");
            double amt = q.d("KEY_AMOUNT");
            limits(s, "-1", amt);
            JSONObject row = rate(q.u, s.getString("type"), null, "-1", null, p.getString("comCode"));
            if (row == null) row = rate(q.u, s.getString("type"), null, "-1", null, "-2");
            double[] c = cost(row, amt, 0, true);
            JSONObject r = rec(q.u, q, s, "8", acc, amt, c, row.getString("type_name"), 4);
            r.put("ac_title", title).put("ac_area", area).put("opt_name", p.getString("operator")).put("ref_id", "BP" + r.getString("id"))
                    .put("ref_number", digits(10)).put("note", q.s("KEY_NOTE"));
            return ok("Bill of " + m(amt) + " paid to " + p.getString("operator") + ", reference " + r.getString("ref_id") + ".");
        });

        api.put("ticketReq", q -> {
            JSONObject s = usable(q, "KEY_SERVICE", "9"), p = find(s.getJSONArray("providers"), "comCode", q.s("KEY_PROVIDER"));
            need(p != null, "Unknown provider.");
            pin(q, s, "KEY_PIN");
            String num = q.s("KEY_NUMBER").trim(), from = q.s("KEY_FLY_FROM").trim(), to = q.s("KEY_FLY_TO").trim(), out = q.s("KEY_OUT_DATE").trim();
            need(!num.isEmpty() && !from.isEmpty() && !to.isEmpty(), "Enter the contact number, from and to.");
            LocalDate go;
            try { go = LocalDate.parse(q.s("KEY_FROM_DATE").trim()); } catch (Exception e) { throw new Refuse("Enter the journey date."); }
            need(!go.isBefore(LocalDate.now()), "The journey date has passed.");
            if (!out.isEmpty() && !out.equals("N/A")) {
                try { need(!LocalDate.parse(out).isBefore(go), "The return date is before the journey date."); }
                catch (java.time.DateTimeException e) { throw new Refuse("Enter a valid return date."); }
            }
            rec(q.u, q, s, "9", num, 0, new double[3], "", 0).put("number", num).put("fly_from", from).put("fly_to", to)
                    .put("from_date", go.toString()).put("out_date", out.isEmpty() ? "N/A" : out).put("opt_name", p.getString("operator"))
                    .put("note", q.s("KEY_NOTE"));
            return ok("Ticket request received.");
        });

        // ---- histories

        api.put("history", q -> {
            String fam = q.s("KEY_CAT"), sv = q.s("KEY_SERVICE"), num = q.s("KEY_NUMBER").trim(), from = q.s("KEY_FROM"), to = q.s("KEY_TO");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : newest(recs)) {
                if (r.getInt("uid") != q.u.getInt("id") || !r.getString("fam").equals(fam)) continue;
                if (fam.equals("5") && ((!empty(sv) && !sv.equals(String.valueOf(r.getInt("service_id"))))
                        || (!empty(num) && !r.getString("receiver").contains(num))
                        || (!empty(from) && r.getString("time").substring(0, 10).compareTo(from.trim()) < 0)
                        || (!empty(to) && r.getString("time").substring(0, 10).compareTo(to.trim()) > 0))) continue;
                rows.add(r);
            }
            return page(rows, q.page("KEY_LIMIT"), "history");
        });

        api.put("paymentHistory", q -> page(payRows(q, null), q.page("OFFSET"), "history"));

        api.put("balanceCards", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : newest(list(bcards))) if (c.getInt("creator") == q.u.getInt("id")) rows.add(c);
            return page(rows, q.page("KEY_LIMIT"), "bCards");
        });

        api.put("accessLogs", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject l : newest(logs)) if (l.getInt("uid") == q.u.getInt("id") && a.length() < 50) a.put(l);
            need(a.length() > 0, "No access logs.");
            return ok().put("access", a);
        });

        // ---- reports

        api.put("resReport", q -> {
            LocalDate[] w = window(q.s("KEY_OPTION"), q.s("KEY_DATE"));
            JSONArray a = new JSONArray();
            String[] f = {"myusage", "mycost", "mycomi", "mychrg", "rsusage", "rscost", "rscomi", "rschrg"};
            for (Map.Entry<Integer, double[]> e : usage(q.u, w).entrySet()) {
                JSONObject r = new JSONObject().put("service_id", String.valueOf(e.getKey())).put("srv_name", svc(String.valueOf(e.getKey())).getString("title"));
                for (int i = 0; i < 8; i++) r.put(f[i], m(e.getValue()[i]));
                a.put(r);
            }
            return ok().put("pcomm", m(0)).put("bSell", m(ledger(q.u, w)[2])).put("user_cat", q.u.getInt("type") == 1 ? "1" : "0").put("report", a);
        });

        api.put("totalReport", q -> {
            JSONObject sub = q.s("RS_USERNAME").isEmpty() ? q.u : child(q);
            need(sub != null, "Not your reseller.");
            return statement(sub, null, false);
        });
        api.put("lastMonth", q -> statement(q.u, window("2", ""), true));
        api.put("last3Month", q -> statement(q.u, window("3", ""), true));
        api.put("last30day", q -> statement(q.u, window("30", ""), true));

        api.put("payReport", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject b : newest(bpays)) if (b.getInt("uid") == q.u.getInt("id")) a.put(b);
            need(a.length() > 0, "No payment request.");
            return ok().put("report", a);
        });

        // ---- resellers

        api.put("rsListReport", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : children(q.u))
                rows.add(new JSONObject().put("id", String.valueOf(c.getInt("id"))).put("username", c.getString("username"))
                        .put("balance", m(c.getDouble("balance"))).put("mobile", c.getString("mobile")).put("email", c.getString("email"))
                        .put("status", c.getInt("status")));
            need(!rows.isEmpty(), "No reseller.");
            return q.p.containsKey("OFFSET") ? page(rows, q.page("OFFSET"), "list") : ok().put("list", new JSONArray(rows));
        });

        api.put("rsDetails", q -> {
            JSONObject c = child(q);
            need(c != null, "No record is found.");
            JSONArray sv = new JSONArray();
            for (JSONObject s : list(services)) if (may(c, s)) sv.put(new JSONObject().put("type", s.getInt("type")));
            return ok().put("pin_len", seed.getInt("pin_len")).put("service", sv).put("details", new JSONObject()
                    .put("username", c.getString("username")).put("user_type", String.valueOf(c.getInt("type")))
                    .put("balance", m(c.getDouble("balance"))).put("status", c.getInt("status")).put("fullname", c.getString("fullname"))
                    .put("mobile", c.getString("mobile")).put("email", c.getString("email")).put("note", c.getString("note"))
                    .put("creationdate", c.getString("created")).put("last_login", c.getString("last_login"))
                    .put("pass_expire", c.getString("pass_expire")).put("pin_expire", c.getString("pin_expire"))
                    .put("api_enable", c.getInt("api")).put("lock", c.getInt("lock")));
        });

        api.put("rsUpdate", q -> {
            JSONObject c = child(q);
            need(c != null, "Not your reseller.");
            String pw = q.s("PASSWORD"), pin = q.s("PIN").trim(), st = q.s("STATUS"), per = q.s("PER").trim();
            need(pw.isEmpty() || pw.length() >= 5, "The password needs at least 5 characters.");
            need(pin.isEmpty() || (pin.matches("[0-9]+") && pin.length() >= seed.getInt("pin_len")), "The PIN needs at least " + seed.getInt("pin_len") + " digits.");
            need(st.isEmpty() || st.equals("1") || st.equals("0"), "Unknown status.");
            need(!q.s("FULLNAME").trim().isEmpty(), "Enter the full name.");
            need(per.isEmpty() || per.matches("[0-9]+"), "Unknown services.");
            if (!pw.isEmpty()) c.put("password", pw);
            if (!pin.isEmpty()) c.put("pin", pin);
            if (!st.isEmpty()) c.put("status", Integer.parseInt(st));
            if (!per.isEmpty()) c.put("per", Integer.parseInt(per) & q.u.getInt("per"));
            c.put("fullname", q.s("FULLNAME").trim()).put("mobile", q.s("MOBILE").trim()).put("email", q.s("EMAIL").trim()).put("note", q.s("NOTE"));
            return ok("Reseller " + c.getString("username") + " updated.");
        });

        api.put("addPayment", q -> {
            pin(q, null, "KEY_USERPIN");
            JSONObject c = child(q);
            need(c != null, "Not your reseller.");
            double amt = q.d("AMOUNT");
            need(amt > 0, "Enter a valid amount.");
            String t = q.s("TYPE");
            need(t.equals("1") || t.equals("2"), "Select payment type.");
            JSONObject from = t.equals("1") ? q.u : c, to = t.equals("1") ? c : q.u;
            need(from.getDouble("balance") >= amt, t.equals("1") ? "Insufficient balance." : "The reseller's balance is too low.");
            from.put("balance", from.getDouble("balance") - amt);
            to.put("balance", to.getDouble("balance") + amt);
            pays.add(pay(Integer.parseInt(t), from.getInt("id"), to.getInt("id"), amt, q.s("DESC"), ""));
            return ok((t.equals("1") ? "Payment of " : "Return of ") + m(amt) + " done. Your balance " + m(q.u.getDouble("balance")) + ".");
        });

        api.put("rsPayHistory", q -> {
            JSONObject c = child(q);
            need(c != null, "Not your reseller.");
            return page(payRows(q, c), q.page("OFFSET"), "history");
        });

        api.put("rsRates", q -> {
            JSONObject c = child(q);
            need(c != null, "Not your reseller.");
            List<JSONObject> rows = list(c.getJSONArray("rates"));
            rows.sort(Comparator.comparing((JSONObject r) -> Integer.parseInt(r.optString("service_id")))
                    .thenComparing(r -> Integer.parseInt(r.optString("type"))).thenComparing(r -> r.optString("prefix")));
            JSONArray a = new JSONArray();
            for (JSONObject r : rows) {
                JSONObject mine = sameRow(q.u, r);
                a.put(new JSONObject(r.toString()).put("p_commision", mine == null ? "0" : mine.getString("commision"))
                        .put("p_charge", mine == null ? "0" : mine.getString("charge")));
            }
            return ok().put("rates", a);
        });

        api.put("rsRateUpdate", q -> {
            JSONObject c = child(q);
            need(c != null, "Not your reseller.");
            JSONObject r = find(c.getJSONArray("rates"), "id", q.s("RATEID").trim()), mine = r == null ? null : sameRow(q.u, r);
            need(r != null && mine != null, "Rate not available.");
            double cm = q.d("COMMISION"), ch = q.d("CHARGE");
            need(cm >= 0 && ch >= 0, "Enter commission and charge as numbers of 0 or more.");
            need(cm <= d(mine, "commision"), "The commission cannot be above your own (" + mine.getString("commision") + ").");
            need(ch >= d(mine, "charge"), "The charge cannot be below your own (" + mine.getString("charge") + ").");
            r.put("commision", fmt(cm)).put("charge", fmt(ch));
            return ok("Rate updated.");
        });

        // ---- balance

        api.put("balance_add", q -> {
            JSONObject c = card(q.s("KEY_CARDPIN"));
            need(c != null, "Invalid card.");
            double amt = Double.parseDouble(c.getString("amount"));
            q.u.put("balance", q.u.getDouble("balance") + amt);
            c.put("status", "1").put("useddate", now());
            pays.add(pay(3, 0, q.u.getInt("id"), amt, "Balance card " + c.getString("serial"), c.getString("serial")));
            return ok("Balance of " + m(amt) + " added. Your balance " + m(q.u.getDouble("balance")) + ".");
        });

        api.put("balanceCard_add", q -> {
            pin(q, null, "KEY_USERPIN");
            String num = q.s("KEY_NUMBER").trim();
            need(num.matches("\\+?[0-9]{9,}"), "Enter a valid number.");
            double amt = q.d("KEY_AMOUNT");
            need(amt > 0, "Enter a valid amount.");
            need(q.u.getDouble("balance") >= amt, "Insufficient balance.");
            q.u.put("balance", q.u.getDouble("balance") - amt);
            String serial = "BC" + (++seq), pin = digits(12);
            bcards.put(new JSONObject().put("serial", serial).put("pin", pin).put("amount", m(amt)).put("cost", m(amt)).put("recipient_ph", num)
                    .put("creator", q.u.getInt("id")).put("create_by", q.u.getString("username")).put("createdate", now()).put("useddate", "").put("status", "0"));
            return ok("Balance card of " + m(amt) + " for " + num + ": serial " + serial + ", PIN " + pin + ".");
        });

        api.put("findDistributor", q -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject u : list(users))
                if (u.getInt("status") == 1 && u.getInt("type") > 1 && u.getInt("id") != q.u.getInt("id")) l.add(u);
            l.sort(Comparator.comparing((JSONObject u) -> u.optInt("id") == q.u.optInt("parent") ? 0 : 1)
                    .thenComparing(u -> u.optString("fullname").isEmpty() ? u.optString("username") : u.optString("fullname")));
            need(!l.isEmpty(), "No distributor found.");
            JSONArray a = new JSONArray();
            for (JSONObject u : l)
                a.put(new JSONObject().put("name", u.getString("fullname").isEmpty() ? u.getString("username") : u.getString("fullname"))
                        .put("mobile", u.getString("mobile")).put("email", u.getString("email")));
            return ok().put("distributor", a);
        });

        // ---- complaints

        api.put("complainList", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : newest(list(complaints))) {
                if (c.getInt("uid") != q.u.getInt("id")) continue;
                JSONArray ms = c.getJSONArray("msgs");
                rows.add(new JSONObject().put("id", String.valueOf(c.getInt("id"))).put("title", c.getString("title"))
                        .put("message", ms.getJSONObject(0).getString("msg")).put("showDate", c.getString("created"))
                        .put("sender", ms.getJSONObject(ms.length() - 1).getString("sender")).put("status", c.getInt("status")));
            }
            return page(rows, q.page("OFFSET"), "complain");
        });

        api.put("complainView", q -> {
            JSONObject c = complaint(q);
            return ok().put("complain", new JSONObject().put("title", c.getString("title")).put("data", c.getJSONArray("msgs")));
        });

        api.put("complainReplay", q -> {
            JSONObject c = complaint(q);
            need(c.getInt("status") != 5, "This complaint is closed.");
            need(!q.s("MESSAGE").trim().isEmpty(), "Write a message.");
            c.getJSONArray("msgs").put(new JSONObject().put("sender", q.u.getString("username")).put("time", now()).put("msg", q.s("MESSAGE")).put("position", "right"));
            c.put("status", 1);
            return ok("Message sent.");
        });

        api.put("complainNew", q -> {
            need(!q.s("SUBJECT").trim().isEmpty() && !q.s("MESSAGE").trim().isEmpty(), "Write a subject and a message.");
            complaints.put(new JSONObject().put("id", complaints.length() + 1).put("uid", q.u.getInt("id")).put("title", q.s("SUBJECT").trim())
                    .put("status", 1).put("created", now()).put("msgs", new JSONArray().put(new JSONObject().put("sender", q.u.getString("username"))
                            .put("time", now()).put("msg", q.s("MESSAGE")).put("position", "right"))));
            return ok("Complaint " + complaints.length() + " opened.");
        });

        // ---- profile, rates, accounts, codes, eCard

        api.put("profile", q -> ok().put("fullname", q.u.getString("fullname")).put("mobile", q.u.getString("mobile")).put("email", q.u.getString("email")));

        api.put("profileUpdate", q -> {
            need(q.u.getString("password").equals(q.s("KEY_PASS")), "Wrong password.");
            need(!q.s("KEY_USERFULLNAME").trim().isEmpty(), "Enter your full name.");
            q.u.put("fullname", q.s("KEY_USERFULLNAME").trim()).put("mobile", q.s("KEY_USERMOBILE").trim()).put("email", q.s("KEY_USEREMAIL").trim());
            return ok("Profile updated.");
        });

        api.put("rateSync", q -> {
            q.u.remove("key");
            return ok();
        });

        api.put("getAccounts", q -> {
            need(accounts.length() > 0, "No account.");
            return ok().put("account", accounts);
        });

        api.put("add_bankpment", q -> {
            JSONObject a = find(accounts, "id", q.s("KEY_ACCID").trim());
            need(a != null, "Unknown account.");
            double amt = q.d("KEY_AMOUNT");
            need(amt > 0, "Enter a valid amount.");
            need(!q.s("KEY_DETAILS").trim().isEmpty(), "Write the payment details.");
            String t = now();
            bpays.add(new JSONObject().put("uid", q.u.getInt("id")).put("amount", m(amt)).put("charge", "0").put("details", q.s("KEY_DETAILS"))
                    .put("note", "").put("updated", t).put("created", t).put("short_name", a.getString("short_name")).put("status", 0));
            return ok("Payment request of " + m(amt) + " received; the balance is added once it is approved.");
        });

        api.put("getCode", q -> {
            String code = digits(6);
            q.u.put("otp", code).put("otp_until", LocalDateTime.now().plusMinutes(seed.getInt("otp_minutes")).format(TS));
            log(q.u, q, "OTP", "One-time code issued");
            return ok().put("otpCode", code);
        });

        api.put("ePin", q -> {
            JSONObject s = svc(q.s("KEY_SID").trim());
            need(s != null && s.getString("enable").equals("1"), "Service not available.");
            JSONObject c = card(q.s("KEY_EPIN"));
            need(c != null, "Invalid eCard.");
            String num = q.s("KEY_NUMBER").trim();
            need(num.matches("\\+?[0-9]{9,}"), "Enter a valid number.");
            String cat = s.getString("cat_id"), fam = Arrays.asList("1", "2", "8", "9").contains(cat) ? cat : "5";
            double amt = Double.parseDouble(c.getString("amount"));
            rec(user("id", c.get("creator")), q, s, fam, num, amt, new double[3], "eCard", 4).put("transactionid", "EC" + c.getString("serial"));
            c.put("status", "1").put("useddate", now());
            return ok(s.getString("title") + " of " + m(amt) + " sent to " + num + ".");
        });
    }
}

// Stand-in for the app's bridge server: takes the <ETMDMP> POSTs the app sends (one URL, message type in the body),
// answers each MDMnnnn request from a small in-memory store loaded from store.xml beside this file (or the file named by
// -Dbridge.store), and changes that store on events and submissions. Replies are shaped as the app's parsers read them:
// single-quoted attributes, self-closing children except J, JT and FM, ASCII only, lists joined by 0x7F ('|' in the
// store file), dates in GMT yyyyMMddHHmmssSSS. Store attributes starting with '_' are bookkeeping and never sent.
package bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BridgeServer {

    /** The request as parsed: tag, attributes (unescaped), child elements and text/CDATA content. */
    public static class Msg {
        public final String tag;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Msg> children = new ArrayList<>();
        public final StringBuilder text = new StringBuilder();
        Msg(String tag) { this.tag = tag; }
        public String get(String name) { return attrs.get(name); }
        public Msg child(String name) {
            for (Msg m : children) if (m.tag.equals(name)) return m;
            return null;
        }
    }

    private final Document store;
    private final Element root;
    private HttpServer http;

    public BridgeServer(Document store) {
        this.store = store;
        this.root = store.getDocumentElement();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) over a fresh copy of the store file. */
    public static BridgeServer start(int port) throws IOException {
        BridgeServer server = new BridgeServer(loadStore());
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BridgeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/bridge";
    }

    public void stop() {
        http.stop(0);
    }

    /** The live store, for tests that check what a request changed. */
    public Document getStore() {
        return store;
    }

    static Document loadStore() throws IOException {
        String path = System.getProperty("bridge.store");
        File file = path != null ? new File(path) : new File("stubs/bridge/store.xml");
        try (InputStream in = file.exists() ? new FileInputStream(file) : BridgeServer.class.getResourceAsStream("store.xml")) {
            if (in == null) throw new IOException("No bridge store at " + file.getAbsolutePath());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            doc.getDocumentElement().normalize();
            return doc;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad bridge store: " + e, e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (Boolean.getBoolean("bridge.log")) System.err.println("BRIDGE-REQ " + body);
            Msg request = parse(body);
            synchronized (this) {
                reply = ("<ETMDMP V='2.0.1'>" + answer(request) + "</ETMDMP>").getBytes(StandardCharsets.US_ASCII);
            }
        } catch (RuntimeException e) {
            reply = ("<ETMDMP V='2.0.1'>" + error("MDM0", "Bad request", String.valueOf(e.getMessage()), "-1")
                    + "</ETMDMP>").getBytes(StandardCharsets.US_ASCII);
        }
        if (Boolean.getBoolean("bridge.log")) System.err.println("BRIDGE-REP " + new String(reply, StandardCharsets.US_ASCII));
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The reply element for one request (the first element inside ETMDMP). */
    public String answer(Msg req) {
        String type = req.tag;
        if (type.equals("MDM2020")) return activate(req);
        // Device properties go by device type and are fetched before the device is activated.
        if (type.equals("MDM2017")) return config(req);
        Element device = find("device", "DID", first(req.get("DID"), "-1"));
        if (device == null || "1".equals(device.getAttribute("_deactivated")))
            return error("MDM51", "deactivation.title", "This device is not active", "1");
        switch (type) {
            case "MDM2000": return login(req);
            case "MDM2053": return pinAuth(req);
            case "MDM2051": return password(req);
            case "MDM666":  device.setAttribute("_deactivated", "1"); return tag("MDM77", "DTM", now());
            case "MDM2005": return sync(req);
            case "MDM1016": device.setAttribute("_status", now()); log("status", req); return tag("MDM6", "DTM", now(), "FSS", "0");
            case "MDM1013": return event(req);
            case "MDM2012": return createJob(req);
            case "MDM2017": return config(req);
            case "MDM2021": return plates(req);
            case "MDM2023": return pairPlate(req);
            case "MDM2025": return pois(req);
            case "MDM2027": return cascade(req);
            case "MDM2032": return mediaChunk(req);
            case "MDM2034": return poll(req);
            case "MDM2037": device.setAttribute("_token", "1".equals(req.get("UNREG")) ? "" : first(req.get("GCM_REG"), ""));
                            return tag("MDM2038", "DTM", now());
            case "MDM2039": return ack(req);
            case "MDM2041": log("deviceEvent", req); return tag("MDM2042", "DTM", now());
            case "MDM2043": log("invoice", req); return tag("MDM2044", "DTM", now());
            case "MDM2045": return vehicles(req);
            case "MDM2047": return pairVehicle(req);
            case "MDM2049": return timesheet(req);
            case "MDM2010": log("log", req); return tag("MDM2011", "DTM", now());
            case "MDM2014": return gps(req, device);
            case "MDM2055": return editTrip(req);
            case "MDM1007": return directions(req);
            default: return error("MDM0", "Unknown request", "Not handled: " + type, "-1");
        }
    }

    // ---------------------------------------------------------------- requests

    private String activate(Msg req) {
        Element phone = find("phone", "P", first(req.get("P"), ""));
        if (phone == null) return error("MDM2", "Activation", "Unknown number", "2");
        if (phone.hasAttribute("ERRCODE"))
            return error("MDM2", "Activation", phone.getAttribute("ERR"), phone.getAttribute("ERRCODE"));
        int id = Integer.parseInt(root.getAttribute("nextDeviceId"));
        root.setAttribute("nextDeviceId", String.valueOf(id + 1));
        Element device = add(root, "device", "DID", String.valueOf(id), "S", "SN" + id, "_phone", req.get("P"),
                "_model", first(req.get("DMNAME"), ""), "_activated", now());
        StringBuilder settings = new StringBuilder();
        for (Element s : all("setting")) settings.append(tag("P", "N", s.getAttribute("N"), "V", s.getAttribute("V")));
        return open("MDM50", "DID", String.valueOf(id), "S", device.getAttribute("S"), "DTM", now(),
                "U", phone.getAttribute("U"), "PEDTM", "") + settings + "</MDM50>";
    }

    private String login(Msg req) {
        Element user = find("user", "P", first(req.get("P"), ""));
        if (user == null) return error("MDM2", "login.invalidpin.label", "Unknown PIN", "3");
        if (user.hasAttribute("ERRCODE"))
            return error("MDM2", "login.invalidpin.label", user.getAttribute("ERR"), user.getAttribute("ERRCODE"));
        if (req.get("PW") != null && user.hasAttribute("_pw") && !req.get("PW").equals(user.getAttribute("_pw")))
            return error("MDM2", "login.invalidpin.label", "Wrong password", "8");
        String expiry = user.getAttribute("PEDTM");
        if (req.get("PW") != null && expiry.length() > 1 && expiry.compareTo(now()) < 0)
            return error("MDM2", "login.invalidpin.label", "The password has expired", "9");
        user.setAttribute("_login", now());
        return tag("MDM1", "U", user.getAttribute("U"), "FN", user.getAttribute("FN"), "LN", user.getAttribute("LN"),
                "PN", user.getAttribute("PN"), "CID", user.getAttribute("CID"), "CN", user.getAttribute("CN"),
                "PEDTM", user.getAttribute("PEDTM"), "DTM", now());
    }

    private String pinAuth(Msg req) {
        Element user = find("user", "P", first(req.get("P"), ""));
        if (user == null || user.hasAttribute("ERRCODE"))
            return error("MDM2", "login.invalidpin.label", "PIN not accepted", user == null ? "15" : user.getAttribute("ERRCODE"));
        return tag("MDM2054", "UID", user.getAttribute("U"), "PEDTM", user.getAttribute("PEDTM"), "DTM", now());
    }

    private String password(Msg req) {
        Element user = find("user", "U", first(req.get("U"), ""));
        if (user == null) return error("MDM2", "login.invalidpin.label", "Unknown user", "3");
        if (req.get("CP") != null && user.hasAttribute("_pw") && !req.get("CP").equals(user.getAttribute("_pw")))
            return error("MDM0", "password.title", "The current password is not correct", "10");
        user.setAttribute("_pw", first(req.get("NP"), ""));
        user.setAttribute("PEDTM", format(new Date(System.currentTimeMillis() + 90L * 24 * 3600 * 1000)));
        return tag("MDM2052", "PEDTM", user.getAttribute("PEDTM"), "DTM", now());
    }

    /** Stored records changed since the times the device sent, the deletions since then, and the settings. */
    private String sync(Msg req) {
        String u = first(req.get("U"), "");
        String since = first(req.get("SDTM"), "0");
        Map<String, String> kindSince = new LinkedHashMap<>();
        kindSince.put("J", first(req.get("JIST"), since));
        kindSince.put("M", first(req.get("MIST"), since));
        kindSince.put("FM", first(req.get("FST"), since));
        kindSince.put("JT", first(req.get("JTIST"), since));
        kindSince.put("TRP", first(req.get("TIST"), since));
        kindSince.put("TC", first(req.get("TIST"), since));
        kindSince.put("TP", first(req.get("TIST"), since));
        StringBuilder body = new StringBuilder();
        int jobs = 0, locations = 0, messages = 0, jobTypes = 0;
        for (Element s : all("setting"))
            if (newer(s, first(req.get("PST"), since))) body.append(tag("P", "N", s.getAttribute("N"), "V", s.getAttribute("V")));
        Element records = child(root, "sync");
        for (Node n = records == null ? null : records.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element r = (Element) n;
            String kind = r.getTagName();
            if (!forUser(r, u) || !newer(r, kindSince.containsKey(kind) ? kindSince.get(kind) : since)) continue;
            body.append(write(r));
            if (kind.equals("J")) jobs++;
            else if (kind.equals("L")) locations++;
            else if (kind.equals("M")) messages++;
            else if (kind.equals("JT")) jobTypes++;
        }
        Map<String, StringBuilder> deleted = new LinkedHashMap<>();
        for (Element d : all("deleted")) {
            if (!forUser(d, u) || !newer(d, since)) continue;
            StringBuilder ids = deleted.computeIfAbsent(d.getAttribute("list"), k -> new StringBuilder());
            if (ids.length() > 0) ids.append('\u007f');
            ids.append(d.getAttribute("id"));
        }
        List<String> head = new ArrayList<>(List.of("DTM", now(), "JIST", now(), "MIST", now(), "FST", now(), "JTIST", now(),
                "TIST", now(), "OFF", "0", "RJI", String.valueOf(jobs), "RLI", String.valueOf(locations),
                "RMI", String.valueOf(messages), "RJTI", String.valueOf(jobTypes), "FDSS", "0", "FGPS", "0"));
        Element user = find("user", "U", u);
        if (user != null && !user.getAttribute("PEDTM").isEmpty()) { head.add("PEDTM"); head.add(user.getAttribute("PEDTM")); }
        Element card = find("timecard", "_u", u);
        if (card != null && newer(card, since)) { head.add("A"); head.add(card.getAttribute("A")); head.add("UAT"); head.add(card.getAttribute("_mod")); }
        Element plate = u.isEmpty() ? null : find("plate", "_uid", u);
        if (plate != null && "1".equals(plate.getAttribute("P"))) { head.add("LPN"); head.add(plate.getAttribute("LPN")); }
        for (Map.Entry<String, StringBuilder> e : deleted.entrySet()) { head.add(e.getKey()); head.add(e.getValue().toString()); }
        return open("MDM57", head.toArray(new String[0])) + body + "</MDM57>";
    }

    /** A work event: kept in the event log; a job action event completes the action, a trip event stores the trip. */
    private String event(Msg req) {
        Msg wa = req.child("WA");
        if (wa == null) return error("MDM0", "Event", "No WA element", "-1");
        Element ev = log("event", req);
        for (Map.Entry<String, String> a : wa.attrs.entrySet()) ev.setAttribute("WA." + a.getKey(), a.getValue());
        if (wa.text.length() > 0) ev.setAttribute("_form", wa.text.toString());
        String jobId = wa.get("WIID"), action = wa.get("WATID");
        Element job = jobId == null ? null : findJob(jobId);
        if (job != null && action != null) {
            for (Node n = job.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().startsWith("AC") && action.equals(((Element) n).getAttribute("ID"))) {
                    ((Element) n).setAttribute("C", "1");
                    ((Element) n).setAttribute("EDTM", first(wa.get("DTM"), now()));
                    job.setAttribute("_mod", now());
                }
        }
        Msg trip = wa.child("TRP");
        if (trip == null) return tag("MDM17", "DTM", now());
        Element stored = find("TRP", "TSID", first(trip.get("TSID"), "-1"));
        if (stored == null) {
            int id = Integer.parseInt(root.getAttribute("nextTripId"));
            root.setAttribute("nextTripId", String.valueOf(id + 1));
            stored = add(syncRecords(), "TRP", "TSID", String.valueOf(id), "_u", first(req.get("U"), ""));
        }
        for (Map.Entry<String, String> a : trip.attrs.entrySet()) if (!a.getKey().equals("TSID")) stored.setAttribute(a.getKey(), a.getValue());
        stored.setAttribute("_mod", now());
        return tag("MDM17", "DTM", now(), "TSID", stored.getAttribute("TSID"));
    }

    private String editTrip(Msg req) {
        Msg trip = req.child("TRP");
        Element stored = trip == null ? null : find("TRP", "TSID", first(trip.get("TSID"), "-1"));
        if (stored == null) return error("MDM0", "Trip", "Unknown trip", "-1");
        for (Map.Entry<String, String> a : trip.attrs.entrySet()) stored.setAttribute(a.getKey(), a.getValue());
        stored.setAttribute("_mod", now());
        return tag("MDM2056", "DTM", now(), "TSID", stored.getAttribute("TSID"));
    }

    /** A job created on the device becomes a stored job with a server id, sent to every device on its next sync. */
    private String createJob(Msg req) {
        int id = Integer.parseInt(root.getAttribute("nextJobId"));
        root.setAttribute("nextJobId", String.valueOf(id + 1));
        String ref = first(req.get("JREFN"), "");
        String serverRef = ref.isEmpty() ? "J-" + id : ref.replace('|', '/');
        long start = req.get("SST") == null ? -1 : parseDate(req.get("SST")).getTime();
        Element job = add(syncRecords(), "J", "D", id + "|" + serverRef + "|" + first(req.get("JNAME"), "").replace('|', '/') + "|"
                + first(req.get("PRI"), "1") + "|Normal|" + (start < 0 ? "" : String.valueOf(start)) + "||0", "A", "N", "_mod", now());
        Msg address = req.child("JADR");
        if (req.get("N") != null || address != null) {
            Element ad = add(job, "AD", "N", first(req.get("N"), ""), "P", first(req.get("P"), ""), "LN", first(req.get("LN"), ""));
            if (address != null) for (String[] m : new String[][] {{"L", "STR"}, {"APT", "APT"}, {"C", "C"}, {"S", "S"}, {"Z", "Z"}})
                ad.setAttribute(m[1], first(address.get(m[0]), ""));
        }
        return tag("MDM2013", "JSID", String.valueOf(id), "JREFN", ref, "NJREFN", serverRef, "DTM", now());
    }

    private String config(Msg req) {
        StringBuilder body = new StringBuilder();
        for (Element c : all("config"))
            if (c.getAttribute("T").equals(first(req.get("T"), "1"))) body.append(tag("P", "N", c.getAttribute("N"), "V", c.getAttribute("V")));
        return open("MDM2018", "S", "1", "DTM", now()) + body + "</MDM2018>";
    }

    private String plates(Msg req) {
        String since = first(req.get("DTM"), "0");
        StringBuilder body = new StringBuilder(), gone = new StringBuilder();
        for (Element p : all("plate")) {
            if (!newer(p, since)) continue;
            if ("1".equals(p.getAttribute("_deleted"))) { if (gone.length() > 0) gone.append('\u007f'); gone.append(p.getAttribute("LPN")); }
            else body.append(tag("LP", "LPN", p.getAttribute("LPN"), "LPD", p.getAttribute("LPD"), "P", p.getAttribute("P")));
        }
        return open("MDM2022", "DTM", now(), "DLPL", gone.toString()) + body + "</MDM2022>";
    }

    private String pairPlate(Msg req) {
        Element plate = find("plate", "LPN", first(req.get("LPN"), ""));
        if (plate == null) return tag("MDM2024", "RC", "2");
        boolean pair = "1".equals(req.get("P"));
        String owner = plate.getAttribute("_uid");
        if (pair && "1".equals(plate.getAttribute("P")) && !owner.equals(first(req.get("UID"), ""))) return tag("MDM2024", "RC", "1");
        plate.setAttribute("P", pair ? "1" : "0");
        plate.setAttribute("_uid", pair ? first(req.get("UID"), "") : "");
        plate.setAttribute("_mod", now());
        return tag("MDM2024", "RC", "0");
    }

    /** Points of interest within RAD km of LAT/LON (all of them when the device sends no position). */
    private String pois(Msg req) {
        StringBuilder body = new StringBuilder();
        for (Element p : all("POI")) {
            if (req.get("LAT") != null && req.get("RAD") != null && distanceKm(Double.parseDouble(req.get("LAT")),
                    Double.parseDouble(req.get("LON")), Double.parseDouble(p.getAttribute("LAT")),
                    Double.parseDouble(p.getAttribute("LON"))) > Double.parseDouble(req.get("RAD"))) continue;
            body.append(write(p));
        }
        return open("MDM2026", "DTM", now()) + body + "</MDM2026>";
    }

    private String cascade(Msg req) {
        Element list = find("cascade", "FFID", first(req.get("FFID"), "-1"));
        if (list == null) return error("MDM0", "Cascade", "No list for field " + req.get("FFID"), "-1");
        StringBuilder body = new StringBuilder();
        // A row after the first leaves blank the leading cells that repeat the row above (the app keeps their parent).
        String[] prev = new String[0];
        for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                String[] cells = n.getTextContent().trim().split("\\|", -1);
                StringBuilder row = new StringBuilder();
                boolean same = true;
                for (int i = 0; i < cells.length; i++) {
                    same = same && i < prev.length && cells[i].equals(prev[i]) && i < cells.length - 1;
                    row.append(i > 0 ? "\u007f" : "").append(same ? "" : cells[i]);
                }
                prev = cells;
                body.append("<R ").append(ascii(row.toString(), false)).append("/>");
            }
        return open("MDM2028", "FV", list.getAttribute("FV"), "COLS", list.getAttribute("COLS").replace('|', '\u007f')) + body + "</MDM2028>";
    }

    /** One chunk of a media file: chunks must come in order; the next index is answered, -1 for a gap. */
    private String mediaChunk(Msg req) {
        String key = first(req.get("U"), "") + "/" + first(req.get("MSQ"), "") + "/" + first(req.get("MDTM"), "");
        Element media = find("media", "key", key);
        int ci = Integer.parseInt(first(req.get("CI"), "0"));
        if (media == null) {
            if (ci != 1) return tag("MDM2033", "CI", "-1");
            media = add(records("medias"), "media", "key", key, "TC", first(req.get("TC"), "1"), "AT", first(req.get("AT"), ""),
                    "MT", first(req.get("MT"), ""), "D", first(req.get("D"), ""), "received", "0", "bytes", "0");
        }
        int received = Integer.parseInt(media.getAttribute("received"));
        if (ci > received + 1) return tag("MDM2033", "CI", "-1");
        if (ci == received + 1) {
            Msg md = req.child("MD");
            media.setAttribute("received", String.valueOf(ci));
            media.setAttribute("bytes", String.valueOf(Long.parseLong(media.getAttribute("bytes")) + (md == null ? 0 : md.text.length())));
            if (ci >= Integer.parseInt(media.getAttribute("TC"))) media.setAttribute("complete", now());
        }
        return tag("MDM2033", "CI", String.valueOf(ci + 1));
    }

    private String poll(Msg req) {
        String since = first(req.get("LS"), "0"), u = first(req.get("UID"), ""), did = first(req.get("DID"), "");
        StringBuilder nr = new StringBuilder();
        for (Element n : all("notification")) {
            if (!newer(n, since) || !forUser(n, u) || (!n.getAttribute("DID").isEmpty() && !n.getAttribute("DID").equals(did))) continue;
            if (nr.length() > 0) nr.append('\u007f');
            nr.append(n.getAttribute("NR"));
        }
        return tag("MDM2035", "DTM", now(), "NR", nr.toString());
    }

    private String ack(Msg req) {
        Element n = find("notification", "NID", first(req.get("NID"), ""));
        if (n != null) n.setAttribute("_acked", first(req.get("NRDTM"), now()));
        else log("ack", req);
        return tag("MDM2040", "DTM", now());
    }

    private String vehicles(Msg req) {
        String since = first(req.get("DTM"), "0");
        StringBuilder body = new StringBuilder(), gone = new StringBuilder();
        String paired = "";
        for (Element v : all("vehicle")) {
            if (first(req.get("U"), "").equals(v.getAttribute("_uid"))) paired = v.getAttribute("VUID");
            if (!newer(v, since)) continue;
            if ("1".equals(v.getAttribute("_deleted"))) { if (gone.length() > 0) gone.append('\u007f'); gone.append(v.getAttribute("VUID")); }
            else body.append(tag("VHCL", "VUID", v.getAttribute("VUID"), "VN", v.getAttribute("VN"), "VS", v.getAttribute("VS"), "MWN", v.getAttribute("MWN")));
        }
        return open("MDM2046", "DTM", now(), "DVUID", gone.toString(), "PVUID", paired) + body + "</MDM2046>";
    }

    private String pairVehicle(Msg req) {
        Element v = find("vehicle", "VUID", first(req.get("VUID"), ""));
        if (v == null) return tag("MDM2048", "RC", "2");
        String u = first(req.get("U"), "");
        Element user = find("user", "U", u);
        for (Element other : all("vehicle"))
            if (u.equals(other.getAttribute("_uid"))) { other.setAttribute("_uid", ""); other.setAttribute("MWN", ""); other.setAttribute("_mod", now()); }
        if ("1".equals(req.get("P"))) {
            v.setAttribute("_uid", u);
            v.setAttribute("MWN", user == null ? u : user.getAttribute("FN") + " " + user.getAttribute("LN"));
        }
        v.setAttribute("_mod", now());
        return tag("MDM2048", "RC", "0", "ST", first(v.getAttribute("ST"), "1"));
    }

    private String timesheet(Msg req) {
        Element sheet = find("timesheet", "_u", first(req.get("U"), ""));
        StringBuilder body = new StringBuilder();
        if (sheet != null)
            for (Node n = sheet.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) body.append(write((Element) n));
        return open("MDM2050", "DTM", now()) + body + "</MDM2050>";
    }

    private String gps(Msg req, Element device) {
        int fixes = 0;
        Msg info = req.child("GPSINFO");
        for (Msg m : info == null ? new ArrayList<Msg>() : info.children) {
            fixes++;
            device.setAttribute("_lat", first(m.get("CLAT"), "")); device.setAttribute("_lon", first(m.get("CLON"), ""));
            device.setAttribute("_fixTime", first(m.get("DTM"), ""));
        }
        device.setAttribute("_fixes", String.valueOf(Integer.parseInt(first(device.getAttribute("_fixes"), "0")) + fixes));
        return tag("MDM18", "DTM", now(), "FSS", "0", "FGPS", "0");
    }

    /** Steps from the device's position to the destination, worked out from the two points sent. */
    private String directions(Msg req) {
        Msg from = req.child("OGPS"), to = req.child("DADR");
        if (from == null || to == null) return error("MDM0", "Directions", "Origin and destination are needed", "-1");
        List<String> parts = new ArrayList<>();
        for (String k : new String[] {"L", "C", "S"}) if (to.get(k) != null && !to.get(k).isEmpty()) parts.add(to.get(k));
        String place = parts.isEmpty() ? "your destination" : String.join(", ", parts);
        StringBuilder body = new StringBuilder(tag("DIR", "SN", "1", "TXT", "Start at your location"));
        String middle;
        if (to.get("LAT") != null) {
            double lat1 = Double.parseDouble(from.get("CLAT")), lon1 = Double.parseDouble(from.get("CLON"));
            double lat2 = Double.parseDouble(to.get("LAT")), lon2 = Double.parseDouble(to.get("LON"));
            double bearing = (Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2)),
                    Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                    - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1)))) + 360) % 360;
            String[] compass = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
            middle = (tag("DIR", "SN", "2", "TXT", String.format(java.util.Locale.US, "Head %s for %.1f km",
                    compass[(int) Math.round(bearing / 45) % 8], distanceKm(lat1, lon1, lat2, lon2))));
        } else {
            middle = tag("DIR", "SN", "2", "TXT", "Head toward " + place);
        }
        body.append(middle).append(tag("DIR", "SN", "3", "TXT", "Arrive at " + place));
        return open("MDM9", "DTM", now()) + body + "</MDM9>";
    }

    // ---------------------------------------------------------------- store helpers

    private Element find(String tagName, String attr, String value) {
        for (Element e : all(tagName)) if (value.equals(e.getAttribute(attr))) return e;
        return null;
    }

    private Element findJob(String id) {
        for (Element e : all("J")) if (e.getAttribute("D").startsWith(id + "|")) return e;
        return null;
    }

    private List<Element> all(String tagName) {
        List<Element> list = new ArrayList<>();
        org.w3c.dom.NodeList nodes = root.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
        return null;
    }

    private Element records(String name) {
        Element e = child(root, name);
        return e != null ? e : add(root, name);
    }

    private Element syncRecords() {
        return records("sync");
    }

    private Element add(Element parent, String name, String... attrs) {
        Element e = store.createElement(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) if (attrs[i + 1] != null) e.setAttribute(attrs[i], attrs[i + 1]);
        parent.appendChild(e);
        return e;
    }

    /** Appends the request's attributes to the store's log of received submissions. */
    private Element log(String kind, Msg req) {
        Element e = add(records("received"), kind, "type", req.tag, "_at", now());
        for (Map.Entry<String, String> a : req.attrs.entrySet()) e.setAttribute(a.getKey(), a.getValue());
        for (Msg c : req.children) if (c.text.length() > 0) e.setAttribute("_" + c.tag, c.text.toString());
        // Children with attributes (e.g. an invoice's PI part lines) are kept as child elements.
        for (Msg c : req.children) if (!c.attrs.isEmpty()) {
            Element k = add(e, c.tag);
            for (Map.Entry<String, String> a : c.attrs.entrySet()) k.setAttribute(a.getKey(), a.getValue());
        }
        return e;
    }

    private static boolean newer(Element e, String since) {
        return e.getAttribute("_mod").compareTo(since) > 0;
    }

    private static boolean forUser(Element e, String u) {
        return e.getAttribute("_u").isEmpty() || e.getAttribute("_u").equals(u);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String first(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    // ---------------------------------------------------------------- wire format

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    static Date parseDate(String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text);
        }
    }

    static String error(String type, String title, String text, String code) {
        return tag(type, "N", title, "ERR", text, "ERRCODE", code);
    }

    /** A self-closing element; name/value pairs, null values left out. */
    static String tag(String name, String... attrs) {
        String open = open(name, attrs);
        return open.substring(0, open.length() - 1) + "/>";
    }

    static String open(String name, String... attrs) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2)
            if (attrs[i + 1] != null) b.append(' ').append(attrs[i]).append("='").append(ascii(attrs[i + 1], true)).append('\'');
        return b.append('>').toString();
    }

    /** A stored record as the app reads it: '_' attributes dropped, '|' sent as 0x7F, J/JT/FM with children open. */
    static String write(Element e) {
        List<String> attrs = new ArrayList<>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            if (a.getNodeName().startsWith("_")) continue;
            attrs.add(a.getNodeName());
            attrs.add(a.getNodeValue().replace('|', '\u007f'));
        }
        String name = e.getTagName();
        StringBuilder children = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) children.append(write((Element) n));
        if (children.length() == 0 && !name.equals("J") && !name.equals("JT") && !name.equals("FM"))
            return tag(name, attrs.toArray(new String[0]));
        return open(name, attrs.toArray(new String[0])) + children + "</" + name + ">";
    }

    /** ASCII text with the entities MessageReader.unescape knows; other characters become '?'. */
    static String ascii(String s, boolean attribute) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '\'': b.append(attribute ? "&apos;" : "'"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c == 0x7f || (c >= 32 && c < 127) ? c : (c == '\n' || c == '\r' ? ' ' : '?'));
            }
        }
        return b.toString();
    }

    /** Parses the request body: the first element inside ETMDMP, with its attributes, children and content. */
    public static Msg parse(String body) {
        Msg m = element(body, new int[] {0});
        if (m != null && m.tag.equals("ETMDMP")) m = m.children.isEmpty() ? null : m.children.get(0);
        if (m == null) throw new IllegalArgumentException("No request element");
        return m;
    }

    private static Msg element(String s, int[] pos) {
        int start = s.indexOf('<', pos[0]);
        while (start >= 0 && (s.startsWith("<?", start) || s.startsWith("<!--", start)))
            start = s.indexOf('<', s.indexOf('>', start) + 1);
        if (start < 0 || s.startsWith("</", start)) return null;
        int i = start + 1;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/') i++;
        Msg m = new Msg(s.substring(start + 1, i));
        while (true) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '/') { pos[0] = s.indexOf('>', i) + 1; return m; }
            if (c == '>') { i++; break; }
            int eq = s.indexOf('=', i);
            String name = s.substring(i, eq).trim();
            int q = eq + 1;
            while (Character.isWhitespace(s.charAt(q))) q++;
            char quote = s.charAt(q);
            int end = s.indexOf(quote, q + 1);
            m.attrs.put(name, unescape(s.substring(q + 1, end)));
            i = end + 1;
        }
        while (true) {
            if (s.startsWith("<![CDATA[", i)) {
                int end = s.indexOf("]]>", i);
                m.text.append(s, i + 9, end);
                i = end + 3;
            } else if (s.startsWith("</", i)) {
                pos[0] = s.indexOf('>', i) + 1;
                return m;
            } else if (s.charAt(i) == '<') {
                int[] p = {i};
                m.children.add(element(s, p));
                i = p[0];
            } else {
                int next = s.indexOf('<', i);
                m.text.append(unescape(s.substring(i, next)));
                i = next;
            }
        }
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The request the app would send, for tests and the command line: an ETMDMP body from a tag and attributes. */
    public static String request(String tag, String... attrs) {
        return "<ETMDMP V='2.0.1'>" + tag(tag, attrs) + "</ETMDMP>";
    }

    /** Posts a body to a URL and returns the reply text (used by tests and for trying the server by hand). */
    public static String post(String url, String body) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }
}

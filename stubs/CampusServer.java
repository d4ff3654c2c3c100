/*
 * Stand-in for the campus web services the app talks to, for runs and tests on one machine:
 * the SOAP services under /campus and /addon (calendarViews, retrieveCalendar, recordAttendance,
 * getMyAttendanceCheckInsRequest, getWebContent; a request is answered by its payload element, so
 * any path under /campus or /addon works), the CMAUTH web content GET (X-CM-Authorization JWT),
 * and plain stand-ins for the sign-in pages: SSO (/sso/login, session cookie), CMAUTH
 * (/cmauth/sso/{group}, redirect with a JWT) and OAuth (/oauth/authorize, /oauth/token).
 * Users, calendars, events and web pages come from its data file (stubs/campus-data.xml);
 * check-ins are kept in memory.
 *
 * Run (JDK 17, no dependencies): java stubs/CampusServer.java [port, 18080] [data file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CampusServer {

    /** The app's DateHelper timestamp format, e.g. 2024-05-06T09:00:00.000+0100. */
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final byte[] SECRET = "campus-stub-secret".getBytes(StandardCharsets.UTF_8);
    static final long TOKEN_SECONDS = 3600;

    static Element data;
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> oauthCodes = new ConcurrentHashMap<>();
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    static final List<Map<String, String>> checkIns = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : "stubs/campus-data.xml";
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CampusServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("campus stub listening on http://127.0.0.1:" + port + " with " + file);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (post && (path.startsWith("/campus") || path.startsWith("/addon"))) {
                soap(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (path.equals("/oauth/token")) {
                token(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/sso/login") || path.startsWith("/cmauth/sso/") || path.equals("/oauth/authorize")) {
                signIn(ex, path, query, post);
            } else if (ex.getRequestHeaders().containsKey("X-CM-Authorization")) {
                // CMAUTH web content (CMAUTHWebServiceHelper.callCMAUTHAEK): a GET of the page's URL
                try {
                    auth(ex, query);
                    send(ex, 200, "text/xml; charset=utf-8", envelope(webContent(null, path)));
                } catch (IllegalStateException e) {
                    send(ex, 200, "text/xml; charset=utf-8", envelope(status("E", e.getMessage())));
                }
            } else {
                // where the SSO sign-in leads back to (the service URL)
                send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in.</p></body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                    + el("faultstring", String.valueOf(e)) + "</soapenv:Fault>"));
        }
    }

    /** A SOAP request, or CMAUTHWebServiceHelper's bare payload, answered by its element name. */
    static void soap(HttpExchange ex, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element request = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(body))).getDocumentElement();
        if (request.getLocalName().equals("Envelope")) {
            request = firstElement(firstElement(request, "Body"), null);
        }
        Map<String, String> fields = new HashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                fields.put(n.getLocalName(), n.getTextContent());
            }
        }
        String answer;
        try {
            String user = auth(ex, fields);
            switch (request.getLocalName()) {
                case "calendarViews" -> answer = calendarViews(user);
                case "retrieveCalendar" -> answer = retrieveCalendar(user, fields);
                case "recordAttendanceRequest" -> answer = recordAttendance(user, fields);
                case "getMyAttendanceCheckInsRequest" -> answer = attendanceCheckIns(user, fields);
                case "getWebContentRequest" -> answer = webContent(fields.get("code"), fields.get("url"));
                default -> {
                    send(ex, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                            + el("faultstring", "Unknown request " + request.getLocalName()) + "</soapenv:Fault>"));
                    return;
                }
            }
        } catch (IllegalStateException e) {
            answer = status("E", e.getMessage());
        }
        send(ex, 200, "text/xml; charset=utf-8", envelope(answer));
    }

    /**
     * The user of a request: by the CMAUTH JWT header, the OAuth accessToken element, the password
     * element, the SSO session cookie, or (attendance requests) a known personId.
     */
    static String auth(HttpExchange ex, Map<String, String> fields) {
        String user = verify(ex.getRequestHeaders().getFirst("X-CM-Authorization"));
        if (user != null) {
            return user;
        }
        if (fields.containsKey("accessToken")) {
            return required(verify(fields.get("accessToken")));
        }
        String name = fields.containsKey("username") ? fields.get("username") : fields.get("personId");
        String password = fields.get("password");
        if (password != null && !password.isEmpty()) {
            Element u = user(name);
            return required(u != null && u.getAttribute("password").equals(password) ? name : null);
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher session = Pattern.compile("campusSession=([^;]+)").matcher(cookie == null ? "" : cookie);
        if (session.find() && sessions.containsKey(session.group(1))) {
            return sessions.get(session.group(1));
        }
        return required(!fields.containsKey("username") && user(name) != null ? name : null);
    }

    static String required(String user) {
        if (user == null) {
            throw new IllegalStateException("Not authorised");
        }
        return user;
    }

    static String calendarViews(String user) {
        StringBuilder views = new StringBuilder();
        for (Element calendar : children(user(user), "calendar")) {
            views.append("<vitem>").append(attributes(calendar, Map.of())).append("</vitem>");
        }
        return "<calendarViewsResponse><calViews>" + views + "</calViews></calendarViewsResponse>";
    }

    /** The events of one of the user's calendars starting between start and end. */
    static String retrieveCalendar(String user, Map<String, String> fields) {
        String calType = fields.get("calType");
        if (children(user(user), "calendar").stream().noneMatch(c -> c.getAttribute("calType").equals(calType))) {
            throw new IllegalStateException("Unknown calendar " + calType);
        }
        StringBuilder items = new StringBuilder();
        for (Map<String, String> event : events(calType, time(fields.get("start")), time(fields.get("end")))) {
            items.append("<calitem>").append(event.get("xml")).append("</calitem>");
        }
        return "<retrieveCalendarResponse><calendar>" + items + "</calendar></retrieveCalendarResponse>";
    }

    /**
     * The occurrences of the weekly events (attributes day 1-7 from Monday, start and end HH:mm) of
     * a calendar type (all types for null) starting in [from, to]; eventRef gets the date appended.
     */
    static List<Map<String, String>> events(String calType, ZonedDateTime from, ZonedDateTime to) {
        List<Map<String, String>> found = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        for (LocalDate day = from.withZoneSameInstant(zone).toLocalDate(); !day.isAfter(to.withZoneSameInstant(zone).toLocalDate()); day = day.plusDays(1)) {
            for (Element event : children(data, "event")) {
                ZonedDateTime start = day.atTime(LocalTime.parse(event.getAttribute("start"))).atZone(zone);
                if ((calType == null || event.getAttribute("calType").equals(calType)) && Integer.parseInt(event.getAttribute("day")) == day.getDayOfWeek().getValue()
                        && !start.isBefore(from) && !start.isAfter(to)) {
                    Map<String, String> values = new HashMap<>();
                    values.put("start", TIMESTAMP.format(start));
                    values.put("end", TIMESTAMP.format(day.atTime(LocalTime.parse(event.getAttribute("end"))).atZone(zone)));
                    values.put("eventRef", event.getAttribute("eventRef") + "-" + day.toString().replace("-", ""));
                    values.put("desc1", event.getAttribute("desc1"));
                    values.put("xml", el("calDate", TIMESTAMP.format(day.atStartOfDay(zone))) + attributes(event, values));
                    found.add(values);
                }
            }
        }
        return found;
    }

    /** Stores a check-in or check-out; the event's times come from the data by its eventRef. */
    static String recordAttendance(String user, Map<String, String> fields) {
        ZonedDateTime time = time(fields.get("checkInTime"));
        Map<String, String> event = events(null, time.toLocalDate().atStartOfDay(time.getZone()), time.toLocalDate().atTime(LocalTime.MAX).atZone(time.getZone()))
                .stream().filter(e -> e.get("eventRef").equals(fields.get("eventRef"))).findFirst()
                .orElse(Map.of("start", fields.get("checkInTime"), "end", fields.get("checkInTime")));
        Map<String, String> checkIn = new LinkedHashMap<>();
        checkIn.put("checkInId", String.valueOf(checkIns.size() + 1));
        checkIn.put("personId", user);
        checkIn.put("isCheckOut", "OUT".equals(fields.get("checkType")) ? "Y" : "N");
        checkIn.put("dateRecorded", TIMESTAMP.format(ZonedDateTime.now()));
        checkIn.put("positionId", fields.get("locCode"));
        checkIn.put("positionDescription", fields.get("locCode"));
        checkIn.put("eventReference", fields.get("eventRef"));
        checkIn.put("eventStartDate", event.get("start"));
        checkIn.put("eventEndDate", event.get("end"));
        checkIn.put("eventDescription", event.get("desc1"));
        checkIn.put("deviceTime", fields.get("checkInTime"));
        checkIn.put("customerLocationReference", fields.get("locCode"));
        checkIn.put("typeOfCheckIn", fields.get("checkInMethod"));
        checkIn.put("orgCode", data.getAttribute("orgCode"));
        checkIns.add(checkIn);
        return "<recordAttendanceResponse>" + el("checkInId", checkIn.get("checkInId")) + "</recordAttendanceResponse>";
    }

    /** The user's stored check-ins whose device time is between startDate and endDate. */
    static String attendanceCheckIns(String user, Map<String, String> fields) {
        ZonedDateTime from = time(fields.get("startDate")), to = time(fields.get("endDate"));
        StringBuilder items = new StringBuilder();
        for (Map<String, String> checkIn : checkIns) {
            ZonedDateTime at = time(checkIn.get("deviceTime"));
            if (checkIn.get("personId").equals(user) && !at.isBefore(from) && !at.isAfter(to)) {
                items.append("<attendanceCheckIns>");
                checkIn.forEach((name, value) -> items.append(el(name, value)));
                items.append("</attendanceCheckIns>");
            }
        }
        return "<getAttendanceCheckInsResponse><attendanceCheckIns>" + items + "</attendanceCheckIns></getAttendanceCheckInsResponse>";
    }

    /** The HTML of the page with that code, else of the page whose path is the URL's path. */
    static String webContent(String code, String url) {
        String path = url == null ? "" : URI.create(url.replace(" ", "%20")).getPath();
        for (Element page : children(data, "page")) {
            if (page.getAttribute("code").equals(code) || page.getAttribute("path").equals(path)) {
                return "<root>" + el("view_id", page.getAttribute("code")) + el("content", page.getTextContent().trim()) + "</root>";
            }
        }
        return status("E", "No content for " + (code != null ? code : path));
    }

    /**
     * The sign-in pages: a form posting back to the same URL; a right username and password then
     * redirects to the redirect (SSO, CMAUTH) or redirect_uri (OAuth) parameter, with a session
     * cookie (SSO), ?token=JWT (CMAUTH) or ?code= (OAuth).
     */
    static void signIn(HttpExchange ex, String path, Map<String, String> query, boolean post) throws IOException {
        Map<String, String> form = post ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        Element user = user(form.get("username"));
        if (user == null || !user.getAttribute("password").equals(form.get("password"))) {
            String action = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Campus sign-in</h1>" + (post ? "<p>Not authorised</p>" : "")
                    + "<form method=\"post\" action=\"" + esc(action) + "\"><input name=\"username\"/>"
                    + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Sign in</button></form></body></html>");
            return;
        }
        String name = user.getAttribute("username"), location;
        if (path.startsWith("/sso/")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, name);
            ex.getResponseHeaders().add("Set-Cookie", "campusSession=" + session + "; Path=/");
            location = query.get("redirect");
        } else if (path.startsWith("/cmauth/")) {
            location = query.get("redirect") + "?token=" + jwt(name);
        } else {
            String code = UUID.randomUUID().toString();
            oauthCodes.put(code, name);
            // The redirect carries only code, and a state parameter sent to /oauth/authorize is
            // not passed back. An OAuth 2.0 server must return state to the redirect_uri when the
            // request included it.
            location = query.get("redirect_uri") + "?code=" + code;
        }
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/html; charset=utf-8", "");
    }

    /** OAuth token endpoint: grant_type authorization_code or refresh_token gives new tokens. */
    static void token(HttpExchange ex, Map<String, String> form) throws IOException {
        // Only the code or refresh token is checked here, and client_id, client credentials and
        // redirect_uri in the form are ignored. On an authorization_code grant, an OAuth 2.0
        // server checks that redirect_uri matches the one sent to authorize.
        String user = "authorization_code".equals(form.get("grant_type")) ? oauthCodes.remove(String.valueOf(form.get("code")))
                : "refresh_token".equals(form.get("grant_type")) ? refreshTokens.remove(String.valueOf(form.get("refresh_token"))) : null;
        if (user == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user);
        send(ex, 200, "application/json", "{\"access_token\":\"" + jwt(user) + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + TOKEN_SECONDS + ",\"refresh_token\":\"" + refresh + "\"}");
    }

    /** A signed (HS256) JWT for the user, with the username claim the app reads. */
    static String jwt(String user) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = Instant.now().getEpochSecond();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + user + "\",\"username\":\"" + user + "\",\"iat\":" + now + ",\"exp\":" + (now + TOKEN_SECONDS) + "}")
                .getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + sign(unsigned);
    }

    /** The username of a JWT made here and not expired, else null. */
    static String verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        Matcher claims = Pattern.compile("\"username\":\"([^\"]*)\".*\"exp\":(\\d+)")
                .matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return claims.find() && Long.parseLong(claims.group(2)) > Instant.now().getEpochSecond() ? claims.group(1) : null;
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Element user(String name) {
        return children(data, "user").stream().filter(u -> u.getAttribute("username").equals(name)).findFirst().orElse(null);
    }

    static ZonedDateTime time(String timestamp) {
        return ZonedDateTime.parse(timestamp, TIMESTAMP);
    }

    static String status(String type, String desc) {
        return "<returnStatus>" + el("type", type) + el("desc", desc) + "</returnStatus>";
    }

    /** The element's attributes as child elements, the given values taking their place. */
    static String attributes(Element element, Map<String, String> values) {
        StringBuilder xml = new StringBuilder();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!name.equals("day")) {
                xml.append(el(name, values.getOrDefault(name, attributes.item(i).getNodeValue())));
            }
        }
        return xml.toString();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no " + localName + " element");
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

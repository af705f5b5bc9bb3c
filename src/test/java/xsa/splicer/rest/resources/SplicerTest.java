/*
 * These tests drive the splicer resource end to end over HTTP, through the host started on a free
 * loopback port. The host's store lives as long as the process and is never cleared between tests,
 * so each test stores its splicers under fresh names. send builds each request, json and
 * properties check for status 200 and parse the answer, and the tests check the defaults, content
 * negotiation, updates, deletes and error ids in what comes back.
 */
package xsa.splicer.rest.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import zero.core.Host;
import zero.wxs.og.WXSConfig;

/**
 * Calls the splicer resource over HTTP, through the host that serves it.
 */
public class SplicerTest {

    /**
     * This one mapper writes request bodies and reads JSON answers; Jackson reads small whole
     * numbers as Integer, so assertEquals(5, ...) compares like types.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Shared by all prefixes, so names never repeat: newName("list") twice gives list1 and list2,
     * and a later newName("create") gives create3.
     */
    private static final AtomicInteger count = new AtomicInteger();
    /**
     * Holding the logger in a static field keeps the WARNING level set below, because
     * java.util.logging keeps loggers only weakly.
     */
    private static final Logger splicerLogger = Logger.getLogger(Splicer.class.getCanonicalName());
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startHost() throws Exception {
        splicerLogger.setLevel(Level.WARNING);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = Host.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + Host.PREFIX;
    }

    @AfterClass
    public static void stopHost() {
        server.stop(0);
    }

    /** A name no other test has stored. */
    private static String newName(String prefix) {
        return prefix + count.incrementAndGet();
    }

    private static HttpResponse<String> send(String method, String id, String accept, Object body) throws Exception {
        // A null id targets the collection. URLEncoder turns a space into '+', which a path keeps
        // as a literal plus, so it is rewritten as %20; the host's getPath() decodes the escapes
        // back into the id.
        String uri = base + (id == null ? "" : "/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20"));
        // A null body sends no body at all; anything else is sent as its JSON text.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
        // A null accept sends no Accept header, which is how the tests reach the default
        // properties-text answer.
        if (accept != null) {
            request.header("Accept", accept);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> json(HttpResponse<String> response) throws Exception {
        // The body is the assertion message, so a failed call shows the error's message id.
        assertEquals(response.body(), 200, response.statusCode());
        return mapper.readValue(response.body(), Map.class);
    }

    private static Properties properties(HttpResponse<String> response) throws Exception {
        assertEquals(response.body(), 200, response.statusCode());
        // A properties answer begins with a '#' comment line, while a JSON answer begins with '{',
        // so this check tells the two forms apart.
        assertTrue(response.body().startsWith("#"));
        Properties props = new Properties();
        props.load(new StringReader(response.body()));
        return props;
    }

    private static Map<String, Object> create(Map<String, Object> body) throws Exception {
        return json(send("POST", null, "application/json", body));
    }

    @Test
    public void listsEverySplicerByAppName() throws Exception {
        String a = newName("list");
        String b = newName("list");
        create(Map.of("appName", a));
        create(Map.of("appName", b, "cookieName", "c"));
        Map<String, Object> all = json(send("GET", null, null, null));
        // objectGridName is not sent, so it shows that the default is taken from appName.
        assertEquals(a, ((Map) all.get(a)).get("objectGridName"));
        assertEquals("c", ((Map) all.get(b)).get("cookieName"));
    }

    @Test
    public void createFillsInTheDefaults() throws Exception {
        String name = newName("create");
        Map<String, Object> props = create(Map.of("appName", name, "replicationInterval", 5));
        assertEquals("ObjectGridStore", props.get("persistenceMechanism"));
        assertEquals(name, props.get("objectGridName"));
        assertEquals("com.ibm.ws.httpsession.WsAffinityManager", props.get("affinityManager"));
        assertEquals(false, props.get("useURLEncoding"));
        assertEquals("jsessionid", props.get("cookieName"));
        assertEquals("synchronous", props.get("replicationType"));
        assertEquals(5, props.get("replicationInterval"));
        assertEquals(30, props.get("defaultSessionTimeout"));
        assertEquals(23, props.get("sessionIDLength"));
        assertEquals(false, props.get("shareSessionsAcrossWebApps"));
        assertEquals(props, json(send("GET", name, "application/json", null)));
    }

    @Test
    public void createAnswersPropertiesTextUnlessJsonIsAsked() throws Exception {
        String name = newName("text");
        Properties props = properties(send("POST", null, null, Map.of("appName", name)));
        assertEquals(name, props.getProperty("objectGridName"));
        assertEquals("10", props.getProperty("replicationInterval"));
    }

    @Test
    public void catalogDefaultComesFromTheConfiguredServers() throws Exception {
        String with = newName("catalog");
        String without = newName("catalog");
        // The property is set before the creates that read it and cleared in finally, so a failed
        // assertion does not leak it into other tests. The create made after clearing shows that
        // no catalogHostPort is added when no catalog server is configured.
        System.setProperty(WXSConfig.CATALOG_SERVERS, "h1:2809,h2:2809");
        try {
            assertEquals("h1:2809,h2:2809", create(Map.of("appName", with)).get("catalogHostPort"));
            // A catalogHostPort given in the body wins over the configured servers.
            assertEquals("given", create(Map.of("appName", newName("catalog"), "catalogHostPort", "given"))
                    .get("catalogHostPort"));
        } finally {
            System.clearProperty(WXSConfig.CATALOG_SERVERS);
        }
        assertFalse(create(Map.of("appName", without)).containsKey("catalogHostPort"));
    }

    @Test
    public void retrieveAnswersJsonOnlyForAnExactJsonAccept() throws Exception {
        String name = newName("retrieve");
        create(Map.of("appName", name));
        assertEquals(name, json(send("GET", name, "text/json", null)).get("appName"));
        assertEquals(name, json(send("GET", name, "application/json", null)).get("appName"));
        // An Accept header with a parameter is not an exact match, so the answer falls back to
        // properties text.
        assertEquals(name, properties(send("GET", name, "application/json; charset=utf-8", null)).getProperty("appName"));
        assertEquals(name, properties(send("GET", name, null, null)).getProperty("appName"));
    }

    @Test
    public void propertiesTextReadsBackUnchanged() throws Exception {
        // The name starts with a space and holds '=', ':', '#' and '!', all of which the
        // properties format must escape. A key that starts with '#' would otherwise read back as a
        // comment line.
        String name = newName(" a b=c:d#e!");
        Map<String, Object> sent = Map.of("appName", name, "#key with =:", " value # = : x", "!k", "\\ tab\there");
        create(sent);
        Properties props = properties(send("GET", name, null, null));
        for (Map.Entry<String, Object> e : sent.entrySet()) {
            assertEquals(e.getValue(), props.getProperty(e.getKey()));
        }
    }

    @Test
    public void partialUpdateKeepsWhatWasNotSent() throws Exception {
        String name = newName("partial");
        create(Map.of("appName", name, "extra", "x"));
        // No fullUpdate is sent, so this is a partial update; the host adds the id from the path
        // to the body.
        Properties answer = properties(send("PUT", name, null, Map.of("cookieName", "c2")));
        assertEquals("c2", answer.getProperty("cookieName"));
        Map<String, Object> stored = json(send("GET", name, "application/json", null));
        assertEquals("c2", stored.get("cookieName"));
        assertEquals("synchronous", stored.get("replicationType"));
        assertEquals("x", stored.get("extra"));
    }

    @Test
    public void fullUpdateRemovesTheKnownKeysNotSent() throws Exception {
        String name = newName("full");
        create(Map.of("appName", name, "extra", "x"));
        // With fullUpdate true, known keys that are not sent, such as replicationType, are
        // dropped. The unknown key extra and appName stay.
        Map<String, Object> answer = json(send("PUT", name, "application/json",
                Map.of("fullUpdate", true, "cookieName", "c2")));
        assertEquals(answer, json(send("GET", name, "application/json", null)));
        assertEquals("c2", answer.get("cookieName"));
        assertFalse(answer.containsKey("persistenceMechanism"));
        assertFalse(answer.containsKey("replicationType"));
        assertEquals("x", answer.get("extra"));
        assertEquals(name, answer.get("appName"));
    }

    @Test
    public void deleteRemovesTheSplicerFromListAndStore() throws Exception {
        String name = newName("delete");
        create(Map.of("appName", name));
        // The host encodes the returned boolean as JSON, so the body is true on the first delete
        // and false once the splicer is gone.
        assertEquals("true", send("DELETE", name, null, null).body());
        assertFalse(json(send("GET", null, null, null)).containsKey(name));
        assertEquals(404, send("GET", name, null, null).statusCode());
        assertEquals("false", send("DELETE", name, null, null).body());
    }

    @Test
    public void errorsRenderTheirStatusAndMessageId() throws Exception {
        String name = newName("error");
        create(Map.of("appName", name));
        // A POST without appName fails with 404, a duplicate appName with 409, and a GET or PUT of
        // an unknown id with 404, each with its own message id.
        assertError(404, "XSA30007", send("POST", null, null, Map.of("cookieName", "c")));
        assertError(409, "XSA30008", send("POST", null, "application/json", Map.of("appName", name)));
        assertError(404, "XSA30006", send("GET", newName("missing"), null, null));
        assertError(404, "XSA30010", send("PUT", newName("missing"), null, Map.of("cookieName", "c")));
    }

    private static void assertError(int status, String messageId, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        // trim strips the line separator that renderError's println adds after the id.
        assertEquals(messageId, response.body().trim());
    }
}

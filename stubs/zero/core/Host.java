/*
 * Stand-in for the web framework's runtime: a small HTTP host that serves the splicer resource on
 * 127.0.0.1. For each request it puts the Accept header and a response writer into the global
 * context, calls the resource's handler for the route, and answers with the status that an error
 * rendered (200 otherwise) and the body written, or else the value returned. Requests are served
 * one at a time, so the request's values in the global context are never shared.
 */
package zero.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import xsa.splicer.rest.resources.Splicer;
import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * Serves the splicer resource over HTTP at /resources/splicer.
 */
public final class Host {

    private static final String CLASS_NAME = Host.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /** The path under which the resource is served. */
    public static final String PREFIX = "/resources/splicer";

    /** The system property that sets the port; 8080 when it is not set. */
    public static final String PORT = "splicer.port";

    private Host() {
    }

    /**
     * Starts the host on 127.0.0.1, its port from the system property splicer.port.
     *
     * @param args
     *     unused
     * @throws IOException
     *     if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger(PORT, 8080));
        logger.info("serving http://127.0.0.1:" + server.getAddress().getPort() + PREFIX);
    }

    /**
     * Starts the host on 127.0.0.1.
     *
     * @param port
     *     the port to serve on, or 0 for a free one
     * @return
     *     the running server
     * @throws IOException
     *     if the port cannot be bound
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, Host::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null) {
            GlobalContext.zput("/request/headers/in/Accept", accept);
        }
        StringWriter written = new StringWriter();
        GlobalContext.zput("/request/writer", new PrintWriter(written));
        int status = 200;
        String contentType = "text/plain; charset=UTF-8";
        String body;
        try {
            Object ret = dispatch(exchange);
            status = (Integer) GlobalContext.zget("/request/status", status);
            body = written.toString();
            if (body.isEmpty() && ret instanceof String) {
                body = (String) ret;
            } else if (body.isEmpty() && ret != null) {
                body = Json.encode(ret);
                contentType = "application/json";
            }
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage();
        } catch (Exception e) {
            logger.log(Level.WARNING, "request failed", e);
            status = 500;
            body = String.valueOf(e);
        } finally {
            GlobalContext.zdelete("/request/headers/in/Accept");
            GlobalContext.zdelete("/request/writer");
            GlobalContext.zdelete("/request/status");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Calls the resource's handler for the request's method and path. */
    private static Object dispatch(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals(PREFIX) || path.equals(PREFIX + "/")) {
            switch (method) {
                case "GET": return Splicer.getSplicers(null, null);
                case "POST": return Splicer.createSplicer(readBody(exchange));
                default: throw new HttpError(405, method + " is not allowed on " + path);
            }
        }
        if (!path.startsWith(PREFIX + "/")) {
            throw new HttpError(404, "no resource at " + path);
        }
        String id = path.substring(PREFIX.length() + 1);
        switch (method) {
            case "GET": return Splicer.getSplicer(id);
            case "PUT":
                Map<String, Object> resource = readBody(exchange);
                resource.put("id", id);
                return Splicer.updateSplicer(resource);
            case "DELETE": return Splicer.deleteSplicer(id);
            default: throw new HttpError(405, method + " is not allowed on " + path);
        }
    }

    private static Map<String, Object> readBody(HttpExchange exchange) {
        try {
            return Json.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new HttpError(400, "the request body is not a JSON object: " + e.getMessage());
        }
    }

    /** A request that the host itself refuses, with the status to answer. */
    private static final class HttpError extends RuntimeException {
        private final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

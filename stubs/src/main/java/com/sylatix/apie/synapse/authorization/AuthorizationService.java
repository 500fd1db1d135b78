// Stand-in: the PDP/PAP authorization service that Prism asks for endpoint expressions and tokens.
// A plain HTTP server on 127.0.0.1 that signs its tokens (RS256) with the key it is given.
package com.sylatix.apie.synapse.authorization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GET /authorization/pap/expressions/{namespace}/{name} lists the expressions given for that
 * service. POST /authorization/pdp/tokens approves a request that names a service, an action and a
 * resource, with a token built from it, and declines any other.
 */
public final class AuthorizationService {

    private static final String PAP_PATH = "/authorization/pap/expressions/";
    private static final String PDP_PATH = "/authorization/pdp/tokens";
    private static final long TOKEN_LIFETIME_MILLISECONDS = 5 * 60 * 1000L;
    private static final Gson GSON = new Gson();

    private final PrivateKey signingKey;
    private final Map<String, List<Map<String, String>>> expressions = new HashMap<>();
    private HttpServer server;

    public AuthorizationService(PrivateKey signingKey) {
        this.signingKey = signingKey;
    }

    /**
     * Adds a PAP expression, such as GET /hello/{id}, for the service namespace/name.
     */
    public AuthorizationService expression(String namespace, String name, String method, String uri) {
        Map<String, String> expression = new LinkedHashMap<>();
        expression.put("method", method);
        expression.put("uri", uri);
        expressionsOf(namespace + "/" + name).add(expression);
        return this;
    }

    private List<Map<String, String>> expressionsOf(String service) {
        if (!expressions.containsKey(service)) {
            expressions.put(service, new ArrayList<Map<String, String>>());
        }
        return expressions.get(service);
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns it.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PAP_PATH, exchange -> {
            String service = exchange.getRequestURI().getPath().substring(PAP_PATH.length());
            respond(exchange, 200, GSON.toJson(expressionsOf(service)));
        });
        server.createContext(PDP_PATH, exchange -> {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String service = text(request, "service");
            String action = text(request, "action");
            String resource = text(request, "resource");
            Map<String, String> answer = new LinkedHashMap<>();
            if (isEmpty(service) || isEmpty(action) || isEmpty(resource)) {
                answer.put("decision", "DECLINED");
                respond(exchange, 401, GSON.toJson(answer));
                return;
            }
            try {
                answer.put("decision", "APPROVED");
                answer.put("token", token(request, service, action, resource));
                respond(exchange, 200, GSON.toJson(answer));
            } catch (JOSEException e) {
                respond(exchange, 500, e.getMessage());
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String token(JsonObject request, String service, String action, String resource) throws JOSEException {
        JsonObject subject = request.has("subject") ? request.getAsJsonObject("subject") : new JsonObject();
        String user = text(subject, "userid");
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(user != null ? user : text(subject, "saml"))
                .claim("tid", text(subject, "tenantid"))
                .claim("scp", text(subject, "scope"))
                .claim("cid", "{" + text(request, "consumerNamespace") + "}" + text(request, "consumerName"))
                .claim("act", action)
                .claim("ept", endpoint(service, action, resource))
                .expirationTime(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLISECONDS))
                .jwtID(UUID.randomUUID().toString())
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
        jwt.sign(new RSASSASigner(signingKey));
        return jwt.serialize();
    }

    /**
     * The expression of the service matching the action and the resource's path, else the resource.
     * A "{x}" segment matches any one segment.
     */
    private String endpoint(String service, String action, String resource) {
        String[] path = resource.split("\\?")[0].split("/");
        // The service is written "{namespace}name".
        String key = service.substring(1).replace("}", "/");
        for (Map<String, String> expression : expressionsOf(key)) {
            String[] segments = expression.get("uri").split("/");
            if (action.equals(expression.get("method")) && segments.length == path.length && matches(path, segments)) {
                return expression.get("uri");
            }
        }
        return resource;
    }

    private static boolean matches(String[] path, String[] segments) {
        for (int i = 0; i < path.length; i++) {
            if (!path[i].equals(segments[i]) && !(segments[i].startsWith("{") && segments[i].endsWith("}"))) {
                return false;
            }
        }
        return true;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

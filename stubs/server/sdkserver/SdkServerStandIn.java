/*
 * Stand-in for the SDK's server, which can't be had here: an HTTPS server on loopback (okhttp's
 * MockWebServer with a certificate made for localhost) that issues a fresh access token for the
 * one client key it is started with, refuses other keys, and takes telemetry events, counting
 * them. Point the SDK's host at host() and trust sslSocketFactory().
 */
package sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class SdkServerStandIn implements Closeable {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final MockWebServer server = new MockWebServer();
    private final String clientKey;
    private final SSLSocketFactory clientSocketFactory;
    private final List<String> issuedTokens = new CopyOnWriteArrayList<>();
    private final AtomicInteger telemetryEvents = new AtomicInteger();

    public SdkServerStandIn(String clientKey) throws IOException {
        this.clientKey = clientKey;
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        clientSocketFactory = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
    }

    private MockResponse answer(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        switch (String.valueOf(request.getPath())) {
            case "/lanSdkAccessTokens":
                if (!"client_credentials".equals(body.get("grant_type").getAsString())
                        || !clientKey.equals(body.get("clientSecret").getAsString())) {
                    return new MockResponse().setResponseCode(401);
                }
                String token = UUID.randomUUID().toString();
                issuedTokens.add(token);
                JsonObject value = new JsonObject();
                value.addProperty("accessToken", token);
                value.addProperty("expiresIn", TOKEN_LIFETIME_SECONDS);
                JsonObject response = new JsonObject();
                response.add("value", value);
                return new MockResponse().setBody(response.toString());
            case "/lanSdkTelemetryEvents":
                JsonArray events = body.getAsJsonArray("events");
                telemetryEvents.addAndGet(events.size());
                return new MockResponse().setResponseCode(201).setBody("{}");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The host and port to put in the SDK's requests. */
    public String host() {
        return "localhost:" + server.getPort();
    }

    /** Trusts this server's certificate. */
    public SSLSocketFactory sslSocketFactory() {
        return clientSocketFactory;
    }

    public List<String> issuedTokens() {
        return issuedTokens;
    }

    public int telemetryEventCount() {
        return telemetryEvents.get();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}

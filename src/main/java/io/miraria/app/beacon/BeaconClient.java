/*
 * Sends beacon requests to a daemon on the local machine as JSON in an HTTP POST to the path of
 * the request's exchange. establishConnection first checks that a daemon answers on the port. The
 * two performRequest forms then turn a typed request or raw JSON into the reply. Any status other
 * than 200 becomes an IOException carrying the daemon's message.
 */
package io.miraria.app.beacon;

import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.Getter;

public final class BeaconClient {

    @Getter
    private final int port;

    private final HttpClient client;

    private BeaconClient(int port) {
        this.port = port;
        // Only connecting is limited to five seconds; a request may wait as long as the daemon
        // takes to answer, for instance while it starts.
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    public static BeaconClient establishConnection(int port) throws IOException {
        if (!BeaconServer.isReachable(port)) {
            throw new IOException("No MiraRia daemon is answering on port " + port);
        }
        return new BeaconClient(port);
    }

    public Object performRequest(Object request) throws Exception {
        // The exchange is found by the request's exact class, and its nested Response class is the
        // type the answer is read into.
        var iface = BeaconInterface.byRequest(request)
                .orElseThrow(() -> new IllegalArgumentException("No beacon interface for " + request.getClass().getName()));
        var body = JacksonMapper.getDefault().writeValueAsString(request);
        var answer = send(iface.getPath(), body);
        return JacksonMapper.getDefault().readValue(answer, iface.getResponseClass());
    }

    public JsonNode performRequest(BeaconInterface<?> iface, String rawJson) throws Exception {
        // A null or blank body is sent as an empty JSON object, {}.
        var answer = send(iface.getPath(), rawJson == null || rawJson.isBlank() ? "{}" : rawJson);
        return JacksonMapper.getDefault().readTree(answer);
    }

    private String send(String path, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            var message = response.body();
            try {
                var node = JacksonMapper.getDefault().readTree(message);
                // BeaconHandlers answers a failure with a message field. When the body isn't JSON
                // of that form, the raw body text becomes the exception's message.
                if (node.has("message")) {
                    message = node.get("message").asText();
                }
            } catch (Exception ignored) {
            }
            throw new IOException(message);
        }
        return response.body();
    }
}

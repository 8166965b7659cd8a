/*
 * Starts the daemon with its MCP server on a free port and talks to it over a raw socket, one JSON
 * message per line. A session first sends the token read from the data directory, then the
 * initialize request and the initialized notification, and only then tools/call requests for
 * run_script on the local machine. call builds each request, and response reads lines until one
 * carries the awaited id. The tests check script output, including a failing line, and check that
 * a connection without the token is closed.
 */
package io.miraria.app.beacon;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The daemon's MCP tool, called as an MCP client does: newline-delimited JSON-RPC over its socket on localhost.
 */
class McpIT {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // Binding to port 0 gets a free port from the system. The socket is closed so the server
        // can take that port, and the property must be set before the daemon starts.
        try (var socket = new ServerSocket(0)) {
            System.setProperty(AppMcpServer.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        }
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() {
        AppOperationMode.shutdown();
    }

    @Test
    void scriptRunsInAStoredShellAndAFailingLineReturnsAnError() throws Exception {
        try (var socket = new Socket("127.0.0.1", AppMcpServer.get().getPort());
                var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                var out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // The token goes first, sent with print rather than println, ahead of any JSON-RPC
            // message.
            out.print(Files.readString(AppProperties.get().getDataDir().resolve(AppMcpServer.TOKEN_FILE)));
            out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                    + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}");
            assertTrue(response(in, 1).path("result").has("serverInfo"));
            out.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");

            var ok = call(out, in, 2, "echo hello; echo $((6*7))");
            assertEquals(false, ok.path("isError").asBoolean(), ok.toString());
            assertEquals("hello\n42", ok.path("content").get(0).path("text").asText());

            // The failing ls stops the script, so the output ends before the last echo and the
            // result is flagged as an error.
            var failed = call(out, in, 3, "echo before\nls /miraria-missing\necho after");
            assertEquals(true, failed.path("isError").asBoolean(), failed.toString());
            var text = failed.path("content").get(0).path("text").asText();
            assertTrue(text.startsWith("before\n") && text.contains("miraria-missing") && !text.contains("after"), text);
        }
    }

    @Test
    void aConnectionWithoutTheTokenIsClosed() throws Exception {
        try (var socket = new Socket("127.0.0.1", AppMcpServer.get().getPort());
                var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                var out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                    + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}");
            // Without the token the server closes the connection, so readLine reaches end of
            // stream and returns null.
            assertNull(in.readLine());
        }
    }

    private static JsonNode call(PrintWriter out, BufferedReader in, int id, String script) throws Exception {
        var request = MAPPER.createObjectNode().put("jsonrpc", "2.0").put("id", id).put("method", "tools/call");
        request.putObject("params").put("name", "run_script").putObject("arguments")
                .put("connection", "Local Machine")
                .put("script", script);
        out.println(MAPPER.writeValueAsString(request));
        return response(in, id).path("result");
    }

    private static JsonNode response(BufferedReader in, int id) throws Exception {
        while (true) {
            var node = MAPPER.readTree(in.readLine());
            // Messages without an id, such as notifications, read as -1 and are skipped, as are
            // responses to other ids.
            if (node.path("id").asInt(-1) == id) {
                return node;
            }
        }
    }
}

package io.miraria.app.beacon;

import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.json.schema.jackson2.DefaultJsonSchemaValidator;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;

/**
 * The MCP server of the daemon: newline-delimited JSON-RPC over TCP on localhost, one MCP session per connection,
 * with a tool that runs a script in a stored shell connection.
 */
public final class AppMcpServer {

    public static final int DEFAULT_PORT = 21723;
    public static final String PORT_PROPERTY = "io.miraria.app.mcpPort";

    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final McpJsonMapper MAPPER = new JacksonMcpJsonMapper(OBJECT_MAPPER);

    private static AppMcpServer INSTANCE;

    @Getter
    private final int port;

    private final ServerSocket socket;

    private AppMcpServer(ServerSocket socket) {
        this.port = socket.getLocalPort();
        this.socket = socket;
    }

    public static AppMcpServer get() {
        return INSTANCE;
    }

    public static synchronized void init() {
        if (INSTANCE != null) {
            return;
        }

        var property = System.getProperty(PORT_PROPERTY);
        var port = property != null ? Integer.parseInt(property.strip()) : DEFAULT_PORT;
        try {
            INSTANCE = new AppMcpServer(new ServerSocket(port, 10, InetAddress.getLoopbackAddress()));
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable("Unable to start the MCP server on port " + port, e).omit().handle();
            return;
        }
        Thread.ofPlatform().daemon().name("mcp-server").start(INSTANCE::accept);
        TrackEvent.withInfo("Started MCP server").tag("port", INSTANCE.port).handle();
    }

    public static synchronized void reset() {
        if (INSTANCE == null) {
            return;
        }

        try {
            INSTANCE.socket.close();
        } catch (IOException ignored) {
        }
        INSTANCE = null;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                serve(socket.accept());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    ErrorEventFactory.fromThrowable(e).omit().handle();
                }
            }
        }
    }

    private static void serve(Socket client) throws IOException {
        // The transport ends its session when the input ends; the client's socket is closed with it
        var input = new FilterInputStream(client.getInputStream()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    var read = super.read(b, off, len);
                    if (read == -1) {
                        client.close();
                    }
                    return read;
                } catch (IOException e) {
                    client.close();
                    throw e;
                }
            }
        };
        var transport = new StdioServerTransportProvider(MAPPER, input, client.getOutputStream());
        McpServer.sync(transport)
                .serverInfo(AppNames.ofCurrent().getName(), AppProperties.get().getVersion())
                .jsonMapper(MAPPER)
                .jsonSchemaValidator(new DefaultJsonSchemaValidator(OBJECT_MAPPER))
                .tools(runScriptTool())
                .build();
    }

    private static McpServerFeatures.SyncToolSpecification runScriptTool() {
        var tool = McpSchema.Tool.builder()
                .name("run_script")
                .description("Runs a script, one command a line, in the shell of a stored connection and returns its "
                        + "output. A line that starts with sudo runs elevated.")
                .inputSchema(Map.of(
                        "type", "object",
                        "properties", Map.of(
                                "connection", Map.of("type", "string", "description", "The connection's name"),
                                "script", Map.of("type", "string", "description", "The commands to run")),
                        "required", List.of("connection", "script")))
                .build();
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler((exchange, request) -> runScript(
                        (String) request.arguments().get("connection"), (String) request.arguments().get("script")))
                .build();
    }

    private static McpSchema.CallToolResult runScript(String connection, String script) {
        try {
            var entry = BeaconHandlers.findShellEntry(connection);
            var store = ProcessControlProvider.get().replace(entry.<ShellStore>ref()).getStore();
            try (var control = store.standaloneControl().start()) {
                return ProcessControlProvider.get().executeMcpCommand(control, script);
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return McpSchema.CallToolResult.builder()
                    .addTextContent(e.getMessage() != null ? e.getMessage() : e.toString())
                    .isError(true)
                    .build();
        }
    }
}

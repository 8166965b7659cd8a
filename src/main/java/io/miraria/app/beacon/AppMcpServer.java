/*
 * Starts an MCP server on a loopback socket and serves each accepted connection as its own
 * session, whose single tool runs a script in a stored shell connection. init writes a fresh
 * random token into the data directory before it binds, and a daemon thread then accepts clients
 * one after another. serve checks the first line against that token before it hands the socket's
 * streams to the MCP transport as if they were standard input and output. reset closes the socket,
 * which ends the accept loop, and clears the instance so that init can run again.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;

/**
 * The MCP server of the daemon: newline-delimited JSON-RPC over TCP on localhost, one MCP session per connection,
 * with a tool that runs a script in a stored shell connection. A connection first sends the token that the daemon
 * writes to the file mcp-token of its data directory, readable by its user only.
 */
public final class AppMcpServer {

    public static final int DEFAULT_PORT = 21723;
    public static final String PORT_PROPERTY = "io.miraria.app.mcpPort";
    public static final String TOKEN_FILE = "mcp-token";
    /**
     * How long a new connection may take to send its token line before it is dropped.
     */
    private static final int TOKEN_TIMEOUT_MILLIS = 5000;

    /**
     * Unknown JSON fields are ignored rather than failing the parse of a message.
     */
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final McpJsonMapper MAPPER = new JacksonMcpJsonMapper(OBJECT_MAPPER);

    private static AppMcpServer INSTANCE;

    @Getter
    private final int port;

    private final ServerSocket socket;
    private final String token;

    private AppMcpServer(ServerSocket socket, String token) {
        // Read from the bound socket, so a port property of 0 stores the port that the system
        // picked.
        this.port = socket.getLocalPort();
        this.socket = socket;
        this.token = token;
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
            var token = UUID.randomUUID().toString();
            var tokenFile = AppProperties.get().getDataDir().resolve(TOKEN_FILE);
            // Deleting first lets createFile below succeed and gives the new file fresh
            // permissions; it also voids the token of an earlier run.
            Files.deleteIfExists(tokenFile);
            if (tokenFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // On POSIX file systems the file is created readable and writable by its owner
                // only before the token goes in; elsewhere writeString creates it.
                Files.createFile(tokenFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.writeString(tokenFile, token + "\n");
            INSTANCE = new AppMcpServer(new ServerSocket(port, 10, InetAddress.getLoopbackAddress()), token);
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable("Unable to start the MCP server on port " + port, e).omit().handle();
            return;
        }
        // The thread is a daemon, so it doesn't keep the JVM alive; the method reference binds the
        // instance that was just created.
        Thread.ofPlatform().daemon().name("mcp-server").start(INSTANCE::accept);
        TrackEvent.withInfo("Started MCP server").tag("port", INSTANCE.port).handle();
    }

    public static synchronized void reset() {
        if (INSTANCE == null) {
            return;
        }

        try {
            // Closing makes the blocked accept throw, and the loop in accept takes that as its
            // end.
            INSTANCE.socket.close();
        } catch (IOException ignored) {
        }
        INSTANCE = null;
    }

    private void accept() {
        // After reset closes the socket, accept throws and isClosed is true, so the loop ends
        // without reporting an error. Any other accept failure is reported and the loop goes on.
        while (!socket.isClosed()) {
            try {
                serve(socket.accept(), token);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    ErrorEventFactory.fromThrowable(e).omit().handle();
                }
            }
        }
    }

    private static void serve(Socket client, String token) throws IOException {
        // A missing, wrong or late token (readToken gives null on a timeout) closes the connection
        // without any reply.
        if (!token.equals(readToken(client))) {
            client.close();
            return;
        }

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

    private static String readToken(Socket client) throws IOException {
        var line = new ByteArrayOutputStream();
        client.setSoTimeout(TOKEN_TIMEOUT_MILLIS);
        try {
            // Reads one byte at a time straight from the socket, so nothing past the newline is
            // consumed and the first JSON-RPC line stays for the transport.
            for (int b = client.getInputStream().read(); b != -1 && b != '\n'; b = client.getInputStream().read()) {
                line.write(b);
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Reads after the token wait without a limit, because a session may stay idle.
        client.setSoTimeout(0);
        // Stripping also drops a carriage return, so a token line that ends in CRLF still matches.
        return line.toString(StandardCharsets.UTF_8).strip();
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
            // Each call opens its own standalone shell, and the try block closes it once the
            // script has run.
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

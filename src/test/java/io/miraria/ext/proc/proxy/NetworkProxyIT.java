/*
 * Integration tests of proxy handling against two minimal HTTP proxies on loopback, one answering
 * 200 and one answering 407. Setup points the JVM's http.proxyHost and http.proxyPort at the
 * accepting proxy before the application starts, so startup can turn that setting into a stored
 * entry. One test checks that entry, the proxy preference and the HTTP_PROXY that a local shell
 * sees. The other creates proxies through the creation model and checks that validation contacts
 * the server and rejects the 407 one.
 */
package io.miraria.ext.proc.proxy;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.storage.DataStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The network proxy: the system's proxy setting (here the JVM's http.proxyHost, which the environment's HTTP_PROXY
 * stands beside) becomes a stored proxy and the proxy of the program's shells; a proxy added through its dialog is
 * checked against its server, two small HTTP proxies on 127.0.0.1 that record what they are asked.
 */
class NetworkProxyIT {

    private static Proxy open;
    private static Proxy closed;

    /**
     * An HTTP proxy that answers every request with the given status line.
     */
    private record Proxy(ServerSocket socket, List<String> requests) {

        static Proxy start(String status) throws Exception {
            var proxy = new Proxy(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), new CopyOnWriteArrayList<>());
            // A single virtual thread serves one client at a time until the socket is closed.
            // After close, accept fails, the error is swallowed and the isClosed check ends the
            // loop.
            Thread.ofVirtual().start(() -> {
                while (!proxy.socket.isClosed()) {
                    try (var client = proxy.socket.accept()) {
                        var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        proxy.requests.add(in.readLine());
                        String line;
                        // The headers are drained up to the blank line, so the reply goes out only
                        // after the whole request head has arrived.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            // The request's headers
                        }
                        // Content-Length 0 and Connection close let the client finish without
                        // waiting for a body. The socket closes at the end of the try block.
                        client.getOutputStream().write(
                                (status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception ignored) {
                    }
                }
            });
            return proxy;
        }

        int port() {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        open = Proxy.start("HTTP/1.1 200 OK");
        closed = Proxy.start("HTTP/1.1 407 Proxy Authentication Required");
        // The properties are set before the application starts so that the system proxy already
        // exists when it builds its entries.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(open.port()));
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() throws Exception {
        open.socket.close();
        closed.socket.close();
        AppOperationMode.shutdown();
    }

    @Test
    void systemProxySettingBecomesAStoredProxyAndTheProxyOfTheShells() throws Exception {
        var entry = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals("System proxy"))
                .findFirst()
                .orElseThrow();
        var store = (NetworkProxyStore) entry.getStore();
        assertEquals(ProxyType.HTTP, store.getProxyType());
        assertEquals("127.0.0.1", store.getHost());
        assertEquals(open.port(), store.getPort());
        assertEquals(open.port(), AppPrefs.get().httpProxy().getValue().getPort());
        // The stored entry, the preference and the proxy resolved for the entry all carry the port
        // of the accepting proxy.
        assertEquals(store.getPort(), ProcessControlProvider.get().getHttpProxy(entry.ref()).orElseThrow().getPort());

        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            assertEquals("http://127.0.0.1:" + open.port(), sc.command("echo $HTTP_PROXY").readStdoutOrThrow());
        }
    }

    @Test
    void proxyAddedThroughItsDialogIsCheckedAgainstItsServer() throws Exception {
        var provider = DataStoreProviders.byId("networkProxy").orElseThrow();
        var category = DataStorage.get().getDefaultCategory();
        var model = new StoreCreationModel(provider, null, "office proxy", NetworkProxyStore.builder()
                .proxyType(ProxyType.HTTP)
                .host("127.0.0.1")
                .port(open.port())
                .build());
        // Counting requests beforehand shows that finish itself contacted the proxy.
        var before = open.requests().size();
        var added = model.finish();
        assertTrue(open.requests().size() > before);
        assertTrue(open.requests().getLast().startsWith("GET http://127.0.0.1:" + open.port()), open.requests().toString());
        assertEquals("office proxy", added.getName());
        assertTrue(provider.defaultStore(category) instanceof NetworkProxyStore);

        var refused = new StoreCreationModel(provider, null, "locked proxy", NetworkProxyStore.builder()
                .proxyType(ProxyType.HTTP)
                .host("127.0.0.1")
                .port(closed.port())
                .build());
        // The 407 reply fails validation with an authentication message, and no entry named locked
        // proxy is stored.
        var error = assertThrows(ValidationException.class, refused::finish);
        assertTrue(error.getMessage().contains("HTTP proxy authentication required"), error.getMessage());
        assertTrue(DataStorage.get().getStoreEntries().stream().noneMatch(e -> e.getName().equals("locked proxy")));
    }
}

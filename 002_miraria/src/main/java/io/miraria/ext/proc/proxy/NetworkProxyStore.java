/*
 * Describes an HTTP or SOCKS5 proxy with optional credentials and turns it into a command that
 * connects through the proxy to a destination, as ProxyCommandStore requires. Without credentials,
 * and with the external netcat preference on, it builds an ncat call on Windows or an nc call
 * elsewhere. Otherwise it runs the application's own CLI nc subcommand, which also receives the
 * credentials. Validation probes the proxy with that base command for SOCKS5, or with an HTTP
 * request otherwise.
 */
package io.miraria.ext.proc.proxy;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.store.ValidatableStore;
import io.miraria.core.FilePath;
import io.miraria.app.util.HttpHelper;
import io.miraria.app.util.HttpProxy;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.proc.ssh.ProxyCommandStore;
import io.miraria.ext.proc.ssh.SshPasswordUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("networkProxy")
@Value
@Jacksonized
@SuperBuilder(toBuilder = true)
public class NetworkProxyStore implements DataStore, EncryptionStore, SelfReferentialStore, ValidatableStore, ProxyCommandStore {

    /**
     * Builds a store from an HTTP proxy setting, wrapping its user and any password in a local
     * identity. A null password leaves the identity without one.
     */
    public static NetworkProxyStore fromHttpProxySetting(HttpProxy proxy) {
        var store = LocalIdentityStore.builder()
                .username(proxy.getUser())
                .password(proxy.getPassword() != null ?
                        OptionalEncryptedValue.ofRaw(SecretInPlaceStrategy.builder().value(proxy.getPassword()).build()) : null)
                .build();
        return NetworkProxyStore.builder()
                .proxyType(proxy.isSocks5() ? ProxyType.SOCKS5 : ProxyType.HTTP)
                .host(proxy.getHost())
                .port(proxy.getPort())
                .identity(IdentityValue.of(store))
                .build();
    }

    ProxyType proxyType;
    String host;
    Integer port;
    IdentityValue identity;

    @Override
    public DataStore withUpdatedPrincipals() {
        // Refreshes principals only inside the identity; a null identity stays null.
        return toBuilder().identity(identity != null ? identity.withUpdatedPrincipals() : null).build();
    }


    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(identity != null ? identity.getDependencies() : null);
    }



    @Override
    public void checkComplete() throws ValidationException {
        // Type, host and port are required. The identity is optional and is only checked when
        // present.
        Validators.nonNull(proxyType);
        Validators.nonNull(host);
        Validators.nonNull(port);

        if (identity != null) {
            identity.checkComplete();
        }
    }

    /**
     * Auth counts only when there is an identity that has a user and a password that is neither
     * null nor the none strategy.
     */
    public boolean hasAuth() {
        if (identity == null || !identity.unwrap().getUsername().hasUser() || identity.unwrap().getPassword() == null || identity.unwrap().getPassword() instanceof SecretNoneStrategy) {
            return false;
        }

        return true;
    }

    @Override
    public CommandBuilder getProxyCommand(String destinationAddress, int destinationPort) {
        // External netcat is used only without credentials, since the ncat and nc commands built
        // here take none.
        if (!hasAuth() && AppPrefs.get().useExternalNetcatForProxies().getValue()) {
            if (OsType.ofLocal() == OsType.WINDOWS) {
                var protocolName = switch (proxyType) {
                    case HTTP -> "http";
                    case SOCKS5 -> "socks5";
                };
                return CommandBuilder.of()
                        .add("ncat")
                        .add("--proxy")
                        .addQuoted(host + ":" + port)
                        .add("--proxy-type")
                        .add(protocolName)
                        .addQuoted(destinationAddress)
                        .add("" + destinationPort);
            } else {
                // nc's -X option names the HTTP proxy protocol connect and SOCKS5 as 5.
                var protocolName = switch (proxyType) {
                    case HTTP -> "connect";
                    case SOCKS5 -> "5";
                };
                return CommandBuilder.of()
                        .add(sc -> {
                            // Resolved on the target shell when the command is built. It prefers
                            // /usr/bin/nc if that file exists and otherwise relies on the PATH.
                            return sc.view().fileExists(FilePath.of("/usr/bin/nc")) ? "/usr/bin/nc" : "nc";
                        })
                        .add("-X")
                        .add(protocolName)
                        .add("-x")
                        .addQuoted(host + ":" + port)
                        .addQuoted(destinationAddress)
                        .add("" + destinationPort);
            }
        }

        // Fallback used for proxies with credentials, or when the external netcat preference is
        // off.
        var protocolName = switch (proxyType) {
            case HTTP -> "http";
            case SOCKS5 -> "socks5";
        };
        return proxyCommandBase(protocolName)
                .add("--destination-address").addQuoted(destinationAddress)
                .add("--destination-port").add("" + destinationPort);
    }

    /**
     * Shared by the proxy command and SOCKS5 validation. The credential argument is computed per
     * shell and left out when there is no auth or the password query does not end in the normal
     * state.
     */
    private CommandBuilder proxyCommandBase(String protocolName) {
        return CommandBuilder.of()
                .addFile(sc -> SshPasswordUtil.getCliExecutableForSsh(sc, false))
                .add("nc")
                .add("--proxy-type")
                .add(protocolName)
                .add("--proxy-address").addQuoted(host)
                .add("--proxy-port").add("" + port)
                .add(sc -> {
                    if (!hasAuth()) {
                        return null;
                    }

                    var username = getIdentity().unwrap().getUsername().retrieveUsername();
                    // Asks for the proxy password through the identity's secret strategy, which
                    // may prompt the user.
                    var pw = getIdentity().unwrap().getPassword().query().query("Password for proxy", true);

                    if (username != null && pw.getState() == SecretQueryState.NORMAL) {
                        var s = username + ":" + pw.getSecret().getSecretValue();
                        // The user:password pair is wrapped in a secret value, serialized to JSON
                        // and Base64-encoded into one quoted --proxy-auth argument.
                        return "--proxy-auth \"" + Base64.getEncoder().encodeToString(JacksonMapper.getDefault().writeValueAsBytes(InPlaceSecretValue.of(s))) + "\"";
                    } else {
                        return null;
                    }
                });
    }

    @Override
    public void validate() throws Exception {
        // SOCKS5 is validated by running the base command, with no destination, in a local shell.
        if (proxyType == ProxyType.SOCKS5) {
            var cmd = proxyCommandBase("socks5");
            try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
                sc.command(cmd).execute();
            }
        } else {
            // HTTP proxies are validated by requesting the proxy's own address through the HTTP
            // proxy derived from this entry. If none is derived, nothing is checked.
            var proxy =
                    ProcessControlProvider.get().getHttpProxy(getSelfEntry().ref());
            if (proxy.isPresent()) {
                HttpResponse<Void> response;
                try {
                    response = HttpHelper.client(proxy.get(), true).send(HttpRequest.newBuilder()
                            .GET()
                            .uri(URI.create("http://" + host + ":" + port))
                            .build(), HttpResponse.BodyHandlers.discarding());
                } catch (IOException e) {
                    // An IOException without a message is replaced by a generic one with no cause;
                    // otherwise the cause is kept.
                    if (e.getMessage() == null) {
                        throw ErrorEventFactory.expected(new IOException("HTTP connection to proxy server failed"));
                    }

                    throw ErrorEventFactory.expected(new IOException("HTTP connection to proxy server failed", e));
                } catch (IllegalArgumentException e) {
                    throw ErrorEventFactory.expected(e);
                }
                // Only status 407 fails validation; any other response is accepted.
                if (response.statusCode() == 407) {
                    throw ErrorEventFactory.expected(new IOException("HTTP proxy authentication required"));
                }
            }
        }
    }
}

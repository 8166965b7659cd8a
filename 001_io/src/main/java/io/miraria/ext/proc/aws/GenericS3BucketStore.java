/*
 * Describes an S3-compatible bucket connection whose host comes either from a linked host entry or
 * from its own address string. The address is parsed as a URI to split host and bucket sub path.
 * createFileSystem combines these with the port, HTTPS flag and optional tunnel gateway into an
 * endpoint URL. It then builds a local shell whose environment carries the access key id, endpoint
 * and secret, and wraps that shell in an S3FileSystem. The same shell gets a terminal snippet that
 * sets those variables in the target dialect, with the secret read through an askpass script.
 * validate just opens and closes that file system.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.util.AskpassScripts;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("genericS3Bucket")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
public class GenericS3BucketStore
        implements FileSystemStore,
                SelfReferentialStore,
                ValidatableStore,
                AbstractHostTransformStore,
                HostAddressGatewayStore,
                HostAddressStore,
                ProcessStoreMarker {

    /**
     * When set, host address and tunnel gateway resolve through this entry, and address and
     * gateway are not used.
     */
    DataStoreEntryRef<HostAddressGatewayStore> associatedHost;
    String address;
    Integer port;
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    Boolean https;
    String accessKeyId;
    InPlaceSecretValue secretAccessKey;

    final String getHost() {
        var addr = getHostAddress().get();
        addr = addr.startsWith("s3://") || addr.startsWith("http://") || addr.startsWith("https://")
                ? addr
                : "s3://" + addr;
        var u = URI.create(addr);
        return u.getHost();
    }

    /**
     * Returns the path without its leading slash, or null when it is empty or just "/", e.g.
     * "files/a/b" gives "a/b" and "files/" gives null.
     */
    final String getSubPath() {
        var addr = getHostAddress().get();
        addr = addr.startsWith("s3://") || addr.startsWith("http://") || addr.startsWith("https://")
                ? addr
                : "s3://" + addr;
        var u = URI.create(addr);
        return u.getPath() == null || u.getPath().length() <= 1 ? null : u.getPath().substring(1);
    }

    @Override
    public HostAddress getHostAddress() {
        // A linked host's address takes precedence over the address field.
        if (associatedHost != null) {
            var h = associatedHost.getStore();
            return h.getHostAddress();
        }

        return HostAddress.of(address);
    }

    @Override
    public void checkComplete() throws Throwable {
        // With a linked host only that entry is checked; the address field is not parsed.
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(address);
            // Uses the same normalization as getHost, so an address that parses without a host
            // fails here.
            var addr = address.startsWith("s3://") || address.startsWith("http://") || address.startsWith("https://")
                    ? address
                    : "s3://" + address;
            var u = URI.create(addr);
            Validators.nonNull(u.getHost());
        }

        Validators.nonNull(port);
        Validators.nonNull(https);
        Validators.nonNull(accessKeyId);
        Validators.nonNull(secretAccessKey);
        if (gateway != null) {
            gateway.checkComplete();
        }
    }

    @Override
    public FileSystem createFileSystem() throws JsonProcessingException {
        // Runs before the port check below, which uses localhost and the local tunnel port
        // whenever that port is not -1.
        startGatewayTunnelIfNeeded();

        var https = useHttps();
        var protocol = https ? "https://" : "http://";
        var s3url = getLocalGatewayTunnelPort() != -1
                ? protocol + "localhost:" + getLocalGatewayTunnelPort()
                : protocol + getHost() + ":" + port;
        var subPath = getSubPath();

        var shellCommand = ProcessControlProvider.get().createLocalProcessControl(true);
        // These variables configure the file system's own shell; the secret goes through the
        // sensitive setter.
        shellCommand.onInit(s -> {
            s.view().setEnvironmentVariable("AWS_ACCESS_KEY_ID", accessKeyId);
            s.view().setEnvironmentVariable("AWS_ENDPOINT_URL", s3url);
            s.view().setSensitiveEnvironmentVariable("AWS_SECRET_ACCESS_KEY", secretAccessKey.getSecretValue());
        });
        shellCommand.withInitSnippet(
                new ShellTerminalInitCommand() {

                    // Holds the enclosing store so the methods below can read its fields and self
                    // entry.
                    private GenericS3BucketStore store = GenericS3BucketStore.this;

                    @Override
                    public Optional<String> terminalContent(ShellControl shellControl) {
                        // A fresh request id is registered with the store's in-place secret before
                        // the askpass script for that same id is created.
                        var request = UUID.randomUUID();
                        SecretManager.expectAskpass(
                                request,
                                store.getSelfEntry().getUuid(),
                                List.of(SecretInPlaceStrategy.builder()
                                        .value(store.secretAccessKey)
                                        .build()
                                        .query()),
                                SecretQuery.prompt(true),
                                List.of(),
                                List.of(),
                                CountDown.of(),
                                shellControl.isInteractive());
                        var askpass = AskpassScripts.createStderrAskpassScript(
                                shellControl,
                                request,
                                store.getSelfEntry().getUuid(),
                                "Secret access key for " + store.getSelfEntry().getName());

                        var d = shellControl.getShellDialect();
                        // Produces one line for each of the three variable assignments plus an
                        // informational echo, all in the terminal shell's dialect.
                        return Optional.of(
                                d.getSetEnvironmentVariableCommand("AWS_ACCESS_KEY_ID", store.accessKeyId) + "\n"
                                        + d.getSetEnvironmentVariableCommand("AWS_ENDPOINT_URL", s3url) + "\n"
                                        + d.setEnvironmentVariableFromScriptCommand(
                                                "AWS_SECRET_ACCESS_KEY", askpass)
                                        + "\n"
                                        + d.getEchoCommand(
                                                "Environment variables for the aws s3 cli commands have been set. For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/",
                                                false));
                    }

                    @Override
                    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                        // Claims support for every dialect, leaving command syntax to the dialect
                        // methods used above.
                        return true;
                    }
                },
                true);

        return new S3FileSystem(shellCommand, subPath);
    }

    public boolean useHttps() {
        // A null https counts as false, and HTTPS is also dropped when the tunnel gateway requires
        // a tunnel.
        return https != null
                && https
                && (getTunnelGateway() == null
                        || !getTunnelGateway().getStore().requiresTunnel());
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getHost();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        return port;
    }

    @Override
    public boolean canConvertToAbstractHost() {
        // Only address-based stores convert; a store with a linked host already resolves through
        // it.
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder()
                .host(getHost())
                .gateway(gateway)
                .build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> parent) {
        // Own address and gateway are cleared so host and tunnel gateway resolve through the new
        // parent.
        return toBuilder()
                .address(null)
                .gateway(null)
                .associatedHost(parent.asNeeded())
                .build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // A linked host's gateway wins over the gateway field.
        if (associatedHost != null) {
            return associatedHost.getStore().getTunnelGateway();
        }

        return gateway;
    }

    @Override
    public void validate() throws Exception {
        // Succeeds if the file system can be created and opened; try-with-resources closes it
        // immediately.
        try (var fs = createFileSystem().open()) {}
    }
}

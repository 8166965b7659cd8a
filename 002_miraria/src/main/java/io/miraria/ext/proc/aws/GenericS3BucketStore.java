/*
 * Models an S3-compatible bucket reached through either a raw address or an associated host, plus
 * a port, an HTTPS switch, an optional gateway tunnel and an access key pair. The address is read
 * as a URI whose host is the endpoint and whose path is the bucket. createFileSystem starts any
 * tunnel, builds the endpoint URL and prepares a local shell whose environment carries the
 * credentials, both for the file system and for interactive terminals. validate opens and closes
 * such a file system, and the store can be rebased onto an abstract host.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.store.ValidatableStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.util.AskpassScripts;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Serialised under the type name genericS3Bucket; toBuilder lets withNewParent copy the store with
 * only some fields changed, and equality compares every field.
 */
@SuperBuilder(toBuilder = true)
@Jacksonized
@ToString
@Getter
@EqualsAndHashCode
@JsonTypeName("genericS3Bucket")
public final class GenericS3BucketStore implements FileSystemStore, HostAddressStore, SelfReferentialStore, ValidatableStore,
        AbstractHostTransformStore, HostAddressGatewayStore, ProcessStoreMarker {

    /**
     * When set, this host supplies the address, and possibly the tunnel gateway, in place of
     * address and gateway.
     */
    private final DataStoreEntryRef<HostAddressStore> associatedHost;

    /**
     * May lack a scheme; "myhost/mybucket" is read as host "myhost" and bucket "mybucket".
     */
    private final String address;
    private final Integer port;
    private final DataStoreEntryRef<NetworkTunnelStore> gateway;
    /**
     * A null value counts as false in useHttps, but checkComplete rejects null.
     */
    private final Boolean https;
    private final String accessKeyId;
    private final InPlaceSecretValue secretAccessKey;

    String getHost() {
        var full = getHostAddress().get();
        if (!full.startsWith("s3://") && !full.startsWith("http://") && !full.startsWith("https://")) {
            full = "s3://" + full;
        }
        var uri = URI.create(full);
        return uri.getHost();
    }

    String getSubPath() {
        var full = getHostAddress().get();
        if (!full.startsWith("s3://") && !full.startsWith("http://") && !full.startsWith("https://")) {
            full = "s3://" + full;
        }
        var uri = URI.create(full);
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            return uri.getPath().substring(1);
        }
        return null;
    }

    @Override
    public HostAddress getHostAddress() {
        return associatedHost != null ? associatedHost.getStore().getHostAddress() : HostAddress.of(getAddress());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(associatedHost, gateway);
    }

    @Override
    public void checkComplete() throws Throwable {
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(address);
            var full = address;
            if (!full.startsWith("s3://") && !full.startsWith("http://") && !full.startsWith("https://")) {
                full = "s3://" + full;
            }
            var uri = URI.create(full);
            Validators.nonNull(uri.getHost());
        }

        // Port, HTTPS flag and both credentials are required in either case, and a gateway is
        // checked only when set.
        Validators.nonNull(port);
        Validators.nonNull(https);
        Validators.nonNull(accessKeyId);
        Validators.nonNull(secretAccessKey);

        if (gateway != null) {
            gateway.checkComplete();
        }
    }

    @Override
    public FileSystem createFileSystem() throws ProcessOutputException {
        // The tunnel must be running before the local port is read, since -1 means no local
        // tunnel.
        startGatewayTunnelIfNeeded();

        var proto = useHttps() ? "https://" : "http://";
        var url = getLocalGatewayTunnelPort() != -1 ? proto + "localhost:" + getLocalGatewayTunnelPort() : proto + getHost() + ":" + port;
        var bucket = getSubPath();
        var pc = ProcessControlProvider.get().createLocalProcessControl(true);
        // The file system's own shell gets the secret directly, marked as sensitive.
        pc.onInit(shellControl -> {
            shellControl.view().setEnvironmentVariable("AWS_ACCESS_KEY_ID", accessKeyId);
            shellControl.view().setEnvironmentVariable("AWS_ENDPOINT_URL", url);
            shellControl.view().setSensitiveEnvironmentVariable("AWS_SECRET_ACCESS_KEY", secretAccessKey.getSecretValue());
        });
        // Terminal sessions instead receive the secret through an askpass script rather than
        // inline in the snippet text.
        pc.withInitSnippet(new ShellTerminalInitCommand() {

            private GenericS3BucketStore store = GenericS3BucketStore.this;

            @Override
            public Optional<String> terminalContent(ShellControl shellControl) {
                // A fresh id per terminal keeps each askpass request separate.
                var id = UUID.randomUUID();
                SecretManager.expectAskpass(id,store.getSelfEntry().getUuid(),
                        List.of(SecretInPlaceStrategy.builder().value(store.secretAccessKey).build().query()),
                        SecretQuery.prompt(true),
                        List.of(),
                        List.of(),
                        CountDown.of(),
                        shellControl.isInteractive(),
                        false
                );
                var askpass = AskpassScripts.createAskpassScript(shellControl, id, store.getSelfEntry().getUuid(),  "Secret access key for " + store.getSelfEntry().getName());

                var dialect = shellControl.getShellDialect();
                // Commands come from the shell's own dialect, one per line, ending with an echo
                // telling the user the variables are set.
                return Optional.of(dialect.getSetEnvironmentVariableCommand("AWS_ACCESS_KEY_ID", store.accessKeyId) + "\n" +
                        dialect.getSetEnvironmentVariableCommand("AWS_ENDPOINT_URL", url) + "\n" +
                        dialect.setEnvironmentVariableFromScriptCommand("AWS_SECRET_ACCESS_KEY", askpass) + "\n" +
                        dialect.getEchoCommand("Environment variables for the aws s3 cli commands have been set. For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/", false)
                );
            }

            @Override
            public boolean canPotentiallyRunInDialect(ShellDialect other) {
                // Any dialect is accepted because every command is produced by that dialect.
                return true;
            }
        }, true);
        return new S3FileSystem(pc, bucket);
    }

    public boolean useHttps() {
        // HTTPS applies only while the gateway needs no tunnel, because a tunnelled endpoint is
        // localhost.
        return https != null && https && (getTunnelGateway() == null || !getTunnelGateway().getStore().requiresTunnel());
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
        // Only a store with its own address can become an abstract host.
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
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> host) {
        // The address and gateway are cleared so both come from the new parent host.
        return toBuilder().address(null).gateway(null).associatedHost(host.asNeeded()).build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // The associated host's gateway wins when that host carries one; otherwise the own gateway
        // field, possibly null, is used.
        if (associatedHost != null && associatedHost.getStore() instanceof HostAddressGatewayStore hag) {
            return hag.getTunnelGateway();
        }
        return gateway;
    }

    @Override
    public void validate() throws Exception {
        // Opening the file system checks endpoint and credentials; any failure propagates as an
        // exception.
        var fs = createFileSystem().open();
        if (fs != null) {
            fs.close();
        }
    }
}

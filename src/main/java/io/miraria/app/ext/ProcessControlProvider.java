/*
 * Gives access to one implementation, found through ServiceLoader, of shell and process functions.
 * These cover local and nested shell controls, command execution, SSH key handling, VNC sessions,
 * repository cloning and pulling, proxy lookup, askpass environments and several dialogs. get
 * loads that implementation on first use and returns the same instance on every later call.
 */
package io.miraria.app.ext;

import io.modelcontextprotocol.spec.McpSchema;
import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HttpProxy;
import io.miraria.app.util.RemoteDesktopDockContentEntry;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.UUID;

import javafx.beans.property.Property;

public abstract class ProcessControlProvider {

    private static ProcessControlProvider INSTANCE;

    /**
     * Synchronized so that concurrent first calls load only one instance. While no implementation
     * can be found, INSTANCE stays null and each call throws again.
     */
    public static synchronized ProcessControlProvider get() {
        if (INSTANCE == null) {
            // findFirst takes whichever provider ServiceLoader yields first, so with several
            // present the choice follows loader order.
            INSTANCE = ServiceLoader.load(ProcessControlProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No process module is available"));
        }
        return INSTANCE;
    }

    public abstract void postInitWebtopSetup();

    /**
     * Two variants: this one takes key material with a strategy for its passphrase; the other
     * reads a key file and may return an empty Optional.
     */
    public abstract String generatePublicSshKey(SecretValue privateKey, SecretRetrievalStrategy passphrase);

    public abstract Optional<String> generatePublicSshKey(FilePath privateKeyFile) throws Exception;

    public abstract void showSshKeygenDialog(String username, Property<?> identityStrategy);

    public abstract ShellStore subShellEnvironment(DataStoreEntryRef<ShellStore> parent, ShellDialect dialect);

    public abstract RemoteDesktopDockContentEntry createVncSession(
            DataStoreEntryRef<VncBaseStore> store, Runnable onClose);

    public abstract DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> ref);

    public abstract void reset();

    public abstract ShellControl withDefaultScripts(ShellControl shellControl);

    /**
     * Takes a separate command builder for the terminal form of the command.
     */
    public abstract CommandControl command(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand);

    public abstract ShellControl createLocalProcessControl(boolean stoppable);

    public abstract Object getStorageSyncHandler();

    public abstract ShellDialect getEffectiveLocalDialect();

    public abstract McpSchema.CallToolResult executeMcpCommand(ShellControl shellControl, String script)
            throws Exception;

    public abstract void toggleFallbackShell();

    public abstract List<ShellDialect> getAvailableLocalDialects();

    public abstract <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> ref);

    public abstract ModalOverlay createNetworkScanModal();

    public abstract void cloneRepositoryShallow(String url, Path target) throws Exception;

    public abstract void pullRepository(Path repository) throws Exception;

    public abstract Optional<HttpProxy> getHttpProxy(DataStoreEntryRef<?> ref);

    public abstract void addAskpassEnvironment(
            CommandBuilder builder, String variableName, UUID storeId, UUID secretId, String... args);

    public abstract void refreshWsl();

    public abstract void showWebtopDeploymentDialog();

    public abstract void showLocalWebtopMobileConnectDialog();

    public abstract void openWebtopUrl(URI uri) throws Exception;

    public abstract void importRdpFile(Path path) throws Exception;

    public abstract BaseRegionBuilder<?, ?> createCustomSshAgentTest();
}

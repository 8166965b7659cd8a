package io.miraria.ext.proc.hcloud;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.cloud.CloudHostSshCopyIpActionProvider;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A Hetzner Cloud project through the {@code hcloud} stand-in of {@code stubs/bin}, whose context and token lie in the
 * configuration file of the data directory, where the scan looks first.
 */
class HetznerCloudIT {

    /**
     * The first eight characters of a random UUID.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("hcloud");

        // The file lies in the data directory, where the class comment says the scan looks first;
        // the teardown deletes it again.
        var config = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        Files.writeString(config, "active_context = \"project\"\n\n[[contexts]]\n  name = \"project\"\n  token = \"token-"
                + SUFFIX + "\"\n");
        // The commands are joined with &&, so a failing create stops the rest; the shutdown leaves
        // db off while web keeps running.
        LocalShell.getShell().command("hcloud --config " + config + " server create --name web-" + SUFFIX
                + " && hcloud --config " + config + " server create --name db-" + SUFFIX + " && hcloud --config "
                + config + " server shutdown db-" + SUFFIX).execute();

        var local = DataStorage.get().local();
        new HetznerCloudScanProvider().scan(local, LocalShell.getShell());
        // The scan adds its entries as children of the local entry; the first hcloud install among
        // them is kept for every test and deleted in stop.
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof HcloudInstallStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        DataStorage.get().deleteStoreEntry(install);
        Files.deleteIfExists(DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml")));
        AppOperationMode.shutdown();
    }

    private static DataStoreEntry child(DataStoreEntry parent, String name) {
        // On failure the message lists the children that do exist, to show what the scan found
        // instead.
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + DataStorage.get().getStoreChildren(parent)));
    }

    @Test
    void projectsServersAreListedWithTheirStateAndAddress() {
        HcloudInstallStore store = install.getStore().asNeeded();
        assertEquals("hcloud v1.49.0-stand-in", store.getState().getVersion());
        var context = child(install, "project");
        var web = (CloudHostSshStoreState) child(context, "web-" + SUFFIX).getStorePersistentState();
        assertEquals("running", web.getState());
        assertEquals("127.0.0.1", web.getAddress().get());
        assertEquals("off", ((CloudHostSshStoreState) child(context, "db-" + SUFFIX).getStorePersistentState()).getState());
    }

    @Test
    void copyIpPutsTheServersAddressOnTheClipboard() throws Exception {
        // The toolkit is started first because the copy action writes to the system clipboard.
        PlatformThread.startToolkit();
        var web = child(child(install, "project"), "web-" + SUFFIX);
        new CloudHostSshCopyIpActionProvider().createAction(web.ref()).executeSync();
        assertEquals("127.0.0.1", StandInDaemon.clipboard("127.0.0.1"));
    }

    @Test
    void powerOnNeedsALicence() {
        HcloudServerStore db = child(child(install, "project"), "db-" + SUFFIX).getStore().asNeeded();
        // Starting the server that was shut down must be refused with a licence error.
        assertThrows(LicenseRequiredException.class, db::start);
    }
}

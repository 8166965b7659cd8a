/*
 * Integration test that deploys a webtop through its Docker deployment and runs hub actions on the
 * entry. Setup creates the user abc and links the built command line into /usr/local/bin, each
 * only if missing, and remembers which it made so that teardown undoes only those. It then starts
 * the daemon with "docker" and the JavaFX toolkit, rescans Docker and keeps the "default" context.
 * Tests run in method-name order, because the hub action test finds the webtop that the deployment
 * test created. Dialogs are answered from virtual threads, and nodes are found by CSS lookup in
 * the dialog's scene.
 */
package io.miraria.ext.proc.webtop;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.SupportedLocale;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.docker.DockerCmdStore;
import io.miraria.ext.proc.docker.DockerComposeProjectStore;
import io.miraria.ext.proc.docker.DockerContextStore;
import io.miraria.ext.proc.docker.DockerScanProvider;
import io.miraria.ext.proc.docker.DockerStore;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static io.miraria.app.core.StandInDaemon.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A webtop deployed through its wizard's Docker deployment to the {@code docker} stand-in of {@code stubs/bin}, and
 * the hub actions of its entry. As the README's try does (as root), the setup makes the image's user {@code abc} and
 * puts the program's command line on its PATH, which the webtop's shell needs.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class WebtopIT {

    /**
     * The random suffix names the container and also the compose folder under /tmp, so runs do not
     * collide.
     */
    private static final String NAME = "miraria-webtop-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String DIR = "/tmp/" + NAME;
    private static final Path MIRARIA = Path.of("/usr/local/bin/miraria");
    private static DataStoreEntry context;
    private static boolean madeUser;
    private static boolean madeLink;

    @BeforeAll
    static void start() throws Exception {
        // True only when abc did not exist and useradd succeeded, so teardown never deletes a user
        // that was already there.
        madeUser = new ProcessBuilder("id", "abc").start().waitFor() != 0
                && new ProcessBuilder("useradd", "-m", "abc").start().waitFor() == 0;
        // With NOFOLLOW_LINKS a dangling link still counts as present, so it is not replaced and
        // will not be deleted.
        if (!Files.exists(MIRARIA, LinkOption.NOFOLLOW_LINKS)) {
            // The target is resolved against the working directory into an absolute path, so the
            // link works from any directory.
            Files.createSymbolicLink(MIRARIA, Path.of("target", "bin", "miraria").toAbsolutePath());
            madeLink = true;
        }
        StandInDaemon.start("docker");
        PlatformThread.startToolkit();
        var local = DataStorage.get().local();
        // Docker entries left from before are deleted first, so the findFirst after the scan gets
        // the new one; toList collects them before deleting.
        DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof DockerCmdStore)
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        new DockerScanProvider().scan(local, LocalShell.getShell());
        var docker = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof DockerCmdStore)
                .findFirst()
                .orElseThrow();
        context = DataStorage.get().getStoreChildren(docker).stream()
                .filter(e -> e.getStore() instanceof DockerContextStore && e.getName().equals("default"))
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        // The semicolon makes the folder be removed even when compose down fails.
        LocalShell.getShell().command("docker compose -f " + DIR + "/docker-compose.yaml down; rm -rf " + DIR).execute();
        AppOperationMode.shutdown();
        if (madeLink) {
            Files.delete(MIRARIA);
        }
        if (madeUser) {
            new ProcessBuilder("userdel", "-f", "-r", "abc").start().waitFor();
        }
    }

    private static Thread answer(String dialog, String button) {
        // Waits on its own virtual thread for the dialog with the given title and presses the
        // button, so it must be started before the action that opens that dialog. Callers may join
        // the returned thread.
        return Thread.ofVirtual().start(() -> {
            try {
                VaultDialogs.press(VaultDialogs.await(dialog, null), button);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Button enabled(Stage dialog, String what, Predicate<Button> filter) throws InterruptedException {
        // Waits until a button that matches the filter is present and not disabled, and returns
        // that button.
        return await(what, () -> node(dialog, ".button", Button.class, b -> filter.test(b) && !b.isDisabled()));
    }

    private static <T extends Node> Optional<T> node(Stage stage, String selector, Class<T> type, Predicate<T> filter) {
        // Looks up every node matching the CSS selector under the scene root and returns the first
        // of the given type that passes the filter, or empty when there is none.
        return stage.getScene().getRoot().lookupAll(selector).stream()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(filter)
                .findFirst();
    }

    private static DataStoreEntry child(DataStoreEntry parent, Class<?> type) {
        // Returns the first child whose store is of the given type, or fails with the list of
        // children that were found.
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> type.isInstance(e.getStore()))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(parent).toString()));
    }

    @Test
    void deployingThroughDockerAddsTheContainerAndTheWebtop() throws Exception {
        var config = WebtopDeploymentConfig.builder()
                .type(DeploymentType.DOCKER)
                .hostEnvironment(context.ref())
                .name(NAME)
                .accessScope(WebtopAccessScope.WebBrowser.builder().build())
                .locale(SupportedLocale.getEnglish())
                .enableApiServer(false)
                .uid(1000)
                .gid(1000)
                .build();
        // The host and the compose text are built from the same config that the assertion compares
        // against below.
        var host = DeploymentType.DOCKER.resolveHost(context.ref());
        var compose = config.toDockerContainerConfig().toComposeConfig();
        // Once the webtop's own shell runs, the deployment offers to transfer the settings
        var offer = answer("Webtop settings apply", "Cancel");
        // deploy blocks until the deployment is done, and the thread started above presses Cancel
        // on the settings offer meanwhile.
        WebtopContainerConfig.deploy(host, context.ref().asNeeded(), FilePath.of(DIR), compose,
                new SimpleObjectProperty<>(), config.toInitConfig());
        // Joining makes sure the offer was shown and answered before the checks below run.
        offer.join();

        // The compose file on disk must be exactly the generated text.
        assertEquals(compose, Files.readString(Path.of(DIR, "docker-compose.yaml")));
        // The ^ and $ anchor the name filter, so only the container of exactly this name matches.
        // Docker's status begins with "Up" for a running container.
        var status = LocalShell.getShell().command("docker container ls -a -f name=^" + NAME + "$ --format '{{.Status}}'")
                .readStdoutOrThrow();
        assertTrue(status.startsWith("Up"), status);
        var project = DataStorage.get().getStoreChildren(context).stream()
                .filter(e -> e.getStore() instanceof DockerComposeProjectStore p
                        && p.getConfigFiles().equals(List.of(FilePath.of(DIR, "docker-compose.yaml"))))
                .findFirst()
                .orElseThrow();
        var container = child(project, DockerStore.class);
        assertEquals(NAME, container.getName());
        WebtopStore webtop = child(container, WebtopStore.class).getStore().asNeeded();
        // The webtop's host is the container it was found under.
        assertEquals(container, webtop.getHost().get());
    }

    @Test
    void hubActionsOfTheDeployedWebtopRun() throws Exception {
        // Depends on the deployment test having run first, which the method-name order ensures.
        var webtop = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof WebtopStore w && w.getHost().get().getName().equals(NAME))
                .findFirst()
                .orElseThrow()
                .<WebtopStore>ref();
        // "Mobile connect" as its button runs it: an address, a key made on the webtop, and the code for the phone
        new WebtopMobileConnectHubLeafProvider().createAction(webtop).executeAsync();
        var dialog = VaultDialogs.await("Webtop mobile connect", null);
        // Controls are changed on the JavaFX thread, and the call blocks until the change is done.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            node(dialog, ".combo-box", ComboBox.class, ComboBox::isEditable).orElseThrow().setValue("192.0.2.7");
            node(dialog, ".text-field", TextField.class,
                    f -> AppI18n.get("webtopConnectSshKeyNamePrompt").equals(f.getPromptText()))
                    .orElseThrow()
                    .setText("phone");
        });
        // The key button is told apart from the others by having no text.
        var generateKey = enabled(dialog, "the key button", b -> b.getText() == null || b.getText().isEmpty());
        PlatformThread.runLaterIfNeededBlocking(generateKey::fire);
        // Waiting for "Generate code" to become enabled shows that the key has been made.
        enabled(dialog, "the generated key", b -> "Generate code".equals(b.getText()));
        VaultDialogs.press(dialog, "Generate code");
        // Empty until the QR dialog is open and holds an image view, and then yields that view's
        // image.
        var image = await("the QR code", () -> StandInDaemon.dialog("QR code for phone")
                .map(stage -> stage.getScene().getRoot().lookup(".image-view"))
                .map(view -> ((ImageView) view).getImage()));
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        var pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any non-zero ARGB value becomes opaque black and a zero one becomes opaque
                // white, so a fully transparent pixel, 0x00000000, reads as white background.
                pixels[y * w + x] = image.getPixelReader().getArgb(x, y) != 0 ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        var bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        String text;
        try {
            text = new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            // The detector misses a few codes of random content, which read as the pure code that the image is
            text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        }
        // Takes the text after the last '/' and decodes it as URL-safe Base64 into JSON; for
        // ".../abc" only "abc" is decoded.
        var json = new String(Base64.getUrlDecoder().decode(text.substring(text.lastIndexOf('/') + 1)));
        assertTrue(json.contains("\"host\":\"192.0.2.7\""), json);
        // The last line of abc's authorized_keys is taken as the key that was just added, and it
        // must appear in the code's JSON.
        var key = Files.readString(Path.of("/home/abc/.ssh/authorized_keys")).strip().lines().toList().getLast();
        assertTrue(json.contains(key.strip()), json + " " + key);

        // "Transfer settings" writes the preferences into the webtop user's data dir
        var prefs = AppProperties.get().getDataDir().resolve("settings", "preferences.json");
        // Creates the preferences file with "{}" when it is missing, so the transfer has a file to
        // send.
        Files.createDirectories(prefs.getParent());
        if (!Files.exists(prefs)) {
            Files.writeString(prefs, "{}");
        }
        var transferred = Path.of("/home/abc/.miraria/settings/preferences.json");
        // Deleting the target first means that its existing afterwards proves the transfer wrote
        // it.
        Files.deleteIfExists(transferred);
        // Not joined here: the await below on the transferred file covers both the dialog answer
        // and the copy.
        answer("Webtop settings apply", "Transfer settings");
        new WebtopTransferSettingsHubLeafProvider().createAction(webtop).executeAsync();
        // Optional.filter(Files::exists) stays empty until the file appears, which is what await
        // waits for.
        await("the transferred settings", () -> Optional.of(transferred).filter(Files::exists));
    }
}

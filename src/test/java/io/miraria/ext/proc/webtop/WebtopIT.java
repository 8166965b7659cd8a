package io.miraria.ext.proc.webtop;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.SupportedLocale;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.docker.DockerCmdStore;
import io.miraria.ext.proc.docker.DockerComposeProjectStore;
import io.miraria.ext.proc.docker.DockerContextStore;
import io.miraria.ext.proc.docker.DockerScanProvider;
import io.miraria.ext.proc.docker.DockerStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static io.miraria.app.core.StandInDaemon.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A webtop deployed through its wizard's Docker deployment to the {@code docker} stand-in of {@code stubs/bin}, and
 * the hub actions of its entry.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class WebtopIT {

    private static final String NAME = "miraria-webtop-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String DIR = "/tmp/" + NAME;
    private static DataStoreEntry context;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("docker");
        var local = DataStorage.get().local();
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
        LocalShell.getShell().command("docker compose -f " + DIR + "/docker-compose.yaml down; rm -rf " + DIR).execute();
        AppOperationMode.shutdown();
    }

    private static DataStoreEntry child(DataStoreEntry parent, Class<?> type) {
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
        var host = DeploymentType.DOCKER.resolveHost(context.ref());
        var compose = config.toDockerContainerConfig().toComposeConfig();
        try {
            WebtopContainerConfig.deploy(host, context.ref().asNeeded(), FilePath.of(DIR), compose,
                    new SimpleObjectProperty<>(), config.toInitConfig());
        } catch (ProcessOutputException shell) {
            // The webtop's own shell logs in as the image's user, which the stand-in's local shell lacks
            assertTrue(shell.getMessage().contains("su: user abc"), shell.getMessage());
        }

        assertEquals(compose, Files.readString(Path.of(DIR, "docker-compose.yaml")));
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
        assertEquals(container, webtop.getHost().get());
    }

    @Test
    void hubActionsOfTheDeployedWebtopRun() throws Exception {
        var webtop = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof WebtopStore w && w.getHost().get().getName().equals(NAME))
                .findFirst()
                .orElseThrow()
                .<WebtopStore>ref();
        // Both actions reach the webtop's own shell, which fails as in the deployment
        assertThrows(ProcessOutputException.class, () -> WebtopMobileConnect.createDefault(webtop));
        var prefs = AppProperties.get().getDataDir().resolve("settings", "preferences.json");
        Files.createDirectories(prefs.getParent());
        if (!Files.exists(prefs)) {
            Files.writeString(prefs, "{}");
        }
        assertThrows(ProcessOutputException.class, () -> webtop.getStore().transferSettings());

        // The code shown for the phone, as its "Generate code" button shows it, holds the address it was given
        var connect = WebtopMobileConnect.builder()
                .host(WebtopMobileConnect.HostConfiguration.Direct.builder().host("192.0.2.7").port(21222).build())
                .auth(WebtopMobileConnect.SshAuth.KeyAuth.builder().name("phone").publicKey("ssh-ed25519 AAAA")
                        .privateKey(new byte[] {1}).build())
                .build();
        PlatformThread.startToolkit();
        WebtopQrCode.showQrCode(connect);
        var image = await("the QR code", () -> StandInDaemon.dialog("QR code for phone")
                .map(stage -> stage.getScene().getRoot().lookup(".image-view"))
                .map(view -> ((ImageView) view).getImage()));
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        var pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = image.getPixelReader().getArgb(x, y) != 0 ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        var text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
        assertEquals(connect.toDataUrl(), text);
        var json = new String(Base64.getUrlDecoder().decode(text.substring(text.lastIndexOf('/') + 1)));
        assertTrue(json.contains("\"host\":\"192.0.2.7\""), json);
    }
}

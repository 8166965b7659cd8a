/*
 * Builds a modal dialog that collects an image file path, a VMID and a storage name, then deploys
 * a webtop container to a Proxmox host on a background thread. showDialog creates the properties
 * with defaults and hands them to a ProxmoxDeployer form, which only edits them. showDialog reads
 * the same properties when deploying and when the dialog is hidden, so a reopened dialog restores
 * the last entered values. A shared busy flag links the buttons: while it is set, cancel is
 * disabled, the deploy button shows a loading icon instead of text, and hiding adds no queue
 * entry.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.core.AppProperties;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.BooleanScope;
import io.miraria.core.FilePath;
import io.miraria.app.util.HumanReadableFormat;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.proxmox.ProxmoxHelper;
import io.miraria.ext.proc.proxmox.ProxmoxInstallStore;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

/**
 * Form region whose inputs write straight into the properties passed to the constructor, so the
 * caller sees every edit without any copy step.
 */
public final class ProxmoxDeployer extends SimpleRegionBuilder {

    private final DataStoreEntryRef<ShellStore> storeRef;
    private final Property<FilePath> imageFile;
    private final Property<Integer> vmid;
    private final Property<String> storage;
    /**
     * Storage entries offered as choices for the storage field; each entry's name is the value
     * stored into the storage property.
     */
    private final List<ProxmoxHelper.StorageEntry> images;

    public ProxmoxDeployer(
            DataStoreEntryRef<ShellStore> storeRef,
            Property<FilePath> imageFile,
            Property<Integer> vmid,
            Property<String> storage,
            List<ProxmoxHelper.StorageEntry> images) {
        this.storeRef = storeRef;
        this.imageFile = imageFile;
        this.vmid = vmid;
        this.storage = storage;
        this.images = images;
    }

    public static void showDialog(
            DataStoreEntryRef<ShellStore> storeRef,
            DataStoreEntryRef<ProxmoxInstallStore> installStoreRef,
            WebtopProxmoxContainerConfig config,
            WebtopInitConfig initConfig,
            FilePath path,
            Integer vmid,
            List<ProxmoxHelper.StorageEntry> images,
            String storage) {
        // The tar file name depends on the build: a configured local webtop Dockerfile wins, then
        // development or staging, otherwise the release name. The same name is appended at deploy
        // time when the chosen path is a directory.
        var file =
                AppProperties.get().getLocalWebtopDockerfile() != null
                        ? "miraria-dev-webtop.tar"
                        : AppProperties.get().isDevelopmentEnvironment() || AppProperties.get().isStaging()
                                ? "miraria-ptb-webtop.tar"
                                : "miraria-webtop.tar";
        // Each argument overrides its default only when non-null, e.g. a null path in a release
        // build gives /var/lib/vz/template/cache/miraria-webtop.tar.
        var imageProp = new SimpleObjectProperty<>(path != null ? path : FilePath.of("/var/lib/vz/template/cache/" + file));
        var vmidProp = new SimpleObjectProperty<>(vmid != null ? vmid : config.getVmid());
        var storageProp = new SimpleObjectProperty<>(storage != null ? storage : config.getStorage());
        var busy = new SimpleBooleanProperty();
        var modal = ModalOverlay.of(
                "webtopContainerConfigTitle",
                new ProxmoxDeployer(storeRef, imageProp, vmidProp, storageProp, images)
                        .prefWidth(600));
        // Hiding while idle queues an entry that calls showDialog again with the current property
        // values, so the user's input is kept. Hiding during a deploy skips this, since the
        // running task still closes the modal itself.
        modal.setHideAction(() -> {
            if (busy.get()) {
                return;
            }

            var entry = new AppLayoutModel.QueueEntry(
                    AppI18n.observable("webtopContainerConfigTitle"),
                    new LabelGraphic.IconGraphic("mdal-desktop_mac"),
                    () -> {
                        showDialog(
                                storeRef,
                                installStoreRef,
                                config,
                                initConfig,
                                imageProp.get(),
                                vmidProp.get(),
                                images,
                                storageProp.get());
                        return true;
                    });
            AppLayoutModel.get().getQueueEntries().add(entry);
        });
        modal.setRequireCloseButtonForClose(true);
        // Progress text written by the deploy call; the label shows it on the left, and the spacer
        // pushes the buttons to the right.
        var status = new SimpleObjectProperty<String>();
        modal.addButtonBarComp(new LabelComp(AppI18n.observable(status)));
        modal.addButtonBarComp(RegionBuilder.hspacer());
        // The binding goes through PlatformThread.sync because busy is changed from the background
        // deploy thread.
        modal.addButton(ModalButton.cancel().augment(r -> r.disableProperty().bind(PlatformThread.sync(busy))));
        modal.addButton(new ModalButton(
                        "deploy",
                        () -> {
                            // Guards against a second click starting a parallel deploy. A missing
                            // storage returns silently with no message to the user.
                            if (busy.get()) {
                                return;
                            }

                            if (storageProp.get() == null) {
                                return;
                            }

                            ThreadHelper.runFailableAsync(() -> {
                                // The scope ties busy to this block, which is what drives the
                                // cancel and deploy button states above.
                                try (var c = new BooleanScope(busy).start()) {
                                    var sc = storeRef.getStore().getOrStartSession();

                                    // Check whether the image property is a directory
                                    var img = sc.view().directoryExists(imageProp.get())
                                            ? imageProp.get().join(file)
                                            : imageProp.get();

                                    // The VMID and storage from the form replace the ones in config. The
                                    // status property receives progress text that the button bar
                                    // label shows.
                                    WebtopProxmoxContainerConfig.deploy(
                                            storeRef,
                                            installStoreRef,
                                            config.withVmid(vmidProp.get()).withStorage(storageProp.get()),
                                            img,
                                            status,
                                            initConfig);
                                    // Reached only on success; on failure the error is reported
                                    // and the dialog stays open with the inputs intact for another
                                    // attempt.
                                    modal.close();
                                } catch (Exception ex) {
                                    ErrorEventFactory.fromThrowable(ex).handle();
                                }
                            });
                        },
                        false,
                        true)
                .augment(modalButton -> {
                    // While busy the text is null and the graphic is a loading icon; the text
                    // binding also depends on the active language, so it is translated again when
                    // the language changes.
                    modalButton.textProperty().bind(Bindings.createStringBinding(
                            () -> {
                                return !busy.get() ? AppI18n.get("deploy") : null;
                            },
                            PlatformThread.sync(busy),
                            AppI18n.activeLanguage()));
                    modalButton.graphicProperty().bind(Bindings.createObjectBinding(
                            () -> {
                                return busy.get()
                                        ? new LoadingIconComp(busy, AppFontSizes::base)
                                                .style("busy-loading-icon")
                                                .build()
                                        : null;
                            },
                            PlatformThread.sync(busy)));
                }));
        modal.show();
    }

    @Override
    protected Region createSimple() {
        // Maps each storage name to a label of the form name - type (size). Collectors.toMap
        // throws IllegalStateException if two entries share a name.
        var imageOptions = images.stream()
                .collect(Collectors.toMap(
                        i -> i.getName(),
                        i -> (ObservableValue<String>) new ReadOnlyStringWrapper(
                                i.getName() + " - " + i.getType() + " (" + HumanReadableFormat.byteCount(i.getSize()) + ")")));

        // Each field is followed by nonNull, so all three values are required. The file chooser is
        // limited to stores equal to the target host's store.
        return new OptionsBuilder()
                .nameAndDescription("webtopConfigTargetImageFile")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new ReadOnlyObjectWrapper<>(storeRef),
                                imageFile,
                                null,
                                List.of(),
                                ds -> ds.equals(storeRef.get()),
                                true),
                        imageFile)
                .nonNull()
                .nameAndDescription("webtopConfigVmid")
                .addInteger(vmid)
                .nonNull()
                .nameAndDescription("webtopConfigStorage")
                .addComp(new ChoiceComp<>(storage, imageOptions, false), storage)
                .nonNull()
                .build();
    }
}

/*
 * Registers a hub action for Proxmox VMs that opens the VM's configuration file in a text editor.
 * The provider supplies the label, icon and id, and builds an Action bound to the VM entry. The
 * Action opens a file browser session on the Proxmox host and looks up <vmid>.conf in the config
 * directory. It then hands that entry to the text editor.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserFileOpener;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import javafx.beans.value.ObservableValue;

import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmEditActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("editConfiguration");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-file-edit-outline");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        return "editProxmoxVm";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            var store = ref.getStore();
            var ssh = store.getInstall().getStore().getHost();
            // The path function ignores its argument and always yields /etc/pve/qemu-server, so
            // the listing read below is that directory on the host the install store points to.
            var model = BrowserFullSessionModel.DEFAULT.openFileSystemSync(ssh, null, ignored ->
                            FilePath.of("/etc/pve/qemu-server"),
                    null,
                    true);
            // The file name must match exactly; for example, vmid 104 gives 104.conf. The first
            // match's raw file entry is kept, or null when the directory has no such file.
            var configFile = model.getFileList().getAll().getValue().stream()
                    .filter(entry -> entry.getFileName().equals(store.getVmid() + ".conf"))
                    .findFirst()
                    .map(browserEntry -> browserEntry.getRawFileEntry())
                    .orElse(null);
            // A missing config file ends the action silently, with no editor opened and no error
            // raised.
            if (configFile == null) {
                return;
            }

            BrowserFileOpener.openInTextEditor(model, configFile);
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}

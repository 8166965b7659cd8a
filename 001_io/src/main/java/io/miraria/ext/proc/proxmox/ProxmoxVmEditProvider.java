/*
 * Adds an edit action for a virtual machine entry that opens the machine's configuration file in a
 * text editor. The action opens a file browser session on the host behind the VM's install and
 * lists the qemu-server configuration directory. It then picks the entry named after the VM id
 * with a .conf suffix and passes that entry to the editor opener, together with the same browser
 * model.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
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

public final class ProxmoxVmEditProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        // Each call builds a fresh action bound to the given entry reference, and the action holds
        // no other state.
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
        return new LabelGraphic.IconGraphic("mdal-edit");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        return "editProxmoxVm";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        @SneakyThrows
        public void executeImpl() {
            var s = ref.getStore();
            var model =
                    BrowserFullSessionModel.DEFAULT.openFileSystemSync(s.getInstall().getStore().getHost(), null, bc -> {
                        return FilePath.of("/etc/pve/qemu-server");
                    }, null, true);
            // The lookup reads the listing that the synchronous open has already loaded. For VM id
            // 105 it matches the file name 105.conf exactly.
            var f = model.getFileList().getAll().getValue().stream()
                    .filter(entry -> entry.getFileName().equals(s.getVmid() + ".conf"))
                    .findFirst()
                    .map(entry -> entry.getRawFileEntry());
            // When no file matches, the action ends quietly, with no error and no editor.
            if (f.isEmpty()) {
                return;
            }

            var e = f.get();
            BrowserFileOpener.openInTextEditor(model, e);
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}

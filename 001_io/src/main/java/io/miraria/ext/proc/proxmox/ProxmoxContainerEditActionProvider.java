/*
 * Opens an LXC container's configuration file from the Proxmox host in a text editor. The Action
 * opens a file-system browser session on the install's host, rooted at /etc/pve/lxc. It then looks
 * up the entry whose name is the container's VMID plus ".conf" and passes that entry to the
 * text-editor opener. The Action checks the install's license requirement before it runs.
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

public final class ProxmoxContainerEditActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return Action.builder().ref(store).build();
    }

    /**
     * Returning false lets the editor be offered without first requiring a valid store.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("editConfiguration");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdal-edit");
    }

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    @Override
    public String getId() {
        return "editProxmoxContainer";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            ProxmoxContainerStore containerStore = ref.getStore();
            var inst = containerStore.getInstall().getStore();
            // The call is synchronous, so the file list is available on the next line. The lambda
            // always starts the session in /etc/pve/lxc, whatever argument it receives.
            var session = BrowserFullSessionModel.DEFAULT.openFileSystemSync(inst.getHost(), null, r -> FilePath.of("/etc/pve/lxc"), null, true);
            // The entry name must equal the expected name exactly: vmid 105 matches only
            // "105.conf". The search uses the list's current value, and when several entries
            // match, findFirst keeps the first.
            var fileEntry = session.getFileList().getAll().getValue().stream().filter(browserEntry -> browserEntry.getFileName().equals(containerStore.getVmid() + ".conf")).findFirst().map(browserEntry -> browserEntry.getRawFileEntry());
            // When no matching file is listed, the action ends quietly and the opened session is
            // left as it is.
            if (fileEntry.isEmpty()) {
                return;
            }

            BrowserFileOpener.openInTextEditor(session, fileEntry.get());
        }

        /**
         * The license check goes through the owning install store, the same way the console action
         * does it.
         */
        @Override
        protected void checkLicense() {
            var inst = ref.getStore().getInstall().getStore();
            inst.checkLicenseRequirement();
        }

    }
}

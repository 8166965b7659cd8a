/*
 * Offers an edit action for a virsh domain entry that opens the domain's XML definition as a text
 * file and redefines the domain from the edited text. The action dumps the XML through the
 * hypervisor's command view and hands it to FileOpener under the entry name. Each time the
 * callback receives edited text it asks for confirmation before calling defineDomain. Failures
 * during that redefinition are reported as error events rather than thrown.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;

import java.util.UUID;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshDomainEditActionProvider implements HubLeafProvider<VirshDomainStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // The action is offered without requiring the store to be valid first.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> ref) {
        return AppI18n.observable("editDomain");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> ref) {
        return new LabelGraphic.IconGraphic("mdal-edit");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Override
    public String getId() {
        return "editVirshDomain";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() throws Exception {
            VirshDomainStore domain = ref.getStore().asNeeded();
            var hv = domain.getHypervisor().getStore();
            var xml = hv.commandView().dumpDomainXml(domain.getName());
            // The callback receives the modified text; declining the confirmation dialog leaves
            // the domain's definition unchanged.
            FileOpener.openString(
                    ref.get().getName() + ".xml",
                    UUID.randomUUID(),
                    xml,
                    modifiedXml -> {
                        var im = AppDialog.confirm("virshEditDomain");
                        if (!im) {
                            return;
                        }

                        // The command view is fetched again inside the callback, and any exception
                        // from define is handled as an error event here instead of leaving the
                        // callback.
                        try {
                            var c = domain.getHypervisor().getStore().commandView();
                            c.defineDomain(modifiedXml);
                        } catch (Exception e) {
                            ErrorEventFactory.fromThrowable(e).handle();
                        }
                    });
        }

        @Override
        public boolean isMutation() {
            return true;
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            // The action is tied to the libvirt licensed feature.
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}

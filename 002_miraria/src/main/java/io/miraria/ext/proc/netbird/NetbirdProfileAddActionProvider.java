/*
 * Adds a major hub action on NetBird installation entries. The action asks for a new profile name
 * in a modal, then creates that profile and switches to it. The provider only builds the
 * serialisable Action holding the entry reference; the work happens in executeImpl.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class NetbirdProfileAddActionProvider implements HubLeafProvider<NetbirdInstallStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<NetbirdInstallStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NetbirdInstallStore> store) {
        return AppI18n.observable("addProfile");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NetbirdInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<NetbirdInstallStore> getApplicableClass() {
        return NetbirdInstallStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("netbirdAddProfile")
    public static class Action extends StoreAction<NetbirdInstallStore> {

        @Override
        public void executeImpl() {
            var newProfileName = new SimpleObjectProperty<String>();
            // The name field writes into newProfileName, which starts out null.
            var modal = ModalOverlay.of("addProfile", new OptionsBuilder()
                            .nameAndDescription("netbirdProfileName")
                            .addString(newProfileName)
                            .buildComp()
                            .prefWidth(550));
            modal.addButton(ModalButton.cancel());
            var confirmed = new SimpleBooleanProperty();
            // The OK button toggles confirmed, and the cancel button is given no property. So
            // confirmed stays false unless OK is pressed.
            modal.addButton(ModalButton.ok(ModalButton.toggle(confirmed)));
            // showAndWait blocks until the modal closes, so both properties hold their final
            // values afterwards.
            modal.showAndWait();
            // Nothing is created when the dialog was not confirmed or no name was entered.
            if (!confirmed.get() || newProfileName.get() == null) {
                return;
            }
            // The install store handles both creating the new profile and switching to it.
            getRef().getStore().addProfileAndSwitch(newProfileName.get());
        }
    }
}

/*
 * Offers a major "login" action on `tsh` install entries. The action runs against the local shell.
 * With no clusters it opens the login help. With a login that has not expired it does nothing.
 * Otherwise it launches the login.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class TshLoginActionProvider implements HubLeafProvider<TshInstallStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<TshInstallStore> store) {
        return AppI18n.observable("login");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<TshInstallStore> proxmoxStore) {
        return new LabelGraphic.IconGraphic("mdi2l-login-variant");
    }

    @Override
    public Class<TshInstallStore> getApplicableClass() {
        return TshInstallStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<TshInstallStore> ref) {
        // The action has no fields, so the entry reference is not stored in it.
        return Action.builder().build();
    }

    @Override
    public String getId() {
        return "loginTsh";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        @Override
        public void executeImpl() throws Exception {
            var cli = new TshControl(LocalShell.getShell());
            // The clusters check comes first, because with no clusters the help is shown and the
            // expiry check is skipped.
            if (!cli.hasClusters()) {
                cli.launchLoginHelp();
                return;
            }

            // A login that is still valid ends the action without opening a terminal.
            if (!cli.isLoginExpired()) {
                return;
            }

            cli.launchLogin();
        }
    }
}

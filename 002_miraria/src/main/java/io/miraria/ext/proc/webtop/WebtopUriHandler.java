/*
 * Dispatches webtop URIs by their first path segment. "open-scan" shows an information dialog in
 * any distribution, while every other command is handled only in the webtop distribution.
 * "mobile-connect" builds a new webtop store on the local host and opens the mobile connect
 * dialog, and "install-packages" installs the apps listed after the command. Any other command, or
 * a path that is null or empty, does nothing.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.window.AppDialog;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.webtop.WebtopApp;
import io.miraria.app.webtop.WebtopAppListManager;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

public final class WebtopUriHandler {

    public static void handleUri(URI uri) throws Exception {
        if (uri.getPath() == null || uri.getPath().isEmpty()) {
            return;
        }

        // substring(1) drops the leading slash, so "/install-packages/a;b" yields command
        // "install-packages"; a path of "/" yields an empty command, turned into null below.
        var parts = uri.getPath().substring(1).split("/");
        var command = parts[0];
        if (command != null && command.isEmpty()) {
            command = null;
        }

        // Everything after the first path segment
        parts = uri.getPath().substring(1).split("/", 2);
        var query = parts.length > 1 ? parts[1] : null;
        if (query != null && query.isEmpty()) {
            query = null;
        }

        if ("open-scan".equals(command)) {
            AppDialog.information("webtopUrlDialog");
            return;
        }

        if (AppDistributionType.get() != AppDistributionType.WEBTOP) {
            return;
        }

        if ("mobile-connect".equals(command)) {
            // A fresh entry wraps a store whose host is the local machine, and the dialog is given
            // its ref together with a default connection type.
            var ent = DataStoreEntry.createNew(
                    "webtop",
                    WebtopStore.builder().host(DataStorage.get().local().ref()).build());
            var type = WebtopMobileConnect.createDefault(ent.ref());
            WebtopMobileConnect.showDialog(ent.ref(), type);
            return;
        }

        if ("install-packages".equals(command) && query != null) {
            // Ids are separated by ';'; entries that WebtopApp.fromString does not resolve are
            // dropped silently by the Optional flatMap.
            var ids = Arrays.stream(query.split(";"))
                    .map(s -> WebtopApp.fromString(s))
                    .flatMap(Optional::stream)
                    .toList();
            WebtopAppListManager.get().install(ids);
            return;
        }
    }
}

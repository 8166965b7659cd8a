/*
 * Turns an s3 launcher URL into an action that either opens a matching saved bucket connection in
 * the file browser or starts creating a new one. createAction copies the URI's host and non-empty
 * path into a serializable Action. When executed, the Action looks for a usable
 * GenericS3BucketStore entry with the same host whose sub-path fits the URL path, and opens the
 * most recently accessed one. If none matches, it prefills an HTTPS store on port 443 behind the
 * local gateway and shows the creation dialog.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.net.URI;
import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public final class GenericS3UrlActionProvider implements LauncherUrlProvider {


    @Override
    public String getId() {
        return "openS3Url";
    }

    @Override
    public String getScheme() {
        return "s3";
    }

    @Override
    public AbstractAction createAction(URI uri) {
        return Action.builder()
                .host(uri.getHost())
                .path(uri.getPath() != null && !uri.getPath().isEmpty() ? uri.getPath() : null)
                .build();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends SerializableAction {

        String host;
        String path;

        @Override
        public void executeImpl() {
            var found = DataStorage.get().getStoreEntries().stream().filter(dataStoreEntry -> {
                if (!(dataStoreEntry.getValidity().isUsable()) || !(dataStoreEntry.getStore() instanceof GenericS3BucketStore store)) {
                    return false;
                }

                if (!store.getHost().equals(host)) {
                    return false;
                }

                // With a path set, only stores whose sub-path is a prefix of it qualify, and
                // stores without a sub-path drop out; with no path, host equality alone decides.
                if (path != null && (store.getSubPath() == null || !path.startsWith(store.getSubPath()))) {
                    return false;
                }

                return true;
            }).max(Comparator.comparing(DataStoreEntry::getLastAccess));

            if (found.isPresent()) {
                AppLayoutModel.get().selectBrowser();
                BrowserFullSessionModel.DEFAULT.openFileSystemAsync(found.get().ref().asNeeded(), ref -> ref.getStore().createFileSystem(), p -> null, null);
            } else {
                // The address joins host and raw path, so host "bucket" and path "/dir" give
                // "bucket/dir".
                var store = GenericS3BucketStore.builder().gateway(DataStorage.get().local().ref()).address(host + (path != null ? path : "")).port(443).https(true).build();
                StoreCreationDialog.showCreation(null, store, DataStoreCreationCategory.FILE_SYSTEM, cc -> {
                }, true);
            }
        }
    }
}

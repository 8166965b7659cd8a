/*
 * Offers a major hub action for file-system stores that switches the window to the file browser
 * and opens the store's files there. createAction finds the nested Action class by its name and
 * builds it with the entry reference.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Opens the files of a connection in the file browser.
 */
public final class BrowseHubLeafProvider implements HubLeafProvider<FileSystemStore> {

    @Override
    public String getId() {
        return "browseFiles";
    }

    @Override
    public Class<?> getApplicableClass() {
        return FileSystemStore.class;
    }

    @Override
    public boolean isMajor() {
        // Marks the item as major for every store, since the store-specific isMajor falls back to
        // this.
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<FileSystemStore> store) {
        return AppI18n.observable("browseFiles");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<FileSystemStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-open-outline");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<FileSystemStore> {

        @Override
        public void executeImpl() {
            // The browser view is selected first, then the file system opens asynchronously.
            AppLayoutModel.get().selectBrowser();
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(ref, null, null);
        }
    }
}

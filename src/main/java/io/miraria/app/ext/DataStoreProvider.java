/*
 * Describes one kind of store to the rest of the application: its id and store classes, how its
 * entries appear in the hub, what creation and launching it offers, and whether it syncs or is
 * shared. Nearly every method has a default, so a provider overrides only what differs. Several
 * defaults forward to another method, such as the entry and local-machine sync and share checks to
 * the general ones, activateAction to launch, and the creation-model dialog to the entry dialog.
 * validate checks that every listed store class implements DataStore. DataStoreProviders runs it
 * when the providers are loaded.
 */
package io.miraria.app.ext;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.webtop.WebtopApp;
import io.miraria.core.FailableRunnable;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public interface DataStoreProvider {

    String getId();

    List<Class<?>> getStoreClasses();

    default DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.SHELL;
    }

    default DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    default String getDisplayIconFileName(DataStore store) {
        // The icon name is the module name, a colon, the id and "_icon.svg". For example, a
        // provider in package io.miraria.ext.ssh with id "ssh" gives "ssh:ssh_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    default String getModuleName() {
        // The module name is the last segment of the provider class's own package, e.g. "ssh" for
        // io.miraria.ext.ssh.
        var pkg = getClass().getPackageName();
        var parts = pkg.split("\\.");
        return parts.length > 0 ? parts[parts.length - 1] : pkg;
    }

    default DocumentationLink getHelpLink() {
        return null;
    }

    default StoreEntryInformation buildInformation(StoreSection section) {
        return StoreEntryInformation.of();
    }

    default DataStore defaultStore(DataStoreCategory category) {
        return null;
    }

    default GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        return null;
    }

    default GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // Forwards the model's existing entry to the entry overload, so a provider that overrides
        // only that overload serves both.
        return guiDialog(model.getExistingEntry(), store);
    }

    default BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        return null;
    }

    default ObservableValue<String> informationString(StoreSection section) {
        return null;
    }

    default StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The default component uses only the section; preferLarge is ignored.
        return new StoreEntryComp(section);
    }

    default boolean shouldShowScan() {
        return true;
    }

    default DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        return null;
    }

    default DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        return null;
    }

    /**
     * The order of the entry's children in the hub, or null for the order of the storage.
     */
    default Comparator<StoreSection> getComparator() {
        return null;
    }

    default List<String> getSearchableTerms(DataStore store) {
        return List.of();
    }

    default String summaryString(StoreEntryWrapper wrapper) {
        return null;
    }

    default String displayName() {
        // Defaults to the id; the entry overload defaults to the entry's own name.
        return getId();
    }

    default String displayName(DataStoreEntry entry) {
        return entry.getName();
    }

    default int getOrderPriority() {
        return 0;
    }

    /**
     * The webtop app that a connection of this provider needs when it runs in a webtop, or null.
     */
    default WebtopApp getRequiredWebtopApp(DataStoreEntry entry) {
        return null;
    }

    default boolean isSyncable() {
        return true;
    }

    default boolean isSyncable(DataStoreEntry entry) {
        // The entry and local-machine variants default to isSyncable. Overriding isSyncable alone
        // therefore changes all three, and the same holds for isShareable below.
        return isSyncable();
    }

    default boolean isSyncableFromLocalMachine() {
        return isSyncable();
    }

    default boolean isShareable() {
        return true;
    }

    default boolean isShareable(DataStoreEntry entry) {
        return isShareable();
    }

    default boolean isShareableFromLocalMachine() {
        return isShareable();
    }

    default boolean supportsSession() {
        return false;
    }

    default boolean shouldShow(StoreEntryWrapper wrapper) {
        return true;
    }

    default boolean shouldShow() {
        return true;
    }

    default boolean includeInConnectionCount() {
        return true;
    }

    default boolean canConnectDuringCreation() {
        return false;
    }

    default boolean showProviderChoice() {
        return true;
    }

    default boolean showIncompleteInfo() {
        return false;
    }

    default String getCountTranslationKey() {
        return null;
    }

    /**
     * Null by default. activateAction forwards here, so a provider without a launch also has no
     * launch button action unless it overrides activateAction.
     */
    default FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return null;
    }

    /**
     * What the launch button runs: the launch, or null where nothing needs to run, such as a session already shown.
     */
    default FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        return launch(entry);
    }

    /**
     * What opens the entry as a tab of the file browser's session, or null where the entry is not opened there.
     */
    default FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return null;
    }

    default void onParentRefresh(DataStoreEntry entry) {}

    default void onChildrenRefresh(DataStoreEntry entry) {}

    default void validate() {
        // Throws IllegalStateException at the first listed class that does not implement
        // DataStore, naming the class and the provider id.
        for (var c : getStoreClasses()) {
            if (!DataStore.class.isAssignableFrom(c)) {
                throw new IllegalStateException("Store class " + c.getName() + " of " + getId() + " is not a store");
            }
        }
    }
}

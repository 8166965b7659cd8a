/*
 * Defines a provider's label, icon, shortcut and the checks that decide whether its item is shown
 * and enabled; every instance method except getName has a default. Overloads without the selection
 * feed the ones with it, so a provider may override either level. getAll returns the providers
 * that ServiceLoader loads once.
 */
package io.miraria.app.browser.menu;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.platform.LabelGraphic;

import java.util.List;
import java.util.ServiceLoader;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCombination;

/**
 * An item of the file browser's menu for the selected entries of a tab. Providers are registered in
 * {@code META-INF/services/io.miraria.app.browser.menu.BrowserMenuItemProvider}.
 */
public interface BrowserMenuItemProvider {

    static List<BrowserMenuItemProvider> getAll() {
        return All.ALL;
    }

    ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries);

    default LabelGraphic getIcon() {
        return LabelGraphic.none();
    }

    default LabelGraphic getIcon(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return getIcon();
    }

    default BrowserMenuCategory getCategory() {
        return null;
    }

    default KeyCombination getShortcut() {
        return null;
    }

    default boolean acceptsEmptySelection() {
        return false;
    }

    default boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return true;
    }

    default boolean isActive(BrowserFileSystemTabModel model) {
        return true;
    }

    default boolean isActive(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return isActive(model);
    }

    /**
     * Whether the item is shown for the selection.
     */
    default boolean isShown(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // An empty selection hides a provider unless acceptsEmptySelection is true, and even then
        // isApplicable must agree.
        return (!entries.isEmpty() || acceptsEmptySelection()) && isApplicable(model, entries);
    }

    /**
     * Holder class: ALL is built when All is first initialised, on the first getAll call. Each
     * provider is instantiated then, and the resulting list is unmodifiable.
     */
    final class All {

        private static final List<BrowserMenuItemProvider> ALL = ServiceLoader.load(BrowserMenuItemProvider.class)
                .stream()
                .map(ServiceLoader.Provider::get)
                .toList();

        private All() {}
    }
}

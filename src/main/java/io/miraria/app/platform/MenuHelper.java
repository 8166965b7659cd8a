/*
 * Creates combo boxes with a shared style class and at most ten visible rows.
 */
package io.miraria.app.platform;

import javafx.scene.control.ComboBox;

public final class MenuHelper {

    private MenuHelper() {}

    public static <T> ComboBox<T> createComboBox() {
        var box = new ComboBox<T>();
        box.setVisibleRowCount(10);
        box.getStyleClass().add("menu-combo-box");
        return box;
    }
}

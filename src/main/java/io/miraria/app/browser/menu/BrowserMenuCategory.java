package io.miraria.app.browser.menu;

/**
 * The group of the file browser's menu that an item is listed in.
 */
public enum BrowserMenuCategory {
    OPEN
}

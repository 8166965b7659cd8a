/*
 * Sets one of six font size steps on a node by giving it the matching style class and an inline em
 * size. For example, lg adds font-lg and -fx-font-size: 1.125em;. Each call first removes any
 * earlier step class and inline size, so the last call wins. A null node is ignored.
 */
package io.miraria.app.core;

import javafx.scene.Node;

/**
 * Applies the font size steps of the application theme to a node.
 */
public final class AppFontSizes {

    /**
     * All step classes, removed together so that only the newest step class remains.
     */
    private static final String[] CLASSES = {"font-xs", "font-sm", "font-base", "font-lg", "font-xl", "font-xxl"};

    private AppFontSizes() {}

    public static void xs(Node node) {
        apply(node, "font-xs", 0.75);
    }

    public static void sm(Node node) {
        apply(node, "font-sm", 0.875);
    }

    public static void base(Node node) {
        apply(node, "font-base", 1.0);
    }

    public static void lg(Node node) {
        apply(node, "font-lg", 1.125);
    }

    public static void xl(Node node) {
        apply(node, "font-xl", 1.25);
    }

    public static void xxl(Node node) {
        apply(node, "font-xxl", 1.5);
    }

    private static void apply(Node node, String styleClass, double factor) {
        if (node == null) {
            return;
        }

        node.getStyleClass().removeAll(CLASSES);
        node.getStyleClass().add(styleClass);
        node.setStyle(replaceFontSize(node.getStyle(), "-fx-font-size: " + factor + "em;"));
    }

    private static String replaceFontSize(String style, String fontSize) {
        if (style == null || style.isBlank()) {
            return fontSize;
        }

        // Strips earlier sizes with or without a trailing semicolon. For example, with sm,
        // "-fx-text-fill: red; -fx-font-size: 2em;" becomes "-fx-text-fill: red; -fx-font-size:
        // 0.875em;".
        var kept = style.replaceAll("-fx-font-size\\s*:[^;]*;?", "").strip();
        return kept.isEmpty() ? fontSize : kept + " " + fontSize;
    }
}

/*
 * Models the graphic of a label as a sealed set of three variants, each building a fresh JavaFX
 * node on request: a label holding an icon-font glyph, an image loaded from the class path, or no
 * node at all. The variants are Lombok value classes, so equality depends only on their fields,
 * and none() hands out one shared instance.
 */
package io.miraria.app.platform;

import lombok.EqualsAndHashCode;
import lombok.Value;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The graphic shown next to or instead of a text: a named icon, an image file or nothing.
 */
public abstract sealed class LabelGraphic {

    private static final LabelGraphic NONE = new NoneGraphic();

    public static LabelGraphic none() {
        return NONE;
    }

    public abstract Node createGraphicNode();

    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class IconGraphic extends LabelGraphic {

        String icon;

        @Override
        public Node createGraphicNode() {
            // Icons are identified by their icon font name, shown as the glyph of its icon pack
            var label = new Label();
            label.getStyleClass().addAll("graphic", "icon-graphic");
            // A null icon gives an empty label with only the two base style classes.
            if (icon != null) {
                label.getStyleClass().add(icon);
                label.setAccessibleText(icon);
                try {
                    label.setGraphic(new FontIcon(icon));
                } catch (RuntimeException unknown) {
                    // A name of no installed icon pack stays a style class alone
                }
            }
            label.setFocusTraversable(false);
            return label;
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class ImageGraphic extends LabelGraphic {

        String file;
        int size;

        @Override
        public Node createGraphicNode() {
            var url = resolve();
            if (url != null) {
                // The image loads in the background, scaled to fit a size by size box with its
                // ratio kept and smooth filtering.
                var view = new ImageView(new Image(url, size, size, true, true, true));
                view.getStyleClass().addAll("graphic", "image-graphic");
                return view;
            }

            // When no resource is found, an empty region fixed at the same size keeps the layout
            // as it would be with the image.
            var placeholder = new Region();
            placeholder.getStyleClass().addAll("graphic", "image-graphic");
            placeholder.setMinSize(size, size);
            placeholder.setPrefSize(size, size);
            placeholder.setMaxSize(size, size);
            return placeholder;
        }

        private String resolve() {
            if (file == null) {
                return null;
            }

            // Files are given as module:path, the module part names the resource folder of that module
            var split = file.indexOf(':');
            // A colon at index 0, or no colon at all, means no module, and the whole string is the
            // path.
            var module = split > 0 ? file.substring(0, split) : null;
            var path = split > 0 ? file.substring(split + 1) : file;
            // An SVG is never loaded directly. A PNG rendered at the requested size is looked up
            // instead, so logo.svg at size 16 becomes logo-16.png, and nothing falls back to the
            // SVG.
            if (path.endsWith(".svg")) {
                var png = path.substring(0, path.length() - 4) + "-" + size + ".png";
                var found = find(module, png);
                if (found != null) {
                    return found;
                }
                return null;
            }
            return find(module, path);
        }

        private static String find(String module, String path) {
            var loader = LabelGraphic.class.getClassLoader();
            // Candidates are tried in order: the module's resource folder, then the top-level img
            // folder, then the path as given. The URL of the first existing resource wins.
            var candidates = module != null
                    ? new String[] {"io/miraria/ext/" + module + "/resources/img/" + path, "img/" + path, path}
                    : new String[] {"img/" + path, path};
            for (var candidate : candidates) {
                var url = loader.getResource(candidate);
                if (url != null) {
                    return url.toExternalForm();
                }
            }
            return null;
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class NoneGraphic extends LabelGraphic {

        @Override
        public Node createGraphicNode() {
            return null;
        }
    }
}

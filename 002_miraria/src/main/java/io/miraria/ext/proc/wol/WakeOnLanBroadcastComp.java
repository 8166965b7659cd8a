/*
 * Builds an input group of a broadcast-address text field and a scan button, both tied to a shared
 * address property. Pressing the button lists the selected store's interfaces on a background
 * thread and keeps those with a known broadcast address. On the JavaFX thread it then shows them
 * in a popover whose entries write their broadcast address back into the property. The button is
 * disabled while no store is selected or while the busy flag is set.
 */
package io.miraria.ext.proc.wol;

import atlantafx.base.controls.Popover;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class WakeOnLanBroadcastComp extends SimpleRegionBuilder {

    /**
     * Selected store whose machine is scanned; a null value disables the scan button.
     */
    private final ObservableObjectValue<DataStoreEntryRef<ShellStore>> storeRef;
    /**
     * Shared with the text field, so typing and picking a popover entry both set the same value.
     */
    private final StringProperty addressProperty;

    public WakeOnLanBroadcastComp(
            ObservableObjectValue<DataStoreEntryRef<ShellStore>> storeRef, StringProperty addressProperty) {
        this.storeRef = storeRef;
        this.addressProperty = addressProperty;
    }

    @Override
    protected final Region createSimple() {
        var textField = new TextFieldComp(addressProperty);
        textField.apply(s -> s.setPromptText("255.255.255.255"));
        var button = new ButtonComp(null, new LabelGraphic.IconGraphic("mdi2m-magnify-scan"), null);
        // Passed to BooleanScope.executeExclusive around the scan and also part of the button's
        // disable binding.
        var busy = new SimpleBooleanProperty();
        button.disable(busy.or(Bindings.isNull(storeRef)));
        button.apply(but -> {
            but.setOnAction(event -> {
                ThreadHelper.runFailableAsync(() -> {
                    BooleanScope.executeExclusive(busy, () -> {
                        // Runs off the JavaFX thread, since listing may start a session and run
                        // remote commands.
                        var r = NetworkInterfaceList.list(storeRef.getValue().asNeeded());
                        var filtered = r.stream()
                                .filter(e -> e.getBroadcast() != null)
                                .toList();

                        // Popover nodes are created and shown on the JavaFX application thread.
                        Platform.runLater(() -> {
                            // The button is disabled while the popover is built and shown, then
                            // re-enabled at the end of this block.
                            but.setDisable(true);
                            var popover = new Popover();
                            popover.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
                            // With matches, each becomes a flat left-aligned button labelled 'name
                            // [broadcast]' inside a scroll pane capped at 400 pixels tall; with
                            // none, a single message label is shown.
                            if (filtered.size() > 0) {
                                var content = new VBox();
                                content.setPadding(new Insets(10));
                                content.setFillWidth(true);
                                var title = new Label(AppI18n.get("networkInterfacesBroadcastFound"));
                                title.getStyleClass().add("text-bold");
                                title.setPadding(new Insets(0, 0, 8, 8));
                                content.getChildren().add(title);
                                for (var entry : filtered) {
                                    var text = entry.getName() + " [" + entry.getBroadcast() + "]";
                                    var element = new Button(text);
                                    element.getStyleClass().add("flat");
                                    element.setOnAction(actionEvent -> {
                                        // Picking an entry writes its broadcast address into the
                                        // shared property, which updates the text field, and
                                        // closes the popover.
                                        addressProperty.setValue(entry.getBroadcast());
                                        popover.hide();
                                        actionEvent.consume();
                                    });
                                    element.setMinWidth(400);
                                    element.setAlignment(Pos.CENTER_LEFT);
                                    // Mnemonic parsing is off so underscores in interface names
                                    // show as written.
                                    element.setMnemonicParsing(false);
                                    content.getChildren().add(element);
                                }
                                var scroll = new ScrollPane(content);
                                scroll.setFitToWidth(true);
                                scroll.setMaxHeight(400);
                                scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                                popover.setContentNode(scroll);
                            } else {
                                var label = new Label(AppI18n.get("networkInterfacesBroadcastNone"));
                                label.setPadding(new Insets(10));
                                popover.setContentNode(label);
                            }

                            // The popover is anchored to the first child of the button's parent
                            // rather than to the button; the group is built with the text field
                            // first.
                            var s = but.getParent().getChildrenUnmodifiable().getFirst();
                            // The popover appears only when that anchor is attached to a scene.
                            if (!popover.isShowing() && s.getScene() != null) {
                                popover.show(s);
                            }
                            but.setDisable(false);
                        });
                    });
                });
                // The press is consumed right after the scan is handed off, without waiting for it
                // to finish.
                event.consume();
            });
        });

        var all = new InputGroupComp(List.of(textField, button));
        all.setMainReference(textField);
        return all.build();
    }
}

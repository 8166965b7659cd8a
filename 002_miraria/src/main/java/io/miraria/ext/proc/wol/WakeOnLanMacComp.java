/*
 * Builds an input group of a MAC-address text field and a scan button, filling the field with an
 * interface's MAC. The selected store may be of any type, but the button is enabled only when it
 * is a ShellStore and no scan is running. A scan lists interfaces on a background thread and drops
 * placeholder MACs. The rest are shown in a popover labelled with name, MAC and IPv4 where known;
 * clicking one writes its MAC into the shared property.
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
import io.miraria.app.ext.DataStore;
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

public final class WakeOnLanMacComp extends SimpleRegionBuilder {

    /**
     * Wildcard-typed so any store entry can be passed; whether it is a shell store is checked at
     * runtime in the disable binding.
     */
    private final ObservableObjectValue<? extends DataStoreEntryRef<?>> storeRef;
    private final StringProperty macProperty;

    public WakeOnLanMacComp(
            ObservableObjectValue<? extends DataStoreEntryRef<?>> storeRef, StringProperty macProperty) {
        this.storeRef = storeRef;
        this.macProperty = macProperty;
    }

    @Override
    protected final Region createSimple() {
        var textField = new TextFieldComp(macProperty);
        textField.apply(s -> s.setPromptText("01:23:45:67:89:ab"));
        var button = new ButtonComp(null, new LabelGraphic.IconGraphic("mdi2m-magnify-scan"), null);
        var busy = new SimpleBooleanProperty();
        // Recomputed whenever storeRef or busy changes: a null or non-ShellStore selection
        // disables the button regardless of busy, otherwise busy decides, e.g. a ShellStore
        // selected during a scan gives true.
        button.disable(Bindings.createBooleanBinding(
                () -> {
                    return storeRef.getValue() == null
                                    || !(storeRef.getValue().getStore() instanceof ShellStore)
                            ? true
                            : busy.get();
                },
                storeRef,
                busy));
        button.apply(but -> {
            but.setOnAction(event -> {
                ThreadHelper.runFailableAsync(() -> {
                    BooleanScope.executeExclusive(busy, () -> {
                        // The binding above enables the button only for a ShellStore selection, so
                        // the reference is used as a shell store here.
                        var r = NetworkInterfaceList.list(storeRef.getValue().asNeeded());
                        var filtered = r.stream()
                                .filter(networkInterface -> {
                                    var mac = networkInterface.getMac();
                                    // Drops empty, all-ones and all-zero MACs; a plain lowercase
                                    // comparison works because every listing path yields lowercase
                                    // MACs.
                                    return !(mac.isEmpty()
                                            || mac.equals("ff:ff:ff:ff:ff:ff")
                                            || mac.equals("00:00:00:00:00:00"));
                                })
                                .toList();

                        Platform.runLater(() -> {
                            // The button is disabled while the popover is built and shown, then
                            // re-enabled at the end of this block.
                            but.setDisable(true);
                            var popover = new Popover();
                            popover.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);
                            if (filtered.size() > 0) {
                                var content = new VBox();
                                content.setPadding(new Insets(10));
                                content.setFillWidth(true);
                                var title = new Label(AppI18n.get("networkInterfacesFound"));
                                title.getStyleClass().add("text-bold");
                                title.setPadding(new Insets(0, 0, 8, 8));
                                content.getChildren().add(title);
                                for (var entry : filtered) {
                                    // The label reads 'name [mac]' plus ' [ipv4]' when an IPv4
                                    // address is known, which the ip link path never supplies.
                                    var text = entry.getName() + " [" + entry.getMac() + "]"
                                            + (entry.getIpv4() != null
                                                    ? " [" + entry.getIpv4() + "]"
                                                    : "");
                                    var element = new Button(text);
                                    element.getStyleClass().add("flat");
                                    element.setOnAction(actionEvent -> {
                                        // Picking an entry writes its MAC into the shared
                                        // property, which updates the text field, and closes the
                                        // popover.
                                        macProperty.setValue(entry.getMac());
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
                                var label = new Label(AppI18n.get("networkInterfacesNone"));
                                label.setPadding(new Insets(10));
                                popover.setContentNode(label);
                            }

                            // The popover is anchored to the first child of the button's parent,
                            // and the group is built with the text field first.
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

/*
 * Shows a dialog as its own application-modal Stage. Buttons and extra bar regions are kept in one
 * list in insertion order, and createStage turns them into fresh nodes on every show. show and
 * close run their work on the FX thread. showAndWait either blocks in the Stage's own loop or,
 * from another thread, waits on a latch released when the stage hides. Escape and the window close
 * control pass through persistent, requireCloseButtonForClose and hideAction.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;

/**
 * A modal dialog with a title, a content region and a bar of buttons.
 * Titles and button texts are given as translation keys.
 */
@Getter
public class ModalOverlay {

    private final String titleKey;
    private final BaseRegionBuilder<?, ?> content;
    private final LabelGraphic graphic;
    /**
     * Set only by the observable factories. When non-null it takes precedence over titleKey.
     */
    private ObservableValue<String> title;
    /**
     * Holds ModalButton or BaseRegionBuilder entries. Entries of any other type produce no node.
     */
    private final List<Object> buttons = new ArrayList<>();

    /**
     * A persistent overlay can't be dismissed with escape or the window controls, only with its buttons.
     */
    private boolean persistent;

    @Setter
    private boolean requireCloseButtonForClose;

    @Setter
    private Runnable hideAction;

    /**
     * stage is replaced on each show. closedLatch is set only while a thread other than the FX
     * thread waits in showAndWait.
     */
    private Stage stage;
    private CountDownLatch closedLatch;

    private ModalOverlay(String titleKey, BaseRegionBuilder<?, ?> content, LabelGraphic graphic) {
        this.titleKey = titleKey;
        this.content = content;
        this.graphic = graphic;
        // Content that extends ModalOverlayContentComp gets a reference back to this overlay.
        if (content instanceof ModalOverlayContentComp c) {
            c.setModalOverlay(this);
        }
    }

    public static ModalOverlay of(BaseRegionBuilder<?, ?> content) {
        // The cast picks the String overload, because a bare null would be ambiguous with the
        // ObservableValue overload.
        return of((String) null, content, null);
    }

    public static ModalOverlay of(String titleKey, BaseRegionBuilder<?, ?> content) {
        return of(titleKey, content, null);
    }

    public static ModalOverlay of(String titleKey, BaseRegionBuilder<?, ?> content, LabelGraphic graphic) {
        return new ModalOverlay(titleKey, content, graphic);
    }

    public static ModalOverlay of(ObservableValue<String> title, BaseRegionBuilder<?, ?> content) {
        return of(title, content, null);
    }

    public static ModalOverlay of(ObservableValue<String> title, BaseRegionBuilder<?, ?> content, LabelGraphic graphic) {
        var overlay = new ModalOverlay(null, content, graphic);
        overlay.title = title;
        return overlay;
    }

    /**
     * Lets the overlay be hidden instead of closed. The entry is put in the queue of the layout model, from where the
     * dialog can be brought back.
     */
    public ModalOverlay hideable(AppLayoutModel.QueueEntry entry) {
        // Replaces any earlier hide action. Hiding first queues the entry in the layout model and
        // then closes the stage.
        this.hideAction = () -> {
            AppLayoutModel.get().getQueueEntries().add(entry);
            close();
        };
        return this;
    }

    public ModalButton addButton(ModalButton button) {
        buttons.add(button);
        return button;
    }

    public void addButtonBarComp(BaseRegionBuilder<?, ?> comp) {
        buttons.add(comp);
    }

    public ModalOverlay persist() {
        this.persistent = true;
        return this;
    }

    public boolean isShowing() {
        return stage != null && stage.isShowing();
    }

    public void show() {
        PlatformThread.runLaterIfNeeded(() -> {
            // The check runs inside the FX-thread task, so two quick calls cannot open two stages.
            if (isShowing()) {
                return;
            }
            stage = createStage();
            stage.show();
        });
    }

    public void showAndWait() {
        if (Platform.isFxApplicationThread()) {
            if (isShowing()) {
                return;
            }
            stage = createStage();
            // Stage.showAndWait returns once the stage is hidden.
            stage.showAndWait();
            return;
        }

        var latch = new CountDownLatch(1);
        // The latch is stored before show, so the onHidden handler of the new stage finds it. If
        // the overlay is already showing, show does nothing and the caller waits until the current
        // stage hides.
        closedLatch = latch;
        show();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns without waiting for the
            // close.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes the overlay for good.
     */
    public void close() {
        PlatformThread.runLaterIfNeeded(() -> {
            // Does nothing if the overlay was never shown. Closing fires the onHidden handler.
            if (stage != null) {
                stage.close();
            }
        });
    }

    /**
     * Requests the overlay to be hidden. A hide action takes over the hiding if one is set.
     */
    public void hide() {
        if (hideAction != null) {
            // With a hide action set, hiding is fully delegated to it, and close is only reached
            // if that action calls it.
            hideAction.run();
            return;
        }
        close();
    }

    private ObservableValue<String> getEffectiveTitle() {
        if (title != null) {
            return title;
        }

        return titleKey != null ? AppI18n.observable(titleKey) : null;
    }

    private Stage createStage() {
        var s = new Stage();
        s.initModality(Modality.APPLICATION_MODAL);
        // Overlays belong to the hub window, so that closing one overlay leaves those it opened
        var main = AppMainWindow.get();
        if (main != null && main.getStage().isShowing()) {
            s.initOwner(main.getStage());
        } else {
            Window.getWindows().stream()
                    .filter(w -> w.isFocused() && w != s)
                    .findFirst()
                    .ifPresent(s::initOwner);
        }
        var effectiveTitle = getEffectiveTitle();
        if (effectiveTitle != null) {
            s.titleProperty().bind(PlatformThread.sync(effectiveTitle));
        }

        var region = content.build();
        // The content takes all extra vertical space, which keeps the button bar at the bottom.
        VBox.setVgrow(region, Priority.ALWAYS);

        var bar = new HBox();
        bar.getStyleClass().add("button-bar");
        bar.setSpacing(8);
        bar.setAlignment(Pos.CENTER_RIGHT);
        for (var entry : buttons) {
            if (entry instanceof ModalButton mb) {
                bar.getChildren().add(createButton(mb, s));
            } else if (entry instanceof BaseRegionBuilder<?, ?> comp) {
                bar.getChildren().add(comp.build());
            }
        }

        var layout = new VBox();
        layout.getStyleClass().add("modal-overlay");
        layout.setSpacing(15);
        layout.setPadding(new Insets(15));
        if (effectiveTitle != null) {
            var title = new Label();
            title.textProperty().bind(PlatformThread.sync(effectiveTitle));
            title.getStyleClass().add("title");
            if (graphic != null) {
                Node g = graphic.createGraphicNode();
                title.setGraphic(g);
            }
            layout.getChildren().add(title);
        }
        layout.getChildren().add(region);
        // The button bar is only added when it has at least one entry.
        if (!bar.getChildren().isEmpty()) {
            layout.getChildren().add(bar);
        }

        var scene = new Scene(layout);
        scene.setOnKeyPressed(e -> {
            // Escape goes through hide, so with a hide action set the overlay is hidden that way
            // rather than closed.
            if (e.getCode() == KeyCode.ESCAPE && !persistent && !requireCloseButtonForClose) {
                hide();
                e.consume();
            }
        });
        s.setScene(scene);
        s.setOnCloseRequest(e -> {
            // Pressing the window's close control is ignored when either flag is set. With a hide
            // action, the close is cancelled and the action runs instead; otherwise the stage
            // closes normally.
            if (persistent || requireCloseButtonForClose) {
                e.consume();
                return;
            }
            if (hideAction != null) {
                e.consume();
                hideAction.run();
            }
        });
        s.setOnHidden(e -> {
            // Runs on every path that hides the stage, whether a button, close() or the window
            // control. The content is notified first, and then a waiting thread is released. The
            // field is cleared before the countdown, so a later showAndWait starts with a fresh
            // latch.
            if (content instanceof ModalOverlayContentComp c) {
                c.onClose();
            }
            var latch = closedLatch;
            if (latch != null) {
                closedLatch = null;
                latch.countDown();
            }
        });
        return s;
    }

    private Button createButton(ModalButton mb, Stage s) {
        var b = new Button(RegionDescriptor.translate(mb.getKey()));
        b.setDefaultButton(mb.isDefaultButton());
        if (mb.isDefaultButton()) {
            b.getStyleClass().add("accent");
        }
        b.setOnAction(e -> {
            // The action runs before the close. A close button closes the stage directly, without
            // going through hideAction or the persistent flag.
            if (mb.getAction() != null) {
                mb.getAction().run();
            }
            if (mb.isClose()) {
                s.close();
            }
            e.consume();
        });
        // Customizers run last, so they can override the text, graphic, default flag or handler
        // set above.
        if (mb.getAugment() != null) {
            mb.getAugment().accept(b);
        }
        return b;
    }
}

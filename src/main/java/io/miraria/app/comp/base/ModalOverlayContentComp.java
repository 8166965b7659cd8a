package io.miraria.app.comp.base;

import io.miraria.app.comp.SimpleRegionBuilder;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The content of a modal overlay that can access the overlay it is shown in.
 */
public abstract class ModalOverlayContentComp extends SimpleRegionBuilder {

    private final ObjectProperty<ModalOverlay> modalOverlay = new SimpleObjectProperty<>();

    protected ModalOverlay getModalOverlay() {
        return modalOverlay.get();
    }

    void setModalOverlay(ModalOverlay overlay) {
        this.modalOverlay.set(overlay);
    }

    protected void onClose() {}
}

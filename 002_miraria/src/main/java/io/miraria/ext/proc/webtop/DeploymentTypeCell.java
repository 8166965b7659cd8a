/*
 * A combo box cell that shows a deployment type's translated name with its 16-pixel icon.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.platform.LabelGraphic;

import javafx.scene.control.ListCell;

final class DeploymentTypeCell extends ListCell<DeploymentType> {

    @Override
    protected void updateItem(DeploymentType item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells and null items both clear the text and graphic, so a reused cell never keeps
        // an earlier type's label or icon.
        if (!empty) {
            if (item != null) {
                var name = item.toTranslatedString().getValue();
                setText(name);
                setGraphic(new LabelGraphic.ImageGraphic(item.iconName(), 16).createGraphicNode());
            } else {
                setText(null);
                setGraphic(null);
            }
        } else {
            setText(null);
            setGraphic(null);
        }
    }
}

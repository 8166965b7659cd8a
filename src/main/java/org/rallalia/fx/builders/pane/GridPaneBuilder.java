package org.rallalia.fx.builders.pane;

import javafx.scene.layout.GridPane;

import org.rallalia.fx.builders.common.AbstractRegionBuilder;
import org.rallalia.fx.builders.internal.Builders;

/**
 * Builder for {@link GridPane} instances.
 */
public final class GridPaneBuilder extends AbstractRegionBuilder<GridPane, GridPaneBuilder> {

    public GridPaneBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the horizontal and vertical gaps between cells.
     *
     * @param hgap The horizontal gap.
     * @param vgap The vertical gap.
     * @return This instance for chaining.
     */
    public GridPaneBuilder gaps(double hgap, double vgap) {
        return apply(c -> {
            c.setHgap(hgap);
            c.setVgap(vgap);
        });
    }

    /**
     * Adds a row below the rows added before, one node per column.
     *
     * @param nodes The nodes of the row.
     * @return This instance for chaining.
     */
    public GridPaneBuilder row(Object... nodes) {
        return apply(c -> c.addRow(c.getRowCount(), Builders.toNodes(nodes)));
    }

    @Override
    public GridPane build() {
        return initialize(new GridPane());
    }
}

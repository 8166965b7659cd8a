package org.rallalia.fx.builders.pane;

import javafx.scene.Group;

import org.rallalia.fx.builders.common.AbstractNodeBuilder;
import org.rallalia.fx.builders.internal.Builders;

/**
 * Builder for {@link Group} instances.
 */
public final class GroupBuilder extends AbstractNodeBuilder<Group, GroupBuilder> {

    public GroupBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the content.
     *
     * @param nodes The nodes to add.
     * @return The built control.
     */
    public Group nodes(Object... nodes) {
        return initialize(new Group(Builders.toNodes(nodes)));
    }

    @Override
    public Group build() {
        return initialize(new Group());
    }
}

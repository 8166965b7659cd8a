/*
 * Represents a user choice to allow the kex method named in the description; handle does nothing
 * but set the shared accepted flag and report the event handled.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class AddUnsupportedKexMethodAction implements ErrorAction {

    private String typeName;

    private AtomicBoolean accepted;

    /**
     * The flag is stored by reference, so setting it later is visible to whoever created it.
     */
    AddUnsupportedKexMethodAction(String typeName, AtomicBoolean accepted) {
        this.typeName = typeName;
        this.accepted = accepted;
    }

    @Override
    public final String getName() {
        return AppI18n.get("addUnsupportedKexMethod");
    }

    @Override
    public final String getDescription() {
        return AppI18n.get("addUnsupportedKexMethodDescription", typeName);
    }

    @Override
    public final boolean handle(ErrorEvent event) {
        this.accepted.set(true);
        return true;
    }
}

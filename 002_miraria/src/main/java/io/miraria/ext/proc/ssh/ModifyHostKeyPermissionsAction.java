/*
 * Error action whose localized text offers changing host key permissions; it changes no files
 * itself, as handling only sets the shared accepted flag to true and reports the event handled.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class ModifyHostKeyPermissionsAction implements ErrorAction {

    private AtomicBoolean accepted;

    ModifyHostKeyPermissionsAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public final String getName() {
        return AppI18n.get("modifyHostKeyPermissions");
    }

    @Override
    public final String getDescription() {
        // The description takes no arguments, so its text is the same for every host.
        return AppI18n.get("modifyHostKeyPermissionsDescription");
    }

    @Override
    public final boolean handle(ErrorEvent event) {
        this.accepted.set(true);
        return true;
    }
}

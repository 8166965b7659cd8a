/*
 * Error action whose handling sets a shared AtomicBoolean to true, recording that the user chose
 * to add an unsupported host key type. Its name and description come from localized strings.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class AddUnsupportedHostKeyTypeAction implements ErrorAction {

    private AtomicBoolean accepted;

    AddUnsupportedHostKeyTypeAction(AtomicBoolean ab) {
        this.accepted = ab;
    }

    @Override
    public final String getName() {
        return AppI18n.get("addUnsupportedHostKeyType");
    }

    @Override
    public final String getDescription() {
        return AppI18n.get("addUnsupportedHostKeyTypeDescription");
    }

    @Override
    public final boolean handle(ErrorEvent event) {
        // This changes the constructor's flag object itself, which is visible to whoever holds it.
        // The method then always returns true.
        accepted.set(true);
        return true;
    }
}

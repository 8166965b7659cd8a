/*
 * Error action offered when a MAC type is not supported; choosing it sets the shared
 * AtomicBoolean, and its description fills the unsupported MAC type into the localized text.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.concurrent.atomic.AtomicBoolean;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class ShellControls$6 implements ErrorAction {
    private final String macType;
    private final AtomicBoolean handled;

    @Override
    public String getName() {
        return AppI18n.get("addUnsupportedMacType");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("addUnsupportedMacTypeDescription", macType);
    }

    @Override
    public boolean handle(ErrorEvent event) {
        // Sets the flag that the caller later reads to decide whether to go on.
        handled.set(true);
        return true;
    }
}

/*
 * Error action offering to refresh openpubkey; it runs no refresh itself, as handling only sets
 * the caller-supplied accepted flag to true and reports the event handled.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class RefreshOpenpubkeyAction implements ErrorAction {

    private AtomicBoolean accepted;

    RefreshOpenpubkeyAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public final String getName() {
        // Name and description are looked up on every call, so nothing is cached here.
        return AppI18n.get("refreshOpenpubkey");
    }

    @Override
    public final String getDescription() {
        return AppI18n.get("refreshOpenpubkeyDescription");
    }

    @Override
    public final boolean handle(ErrorEvent event) {
        this.accepted.set(true);
        return true;
    }
}

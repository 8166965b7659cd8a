/*
 * Error action whose localized name and description offer deleting the known hosts; it deletes
 * nothing itself, only setting the shared accepted flag to true and reporting the event handled.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class DeleteKnownHostsAction implements ErrorAction {

    private AtomicBoolean accepted;

    DeleteKnownHostsAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public final String getName() {
        return AppI18n.get("deleteKnownHosts");
    }

    @Override
    public final String getDescription() {
        return AppI18n.get("deleteKnownHostsDescription");
    }

    @Override
    public final boolean handle(ErrorEvent event) {
        this.accepted.set(true);
        return true;
    }
}

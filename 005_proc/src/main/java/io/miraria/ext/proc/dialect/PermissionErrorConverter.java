/*
 * Marks a process error as expected when its text contains one of four phrases: two about denied
 * permissions, one about a read-only file system and one about a full device. The matching itself
 * is done by the error event factory.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessExceptionConverter;

final class PermissionErrorConverter implements ProcessExceptionConverter {

    @Override
    public Throwable convert(Throwable t) {
        return ErrorEventFactory.expectedIfContains(
                t,
                "permission denied",
                "operation not permitted",
                "read-only file system",
                "No space left on device"
        );
    }
}

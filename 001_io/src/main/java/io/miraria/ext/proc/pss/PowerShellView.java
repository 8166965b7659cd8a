/*
 * Writes a stream to a file in a PowerShell session by copying it into the session's file system
 * output, which uploads on close.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.FilePath;

import java.io.IOException;
import java.io.InputStream;

public final class PowerShellView extends ShellView {

    public PowerShellView(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    public void writeStreamFile(FilePath toWriteTo, InputStream in, long contentSize) throws IOException {
        var fileSystem = new PowerShellFileSystem(shellControl);
        // Limits reading to contentSize bytes, so extra data in the source is not written.
        var fylessIn = new FixedSizeInputStream(in, contentSize);
        // Closing the output in try-with-resources is what starts the upload into the session.
        try (var out = fileSystem.openOutput(toWriteTo, contentSize)) {
            fylessIn.transferTo(out);
        }
    }
}

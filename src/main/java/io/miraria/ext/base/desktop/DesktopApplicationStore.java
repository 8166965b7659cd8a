/*
 * Stores an application to start on a desktop connection: a reference to that connection, the
 * program path and an optional argument string. The checks and the dependency list are built
 * around the desktop reference. getFullCommand turns the path and arguments into a command.
 */
package io.miraria.ext.base.desktop;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("desktopApplication")
@Builder(toBuilder = true)
@Jacksonized
@Value
public class DesktopApplicationStore implements DataStore {

    DataStoreEntryRef<DesktopBaseStore> desktop;
    String path;
    String arguments;

    @Override
    public void checkComplete() throws Throwable {
        if (desktop == null) {
            throw new ValidationException("Desktop connection is not set");
        }
        desktop.checkComplete();
        if (path == null || path.isBlank()) {
            throw new ValidationException("Application path is not set");
        }
        if (!desktop.getStore().supportsDesktopAccess()) {
            throw new ValidationException("Desktop connection does not support desktop access");
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return desktop != null ? List.of(desktop) : List.of();
    }

    public CommandBuilder getFullCommand() {
        var builder = CommandBuilder.of().addFile(path);
        // The argument string goes to add as one piece and is not split here.
        if (arguments != null && !arguments.isBlank()) {
            builder.add(arguments);
        }
        return builder;
    }
}

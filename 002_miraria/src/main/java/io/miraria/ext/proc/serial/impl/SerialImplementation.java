/*
 * Base type for the tools that open a serial session, stored polymorphically as JSON under a
 * "type" property. Callers run checkAvailable against a shell, then toCommand to get the command
 * to execute. Subclasses share elevationFunction to decide when that command needs elevated
 * rights. getChoice builds the list offered in the creation dialog for a given host.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.miraria.app.core.AppI18n;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.OsType;
import io.miraria.ext.proc.serial.SerialStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import lombok.EqualsAndHashCode;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(PuttyImpl.class),
    @JsonSubTypes.Type(TtyImpl.class),
    @JsonSubTypes.Type(ScreenImpl.class),
    @JsonSubTypes.Type(CuImpl.class)
})
@EqualsAndHashCode
public abstract class SerialImplementation {

    public abstract String getName();

    public void checkComplete() {
        // NOOP
    }

    public abstract void checkAvailable(SerialStore store, ShellControl sc);

    public abstract CommandControl toCommand(SerialStore store, ShellControl sc);

    protected ElevationFunction elevationFunction(SerialStore store, String name) {
        return ElevationFunction.of(
                name,
                c -> {
                    var fp = store.getFormattedSerialPort(c);
                    // Windows never needs elevation here. Elsewhere the port must pass both test
                    // -r and test -w, and the write test runs only if the read test passed.
                    var sufficient = c.getOsType() == OsType.WINDOWS
                            || (c.command(CommandBuilder.of().add("test", "-r").addFile(fp))
                                            .executeAndCheck()
                                    && c.command(
                                                    CommandBuilder.of().add("test", "-w").addFile(fp))
                                            .executeAndCheck());
                    // Elevation is required when the current user lacks read or write access to the port
                    return !sufficient;
                });
    }

    public static Map<SerialImplementation, ObservableValue<String>> getChoice(DataStoreEntryRef<?> host) {
        // A null host, or a host whose persisted state is not a SystemState, leaves hostOs null,
        // which is treated like any non-Windows OS.
        var type = host != null ? host.get().getStorePersistentState() : null;
        var hostOs = type instanceof SystemState s ? s.getOsType() : null;
        var choices = new LinkedHashMap<SerialImplementation, ObservableValue<String>>();
        // plink is offered for every host, and screen is added only for non-Windows or unknown
        // hosts. Insertion order fixes the order shown in the choice box.
        choices.put(
                new PuttyImpl(),
                AppI18n.observable("putty"));
        if (hostOs != OsType.WINDOWS) {
            choices.put(
                    new ScreenImpl(),
                    AppI18n.observable("screen"));
        }
        return choices;
    }
}

/*
 * Base type for the terminal tools that open a serial port. Jackson stores the concrete subtype
 * under a "type" property using each subclass's JsonTypeName, so those names are what saved stores
 * refer to. Subclasses provide a name, an availability check on the host shell, and the command to
 * run; the elevation rule is shared here.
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
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import lombok.EqualsAndHashCode;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = PlinkImplementation.class),
    @JsonSubTypes.Type(value = MinicomImplementation.class),
    @JsonSubTypes.Type(value = ScreenImplementation.class),
    @JsonSubTypes.Type(value = SocatImplementation.class)
})
@EqualsAndHashCode
public abstract class SerialImplementation {

    // Offers plink and, unless the host is known to be Windows, screen. If the host is null or has
    // no SystemState, os stays null and both are offered. LinkedHashMap keeps plink listed first.
    // With no fields, instances compare equal by class, so a stored implementation matches the
    // fresh key created here.
    public static Map<SerialImplementation, ObservableValue<String>> getChoice(DataStoreEntryRef<?> p) {
        OsType.Any os = null;
        if (p != null && p.get().getStorePersistentState() instanceof SystemState ps) {
            os = ps.getOsType();
        }

        var map = new LinkedHashMap<SerialImplementation, ObservableValue<String>>();
        map.put(new PlinkImplementation(), AppI18n.observable("putty"));
        if (os != OsType.WINDOWS) {
            map.put(new ScreenImplementation(), AppI18n.observable("screen"));
        }
        return map;
    }

    // Does nothing by default; subclasses may override it.
    public void checkComplete() {}

    public abstract String getName();

    public abstract void checkAvailable(SerialStore s, ShellControl parent);

    public abstract CommandControl toCommand(SerialStore s, ShellControl parent);

    // The function returns true, which requests elevation, when the port is not both readable and
    // writable. On Windows it always returns false. The write test runs only if the read test
    // passed.
    protected ElevationFunction elevationFunction(SerialStore s, String tool) {
        return ElevationFunction.of(
                tool,
                sub -> {
                    var port = s.getFormattedSerialPort(sub);
                    var canRead = sub.getOsType() == OsType.WINDOWS
                            || (sub.command(CommandBuilder.of().add("test", "-r").addFile(port))
                                            .executeAndCheck()
                                    && sub.command(CommandBuilder.of().add("test", "-w").addFile(port))
                                            .executeAndCheck());
                    return !canRead;
                });
    }
}

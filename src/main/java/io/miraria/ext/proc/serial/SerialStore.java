package io.miraria.ext.proc.serial;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A serial line attached to a host, opened in a terminal by one of the serial programs with the line's settings.
 */
@JsonTypeName("serial")
@Builder(toBuilder = true)
@Jacksonized
@Value
public class SerialStore implements DataStore {

    DataStoreEntryRef<DataStore> host;
    String serialPort;
    Integer baudRate;
    Integer dataBits;
    Integer stopBits;
    Parity parity;
    FlowControl flowControlWindow;
    SerialImplementation implementation;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.notEmpty(serialPort);
        Validators.nonNull(baudRate);
        Validators.nonNull(dataBits);
        Validators.nonNull(stopBits);
        Validators.nonNull(parity);
        Validators.nonNull(flowControlWindow);
        Validators.nonNull(implementation);
        implementation.checkComplete();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return host != null ? List.of(host) : List.of();
    }

    /**
     * The port as the host's programs take it: a bare name on a Unix system is a device of /dev.
     */
    public String getFormattedSerialPort(ShellControl sc) {
        if (sc.getOsType() == OsType.WINDOWS || serialPort.startsWith("/")) {
            return serialPort;
        }
        return "/dev/" + serialPort;
    }
}

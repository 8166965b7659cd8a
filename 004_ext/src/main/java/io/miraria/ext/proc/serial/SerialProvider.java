/*
 * Registers the store type for serial port connections opened on a chosen host. A launch gets or
 * starts the host's session, checks that the chosen serial implementation is available there,
 * turns the store into a command and opens it in a terminal for the entry. The host also supplies
 * the display name prefix and the display parent. The dialog edits the host, port name,
 * implementation and line settings in separate properties, and its bound supplier builds a new
 * store from them. Defaults use the local machine at 9600 baud, 8 data bits, 1 stop bit, no parity
 * and no flow control.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.IntComboFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.proc.serial.impl.SerialCommand;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SerialProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERIAL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // Unlike the RDP providers, the store is taken straight from getStore without
            // asNeeded.
            var store = entry.<SerialStore>getStore();
            var sc = store.getHost().getStore().getOrStartSession();
            // Availability is checked before the command is built; an exception here propagates
            // out of the runnable, so no terminal is opened.
            store.getImplementation().checkAvailable(store, sc);
            var c = store.getImplementation().toCommand(store, sc);
            // The entry is passed to the terminal launch together with the command built for this
            // host session.
            TerminalLaunch.builder().entry(entry).command(c).launch();
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var store = entry.<SerialStore>getStore();
        // Example: a host displayed as "lab-host" and an entry named "ttyUSB0" give "lab-host
        // (ttyUSB0)".
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get()) + " (" + entry.getName() + ")";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The state is fixed at SUCCESS and never updated, so the port is not probed for display.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public boolean canConnectDuringCreation() {
        return true;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.SERIAL;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var serial = store.<SerialStore>getStore();
        // The host entry is always the parent, with no local fallback, which relies on the dialog
        // requiring a host.
        return serial.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        // The cast assumes a SerialStore, and every field is copied into its own property for
        // editing.
        var store2 = ((SerialStore) property.getValue());
        var host = new SimpleObjectProperty<>(store2.getHost());
        var serialPort = new SimpleObjectProperty<String>(store2.getSerialPort());
        var baudRate = new SimpleObjectProperty<Integer>(store2.getBaudRate());
        var dataBits = new SimpleObjectProperty<Integer>(store2.getDataBits());
        var stopBits = new SimpleObjectProperty<Integer>(store2.getStopBits());
        var parity = new SimpleObjectProperty<Parity>(store2.getParity());
        // Flow control is read from getFlowControlWindow and written back through
        // flowControlWindow in the supplier.
        var flowControl = new SimpleObjectProperty<FlowControl>(store2.getFlowControlWindow());
        var impl = new SimpleObjectProperty<>(store2.getImplementation());

        return new OptionsBuilder()
                .nameAndDescription("serialHost")
                .addComp(
                        StoreChoiceComp.host(
                                host, StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .nameAndDescription("serialPort")
                .documentationLink(DocumentationLink.SERIAL_PORTS)
                .addString(serialPort)
                .nonNull()
                .nameAndDescription("serialImplementation")
                .documentationLink(DocumentationLink.SERIAL_IMPLEMENTATION)
                .addComp(
                        new ChoiceComp<>(impl, SerialCommand.getChoice(), false)
                                .maxWidth(20000),
                        impl)
                .nonNull()
                .nameAndDescription("serialPortConfiguration")
                .sub(
                        new OptionsBuilder()
                                .name("baudRate")
                                .addComp(
                                        new IntComboFieldComp(
                                                baudRate,
                                                List.of(
                                                        50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800,
                                                        9600, 19200, 38400, 57600, 115200),
                                                false),
                                        baudRate)
                                .nonNull()
                                .name("dataBits")
                                .addComp(
                                        new IntComboFieldComp(dataBits, List.of(5, 6, 7, 8), false),
                                        dataBits)
                                .nonNull()
                                .name("stopBits")
                                .addComp(
                                        new IntComboFieldComp(stopBits, List.of(1, 2), false),
                                        stopBits)
                                .nonNull()
                                .name("parity")
                                .addComp(
                                        new ChoiceComp<>(parity, Parity.getChoice(), false)
                                                .maxWidth(20000),
                                        parity)
                                .nonNull()
                                .name("flowControlWindow")
                                .addComp(
                                        new ChoiceComp<>(flowControl, FlowControl.getChoice(), false)
                                                .maxWidth(20000),
                                        flowControl)
                                .nonNull())
                .bind(
                        () -> {
                            // The supplier passes every property through unchanged, so validation
                            // comes only from the nonNull checks above.
                            return SerialStore.builder()
                                    .host(host.get())
                                    .serialPort(serialPort.get())
                                    .baudRate(baudRate.get())
                                    .dataBits(dataBits.get())
                                    .stopBits(stopBits.get())
                                    .parity(parity.get())
                                    .flowControlWindow(flowControl.get())
                                    .implementation(impl.get())
                                    .build();
                        },
                        property)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var ss = wrapper.getEntry().<SerialStore>getStore();
        // Example: port "COM3" at 115200 gives "COM3 @ 115200 baud"; a null port or rate is
        // concatenated as the text "null".
        return ss.getSerialPort() + " @ " + ss.getBaudRate() + " baud";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:serial_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The defaults leave the port name and implementation unset, so the user must fill both
        // before the required checks pass.
        return SerialStore.builder()
                .host(DataStorage.get().local().ref())
                .baudRate(9600)
                .dataBits(8)
                .stopBits(1)
                .flowControlWindow(FlowControl.NONE)
                .parity(Parity.NONE)
                .build();
    }

    @Override
    public String getId() {
        return "serial";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SerialStore.class);
    }
}

/*
 * Registers serial-port connections: it supplies the editing dialog, the default values, the
 * labels and the terminal launch for a SerialStore. The dialog copies each store field into its
 * own JavaFX property, and bind is given a supplier that assembles a new SerialStore from those
 * properties for the shared store property. Launching runs in a fixed order: start the host
 * session, run the chosen implementation's availability check, build its command, then open a
 * terminal. The host property drives the list of implementation choices, so picking a different
 * host refreshes which tools are offered.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.IntComboFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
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
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class SerialStoreProvider implements DataStoreProvider {

    @Override
    public boolean showProviderChoice() {
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERIAL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // All work is deferred until the returned runnable runs, so no host session is opened just
        // by asking for the launch action.
        return () -> {
            SerialStore s = (SerialStore) entry.getStore();
            // The host shell is started if needed; the availability check and the command are both
            // built against this same session.
            var parent = s.getHost().getStore().getOrStartSession();
            // The check runs before the command is built, so a missing tool such as stty, screen
            // or plink fails with its own error before any terminal is opened.
            s.getImplementation().checkAvailable(s, parent);
            var command = s.getImplementation().toCommand(s, parent);

            TerminalLaunch.builder().entry(entry).command(command).launch();
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        SerialStore s = (SerialStore) entry.getStore();
        // Example: a host shown as "local" and an entry named "COM3" give "local (COM3)".
        return DataStorage.get().getStoreEntryDisplayName(s.getHost().get()) + " (" + entry.getName() + ")";
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state is always reported as SUCCESS; the port itself is never probed here.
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
        SerialStore s = (SerialStore) store.getStore();
        // The entry is shown beneath its host's entry rather than on its own.
        return s.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var comp = (SerialStore) store.getValue();

        // Edits go only to these properties; the original store is not changed, and a new store is
        // assembled from them in the bind supplier.
        var host = new SimpleObjectProperty<>(comp.getHost());
        var serialPort = new SimpleObjectProperty<>(comp.getSerialPort());
        var baudRate = new SimpleObjectProperty<>(comp.getBaudRate());
        var dataBits = new SimpleObjectProperty<>(comp.getDataBits());
        var stopBits = new SimpleObjectProperty<>(comp.getStopBits());
        var parity = new SimpleObjectProperty<>(comp.getParity());
        var flow = new SimpleObjectProperty<>(comp.getFlowControlWindow());
        var impl = new SimpleObjectProperty<>(comp.getImplementation());
        // The map starts unset and is filled by the host subscription below, which pairs each
        // offered implementation with its translated label.
        var implChoices = new SimpleObjectProperty<Map<SerialImplementation, ObservableValue<String>>>();
        // JavaFX subscribe runs the callback once with the current host and again on every change,
        // so the choices exist for the initial host too; getChoice accepts a null host.
        host.subscribe(parent -> {
            implChoices.set(SerialImplementation.getChoice(parent));
        });
        return new OptionsBuilder()
                .nameAndDescription("serialHost")
                .addComp(new StoreChoiceComp<>(entry, host, ShellStore.class, null, StoreViewState.get().getAllConnectionsCategory()), host)
                .nonNull()
                .nameAndDescription("serialPort")
                .documentationLink(DocumentationLink.SERIAL_PORTS)
                .addString(serialPort)
                .nonNull()
                .nameAndDescription("serialImplementation")
                .documentationLink(DocumentationLink.SERIAL_IMPLEMENTATION)
                .addComp(new ChoiceComp<>(impl, implChoices, false).maxWidth(20000), impl)
                .nonNull()
                .nameAndDescription("serialPortConfiguration")
                .sub(new OptionsBuilder()
                        .name("baudRate")
                        .addComp(new IntComboFieldComp(baudRate, List.of(50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600, 19200, 38400, 57600, 115200), false), baudRate)
                        .nonNull()
                        .name("dataBits")
                        .addComp(new IntComboFieldComp(dataBits, List.of(5, 6, 7, 8), false), dataBits)
                        .nonNull()
                        .name("stopBits")
                        .addComp(new IntComboFieldComp(stopBits, List.of(1, 2), false), stopBits)
                        .nonNull()
                        .name("parity")
                        .addComp(new ChoiceComp<>(parity, Parity.labels(), false).maxWidth(20000), parity)
                        .nonNull()
                        .name("flowControlWindow")
                        .addComp(
                                new ChoiceComp<>(flow, FlowControl.labels(), false).maxWidth(20000), flow)
                        .nonNull())
                .bind(
                        () -> {
                            // Each call builds a fresh store from the current property values; the
                            // nonNull markers above require a host, port, implementation and every
                            // port setting to be filled in.
                            return SerialStore.builder()
                                    .host(host.get())
                                    .serialPort(serialPort.get())
                                    .baudRate(baudRate.get())
                                    .dataBits(dataBits.get())
                                    .stopBits(stopBits.get())
                                    .parity(parity.get())
                                    .flowControlWindow(flow.get())
                                    .implementation(impl.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        SerialStore s = (SerialStore) w.getEntry().getStore();
        // Uses the raw port as entered, not the formatted one. Example: plink on COM3 at 115200
        // gives "plink COM3 @ 115200 baud".
        return s.getImplementation().getName() + " " + s.getSerialPort() + " @ "
                + s.getBaudRate() + " baud";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:serial_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Defaults to the local machine at 9600 baud, 8 data bits, no parity, 1 stop bit and no
        // flow control. No port or implementation is set, so the dialog's nonNull checks make the
        // user choose both.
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

/*
 * Registers serial connections with the app. It names the store type, builds the creation dialog,
 * renders badges and display names, supplies defaults and launches a terminal session. The dialog
 * copies each SerialStore field into its own property, and a bind step builds a fresh SerialStore
 * from all of them into the caller's store property. Launching resolves a shell on the chosen
 * host, asks the store's SerialImplementation to verify its tool and produce a command, then hands
 * that command to a terminal launch.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.IntComboFieldComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class SerialStoreProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "serial";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SerialStore.class);
    }

    /**
     * Nests the entry under its host in the hub. When the host is absent or is the local machine,
     * null is returned and the entry is not nested.
     */
    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        var ss = (SerialStore) store.getStore();
        return ss.getHost() != null && !DataStorage.get().local().equals(ss.getHost().get())
                ? ss.getHost()
                : null;
    }

    @Override
    public boolean showProviderChoice() {
        // Serial is the only store class this provider handles, so the creation flow does not
        // offer a provider choice.
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERIAL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // The returned runnable does all of its work when run, not when launch is called.
        return () -> {
            var ss = (SerialStore) store.getStore();
            // If the host's store is a ShellStore, its session is reused or started; any other
            // host store falls back to the local shell.
            var shell =
                    ss.getHost().getStore() instanceof ShellStore st ? st.getOrStartSession() : LocalShell.getShell();
            // Availability is checked before the command is built, so a missing tool raises an
            // error before a terminal opens.
            ss.getImplementation().checkAvailable(ss, shell);
            var cmd = ss.getImplementation().toCommand(ss, shell);
            TerminalLaunch.builder().entry(store).command(cmd).launch();
        };
    }

    @Override
    public String displayName(DataStoreEntry store) {
        var ss = (SerialStore) store.getStore();
        var parentName = DataStorage.get().getStoreEntryDisplayName(ss.getHost().get());
        // Shows host and entry together: a host display name "lab-pc" and an entry name "ttyUSB0"
        // give "lab-pc (ttyUSB0)".
        return parentName + " (" + store.getName() + ")";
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
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // Each field gets its own property, so the form edits copies and nothing reaches the store
        // until the bind supplier runs.
        var st = (SerialStore) store.getValue();
        var host = new SimpleObjectProperty<>(st.getHost());
        var serialPort = new SimpleObjectProperty<>(st.getSerialPort());
        var baudRate = new SimpleObjectProperty<>(st.getBaudRate());
        var dataBits = new SimpleObjectProperty<>(st.getDataBits());
        var stopBits = new SimpleObjectProperty<>(st.getStopBits());
        var parity = new SimpleObjectProperty<Parity>(st.getParity());
        var flowControlWindow = new SimpleObjectProperty<>(st.getFlowControlWindow());
        var implementation = new SimpleObjectProperty<SerialImplementation>(st.getImplementation());
        var implementationChoices = new SimpleObjectProperty<Map<SerialImplementation, ObservableValue<String>>>();
        // subscribe runs the callback at once with the current host and again on each change, so
        // the implementation choices always follow the selected host.
        host.subscribe(e -> {
            implementationChoices.set(SerialImplementation.getChoice(e));
        });
        // Host choices are limited to entries whose store is a ShellStore or an AbstractHostStore.
        // Every field is marked nonNull, and baud rate, data bits and stop bits offer the listed
        // preset values.
        return new OptionsBuilder()
                .nameAndDescription("serialHost")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                host,
                                DataStore.class,
                                p -> p.getStore() instanceof ShellStore || p.getStore() instanceof AbstractHostStore,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        host)
                .nonNull()
                .nameAndDescription("serialPort")
                .documentationLink(DocumentationLink.SERIAL_PORTS)
                .addString(serialPort)
                .nonNull()
                .nameAndDescription("serialImplementation")
                .documentationLink(DocumentationLink.SERIAL_IMPLEMENTATION)
                .addComp(
                        new ChoiceComp<SerialImplementation>(
                                        implementation, implementationChoices, false)
                                .maxWidth(20000),
                        implementation)
                .nonNull()
                .nameAndDescription("serialPortConfiguration")
                .sub(new OptionsBuilder()
                        .name("baudRate")
                        .addComp(
                                new IntComboFieldComp(
                                        baudRate,
                                        List.of(
                                                50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600,
                                                19200, 38400, 57600, 115200),
                                        false),
                                baudRate)
                        .nonNull()
                        .name("dataBits")
                        .addComp(new IntComboFieldComp(dataBits, List.of(5, 6, 7, 8), false), dataBits)
                        .nonNull()
                        .name("stopBits")
                        .addComp(new IntComboFieldComp(stopBits, List.of(1, 2), false), stopBits)
                        .nonNull()
                        .name("parity")
                        .addComp(
                                new ChoiceComp<Parity>(parity, Parity.localizedLabels(), false)
                                        .maxWidth(20000),
                                parity)
                        .nonNull()
                        .name("flowControlWindow")
                        .addComp(
                                new ChoiceComp<FlowControl>(
                                                flowControlWindow, FlowControl.localizedLabels(), false)
                                        .maxWidth(20000),
                                flowControlWindow)
                        .nonNull())
                .bind(
                        () -> {
                            // Builds a new SerialStore from the current property values each time
                            // the bind runs; the result goes into the store property passed to
                            // bind.
                            return SerialStore.builder()
                                    .host(host.get())
                                    .serialPort(serialPort.get())
                                    .baudRate(baudRate.get())
                                    .dataBits(dataBits.get())
                                    .stopBits(stopBits.get())
                                    .parity(parity.get())
                                    .flowControlWindow(flowControlWindow.get())
                                    .implementation(implementation.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        var s = (SerialStore) sec.getEntry().getStore();
        // Three badges: the port as the connection type, the rate such as "115200 baud", and the
        // implementation name such as "plink".
        return StoreEntryInformation.of(
                StoreEntryBadge.ofConnectionType(s.getSerialPort()),
                StoreEntryBadge.ofSetting(s.getBaudRate() + " baud"),
                StoreEntryBadge.ofSetting(s.getImplementation().getName()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:serial_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores target the local machine at 9600 baud with 8 data bits, no parity, 1 stop bit
        // and no flow control. Serial port and implementation stay unset until chosen in the
        // dialog, where both are marked nonNull.
        return SerialStore.builder()
                .host(DataStorage.get().local().ref())
                .baudRate(9600)
                .dataBits(8)
                .stopBits(1)
                .flowControlWindow(FlowControl.NONE)
                .parity(Parity.NONE)
                .build();
    }
}

/*
 * Supplies shared behavior for virtual machine store providers reached through a shell. It builds
 * their advanced connection options, turns persisted VM state into a status indicator, and turns
 * the same state into information text. Subclasses call buildOptions from their own option setup
 * and can pass a callback that adds extra advanced options. The status indicator and the messages
 * both read a VmState from the entry's persistent state and check running, reachable and
 * connectable in that order, so an earlier failure hides later ones.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class VmStoreProvider implements ShellStoreProvider {

    /**
     * On a local Windows system, the X11 toggle gets a settings button beside it that opens the
     * "ssh" preferences category. On any other system the bare toggle is returned.
     */
    protected Comp<?> createToggleComp(BooleanProperty forwardX11) {
        var x11Comp = new ToggleSwitchComp(forwardX11, null, null);
        var comp = OsType.ofLocal() == OsType.WINDOWS
                ? new HorizontalComp(List.of(
                                x11Comp,
                                Comp.hspacer(),
                                new ButtonComp(null, new FontIcon("mdomz-settings"), () -> {
                                            AppPrefs.get().selectCategory("ssh");
                                        })
                                        .padding(new Insets(7))
                                        .grow(false, true)))
                        .apply(struc -> struc.get().setSpacing(10))
                : x11Comp;
        return comp;
    }

    protected void buildOptions(
            OptionsBuilder b,
            Property<Integer> port,
            Property<VmCustomIp> customIp,
            BooleanProperty dontUseGateway,
            BooleanProperty x11,
            Property<String> additionalOptions,
            Consumer<OptionsBuilder> advanced) {
        // Options from the advanced callback are added before the port and IP options, so they
        // appear first in the advanced section. A null callback adds nothing.
        var advancedBuilder = new OptionsBuilder();
        if (advanced != null) {
            advanced.accept(advancedBuilder);
        }
        advancedBuilder.nameAndDescription("vmPort").addInteger(port).nonNull();

        // Two local properties mirror the enabled flag and the address of the current custom IP.
        // They start from the existing value, or from false and null when none is set.
        var bindCustom = new SimpleBooleanProperty(customIp.getValue() != null
                ? customIp.getValue().getEnabled()
                : false);
        var bindIp = new SimpleStringProperty(customIp.getValue() != null ? customIp.getValue().getIp() : null);
        // A change to either property rebuilds the whole VmCustomIp from both current values. When
        // VmCustomIp.of yields nothing, the store's value becomes null.
        bindCustom.addListener((observable, oldValue, newValue) -> {
            customIp.setValue(
                    VmCustomIp.of(bindIp.get(), newValue).orElse(null));
        });
        bindIp.addListener((observable, oldValue, newValue) -> {
            customIp.setValue(
                    VmCustomIp.of(newValue, bindCustom.get()).orElse(null));
        });
        var ipComp = new TextFieldComp(bindIp);
        ipComp.hgrow();
        ipComp.apply(struct -> struct.get()
                .promptTextProperty()
                .bind(AppI18n.observable("automaticallyDetect")));
        var customEnabledComp = new ToggleSwitchComp(bindCustom, null, null);
        // The address field can be edited only while the custom IP toggle is on.
        ipComp.disable(bindCustom.not());
        var combined = new HorizontalComp(List.of(ipComp, customEnabledComp)).spacing(10);
        advancedBuilder.nameAndDescription("customIp").addComp(combined, customIp);
        advancedBuilder
                .nameAndDescription("dontUseGateway")
                .addToggle(dontUseGateway)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createToggleComp(x11), x11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false).apply(struc -> {
                    // The prompt shows sample option lines, one option and its value per line,
                    // separated by carriage returns.
                    struc.getTextArea()
                            .setPromptText(
                                    "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                    struc.getTextArea().setPrefRowCount(5);
                }), additionalOptions);

        // Everything built above is attached to the caller's builder as a single advanced
        // subsection.
        b.subAdvanced(advancedBuilder);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The binding recomputes whenever the entry's persistent state changes. Running false,
        // reachable false or connectable false each give FAILURE, and connectable true gives
        // SUCCESS. Anything else gives OTHER, for example all three unset, or running true with
        // connectable unset.
        var state = Bindings.createObjectBinding(
                () -> {
                    var persistent = (VmState) wrapper.getPersistentState().getValue();

                    if (persistent.getRunning() != null && !persistent.getRunning()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (persistent.getReachable() != null && !persistent.getReachable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (persistent.getConnectable() != null && !persistent.getConnectable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (persistent.getConnectable() != null && persistent.getConnectable()) {
                        return SystemStateComp.State.SUCCESS;
                    }

                    return SystemStateComp.State.OTHER;
                },
                wrapper.getPersistentState());
        return new OsLogoComp(wrapper, state);
    }

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The information text is built from getStateMessages, so it follows the same priority as
        // the status indicator.
        return StoreStateFormat.shellStore(
                section, state -> getStateMessages((VmState) state), null);
    }

    /**
     * Returns a message for the first failing check in the order running, reachable, connectable;
     * otherwise it returns only the capitalized state string. Example: running true and reachable
     * false gives "Not reachable" followed by the capitalized state string. Running false with no
     * state string gives just "Not running".
     */
    protected String[] getStateMessages(VmState s) {
        var capitalized = DataStoreFormatter.capitalize(s.getStateString());
        if (s.getRunning() != null && !s.getRunning()) {
            var msg = s.getStateString() != null ? capitalized : "Not running";
            return new String[] {msg};
        }

        if (s.getReachable() != null && !s.getReachable()) {
            return new String[] {"Not reachable", capitalized};
        }

        if (s.getConnectable() != null && !s.getConnectable()) {
            return new String[] {"Connection failed", capitalized};
        }

        return new String[] {capitalized};
    }
}

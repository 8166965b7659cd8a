/*
 * Builds the shared settings UI and status display for VM shell stores, and subclasses supply the
 * rest of the provider. addVmOptions gathers port, custom IP, gateway, X11 forwarding and raw SSH
 * config fields into an advanced sub-section, with addCustomIp and createSshToggle building two of
 * those rows. stateDisplay and informationString both read the entry's persistent VmStoreState and
 * turn its running, reachable and connectable flags into a logo state or text lines. In both, an
 * explicit false for an earlier flag takes precedence over the later flags.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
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
     * Keeps two local properties, a toggle flag and the IP text, and rebuilds the stored value
     * from both whenever either changes. If VmCustomIp.of yields an empty Optional, the store
     * property is set to null. A null starting value initialises the toggle to off and the text to
     * null.
     */
    public static void addCustomIp(OptionsBuilder ob, Property<VmCustomIp> customIp) {
        var enabled = new SimpleBooleanProperty(customIp.getValue() != null && customIp.getValue().getEnabled());
        var ipProp = new SimpleStringProperty(customIp.getValue() != null ? customIp.getValue().getIp() : null);
        enabled.addListener((observable, oldValue, newValue) -> {
            // The listener only fires on a change, so the new flag is combined with the current
            // text.
            customIp.setValue(VmCustomIp.of(ipProp.get(), newValue).orElse(null));
        });
        ipProp.addListener((observable, oldValue, newValue) -> {
            customIp.setValue(VmCustomIp.of(newValue, enabled.get()).orElse(null));
        });

        var field = new TextFieldComp(ipProp).hgrow();
        field.apply(struc -> {
            struc.promptTextProperty().bind(AppI18n.observable("automaticallyDetect"));
        });

        var toggle = new ToggleSwitchComp(enabled, null, null);

        // The IP text field stays read-only until the toggle is switched on.
        field.disable(enabled.not());

        var comp = new HorizontalComp(List.of(field, toggle)).spacing(10);
        ob.nameAndDescription("customIp").addComp(comp, customIp);
    }

    /**
     * On a local Windows system the toggle gets a settings button beside it that opens the "ssh"
     * category of the app preferences. On other systems the bare toggle is returned.
     */
    protected BaseRegionBuilder<?, ?> createSshToggle(BooleanProperty sshForwardX11) {
        var t = new ToggleSwitchComp(sshForwardX11, null, null);
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new HorizontalComp(List.of(
                            t,
                            RegionBuilder.hspacer(),
                            new ButtonComp(null, new FontIcon("mdomz-settings"), () -> {
                                    AppPrefs.get().selectCategory("ssh");
                            }).padding(new Insets(7))))
                    .apply(b -> b.setSpacing(10));
        }

        return t;
    }

    protected void addVmOptions(
            OptionsBuilder ob,
            Property<Integer> port,
            Property<VmCustomIp> customIp,
            BooleanProperty dontUseGateway,
            BooleanProperty sshForwardX11,
            Property<String> sshConfig,
            Consumer<OptionsBuilder> advancedRunnable) {
        // The caller's extra options go into a separate builder before the shared ones, so they
        // are listed first in the advanced section.
        var advanced = new OptionsBuilder();
        if (advancedRunnable != null) {
            advancedRunnable.accept(advanced);
        }
        // The port field is marked nonNull, so the option set requires a value.
        advanced.nameAndDescription("vmPort").addInteger(port).nonNull();
        addCustomIp(advanced, customIp);
        advanced.nameAndDescription("dontUseGateway")
                .addToggle(dontUseGateway)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createSshToggle(sshForwardX11), sshForwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(sshConfig, false).applyStructure(structure -> {
                            structure.getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            structure.getTextArea().setPrefRowCount(5);
                        }),
                        sshConfig);
        // The whole advanced builder is attached to the caller's builder as one collapsed
        // sub-section.
        ob.subAdvanced(advanced);
    }

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        var os = Bindings.createObjectBinding(
                () -> {
                    // The cast assumes every entry shown by this provider stores a VmStoreState.
                    var state = ((VmStoreState) w.getPersistentState().getValue());
                    if (state.getRunning() != null && !state.getRunning()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (state.getReachable() != null && !state.getReachable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (state.getConnectable() != null && !state.getConnectable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (state.getConnectable() != null && state.getConnectable()) {
                        return SystemStateComp.State.SUCCESS;
                    }

                    return SystemStateComp.State.OTHER;
                },
                w.getPersistentState());
        return new OsLogoComp(w, os);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellStore(
                section,
                s -> {
                    return getStateStrings(section, (VmStoreState) s);
                },
                null);
    }

    /**
     * Checks the flags in the same order as stateDisplay and returns one or two display lines. For
     * example, reachable=false gives {"Not reachable", capitalised state string}.
     */
    protected String[] getStateStrings(StoreSection section, VmStoreState s) {
        var status = DataStoreFormatter.capitalize(s.getStateString());

        if (s.getRunning() != null && !s.getRunning()) {
            // When the store is not running and no state string exists, a fixed "Not running" text
            // is shown instead of the capitalised value.
            return new String[] {s.getStateString() != null ? status : "Not running"};
        }

        if (s.getReachable() != null && !s.getReachable()) {
            return new String[] {"Not reachable", status};
        }

        if (s.getConnectable() != null && !s.getConnectable()) {
            return new String[] {"Connection failed", status};
        }

        return new String[] {status};
    }
}

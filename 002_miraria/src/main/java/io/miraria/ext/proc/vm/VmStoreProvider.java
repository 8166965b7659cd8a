/*
 * Holds UI and status logic shared by VM store providers. The first part builds creation-form
 * fields such as advanced SSH options and a custom-IP editor. The second turns a VmStoreState into
 * status badges for the hub entry. Subclasses supply createStateBadge and can turn off the
 * reachability check by overriding shouldCheckReachable.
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
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class VmStoreProvider implements ShellStoreProvider {

    /**
     * On a local Windows system the toggle gets a settings button beside it that opens the "ssh"
     * preferences category. On other systems only the bare toggle is returned.
     */
    protected BaseRegionBuilder<?, ?> createForwardingToggle(BooleanProperty prop) {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new HorizontalComp(List.of(
                            new ToggleSwitchComp(prop, null, null),
                            RegionBuilder.hspacer(),
                            new ButtonComp(
                                            null,
                                            new FontIcon("mdomz-settings"),
                                            () -> AppPrefs.get().selectCategory("ssh"))
                                    .padding(new Insets(7))))
                    .apply(s -> s.setSpacing(10));
        } else {
            return new ToggleSwitchComp(prop, null, null);
        }
    }

    /**
     * Every field is gathered into a separate builder and attached as one advanced section keyed
     * by the model UUID. customOptions runs first, so provider-specific fields appear above the
     * common ones, and a null customOptions adds nothing.
     */
    protected void addAdvancedOptions(
            StoreCreationModel model,
            OptionsBuilder b,
            Property<Integer> guestPort,
            Property<VmCustomIp> customIp,
            BooleanProperty dontUseGateway,
            BooleanProperty enableForwarding,
            Property<String> additionalArguments,
            Consumer<OptionsBuilder> customOptions) {
        var advanced = new OptionsBuilder();
        if (customOptions != null) {
            customOptions.accept(advanced);
        }

        // The guest port must not be left empty.
        advanced.nameAndDescription("vmPort").addInteger(guestPort).nonNull();
        addIpAddressFields(advanced, customIp);
        advanced.nameAndDescription("dontUseGateway")
                .addToggle(dontUseGateway)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createForwardingToggle(enableForwarding), enableForwarding)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalArguments, false)
                                .applyStructure(struc -> {
                                    struc.getTextArea()
                                            .setPromptText(
                                                    "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                                    struc.getTextArea().setPrefRowCount(5);
                                }),
                        additionalArguments);

        b.subAdvanced(advanced, model.getUuid().toString());
    }

    /**
     * Two local properties are seeded from p, treating a null p as disabled with no IP. Each edit
     * to either one recomputes p from both through VmCustomIp.of, storing null whenever that
     * yields empty. Changes only flow from the fields into p, not from p back into the fields.
     */
    public static void addIpAddressFields(OptionsBuilder b, Property<VmCustomIp> p) {
        var custom = new SimpleBooleanProperty(p.getValue() != null && p.getValue().getEnabled());
        var ip = new SimpleStringProperty(p.getValue() != null ? p.getValue().getIp() : null);
        custom.addListener((observableValue, oldValue, newValue) -> {
            p.setValue(VmCustomIp.of(ip.get(), newValue).orElse(null));
        });
        ip.addListener((observableValue, oldValue, newValue) -> {
            p.setValue(VmCustomIp.of(newValue, custom.get()).orElse(null));
        });

        var r = new TextFieldComp(ip).hgrow();
        r.apply(r2 -> r2.promptTextProperty().bind(AppI18n.observable("automaticallyDetect")));
        var toggle = new ToggleSwitchComp(custom, null, null);
        // The IP text field can only be edited while the custom toggle is on.
        r.disable(custom.not());

        var hb = new HorizontalComp(List.of(toggle, r)).spacing(10);

        b.nameAndDescription("customIp").addComp(hb, p);
    }

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The generic information is computed first, and VM badges are only appended when the
        // store is stateful and its state is a VmStoreState. Otherwise the generic information is
        // returned unchanged.
        var parent = ShellStoreProvider.super.buildInformation(section);
        var sc = (ShellStore) section.getEntry().getStore();

        DataStoreState state;
        if (!(sc instanceof StatefulDataStore<?> ss) || !((state = ss.getState()) instanceof VmStoreState ps)) {
            return parent;
        }

        return parent.append(createInformation(section, ps));
    }

    /**
     * The checks run in priority order and return at the first match. A running value of false
     * shows only the state and IP badges. A reachable value of false, when checked, adds "Not
     * reachable", and a connectable value of false adds "Connection failed". A null flag skips its
     * check. For example, running=true, reachable=false and connectable=false yields only "Not
     * reachable" ahead of the state and IP badges.
     */
    protected StoreEntryInformation createInformation(StoreSection section, VmStoreState state) {
        var prettyState = state.getStateString();
        var ip = state.getIp();
        var stateBs = createStateBadge(prettyState);
        var ipBs = StoreEntryBadge.ofDynamicAddress(HostAddress.of(ip));

        if (state.getRunning() != null && !state.getRunning()) {
            return StoreEntryInformation.of(stateBs, ipBs);
        }

        if (shouldCheckReachable(section)
                && state.getReachable() != null
                && !state.getReachable()) {
            return StoreEntryInformation.of(StoreEntryBadge.ofFailure("Not reachable"), stateBs, ipBs);
        }

        if (state.getConnectable() != null && !state.getConnectable()) {
            return StoreEntryInformation.of(StoreEntryBadge.ofFailure("Connection failed"), stateBs, ipBs);
        }

        return StoreEntryInformation.of(stateBs, ipBs);
    }

    /**
     * Subclasses return false to ignore the reachable flag, so an unreachable VM falls through to
     * the connectable check.
     */
    protected boolean shouldCheckReachable(StoreSection section) {
        return true;
    }

    /**
     * Turns the state text into the provider-specific status badge shown next to the IP badge.
     */
    protected abstract StoreEntryBadge createStateBadge(String stateString);
}

/*
 * Describes how a mobile client should reach a webtop and authenticate over SSH, lets the user
 * edit that in a modal dialog, and packs it into a URL for a QR code. createDefault builds a
 * starting value. showDialog wraps it in a property and builds nested option editors through
 * createOptions. Each editor rebuilds an immutable value whenever one of its inputs changes and
 * writes it back into the parent property. The generate button is enabled only while checkComplete
 * passes, which checks that required fields are non-null. toDataUrl serializes the value as JSON,
 * with a "type" discriminator for each polymorphic part, and encodes it as base64url.
 */
package io.miraria.ext.proc.webtop;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.ScrollComp;
import io.miraria.app.comp.base.TestButtonComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Base64Helper;
import io.miraria.app.util.Checkable;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.JacksonMapper;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.proc.network.PortReachability;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@Builder
public class WebtopMobileConnect implements Checkable {

    /**
     * Written to JSON with a "type" name from the JsonTypeName annotations, for example
     * {"type":"direct","host":...,"port":...}.
     */
    HostConfiguration host;
    SshAuth auth;

    /**
     * If the store reports a VPN type, that type supplies the host configuration (called with
     * null). Otherwise a Direct with port 21222 and no host is used. In both branches the auth is
     * an empty KeyAuth, so the result starts out incomplete until a key is generated. Exceptions
     * from the store query propagate to the caller.
     */
    public static WebtopMobileConnect createDefault(DataStoreEntryRef<WebtopStore> ref) throws Exception {
        var vpnType = ref.getStore().queryVpnType().orElse(null);
        var hostConfig = vpnType != null
                ? vpnType.getDefaultHostConfiguration(null)
                : HostConfiguration.Direct.builder()
                        .port(21222)
                        .build();
        var auth = SshAuth.KeyAuth.builder().build();
        return builder().host(hostConfig).auth(auth).build();
    }

    /**
     * The property is the single source of truth for the dialog: the option editors write rebuilt
     * values into it, and the button and validator read from it.
     */
    public static void showDialog(DataStoreEntryRef<WebtopStore> ref, WebtopMobileConnect con) {
        var property = new SimpleObjectProperty<>(con);
        var options = createOptions(
                property,
                OptionsConfig.builder().ref(ref).build());
        var overlay = ModalOverlay.of(
                "webtopMobileConnectTitle",
                new ScrollComp(options.buildComp()).prefWidth(600));
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(new ModalButton(
                        "generateCode",
                        () -> {
                            // Runs off the FX thread so building the QR code does not block the
                            // dialog; it reads the property's value when the click happens.
                            ThreadHelper.runAsync(() -> {
                                WebtopQrCode.showQrCode(property.getValue());
                            });
                        },
                        true,
                        true)
                .augment(button -> button.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> {
                            // The binding depends on the property, so it re-evaluates on each
                            // rebuilt value; a null value or any null required field keeps the
                            // button disabled.
                            return property.getValue() == null
                                    || !property.getValue().isComplete();
                        },
                        property))));
        overlay.show();
        // The validator is built after show. Each change of the value triggers a validation, moved
        // onto the FX thread when needed because changes can come from background refresh tasks.
        var validator = options.buildEffectiveValidator();
        property.subscribe(v -> {
            PlatformThread.runLaterIfNeeded(validator::validate);
        });
    }

    /**
     * The JSON includes the "type" discriminators, and Jackson writes the private key bytes as a
     * base64 string inside it. Base64url is used so the payload can sit in the URL path without
     * escaping "+" or "/".
     */
    public String toDataUrl() {
        var json = JacksonMapper.getDefault().valueToTree(this).toString();
        var base64 = Base64Helper.toBase64Url(json.getBytes(StandardCharsets.UTF_8));
        return "miraria://webtop/open-scan/" + base64;
    }

    /**
     * Precondition: the property must already hold a value, because host and auth are read from it
     * immediately. The two parts are edited in separate properties, each choosing among the listed
     * implementations. The bind at the end rebuilds the whole object from both parts whenever
     * either changes, and pushes it into the given property.
     */
    public static OptionsBuilder createOptions(Property<WebtopMobileConnect> property, OptionsConfig config) {
        var hostProp = new SimpleObjectProperty<>(property.getValue().getHost());
        var authProp = new SimpleObjectProperty<>(property.getValue().getAuth());
        var hostPropOptions = OptionsChoiceBuilder.builder()
                .property(hostProp)
                .available(HostConfiguration.getTypeClasses())
                .customConfiguration(config)
                .build()
                .build();
        var authPropOptions = OptionsChoiceBuilder.builder()
                .property(authProp)
                .available(SshAuth.getTypeClasses())
                .customConfiguration(config)
                .build()
                .build();
        return new OptionsBuilder()
                .nameAndDescription("webtopConnectHostConfiguration")
                .sub(hostPropOptions, hostProp)
                .nonNull()
                .nameAndDescription("webtopConnectAuth")
                .sub(authPropOptions, authProp)
                .nonNull()
                .bind(
                        () -> {
                            return builder()
                                    .host(hostProp.get())
                                    .auth(authProp.get())
                                    .build();
                        },
                        property);
    }

    /**
     * Each null check runs before the matching delegation, so an unset part reports a validation
     * failure instead of throwing NullPointerException.
     */
    @Override
    public void checkComplete() throws ValidationException {
        Validators.nonNull(host);
        host.checkComplete();
        Validators.nonNull(auth);
        auth.checkComplete();
    }

    /**
     * Carries the store reference down to the sub-editors, whose refresh and generate buttons
     * query that store.
     */
    @Value
    @Builder
    public static class OptionsConfig {

        DataStoreEntryRef<WebtopStore> ref;
    }

    /**
     * The discriminator names come from each implementation's JsonTypeName; a new implementation
     * needs both that annotation and an entry in getTypeClasses.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    public static interface HostConfiguration extends Checkable {

        /**
         * The classes offered by the host choice editor, in this order.
         */
        static List<Class<?>> getTypeClasses() {
            return List.of(
                    Direct.class,
                    Tailscale.class,
                    Netbird.class);
        }

        /**
         * Returns the identifying string of the route: the host for Direct, the device name for
         * Tailscale, the peer address for Netbird.
         */
        String getTarget();

        @Value
        @Jacksonized
        @Builder
        @JsonTypeName("direct")
        public static class Direct implements HostConfiguration {

            /**
             * Stored as a plain String; the editor converts it to a HostAddress for input and back
             * on rebuild.
             */
            String host;
            Integer port;

            public static String getOptionsNameKey() {
                return "webtopConnectHostDirect";
            }

            /**
             * A missing port falls back to 21222 in the editor. For example, a Direct with port
             * null shows 21222, and the rebuilt value then carries 21222, so it can become
             * complete once a host is entered.
             */
            static OptionsBuilder createOptions(Property<Direct> property) {
                var host = new SimpleObjectProperty<>(HostAddress.of(property.getValue().getHost()));
                var port =
                        new SimpleObjectProperty<>(
                                property.getValue().getPort() != null
                                        ? property.getValue().getPort()
                                        : 21222);
                return new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .nameKey("webtopConnectHostChoice")
                                .addressProperty(host)
                                .portProperty(port)
                                .allowMutation(true)
                                .allowMultiple(false)
                                .build()
                                .build())
                        .addComp(new TestButtonComp(() -> {
                            // The disable binding below keeps the test button unusable while host
                            // or port is null, so both unwrapping calls here only run with values
                            // set.
                            return PortReachability.isSshReachable(
                                    LocalShell.getShell(), host.get().get(), port.get());
                        }))
                        .disable(Bindings.createBooleanBinding(
                                () -> {
                                    return host.get() == null || port.get() == null;
                                },
                                host,
                                port))
                        .bind(
                                () -> {
                                    // A null HostAddress maps to a null host, which checkComplete
                                    // then reports as incomplete.
                                    return Direct.builder()
                                            .host(host.get() != null ? host.get().get() : null)
                                            .port(port.get())
                                            .build();
                                },
                                property);
            }

            @Override
            public String getTarget() {
                return host;
            }

            @Override
            public void checkComplete() throws ValidationException {
                // Only presence is checked; the port's range is not validated here.
                Validators.nonNull(host);
                Validators.nonNull(port);
            }
        }

        @Value
        @Jacksonized
        @Builder
        @JsonTypeName("tailscale")
        public static class Tailscale implements HostConfiguration {

            String deviceName;

            static OptionsBuilder createOptions(
                    Property<Tailscale> property, OptionsConfig optionsConf) {
                // The text field is read-only, so the device name changes only through the refresh
                // button. The button queries the store on a background thread and sets the result
                // on the FX thread. When nothing is found, the field is set to null, which makes
                // the value incomplete again.
                var deviceName = new SimpleObjectProperty<>(property.getValue().getDeviceName());
                var group = new InputGroupComp(List.of(
                        new TextFieldComp(deviceName).apply(s -> s.setEditable(false)),
                        new ButtonComp(
                                null, new LabelGraphic.IconGraphic("mdmz-refresh"), () -> ThreadHelper.runFailableAsync(
                                        () -> {
                                            var found = optionsConf
                                                    .getRef()
                                                    .getStore()
                                                    .queryTailscaleDeviceName()
                                                    .orElse(null);
                                            Platform.runLater(() -> {
                                                deviceName.set(found);
                                            });
                                        }))));
                group.setMainReference(0);
                return new OptionsBuilder()
                        .nameAndDescription("webtopConnectTailscaleDeviceName")
                        .addComp(group, deviceName)
                        .nonNull()
                        .bind(
                                () -> {
                                    return Tailscale.builder()
                                            .deviceName(deviceName.get())
                                            .build();
                                },
                                property);
            }

            @Override
            public void checkComplete() throws ValidationException {
                // A present but empty string still passes this check.
                Validators.nonNull(deviceName);
            }

            @Override
            public String getTarget() {
                return deviceName;
            }
        }

        @Value
        @Jacksonized
        @Builder
        @JsonTypeName("netbird")
        public static class Netbird implements HostConfiguration {

            String peerAddress;

            static OptionsBuilder createOptions(
                    Property<Netbird> property, OptionsConfig optionsConf) {
                // Same pattern as Tailscale: the peer address is read-only and filled only by a
                // background store query for a fully qualified name, applied on the FX thread and
                // cleared to null when none is found.
                var peerAddress = new SimpleObjectProperty<>(property.getValue().getPeerAddress());
                var group = new InputGroupComp(List.of(
                        new TextFieldComp(peerAddress).apply(s -> s.setEditable(false)),
                        new ButtonComp(
                                null, new LabelGraphic.IconGraphic("mdmz-refresh"), () -> ThreadHelper.runFailableAsync(
                                        () -> {
                                            var found = optionsConf
                                                    .getRef()
                                                    .getStore()
                                                    .queryNetbirdFqdn()
                                                    .orElse(null);
                                            Platform.runLater(() -> {
                                                peerAddress.set(found);
                                            });
                                        }))));
                group.setMainReference(0);
                return new OptionsBuilder()
                        .nameAndDescription("webtopConnectNetbirdPeerAddress")
                        .addComp(group, peerAddress)
                        .nonNull()
                        .bind(
                                () -> {
                                    return Netbird.builder()
                                            .peerAddress(peerAddress.get())
                                            .build();
                                },
                                property);
            }

            @Override
            public void checkComplete() throws ValidationException {
                // Only checks that a peer address is present.
                Validators.nonNull(peerAddress);
            }

            @Override
            public String getTarget() {
                return peerAddress;
            }
        }
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    public static interface SshAuth extends Checkable {

        /**
         * Key authentication is the only choice offered, so the auth choice editor lists a single
         * option.
         */
        static List<Class<?>> getTypeClasses() {
            return List.of(KeyAuth.class);
        }

        String getDisplayName();

        @Value
        @Jacksonized
        @Builder
        @JsonTypeName("key")
        public static class KeyAuth implements SshAuth {

            /**
             * The public key is kept as text; the private key is raw bytes, which Jackson
             * serializes as base64.
             */
            String name;
            String publicKey;
            byte[] privateKey;
            /**
             * No editor path sets this, so values built here carry false.
             */
            boolean hasPassphrase;

            public static String getOptionsNameKey() {
                return "keyAuth";
            }

            /**
             * The name must be entered first: the key section is disabled while the name is null,
             * because key generation takes the name as input. The generate button is disabled
             * while a public key is present. The public key field is read-only, so a key pair can
             * only come from the generate button.
             */
            static OptionsBuilder createOptions(Property<KeyAuth> property, OptionsConfig optionsConfig) {
                var name = new SimpleObjectProperty<>(property.getValue().getName());
                var pubKeyProp = new SimpleStringProperty(property.getValue().getPublicKey());
                var privKeyProp = new SimpleObjectProperty<>(property.getValue().getPrivateKey());
                var pubKey = new TextFieldComp(pubKeyProp).apply(s -> {
                    s.setPromptText("ssh-... ABCDEF....");
                    s.setEditable(false);
                });
                var button = new ButtonComp(
                        null,
                        new LabelGraphic.IconGraphic("mdi2c-cog-refresh-outline"),
                        () -> ThreadHelper.runFailableAsync(() -> {
                            // Runs on a background thread; both halves of the pair are set
                            // together on the FX thread, so the bound value is rebuilt with a
                            // matching pair.
                            var key = optionsConfig.getRef().getStore().generateSshKeyPair(name.getValue());
                            Platform.runLater(() -> {
                                privKeyProp.set(key.getPrivateKey());
                                pubKeyProp.set(key.getPublicKey());
                            });
                        }))
                        .disable(pubKeyProp.isNotNull());
                var group = new InputGroupComp(List.of(pubKey, button));
                group.setMainReference(0);
                return new OptionsBuilder()
                        .nameAndDescription("webtopConnectSshKeyName")
                        .addComp(new TextFieldComp(name).apply(struc -> struc.promptTextProperty()
                                .bind(AppI18n.observable("webtopConnectSshKeyNamePrompt"))), name)
                        .nonNull()
                        .nameAndDescription("webtopConnectSshKey")
                        .<String>addComp(group, pubKeyProp)
                        .disable(name.isNull())
                        .nonNull()
                        .addProperty(privKeyProp)
                        .bind(
                                () -> {
                                    // The rebuilt value leaves hasPassphrase at its default of
                                    // false.
                                    return KeyAuth.builder()
                                            .privateKey(privKeyProp.get())
                                            .publicKey(pubKeyProp.get())
                                            .name(name.get())
                                            .build();
                                },
                                property);
            }

            @Override
            public void checkComplete() throws ValidationException {
                // All three fields must be present for the dialog's generate button to enable;
                // hasPassphrase is not checked.
                Validators.nonNull(name);
                Validators.nonNull(publicKey);
                Validators.nonNull(privateKey);
            }

            @Override
            public String getDisplayName() {
                // Returns the key name, which is null until the user enters one.
                return name;
            }
        }
    }
}

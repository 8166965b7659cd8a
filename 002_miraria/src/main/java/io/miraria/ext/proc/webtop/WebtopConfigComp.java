/*
 * Builds the webtop deployment dialog and the form inside it. openDialog creates the shared host
 * and config properties and wraps a WebtopConfigComp in a modal. Its generate button runs
 * deployment on a background thread. createSimple seeds one property per field from the starting
 * config. It then binds the shared config property to a binding that rebuilds the config whenever
 * any form field changes. That keeps the button's enabled state and the reopen entry working from
 * the latest form values.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.OptionsAccordionComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.SupportedLocale;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Region;

public final class WebtopConfigComp extends SimpleRegionBuilder {

    /**
     * The selected host store, shared with openDialog; createSimple clears it when the type
     * changes or validation fails.
     */
    private final ObjectProperty<DataStoreEntryRef<DataStore>> hostRef;
    /**
     * Bound in createSimple, so after the form is built it is read-only and always reflects the
     * current form values.
     */
    private final Property<WebtopDeploymentConfig> configProperty;

    /**
     * The only defaults set here are the preferred language and a fixed container name; type and
     * host must still be chosen.
     */
    public static void openDefault() {
        var config = WebtopDeploymentConfig.builder()
                .locale(AppPrefs.get().language().getValue())
                .name("miraria-webtop")
                .build();
        openDialog(config, null);
    }

    public static void openDialog(WebtopDeploymentConfig startConfig, DataStoreEntryRef<DataStore> startEnv) {
        // True while a deployment runs; it disables the form and switches the generate button to a
        // spinner.
        var initializing = new SimpleBooleanProperty();
        var env = new SimpleObjectProperty<>(startEnv);
        var config = new SimpleObjectProperty<>(startConfig);

        var modal = ModalOverlay.of(
                "webtopDeploymentTitle",
                new WebtopConfigComp(env, config).disable(initializing).prefWidth(600));
        // If the modal is hidden, its queue entry reopens a fresh dialog from the current config
        // and host, so edits are kept.
        modal.hideable(new AppLayoutModel.QueueEntry(
                AppI18n.observable("webtopContainerConfigTitle"),
                new LabelGraphic.IconGraphic("mdal-desktop_mac"),
                () -> {
                    openDialog(config.get(), env.get());
                    return true;
                }));
        modal.setRequireCloseButtonForClose(true);
        modal.addButton(ModalButton.cancel());
        var init = new ModalButton(
                "generateConfig",
                () -> {
                    // Ignores repeated clicks while a deployment is already running.
                    if (initializing.get()) {
                        return;
                    }

                    var type = config.get().getType();
                    var host = env.get();
                    if (type == null || host == null) {
                        return;
                    }

                    ThreadHelper.runFailableAsync(() -> {
                        // The scope over initializing is closed by try-with-resources when the
                        // block exits, including when deploy throws.
                        try (var b = new BooleanScope(initializing).start()) {
                            var sc = type.resolveHost(host).getStore().getOrStartSession();
                            var uid = sc.view().uid();
                            var gid = sc.view().gid();
                            // vpnHostId stays null when no VPN type is chosen or the VPN type
                            // finds no host id on the session.
                            var vpnHostId = config.get().getVpnType() != null
                                    ? config.get().getVpnType().determineVpnHostId(sc)
                                            .orElse(null)
                                    : null;
                            type.deploy(
                                            host,
                                            config.get().toBuilder()
                                                    .uid(uid.isPresent() && uid.getAsInt() != 0 ? uid.getAsInt() : 1000)
                                                    .gid(gid.isPresent() && gid.getAsInt() != 0 ? gid.getAsInt() : 1000)
                                                    .vpnHostId(vpnHostId)
                                                    .build());
                            // Deployment runs off the FX thread, so closing the modal is posted
                            // back to it.
                            Platform.runLater(() -> {
                                modal.close();
                            });
                        }
                    });
                },
                false,
                true);
        modal.addButton(init.augment(button -> {
            button.textProperty()
                    .bind(Bindings.createStringBinding(
                            () -> {
                                // A null label while busy leaves only the spinner graphic visible.
                                return initializing.get() ? null : AppI18n.get("generateConfig");
                            },
                            PlatformThread.sync(initializing),
                            AppI18n.activeLanguage()));
            button.graphicProperty()
                    .bind(Bindings.createObjectBinding(
                            () -> {
                                if (initializing.get()) {
                                    return new LoadingIconComp(initializing, AppFontSizes::base)
                                            .style("busy-loading-icon")
                                            .build();
                                } else {
                                    return null;
                                }
                            },
                            PlatformThread.sync(initializing)));
            button.disableProperty()
                    .bind(Bindings.createBooleanBinding(
                            () -> {
                                // Disabled until the bound config reports itself complete; the
                                // binding re-evaluates whenever the form pushes a new config.
                                return config.get() == null || !config.get().isComplete();
                            },
                            config));
        }));
        modal.show();
    }

    private WebtopConfigComp(
            ObjectProperty<DataStoreEntryRef<DataStore>> hostRef, Property<WebtopDeploymentConfig> configProperty) {
        this.hostRef = hostRef;
        this.configProperty = configProperty;
    }

    @Override
    protected Region createSimple() {
        // Reads the starting config once to seed each field property; later changes flow the other
        // way, through the binding at the end.
        var config = configProperty.getValue();
        var type = new SimpleObjectProperty<>(config.getType());
        var hostProperty = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>();
        var name = new SimpleStringProperty(config.getName());
        var accessScope = new SimpleObjectProperty<>(config.getAccessScope());
        var vpnType = new SimpleObjectProperty<>(config.getVpnType());
        var storage = new SimpleObjectProperty<>(config.getVolumeMountPath());
        var language = new SimpleObjectProperty<>(config.getLocale());
        // A null flag in the starting config shows the toggle as off.
        var enableApiServer = new SimpleBooleanProperty(config.getEnableApiServer() != null && config.getEnableApiServer());

        type.addListener((observable, oldValue, newValue) -> {
            // A host picked for one type may not fit another, so a type change drops the
            // selection.
            hostRef.setValue(null);
        });

        hostRef.subscribe(newValue -> {
            // hostProperty holds the resolved shell host, which the volume path chooser browses;
            // it is null when no store is selected.
            hostProperty.set(newValue != null ? type.get().resolveHost(newValue.asNeeded()) : null);
        });
        var typeChoice = ChoiceComp.ofTranslatable(type, Arrays.asList(DeploymentType.values()), false);
        typeChoice.apply(comboBox -> {
            // The supplier gives the popup list and the button each their own cell instance,
            // because one cell node cannot sit in two places in the scene.
            Supplier<ListCell<DeploymentType>> cell = () -> new DeploymentTypeCell();
            comboBox.setCellFactory(listView -> cell.get());
            comboBox.setButtonCell(cell.get());
        });

        var accessTypes = List.of(
                WebtopAccessScope.WebBrowser.class, WebtopAccessScope.MobileApp.class, WebtopAccessScope.Both.class);
        var accessBuilder = OptionsChoiceBuilder.builder()
                .property(accessScope)
                .available(accessTypes)
                .build()
                .build();

        hostRef.subscribe(newValue -> {
            try {
                if (type.get() != null && newValue != null) {
                    // Validation runs on each host change, so a store that is too old is rejected
                    // as soon as it is picked.
                    type.get().validate(newValue);
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();

                // Clearing is deferred rather than done inside this callback, so hostRef is not
                // changed while it is still notifying its subscribers.
                Platform.runLater(() -> {
                    hostRef.setValue(null);
                });
            }
        });
        var target = new OptionsBuilder()
                .nameAndDescription("webtopDeploymentType")
                .addComp(typeChoice, type)
                .nonNull()
                .nameAndDescription("webtopDeploymentHostEnvironment")
                .addComp(
                        new StoreChoiceComp<>(
                                null,
                                hostRef,
                                DataStore.class,
                                s -> {
                                    // Only stores of the chosen type are offered; with no type
                                    // chosen, every store is filtered out and the chooser is also
                                    // disabled.
                                    if (type.get() != null && type.get().matches(s.asNeeded())) {
                                        return true;
                                    }

                                    return false;
                                },
                                StoreViewState.get().getAllConnectionsCategory(),
                                null) {
                            @Override
                            protected String toName(DataStoreEntry entry) {
                                if (entry == null || type.get() == null) {
                                    return super.toName(entry);
                                }

                                var host = type.get().resolveHost(entry.ref());
                                // Labels entries as "host name / store name", so stores with the
                                // same name on different hosts can be told apart.
                                return host.get().getName() + " / " + super.toName(entry);
                            }
                        },
                        hostRef)
                .nonNull()
                .disable(type.isNull());
        // allowNull makes "no VPN" a valid choice, which keeps vpnType null.
        var vpnConfigType = OptionsChoiceBuilder.builder()
                .property(vpnType)
                .allowNull(true)
                .available(WebtopVpnType.getTypeClasses())
                .build()
                .build();
        var access = new OptionsBuilder()
                .nameAndDescription("webtopDeploymentAccessScope")
                .sub(accessBuilder, accessScope)
                .nonNull()
                .nameAndDescription("webtopDeploymentVpnType")
                .sub(vpnConfigType,vpnType);
        var config2 = new OptionsBuilder()
                .nameAndDescription("webtopDeploymentHostname")
                .addString(name)
                .nonNull()
                .nameAndDescription("webtopDeploymentLocale")
                .addComp(
                        ChoiceComp.ofTranslatable(
                                language, Arrays.asList(SupportedLocale.values()), false),
                        language)
                .nonNull()
                .nameAndDescription("webtopDeploymentVolumeMountPath")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                hostProperty,
                                storage,
                                null,
                                List.of(),
                                entry -> {
                                    if (hostProperty.get() == null) {
                                        return false;
                                    }

                                    // Restricts file browsing to the resolved host's own entry.
                                    return hostProperty.get().get().equals(entry);
                                },
                                true),
                        storage)
                .nameAndDescription("webtopDeploymentEnableApiServer")
                .addToggle(enableApiServer)
                        .hide(Bindings.createBooleanBinding(() -> {
                            // Hiding the toggle does not reset enableApiServer, so its last value
                            // still goes into the built config.
                            return accessScope.get() == null || !accessScope.get().supportsApiServer();
                        }, accessScope));
        // Each group's properties become dependencies of the config binding, so editing any field
        // rebuilds the config.
        var allProps = new ArrayList<Observable>();
        allProps.addAll(target.getProperties());
        allProps.addAll(access.getProperties());
        allProps.addAll(config2.getProperties());
        var newConfig = Bindings.createObjectBinding(
                () -> {
                    // uid, gid and vpnHostId are left unset here and filled in only at deploy time
                    // from the live session.
                    return WebtopDeploymentConfig.builder()
                            .type(type.get())
                            .hostEnvironment(hostRef.getValue())
                            .name(name.get())
                            .volumeMountPath(storage.get())
                            .locale(language.get())
                            .accessScope(accessScope.get())
                            .vpnType(vpnType.get())
                            .enableApiServer(enableApiServer.getValue())
                            .build();
                },
                allProps.toArray(Observable[]::new));
        // From here on, configProperty follows the form, and openDialog's button and reopen entry
        // read it.
        configProperty.bind(newConfig);

        return new OptionsAccordionComp(List.of(
                        new OptionsAccordionComp.Entry(AppI18n.observable("webtopDeploymentTarget"), target),
                        new OptionsAccordionComp.Entry(AppI18n.observable("webtopDeploymentAccess"), access),
                        new OptionsAccordionComp.Entry(
                                AppI18n.observable("webtopDeploymentConfiguration"), config2)))
                .minHeight(500)
                .build();
    }
}

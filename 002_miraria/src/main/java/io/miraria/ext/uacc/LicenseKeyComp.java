/*
 * Builds the license panel: a masked key field with an activate-or-clear button, a title row with
 * a subscription link, and a status block showing status and licensee. Every part reads the shared
 * LicenseState properties, so activation or clearing elsewhere updates this view too. Changes from
 * those properties are pushed onto the JavaFX thread with runLaterIfNeeded before they touch
 * controls. Activation runs off that thread through runFailableAsync.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSizeBreakpoints;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.HttpHelper;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.util.ThreadHelper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Region;

public class LicenseKeyComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        // Local copy of the active key that the field edits. It starts from the current key info
        // and is overwritten by the listener below whenever the active key changes, so typed text
        // is replaced once a key is set or cleared.
        var keyProperty = new SimpleObjectProperty<>(
                LicenseState.keyInfoProperty().getValue() != null ? LicenseState.keyInfoProperty().getValue().getKey() : null);
        LicenseState.keyInfoProperty().addListener((observable, oldValue, newValue) -> {
            PlatformThread.runLaterIfNeeded(() -> {
                keyProperty.setValue(newValue != null ? newValue.getKey() : null);
            });
        });
        var field = SecretFieldComp.ofString(keyProperty);
        field.<SecretFieldComp.Structure>applyStructure(struc -> {
                    AppFontSizes.xs(struc.get());
                    // subscribe also fires at once with the current value, so the field starts
                    // disabled when a key is already active and cannot be edited until it is
                    // cleared.
                    LicenseState.keyInfoProperty().subscribe(licenseKey -> {
                        PlatformThread.runLaterIfNeeded(() -> {
                            struc.getField().setDisable(licenseKey != null);
                        });
                    });
                    struc.get().focusedProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue) {
                            // Selecting all is deferred to a later pulse so that it runs after the
                            // focus change has finished being processed.
                            Platform.runLater(() -> {
                                struc.getField().selectAll();
                            });
                        }
                    });
                });
        // The label tracks the key state: it reads "clear" while a key is active and "activate"
        // otherwise.
        var buttonText = BindingsHelper.flatMap(LicenseState.keyInfoProperty(), v -> {
            if (v != null) {
                return AppI18n.observable("clear");
            }
            return AppI18n.observable("activate");
        });
        field.addButton(new ButtonComp(buttonText, () -> {
                    ThreadHelper.runFailableAsync(() -> {
                        // The typed key is passed only when no key is active and the field is not
                        // null. In the other case, where the button reads "clear", null is passed.
                        var key = LicenseState.keyInfoProperty().getValue() == null
                                        && keyProperty.get() != null
                                ? keyProperty.get()
                                : null;
                        // The product name is read only after activateKey reports success, which
                        // is when key info is expected to be set.
                        if (LicenseState.activateKey(key)) {
                            LicenseActivationHandler.onActivated(LicenseState.keyInfoProperty()
                                            .getValue()
                                            .getProductName());
                        }
                    });
                })
                .minWidth(Region.USE_PREF_SIZE));

        var keyLabel = new LabelComp(BindingsHelper.flatMap(LicenseState.keyInfoProperty(), v -> {
                    // With no active key the label prompts for one; otherwise it shows the current
                    // license title.
                    return v == null ? AppI18n.observable("enterLicenseKey") : new SimpleStringProperty(LicenseState.licenseProperty().getValue().getTitle());
                }))
                .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                .style("title");

        var manage = RegionBuilder.of(() -> {
            var link = new Hyperlink();
            link.textProperty().bind(AppI18n.observable("manageSubscription"));

            return link;
        }).apply(struc -> {
            struc.setOnAction(event -> {
                var info = LicenseState.keyInfoProperty().getValue();
                var client = HttpHelper.client();

                HttpResponse<Void> resp;
                try {
                    // Builds a GET with the order id and order item id taken from the active key
                    // info. The response body is discarded because only the final URI is needed.
                    var r = HttpRequest.newBuilder(URI.create("https://api.acme.example/manage" + "?order_id=" + info.getOrderId() + "&order_item_id=" + info.getOrderItemId()))
                            .build();
                    resp = client.send(r, HttpResponse.BodyHandlers.discarding());
                } catch (Exception e) {
                    ErrorEventFactory.fromThrowable(e).handle();
                    return;
                }

                // A status of 400 or above ends the handler silently, with no browser opened and
                // no error shown.
                if (resp.statusCode() >= 400) {
                    return;
                }

                // HttpResponse.uri() is the URI the response came from, which differs from the
                // request URI if a redirect was followed.
                Hyperlinks.open(resp.uri().toString());
                event.consume();
            });
        })
        .hide(BindingsHelper.map(LicenseState.licenseProperty(), v -> {
            return !v.hasSubscription();
        }))
        .style("manage");

        var column = new VerticalComp(List.of(new HorizontalComp(List.of(keyLabel, RegionBuilder.hspacer(15), manage, RegionBuilder.hspacer())), field))
                .apply(struc -> {
                    struc.setAlignment(Pos.CENTER_LEFT);
                    struc.setSpacing(8.0);
                })
                .minWidth(240);
        // An empty region before the column, so the row spacing of 15 is also applied ahead of it.
        var leftColumn = new HorizontalComp(List.of(RegionBuilder.empty(), column)).apply(struc -> struc.setSpacing(15));

        var status = new OptionsBuilder()
                .name("status")
                .addComp(new LabelComp(Bindings.createStringBinding(() -> {
                            return LicenseState.licenseProperty().getValue().getStatus();
                        }, LicenseState.licenseProperty()))
                        .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(struc -> struc.setOpacity(0.7)))
                .name("licensedTo")
                .addComp(new LabelComp(Bindings.createStringBinding(() -> {
                            var l = LicenseState.licenseProperty().getValue();
                            return l != null ? l.getLicensedTo() : null;
                        }, LicenseState.licenseProperty()))
                        .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(struc -> struc.setOpacity(0.7)))
                .buildComp()
                .hide(Bindings.createBooleanBinding(() -> {
                    if (AppSizeBreakpoints.portraitMode().get()) {
                        return true;
                    }
                    var l = LicenseState.licenseProperty().getValue();
                    return l == null || l.getLicensedTo() == null;
                }, LicenseState.licenseProperty(), AppSizeBreakpoints.portraitMode()))
                .prefWidth(350 + 40);

        return new HorizontalComp(List.of(leftColumn, RegionBuilder.hspacer(), status))
                .apply(struc -> struc.setAlignment(Pos.CENTER_LEFT))
                .apply(struc -> struc.setSpacing(15))
                .style("plan-status")
                .style("color-box")
                .style("gray")
                .build();
    }
}

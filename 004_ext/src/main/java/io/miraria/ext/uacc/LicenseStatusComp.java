/*
 * Builds the license panel: a masked key field whose button activates or clears a license, a title
 * with the plan name, a manage link for recurring plans, and rows for status and licensed-to.
 * Every part is bound to LicenseManager.licenseInfo() or LicenseManager.license(), so activating
 * or clearing a key updates the whole panel. Listeners that may fire off the JavaFX thread go
 * through PlatformThread.runLaterIfNeeded before touching controls or the key property.
 */
package io.miraria.ext.uacc;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class LicenseStatusComp extends SimpleComp {

    @Override
    protected Region createSimple() {
        // Seeded from the current record; the listener below keeps it in step when the record
        // changes.
        var key = new SimpleObjectProperty<>(
                LicenseManager.licenseInfo().getValue() != null
                        ? LicenseManager.licenseInfo().getValue().getKey()
                        : null);
        LicenseManager.licenseInfo().addListener((observable, oldValue, newValue) -> {
            // The record can change on a background thread, such as the async activation below, so
            // the property update is moved onto the FX thread.
            PlatformThread.runLaterIfNeeded(() -> {
                key.set(newValue != null ? newValue.getKey() : null);
            });
        });
        var keyField = SecretFieldComp.ofString(key);
        keyField.apply(struc -> {
                    AppFontSizes.xs(struc.get());
                    LicenseManager.licenseInfo().subscribe(s -> {
                        PlatformThread.runLaterIfNeeded(() -> {
                            // The field is locked while a license is present, so the key can only
                            // be edited before activation or after clearing.
                            struc.getField().setDisable(s != null);
                        });
                    });
                    struc.get().focusedProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue) {
                            // Deferred until the focus change has been processed, so the whole key
                            // ends up selected.
                            Platform.runLater(() -> struc.getField().selectAll());
                        }
                    });
                });
        var text = BindingsHelper.flatMap(LicenseManager.licenseInfo(), info -> {
            if (info != null) {
                return AppI18n.observable("clear");
            }
            return AppI18n.observable("activate");
        });
        // The button's label flips between activate and clear along with the record, and its
        // action runs asynchronously off the FX thread.
        keyField.addButton(new ButtonComp(text, () -> {
                    ThreadHelper.runFailableAsync(() -> {
                        // A key is sent only when no license is active and the field holds text;
                        // otherwise null is passed, which matches the clear label shown while a
                        // license exists.
                        var newKey = LicenseManager.licenseInfo().getValue() == null
                                        && key.get() != null
                                ? key.get()
                                : null;
                        var res = LicenseManager.activateLicense(newKey);
                        // After a successful call the product named in the new record is activated
                        // as well, so this relies on licenseInfo() being set by then.
                        if (res) {
                            ProductActivator.activate(
                                    LicenseManager.licenseInfo().getValue().getProductName());
                        }
                    });
                })
                .minWidth(Double.NEGATIVE_INFINITY));
        var title = new LabelComp(BindingsHelper.flatMap(LicenseManager.licenseInfo(), info -> {
                    if (info == null) {
                        return AppI18n.observable("enterLicenseKey");
                    }

                    // Reads the plan name once per record change through a plain property, which
                    // is enough because the binding re-runs whenever the record changes.
                    return new SimpleStringProperty(LicenseManager.license()
                            .getValue()
                            .getPlanName());
                }))
                .styleClass("title");
        var manageLink = Comp.of(() -> {
                    var l = new Hyperlink();
                    l.textProperty().bind(AppI18n.observable("manageSubscription"));
                    return l;
                })
                .apply(struc -> {
                    struc.get().setOnAction(event -> {
                        var i = LicenseManager.licenseInfo().getValue();
                        var client = HttpHelper.client();
                        HttpResponse<Void> response;
                        try {
                            // Reads order ids from the current record; the link is visible only
                            // for recurring licenses, so a record is expected to be present.
                            response = client.send(
                                    HttpRequest.newBuilder(URI.create("https://api.vendor.example/manage?order_id="
                                                    + i.getOrderId()
                                                    + "&order_item_id="
                                                    + i.getOrderItemId()))
                                            .build(),
                                    HttpResponse.BodyHandlers.discarding());
                        } catch (Exception e) {
                            ErrorEventFactory.fromThrowable(e).handle();
                            return;
                        }

                        // Error statuses are dropped without a message, while send failures above
                        // go through the error handler.
                        if (response.statusCode() >= 400) {
                            return;
                        }

                        // Opens the URI the response reports, which is the final address if the
                        // client followed redirects.
                        Hyperlinks.open(response.uri().toString());
                        event.consume();
                    });
                })
                .hide(BindingsHelper.map(
                        LicenseManager.license(), license -> !license.isRecurring()))
                .styleClass("manage");
        var right = new VerticalComp(List.of(
                        new HorizontalComp(
                                List.of(title, Comp.hspacer(15), manageLink, Comp.hspacer())),
                        keyField))
                .apply(struc -> {
                    struc.get().setAlignment(Pos.CENTER_LEFT);
                    struc.get().setSpacing(8);
                })
                .minWidth(240);
        var left = new HorizontalComp(List.of(Comp.empty(), right)).apply(struc -> struc.get()
                .setSpacing(15));

        var statusOptions = new OptionsBuilder()
                .name("status")
                .addComp(new LabelComp(Bindings.createStringBinding(
                                () -> {
                                    // Re-evaluated whenever LicenseManager.license() changes;
                                    // Community's null status then shows as an empty label.
                                    return LicenseManager.license()
                                            .getValue()
                                            .getStatus();
                                },
                                LicenseManager.license()))
                        .apply(struc -> struc.get().setOpacity(0.7)))
                .name("licensedTo")
                .addComp(new LabelComp(Bindings.createStringBinding(
                                () -> {
                                    var lic = LicenseManager.license().getValue();
                                    return lic != null ? lic.getCustomerName() : null;
                                },
                                LicenseManager.license()))
                        .apply(struc -> struc.get().setOpacity(0.7)))
                .buildComp()
                .hide(Bindings.createBooleanBinding(
                        () -> {
                            var toShow = LicenseManager.license().getValue();
                            // The whole options block disappears when there is no license or no
                            // customer name, which is always the case for CommunityLicense.
                            return toShow == null || toShow.getCustomerName() == null;
                        },
                        LicenseManager.license()))
                .prefWidth(390);
        // The Spacer pushes the status options to the right edge while the key and title column
        // stays on the left.
        var statusBox = new HorizontalComp(List.of(left, Comp.of(Spacer::new), statusOptions))
                .apply(s -> s.get().setAlignment(Pos.CENTER_LEFT))
                .apply(s -> ((HBox) s.get()).setSpacing(15))
                .styleClass("plan-status")
                .styleClass("color-box")
                .styleClass("gray");
        return statusBox.createRegion();
    }
}

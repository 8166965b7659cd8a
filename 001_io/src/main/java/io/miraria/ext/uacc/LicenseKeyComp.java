/*
 * Builds the license panel shown on the plan overview. A local key property mirrors
 * LicenseManager's current license and backs a secret text field. The field's button either
 * activates the typed key or clears the active license on a background task. The title, the
 * subscription link and the status details all derive from LicenseManager's license and product
 * observables. When a license is active, the field is locked and the button clears it; with no
 * license, the field is editable and the button activates the key.
 */
package io.miraria.ext.uacc;

import atlantafx.base.controls.Spacer;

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

public final class LicenseKeyComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        // Seeded from the license active when the panel is built, so an existing key shows without
        // waiting for a change event.
        var licenseKey = new SimpleObjectProperty<>(
                LicenseManager.getLicense().getValue() != null
                        ? LicenseManager.getLicense().getValue().getKey()
                        : null);

        // The license can change on the background task started by the button, so the property
        // update goes through PlatformThread before it touches the bound field.
        LicenseManager.getLicense()
                .addListener((observable, oldValue, newValue) -> {
                    PlatformThread.runLaterIfNeeded(
                            () -> licenseKey.set(newValue != null ? newValue.getKey() : null));
                });

        var field = SecretFieldComp.ofString(licenseKey);
        field.applyStructure(struc -> {
            AppFontSizes.xs(struc.get());

            // While a license is active the field is disabled, so the key can only be edited again
            // after clearing it.
            LicenseManager.getLicense().subscribe(l -> {
                PlatformThread.runLaterIfNeeded(() -> struc.getField().setDisable(l != null));
            });
            // Selection is deferred with Platform.runLater so it runs after the focus change has
            // been handled, letting a click or tab select the whole key.
            struc.get().focusedProperty().addListener((obs, o, n) -> {
                if (n) {
                    Platform.runLater(() -> struc.getField().selectAll());
                }
            });
        });

        // The button label follows the license: "clear" while one is active, "activate" otherwise.
        var text = BindingsHelper.flatMap(LicenseManager.getLicense(), v -> {
            return v != null ? AppI18n.observable("clear") : AppI18n.observable("activate");
        });
        field.addButton(new ButtonComp(text, () -> {
                    ThreadHelper.runFailableAsync(() -> {
                        // With an active license the call gets null and clears it; with no license
                        // it passes the typed key, or null if nothing was entered.
                        var toUse = LicenseManager.getLicense().getValue() != null
                                        || licenseKey.get() == null
                                ? null
                                : licenseKey.get();
                        var res = LicenseManager.applyLicenseKey(toUse);
                        // The welcome dialog appears only when applyLicenseKey reports success,
                        // and the product name is read from the license it has just stored.
                        if (res) {
                            WelcomeDialog.show(LicenseManager.getLicense().getValue().getProductName());
                        }
                    });
                })
                .minWidth(Region.USE_PREF_SIZE));

        // Without a license the title asks for a key; with one it shows the product's display
        // name.
        var title = new LabelComp(BindingsHelper.flatMap(LicenseManager.getLicense(), v -> {
                    if (v == null) {
                        return AppI18n.observable("enterLicenseKey");
                    } else {
                        return new SimpleStringProperty(
                                LicenseManager.getProduct().getValue().getDisplayName());
                    }
                }))
                .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                .style("title");

        var manage = RegionBuilder.of(() -> {
                    var link = new Hyperlink();
                    link.textProperty().bind(AppI18n.observable("manageSubscription"));
                    return link;
                })
                .apply(struc -> {
                    // Builds the management address from the active license's order and order-item
                    // ids and sends a GET whose body is ignored. A failed request is reported and
                    // aborts; a status of 400 or more closes nothing and opens nothing.
                    struc.setOnAction(e -> {
                        var state = LicenseManager.getLicense().getValue();
                        var client = HttpHelper.client();
                        HttpResponse<Void> resp = null;
                        try {
                            resp = client.send(
                                    HttpRequest.newBuilder(URI.create(LicenseApi.BASE_URL + "/manage?order_id="
                                                    + state.getOrderId() + "&order_item_id"
                                                    + "=" + state.getOrderItemId()))
                                            .build(),
                                    HttpResponse.BodyHandlers.discarding());
                        } catch (Exception ex) {
                            ErrorEventFactory.fromThrowable(ex).handle();
                            return;
                        }

                        if (resp.statusCode() >= 400) {
                            return;
                        }

                        // The request is redirected to the subscription page, open the final location
                        var res = resp.uri();
                        Hyperlinks.open(res.toString());
                        e.consume();
                    });
                })
                .hide(BindingsHelper.map(
                        LicenseManager.getProduct(),
                        prod -> !prod.isSubscription()))
                .style("manage");

        // The title row uses a fixed 15-pixel gap before the link and a growing spacer after it,
        // so the title and link stay left-aligned above the field.
        var all = new VerticalComp(List.of(
                        new HorizontalComp(List.of(
                                title,
                                RegionBuilder.hspacer(15),
                                manage,
                                RegionBuilder.hspacer())),
                        field))
                .apply(struc -> {
                    struc.setAlignment(Pos.CENTER_LEFT);
                    struc.setSpacing(8);
                })
                .minWidth(240);

        // The empty leading region plus 15-pixel spacing indents the key block from the panel's
        // left edge.
        var leftSide = new HorizontalComp(List.of(RegionBuilder.empty(), all)).apply(v -> v.setSpacing(15));

        // Two dimmed rows show the product status and the customer name.
        var details = new OptionsBuilder()
                .name("status")
                .addComp(new LabelComp(Bindings.createStringBinding(
                                () -> {
                                    return LicenseManager.getProduct().getValue().getStatus();
                                },
                                LicenseManager.getProduct()))
                        .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(struc -> struc.setOpacity(0.7)))
                .name("licensedTo")
                .addComp(new LabelComp(Bindings.createStringBinding(
                                () -> {
                                    var x = LicenseManager.getProduct().getValue();
                                    return x != null ? x.getCustomerName() : null;
                                },
                                LicenseManager.getProduct()))
                        .describe(d -> d.focusTraversal(RegionDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                        .apply(struc -> struc.setOpacity(0.7)))
                .buildComp()
                .hide(Bindings.createBooleanBinding(
                        () -> {
                            var x = LicenseManager.getProduct().getValue();
                            return x == null || x.getCustomerName() == null;
                        },
                        LicenseManager.getProduct()))
                .prefWidth(390);

        // The spacer between the key block and the details pushes the details to the right edge.
        var c = new HorizontalComp(List.of(leftSide, RegionBuilder.of(Spacer::new), details))
                .apply(struc -> struc.setAlignment(Pos.CENTER_LEFT))
                .apply(sp -> sp.setSpacing(15))
                .style("plan-status")
                .style("color-box")
                .style("gray")
                .build();
        return c;
    }
}

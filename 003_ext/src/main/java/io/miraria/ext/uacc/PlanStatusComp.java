/*
 * Builds the license status panel: a secret key field with an activate/clear button, the plan
 * title with a manage-subscription link, and status and licensed-to rows. Every part follows
 * LicenseManager's entry and license properties through listeners and bindings. Callbacks hop to
 * the FX thread with PlatformThread.runLaterIfNeeded, because activation runs on a background
 * task. A successful activation opens WelcomeDialog with the entry's product name.
 */
package io.miraria.ext.uacc;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.CompDescriptor;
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

public final class PlanStatusComp extends SimpleComp {

    @Override
    protected Region createSimple() {

        // A local copy of the key, seeded from the current entry. Typing in the field writes here,
        // not to the entry.
        var keyValue = new SimpleObjectProperty<String>(
                LicenseManager.entryProperty().getValue() != null
                        ? LicenseManager.entryProperty().getValue().getKey()
                        : null);
        // Each entry change overwrites the typed text; a null entry empties the field.
        LicenseManager.entryProperty().addListener((observable, oldValue, newValue) -> {
            PlatformThread.runLaterIfNeeded(() -> {
                keyValue.set(newValue != null ? newValue.getKey() : null);
            });
        });
        SecretFieldComp keyField = SecretFieldComp.ofString(keyValue);
        keyField.apply(structure -> {
            AppFontSizes.xs(structure.get());
            // subscribe runs once at once with the current entry, so the field starts disabled if
            // an entry exists. A key can only be typed while nothing is active.
            LicenseManager.entryProperty().subscribe(r -> {
                PlatformThread.runLaterIfNeeded(() -> {
                    structure.getField().setDisable(r != null);
                });
            });
            structure.get().focusedProperty().addListener((observable, oldValue, newValue) -> {
                // runLater defers selectAll until the current focus event has been processed.
                if (newValue)
                    Platform.runLater(() -> {
                        structure.getField().selectAll();
                    });
            });
        });
        // The label switches source with the entry: "clear" while an entry exists, "activate"
        // otherwise.
        var textBinding = BindingsHelper.flatMap(LicenseManager.entryProperty(), s -> {
            if (s != null) {
                return AppI18n.observable("clear");
            } else {
                return AppI18n.observable("activate");
            }
        });
        keyField.addButton(new ButtonComp(textBinding, () -> {
                    ThreadHelper.runFailableAsync(() -> {
                        // The typed key is sent only when no entry is active and the field is
                        // non-null. In every other case null is passed, for example when the
                        // button shows "clear".
                        var key = LicenseManager.entryProperty().getValue() == null
                                        && keyValue.get() != null
                                ? keyValue.get()
                                : null;
                        // The product name is read from the entry only after activate has returned
                        // true.
                        if (LicenseManager.activate(key)) {
                            var displayName =
                                    LicenseManager.entryProperty().getValue().getProductName();
                            WelcomeDialog.show(displayName);
                        }
                    });
                })
                .minWidth(Double.NEGATIVE_INFINITY));

        // With an entry, a new fixed property holds the plan name read at that moment. The title
        // therefore refreshes on entry changes, not on later license-only changes.
        var label = new LabelComp(BindingsHelper.flatMap(LicenseManager.entryProperty(), s -> {
                    if (s != null) {
                        return new SimpleStringProperty(
                                LicenseManager.licenseProperty().getValue().planName());
                    } else {
                        return AppI18n.observable("enterLicenseKey");
                    }
                }))
                .descriptor(builder -> builder.focusTraversal(CompDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                .styleClass("title");

        var action =
                Comp.of(() -> {
                    var hyperlink = new Hyperlink();
                    hyperlink.textProperty().bind(AppI18n.observable("manageSubscription"));
                    return hyperlink;
                });
        // Sends a request built from the entry's order id and order item id, then opens the URI
        // that the response reports. Send failures go to the error handler. A status of 400 or
        // higher returns silently with nothing opened.
        action.apply(struc -> struc.get().setOnAction(event -> {
                    var entry = LicenseManager.entryProperty().getValue();
                    var client = HttpHelper.client();
                    HttpResponse<Void> response;
                    try {
                        response = client.send(
                                HttpRequest.newBuilder(URI.create("https://api.exampleapp.example/manage?order_id="
                                                + entry.getOrderId()
                                                + "&order_item_id="
                                                + entry.getOrderItemId()))
                                        .build(),
                                HttpResponse.BodyHandlers.discarding());
                    } catch (Exception e) {
                        ErrorEventFactory.fromThrowable(e).handle();
                        return;
                    }

                    if (response.statusCode() >= 400) {
                        return;
                    }

                    var uri = response.uri();
                    Hyperlinks.open(uri.toString());
                    // Consumed only after the link has been opened.
                    event.consume();
                }))
                .hide(BindingsHelper.map(
                        LicenseManager.licenseProperty(), license -> !license.canManage()))
                .styleClass("manage");

        var detailsMain = new VerticalComp(List.of(
                        new HorizontalComp(List.of(label, Comp.hspacer(15), action, Comp.hspacer())),
                        keyField))
                .apply(struc -> {
                    struc.get().setAlignment(Pos.CENTER_LEFT);
                    struc.get().setSpacing(8);
                })
                .minWidth(240);

        var contents = new HorizontalComp(List.of(Comp.empty(), detailsMain))
                .apply(struc -> struc.get().setSpacing(15));

        // Two named rows with dimmed, accessibility-focusable labels, each recomputed on every
        // license change.
        var statusOptions = new OptionsBuilder()
                .name("status")
                .addComp(
                        new LabelComp(Bindings.createStringBinding(
                                        () -> {
                                            return LicenseManager.licenseProperty()
                                                    .getValue()
                                                    .getStatus();
                                        },
                                        LicenseManager.licenseProperty()))
                                .descriptor(builder ->
                                        builder.focusTraversal(CompDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                                .apply(struc -> struc.get().setOpacity(0.7)))
                .name("licensedTo")
                .addComp(
                        new LabelComp(Bindings.createStringBinding(
                                        () -> {
                                            var licensedTo =
                                                    LicenseManager.licenseProperty().getValue();
                                            // A null license gives a null text instead of an
                                            // exception.
                                            return licensedTo != null ? licensedTo.getLicensedTo() : null;
                                        },
                                        LicenseManager.licenseProperty()))
                                .descriptor(builder ->
                                        builder.focusTraversal(CompDescriptor.FocusTraversal.ENABLED_FOR_ACCESSIBILITY))
                                .apply(struc -> struc.get().setOpacity(0.7)))
                .buildComp()
                .hide(Bindings.createBooleanBinding(
                        () -> {
                            var licensedTo = LicenseManager.licenseProperty().getValue();
                            // The whole status block hides when there is no license or no
                            // licensed-to value. For example, a license with getLicensedTo() ==
                            // null hides both rows, including the status.
                            return licensedTo == null || licensedTo.getLicensedTo() == null;
                        },
                        LicenseManager.licenseProperty()))
                .prefWidth(390);
        // The Spacer grows to push the status block to the right edge.
        var vbox = new HorizontalComp(List.of(contents, Comp.of(Spacer::new), statusOptions))
                .apply(struc -> struc.get().setAlignment(Pos.CENTER_LEFT))
                .apply(struc -> ((HBox) struc.get()).setSpacing(15));

        return vbox.styleClass("plan-status").styleClass("color-box").styleClass("gray").createRegion();
    }
}

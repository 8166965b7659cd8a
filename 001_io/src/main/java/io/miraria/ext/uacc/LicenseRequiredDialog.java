/*
 * Shows a modal telling the user a feature needs a license. It shows the exception's message with
 * an upgrade hint above the plan cards. Choosing the community card just closes the modal.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.ModalOverlayContentComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.uacc.card.CommunityCardComp;
import io.miraria.ext.uacc.card.LicenseCardsComp;
import io.miraria.ext.uacc.card.UpgradeCardComp;

import java.util.List;

import javafx.scene.layout.Region;

public class LicenseRequiredDialog {

    public static void show(LicenseRequiredException e) {
        var modal = ModalOverlay.of(new ModalOverlayContentComp() {

            // An anonymous class cannot declare a constructor, so the exception is stored through
            // the instance initializer.
            private final LicenseRequiredException exception;

            {
                this.exception = e;
            }

            @Override
            protected Region createSimple() {
                // The message gets a period and the localized upgrade text appended, giving text
                // such as "<message>. <upgradeInfo>".
                var detail = exception.getMessage() + ". " + AppI18n.get("upgradeInfo");
                var title = new LabelComp(detail).apply(l -> {
                            l.setWrapText(true);
                            // Minimum and preferred height are both set to 80 so the wrapped
                            // message keeps a fixed-size box.
                            l.setMinHeight(80);
                            l.setPrefHeight(80);
                        })
                        .style("message")
                        .style("color-box")
                        .style("red")
                        .apply(struc -> AppFontSizes.xl(struc));

                var plans = new LicenseCardsComp(new CommunityCardComp("useCommunity", () -> {
                    // The overlay may not be attached yet, so close is called only when one is
                    // present.
                    var m = getModalOverlay();
                    if (m != null) {
                        m.close();
                    }
                }), new UpgradeCardComp());

                return new VerticalComp(List.of(title, plans))
                        .prefWidth(800)
                        .style("license-required")
                        .apply(v -> v.setSpacing(20))
                        .build();
            }
        });
        modal.show();
    }
}

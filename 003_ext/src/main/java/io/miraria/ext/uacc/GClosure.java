/*
 * Modal content shown when a licensed feature is refused. It puts the exception's message and an
 * upgrade hint in a red box above a card list. The list holds an action card that closes the
 * overlay and an info card. The exception is given at construction and only read when the region
 * is built.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalOverlayContentComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.uacc.card.ActionCard;
import io.miraria.ext.uacc.card.CardListComp;
import io.miraria.ext.uacc.card.InfoCard;

import java.util.List;

import javafx.scene.layout.Region;

final class GClosure extends ModalOverlayContentComp {

    private LicenseRequiredException exception;

    GClosure(LicenseRequiredException exception) {
        this.exception = exception;
    }

    @Override
    protected Region createSimple() {
        // The exception text and the localized upgrade hint are joined with ". ".
        var msg =
                exception.getMessage() + ". " + AppI18n.get("upgradeInfo");
        LabelComp message = new LabelComp(msg);
        message.apply(struc -> {
            struc.get().setWrapText(true);
            // Min and pref height of 80 keep a fixed box height for the wrapped message.
            struc.get().setMinHeight(80);
            struc.get().setPrefHeight(80);
        });
        message.styleClass("message").styleClass("color-box").styleClass("red");
        message.apply(struc -> AppFontSizes.xl(struc.get()));

        var card = new ActionCard("useCommunity", () -> {
            // getModalOverlay can return null, so closing is guarded.
            var overlay = getModalOverlay();
            if (overlay != null) {
                overlay.close();
            }
        });
        var info = new InfoCard();
        var cardList = new CardListComp(card, info);

        return new VerticalComp(List.of(message, cardList))
                .prefWidth(800)
                .styleClass("license-required")
                .apply(struc -> struc.get().setSpacing(20))
                .createRegion();
    }
}

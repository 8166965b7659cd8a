/*
 * Builds the free-tier license card by passing fixed translation keys and gray style classes to
 * the shared card layout, then supplies its own price label and an optional select button. The
 * price text follows the current product live: it reads "active" while the community edition is in
 * use and "free" for any other product.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.ext.uacc.Edition;
import io.miraria.ext.uacc.LicenseManager;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

@EqualsAndHashCode(callSuper = true)
@Value
public class CommunityCardComp extends LicenseCardComp {

    /**
     * Translation key for the button label. When it is null, the card is built without a button.
     */
    String communitySelectKey;
    /**
     * Action run when the button is pressed. It is only used when the key is non-null.
     */
    Runnable communityListener;

    public CommunityCardComp(String communitySelectKey, Runnable communityListener) {
        super(
                AppI18n.observable("community"),
                "communityDescription",
                List.of(
                        "communityItem1",
                        "communityItem2",
                        "communityItem3",
                        "communityItem4",
                        "communityItem5"
                ),
                new String[] {"community", "color-box", "gray"}
        );
        this.communitySelectKey = communitySelectKey;
        this.communityListener = communityListener;
    }

    @Override
    protected BaseRegionBuilder<?, ?> buildPrice() {
        return new LabelComp(BindingsHelper.flatMap(LicenseManager.getProduct(), i -> {
            if (i instanceof Edition.CommunityEdition) {
                return AppI18n.observable("active");
            } else {
                return AppI18n.observable("free");
            }
        })).style("price");
    }

    @Override
    protected BaseRegionBuilder<?, ?> buildButton() {
        // Returning null is allowed, because the base layout skips a null button and the trailing
        // spacer fills the rest of the card.
        if (communitySelectKey == null) return null;

        return new ButtonComp(
                AppI18n.observable(communitySelectKey),
                communityListener
        )
                .style("buy")
                .maxWidth(2000);
    }
}

/*
 * Card for the free community plan, with a fixed title, description, five item keys and gray
 * styling. Its price label switches to "active" while the current license is a community license.
 * A select button appears only when a label key is given.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.ext.uacc.License;
import io.miraria.ext.uacc.LicenseManager;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class CommunityCardComp extends LicenseCardComp {

    /**
     * A null key means no button, so the base card ends with its spacer.
     */
    String communitySelectKey;
    Runnable communityListener;

    public CommunityCardComp(String communitySelectKey, Runnable communityListener) {
        super(
                AppI18n.observable("community"),
                "communityDescription",
                List.of("communityItem1", "communityItem2", "communityItem3", "communityItem4", "communityItem5"),
                new String[] {"community", "color-box", "gray"});
        this.communitySelectKey = communitySelectKey;
        this.communityListener = communityListener;
    }

    @Override
    protected Comp<?> createPriceComp() {
        // BindingsHelper.flatMap rebinds the text on every change of the license property. A
        // CommunityLicense shows "active", and any other license shows "free".
        return new LabelComp(BindingsHelper.flatMap(
                        LicenseManager.getLicenseProperty(),
                        license -> license instanceof License.CommunityLicense
                                ? AppI18n.observable("active")
                                : AppI18n.observable("free")))
                .styleClass("price");
    }

    @Override
    protected Comp<?> createButtonComp() {
        if (communitySelectKey == null) {
            return null;
        }

        // communityListener is the button's action and runs on each click.
        return new ButtonComp(AppI18n.observable(communitySelectKey), communityListener)
                .styleClass("buy")
                .grow(true, false);
    }
}

/*
 * Builds the paid-tier card, whose title, price text and button visibility each track
 * LicenseManager's current product. The title shows the upgrade key while the community edition is
 * active and the product's display name otherwise. The button opens the pricing page and hides
 * once a commercial professional license is active.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.uacc.Edition;
import io.miraria.ext.uacc.LicenseEdition;
import io.miraria.ext.uacc.LicenseManager;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.kordamp.ikonli.javafx.FontIcon;

@EqualsAndHashCode(callSuper = true)
@Value
public class UpgradeCardComp extends LicenseCardComp {

    public UpgradeCardComp() {
        super(
                BindingsHelper.flatMap(LicenseManager.getProduct(), i -> {
                    if (i instanceof Edition.CommunityEdition) {
                        return AppI18n.observable("upgradeTitle");
                    }

                    // Wraps the display name, as read for this product value, in a plain property.
                    return new SimpleStringProperty(i.getDisplayName());
                }),
                "upgradeDescription",
                List.of(
                        "upgradeItem1",
                        "upgradeItem2",
                        "upgradeItem3",
                        "upgradeItem4"
                ),
                new String[] {"professional", "color-box", "blue"}
        );
    }

    @Override
    protected BaseRegionBuilder<?, ?> buildPrice() {
        return new LabelComp(BindingsHelper.flatMap(LicenseManager.getProduct(), i -> {
            // Only a non-community product that reports itself active shows "active". An inactive
            // paid product shows "upgrade", just as the community edition does.
            if (!(i instanceof Edition.CommunityEdition) && i.isActive()) {
                return AppI18n.observable("active");
            }
            return AppI18n.observable("upgrade");
        })).style("price");
    }

    @Override
    protected BaseRegionBuilder<?, ?> buildButton() {
        return new ButtonComp(
                AppI18n.observable("discoverPlans"),
                new FontIcon("mdi2o-open-in-new"),
                () -> {
                    Hyperlinks.open("https://vendor.example/pricing");
                }
        )
                .style("buy")
                .maxWidth(2000)
                // Hidden when an active commercial professional license is present
                .hide(Bindings.createBooleanBinding(() -> {
                    // Passing the product observable as the binding's dependency makes this
                    // recompute on every product change. For example, an active non-commercial
                    // professional product keeps the button visible while the price reads
                    // "active".
                    var prod = LicenseManager.getProduct().getValue();
                    var pro = prod.isActive()
                            && prod.isCommercial()
                            && prod.getCategory() == LicenseEdition.PROFESSIONAL;
                    return pro;
                }, LicenseManager.getProduct()));
    }
}

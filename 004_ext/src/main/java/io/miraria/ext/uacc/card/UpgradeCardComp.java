/*
 * Card for the paid professional plan, with blue styling, whose title, price label and button
 * visibility all follow LicenseManager's license property. The title reads "upgradeTitle" for a
 * community license and shows the license's plan name otherwise. The button opens the pricing page
 * through Hyperlinks.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.uacc.License;
import io.miraria.ext.uacc.LicenseManager;
import io.miraria.ext.uacc.LicenseType;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.kordamp.ikonli.javafx.FontIcon;

@Value
@EqualsAndHashCode(callSuper = true)
public class UpgradeCardComp extends LicenseCardComp {

    public UpgradeCardComp() {
        super(
                BindingsHelper.flatMap(LicenseManager.getLicenseProperty(), license -> {
                    return license instanceof License.CommunityLicense
                            ? AppI18n.observable("upgradeTitle")
                            : new SimpleStringProperty(license.getPlanName());
                }),
                "upgradeDescription",
                List.of("upgradeItem1", "upgradeItem2", "upgradeItem3", "upgradeItem4"),
                new String[] {"professional", "color-box", "blue"});
    }

    @Override
    protected Comp<?> createPriceComp() {
        return new LabelComp(BindingsHelper.flatMap(
                        LicenseManager.getLicenseProperty(),
                        license -> license instanceof License.CommunityLicense || !license.isActive()
                                ? AppI18n.observable("upgrade")
                                : AppI18n.observable("active")))
                .styleClass("price");
    }

    @Override
    protected Comp<?> createButtonComp() {
        // Hidden once an active paid professional license is present
        return new ButtonComp(
                        AppI18n.observable("discoverPlans"), new FontIcon("mdi2o-open-in-new"), () -> Hyperlinks.open("https://vendor.example/pricing"))
                .styleClass("buy")
                .grow(true, false)
                .hide(Bindings.createBooleanBinding(
                        () -> {
                            // The binding lists the license property as its dependency, so this is
                            // recomputed on each change and reads the current value directly.
                            var license = LicenseManager.getLicenseProperty().getValue();
                            return license.isActive()
                                    && license.isPaid() && license.getLicenseType() == LicenseType.PROFESSIONAL;
                        },
                        LicenseManager.getLicenseProperty()));
    }
}

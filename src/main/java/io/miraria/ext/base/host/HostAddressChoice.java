/*
 * Builds the form rows for a host address and, when a port property is given, a port. The address
 * row is a combo box. Edits made in it are written back to the address property, while the
 * property's starting value only seeds the box.
 */
package io.miraria.ext.base.host;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.platform.OptionsBuilder;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class HostAddressChoice {

    String nameKey;
    Property<HostAddress> addressProperty;
    Property<Integer> portProperty;
    boolean allowMutation;
    boolean allowMultiple;

    private RegionBuilder<ComboBox<String>> createAddressComp() {
        return RegionBuilder.of(() -> {
            var combo = new ComboBox<String>();
            combo.setEditable(allowMutation);
            combo.setMaxWidth(Double.MAX_VALUE);
            // The starting value is set before the listener is attached, so seeding the box does
            // not write back into the property.
            var current = addressProperty.getValue();
            if (current != null) {
                if (allowMultiple) {
                    combo.getItems().setAll(current.getAvailable());
                }
                combo.setValue(current.get());
            }
            combo.valueProperty().addListener((obs, oldValue, newValue) -> {
                if (newValue == null || newValue.isBlank()) {
                    addressProperty.setValue(null);
                    return;
                }

                var existing = addressProperty.getValue();
                // With multiple addresses allowed and a value present, the new text is applied to
                // the existing value through withValue. Otherwise a single new address replaces
                // it.
                addressProperty.setValue(
                        allowMultiple && existing != null ? existing.withValue(newValue) : HostAddress.of(newValue));
            });
            return combo;
        });
    }

    public OptionsBuilder build() {
        // Without a name key the rows use "host". The description key appends "Description", so
        // "host" gives "hostDescription".
        var key = nameKey != null ? nameKey : "host";
        var options = new OptionsBuilder()
                .name(key)
                .description(key + "Description")
                .addComp(createAddressComp(), addressProperty)
                .nonNull();
        if (portProperty != null) {
            options.name("port").description("portDescription").addInteger(portProperty).nonNull();
        }
        return options;
    }
}

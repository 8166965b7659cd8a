/*
 * Collects form rows through a fluent API. Setters such as name, description, documentation link,
 * license and restart flag fill pending state, and each add call freezes that state into an Entry
 * and clears it for the next row. Modifiers such as nonNull, hide and disable act on the last
 * added entry or property, so they must follow the add they belong to. Properties of this builder
 * and of nested builders feed completeness checks, bindings and validators, and createPane turns
 * the entries into a VBox of rows on request.
 */
package io.miraria.app.platform;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.SimpleValidator;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Builds a form of named options. Each option has a translated name and description, an input
 * component and optionally the property the component edits, which can be checked for completeness.
 */
public final class OptionsBuilder {

    /**
     * Remembers per key whether an advanced section was expanded. Being static, this state
     * outlives any single builder and is shared by every form in the process.
     */
    private static final Map<String, Boolean> ADVANCED_EXPANDED = new ConcurrentHashMap<>();

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Properties of this builder's own rows only; allProperties adds those of nested builders.
     */
    private final List<Property<?>> props = new ArrayList<>();
    /**
     * Required properties, each paired with the hidden state its row had when it was registered or
     * last hidden.
     */
    private final List<Check> checks = new ArrayList<>();
    private final List<OptionsBuilder> subs = new ArrayList<>();

    private ObservableValue<String> name;
    private ObservableValue<String> description;
    private DocumentationLink documentationLink;
    private String documentationUrl;
    private LicensedFeature licensedFeature;
    private boolean requiresRestart;
    /**
     * Targets of the modifier calls. Each add replaces both, while addProperty sets only
     * lastProperty, so a nonNull after addProperty still reads the hidden state of the previous
     * entry.
     */
    private Entry lastEntry;
    private Property<?> lastProperty;
    /**
     * A value of zero or less means the pane width is not limited.
     */
    private double maxWidth = -1;

    /**
     * One row: the pending header settings captured at add time, plus a component or a nested
     * builder. The non-final fields are set afterwards by modifiers.
     */
    private static final class Entry {

        private final ObservableValue<String> name;
        private final ObservableValue<String> description;
        private final DocumentationLink documentationLink;
        private final LicensedFeature licensedFeature;
        private final boolean requiresRestart;
        private final BaseRegionBuilder<?, ?> comp;
        private final OptionsBuilder sub;
        private ObservableValue<Boolean> hidden;
        private String documentationUrl;
        private ObservableValue<Boolean> disabled;
        private String advancedKey;

        private Entry(
                ObservableValue<String> name,
                ObservableValue<String> description,
                DocumentationLink documentationLink,
                LicensedFeature licensedFeature,
                boolean requiresRestart,
                BaseRegionBuilder<?, ?> comp,
                OptionsBuilder sub) {
            this.name = name;
            this.description = description;
            this.documentationLink = documentationLink;
            this.licensedFeature = licensedFeature;
            this.requiresRestart = requiresRestart;
            this.comp = comp;
            this.sub = sub;
        }
    }

    /**
     * A null hidden value means the row counts as always visible.
     */
    private record Check(Property<?> property, ObservableValue<Boolean> hidden) {}

    public OptionsBuilder name(String key) {
        this.name = AppI18n.observable(key);
        return this;
    }

    public OptionsBuilder name(ObservableValue<String> name) {
        this.name = name;
        return this;
    }

    /**
     * The name and description of the key that the value names, following it when it changes.
     */
    public OptionsBuilder nameAndDescription(ObservableValue<String> key) {
        this.name = AppI18n.observable(key);
        // The description key follows the name key, so a key of "timeout" gives
        // "timeoutDescription".
        this.description = AppI18n.observable(key.map(k -> k + "Description"));
        return this;
    }

    public OptionsBuilder licenseRequirement(String feature) {
        this.licensedFeature = LicenseProvider.get().getFeature(feature);
        return this;
    }

    /**
     * A property of a part of the value, which starts as that part of the current value.
     */
    public <T, V> Property<V> map(Property<T> property, Function<T, V> part) {
        // The returned property is not linked to the source after creation. A null source value
        // starts it as null without calling part.
        var value = property.getValue();
        return new SimpleObjectProperty<>(value != null ? part.apply(value) : null);
    }

    public OptionsBuilder maxWidth(double width) {
        this.maxWidth = width;
        return this;
    }

    public OptionsBuilder description(String key) {
        this.description = AppI18n.observable(key);
        return this;
    }

    public OptionsBuilder description(ObservableValue<String> description) {
        this.description = description;
        return this;
    }

    public OptionsBuilder nameAndDescription(String key) {
        return name(key).description(key + "Description");
    }

    public OptionsBuilder documentationLink(DocumentationLink link) {
        this.documentationLink = link;
        return this;
    }

    /**
     * A URL and a DocumentationLink may both be set, and each then gets its own question-mark link
     * in the header.
     */
    public OptionsBuilder documentationLink(String url) {
        this.documentationUrl = url;
        return this;
    }

    /**
     * Sets the whole pending header at once and overwrites any license or link set before.
     */
    public OptionsBuilder pref(
            String key, boolean requiresRestart, LicensedFeature licensedFeature, DocumentationLink link) {
        nameAndDescription(key);
        this.requiresRestart = requiresRestart;
        this.licensedFeature = licensedFeature;
        this.documentationLink = link;
        return this;
    }

    public OptionsBuilder addComp(BaseRegionBuilder<?, ?> comp) {
        return add(comp, null, null);
    }

    public <T> OptionsBuilder addComp(BaseRegionBuilder<?, ?> comp, Property<T> prop) {
        return add(comp, null, prop);
    }

    public OptionsBuilder addStaticString(Object value) {
        // A null object is passed on as a null string, which gives an empty label.
        return addStaticString(value != null ? value.toString() : null);
    }

    public OptionsBuilder addStaticString(String value) {
        return addStaticString(new ReadOnlyStringWrapper(value));
    }

    public OptionsBuilder addStaticString(ObservableValue<String> value) {
        return addComp(RegionBuilder.of(() -> {
            var label = new Label();
            label.textProperty().bind(PlatformThread.sync(value));
            label.setWrapText(true);
            return label;
        }));
    }

    public OptionsBuilder addString(Property<String> prop) {
        return addComp(new TextFieldComp(prop).hgrow(), prop);
    }

    public OptionsBuilder addString(Property<String> prop, boolean lazy) {
        return addComp(new TextFieldComp(prop, lazy).hgrow(), prop);
    }

    public OptionsBuilder addSecret(Property<InPlaceSecretValue> prop, boolean allowCopy) {
        return addComp(new SecretFieldComp(prop, allowCopy).hgrow(), prop);
    }

    public OptionsBuilder addInteger(Property<Integer> prop) {
        // Edits go through a string property, so partial or invalid input can stay in the field
        // while the integer property becomes null.
        var text = new SimpleStringProperty(prop.getValue() != null ? prop.getValue().toString() : null);
        // Blank text and non-integer text both set the property to null; " 42 " gives 42 and "4x"
        // gives null.
        text.addListener((obs, o, n) -> {
            if (n == null || n.isBlank()) {
                prop.setValue(null);
                return;
            }

            try {
                prop.setValue(Integer.parseInt(n.strip()));
            } catch (NumberFormatException ex) {
                prop.setValue(null);
            }
        });
        prop.addListener((obs, o, n) -> {
            var current = text.get();
            Integer parsed;
            try {
                parsed = current != null && !current.isBlank() ? Integer.parseInt(current.strip()) : null;
            } catch (NumberFormatException ex) {
                parsed = null;
            }
            // The text is rewritten only when it no longer means the new value, which keeps the
            // user's spelling and stops the two listeners from feeding each other. Text "007"
            // parses to 7, so a new value of 7 leaves it alone. A null value clears the text only
            // if the text parsed to a number, so "4x" stays.
            if (n == null ? current != null && parsed != null : !n.equals(parsed)) {
                text.set(n != null ? n.toString() : null);
            }
        });
        // The component edits the text, while prop is what checks and bindings see.
        return addComp(new TextFieldComp(text).hgrow(), prop);
    }

    public OptionsBuilder addToggle(Property<Boolean> prop) {
        return addComp(new ToggleSwitchComp(prop, null, null), prop);
    }

    /**
     * Registers a property without a row, so it takes part in checks, bind and validators.
     * lastEntry stays unchanged.
     */
    public OptionsBuilder addProperty(Property<?> prop) {
        props.add(prop);
        lastProperty = prop;
        return this;
    }

    public OptionsBuilder sub(OptionsBuilder builder) {
        return add(null, builder, null);
    }

    public <T> OptionsBuilder sub(OptionsBuilder builder, Property<T> prop) {
        return add(null, builder, prop);
    }

    /**
     * Adds options that start folded away under an "Advanced" header. The key keeps the header open or
     * closed when a form for the same connection is built again.
     */
    public OptionsBuilder subAdvanced(OptionsBuilder builder, String key) {
        // lastEntry is the entry that add just created, so the key lands on this nested builder's
        // row.
        add(null, builder, null);
        lastEntry.advancedKey = key;
        return this;
    }

    private OptionsBuilder add(BaseRegionBuilder<?, ?> comp, OptionsBuilder sub, Property<?> prop) {
        // Snapshot of the pending header state. The resets below make each setting apply to
        // exactly one row.
        var entry = new Entry(name, description, documentationLink, licensedFeature, requiresRestart, comp, sub);
        entry.documentationUrl = documentationUrl;
        documentationUrl = null;
        entries.add(entry);
        lastEntry = entry;
        if (sub != null) {
            subs.add(sub);
        }
        if (prop != null) {
            props.add(prop);
        }
        // Set even when prop is null, so a nonNull after a row without a property does nothing.
        lastProperty = prop;
        name = null;
        description = null;
        documentationLink = null;
        licensedFeature = null;
        requiresRestart = false;
        return this;
    }

    public OptionsBuilder nonNull(SimpleValidator validator) {
        nonNull();
        if (lastProperty != null) {
            // The validator gets the hidden state as it stands at this point; a later hide updates
            // only this builder's own checks.
            validator.nonNull(lastProperty, lastEntry != null ? lastEntry.hidden : null, "A required value is not set");
        }
        return this;
    }

    public OptionsBuilder nonNull() {
        if (lastProperty != null) {
            // Records the last entry's current hidden state; a later hide rewrites it through
            // replaceCheckVisibility.
            checks.add(new Check(lastProperty, lastEntry != null ? lastEntry.hidden : null));
        }
        return this;
    }

    public OptionsBuilder hide(ObservableValue<Boolean> hidden) {
        if (lastEntry != null) {
            var previous = lastEntry.hidden;
            // A second hide combines with the first, so the row is hidden when either condition is
            // true. A null value counts as not hidden.
            lastEntry.hidden = previous == null
                    ? hidden
                    : Bindings.createBooleanBinding(
                            () -> Boolean.TRUE.equals(previous.getValue()) || Boolean.TRUE.equals(hidden.getValue()),
                            previous,
                            hidden);
            replaceCheckVisibility(lastEntry);
        }
        return this;
    }

    public OptionsBuilder hide(boolean hidden) {
        return hide(new SimpleBooleanProperty(hidden));
    }

    public OptionsBuilder disable(ObservableValue<Boolean> disabled) {
        if (lastEntry != null) {
            // Unlike hide, a later disable replaces the earlier one instead of combining with it.
            lastEntry.disabled = disabled;
        }
        return this;
    }

    public OptionsBuilder disable(boolean disabled) {
        return disable(new SimpleBooleanProperty(disabled));
    }

    public OptionsBuilder disable() {
        return disable(true);
    }

    private void replaceCheckVisibility(Entry entry) {
        // Checks are matched by identity with lastProperty, and every check on that property gets
        // the entry's combined hidden state.
        var prop = lastProperty;
        if (prop == null) {
            return;
        }

        for (int i = 0; i < checks.size(); i++) {
            if (checks.get(i).property() == prop) {
                checks.set(i, new Check(prop, entry.hidden));
            }
        }
    }

    /**
     * Keeps the target property in sync with a value created from the current state of all properties of this form.
     */
    public <T> OptionsBuilder bind(Supplier<T> creator, Property<T> target) {
        // Properties are collected once, now. Properties added later to this builder or to nested
        // builders do not trigger updates.
        var all = allProperties();
        // The creator runs on every change of any property and once right away, so the target has
        // a value before any change.
        Runnable update = () -> target.setValue(creator.get());
        for (var p : all) {
            p.addListener((obs, o, n) -> update.run());
        }
        update.run();
        return this;
    }

    public List<Property<?>> getProperties() {
        return allProperties();
    }

    /**
     * Creates a validator that checks the form now and whenever one of its values changes.
     */
    public Validator buildEffectiveValidator() {
        // Validation also runs once right away, so validProperty reflects the initial state.
        var validator = new Validator(this);
        for (var p : allProperties()) {
            p.addListener((obs, o, n) -> validator.validate());
        }
        validator.validate();
        return validator;
    }

    public static final class Validator {

        private final OptionsBuilder options;
        private final SimpleBooleanProperty valid = new SimpleBooleanProperty();

        private Validator(OptionsBuilder options) {
            this.options = options;
        }

        /**
         * Publishes and returns the result of isComplete, which runs the full check including
         * nested builders.
         */
        public boolean validate() {
            var complete = options.isComplete();
            valid.set(complete);
            return complete;
        }

        public ObservableValue<Boolean> validProperty() {
            return valid;
        }
    }

    public List<Property<?>> allProperties() {
        // This builder's own properties come first, then each nested builder's, recursively and in
        // the order the builders were added.
        var all = new ArrayList<Property<?>>(props);
        for (var sub : subs) {
            all.addAll(sub.allProperties());
        }
        return all;
    }

    /**
     * Checks that all required, visible values are set.
     */
    public void check() throws ValidationException {
        // A hidden required value is skipped, so a hidden row never blocks the form.
        for (var c : checks) {
            if (c.hidden() != null && Boolean.TRUE.equals(c.hidden().getValue())) {
                continue;
            }
            if (c.property().getValue() == null) {
                throw new ValidationException("A required value is not set");
            }
        }
        // Nested builders of hidden rows are skipped entirely. Visible ones are checked
        // recursively, and the first missing value throws.
        for (var e : entries) {
            if (e.sub != null && (e.hidden == null || !Boolean.TRUE.equals(e.hidden.getValue()))) {
                e.sub.check();
            }
        }
    }

    public boolean isComplete() {
        try {
            check();
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }

    public GuiDialog buildDialog() {
        // The dialog receives check, the same rule that isComplete uses.
        return new GuiDialog(buildComp(), this::check);
    }

    public RegionBuilder<VBox> buildComp() {
        // Each build of the returned builder calls createPane again and creates fresh nodes from
        // the same entries.
        return RegionBuilder.of(this::createPane);
    }

    public Region build() {
        return buildComp().build();
    }

    private VBox createPane() {
        var pane = new VBox();
        pane.getStyleClass().add("options-comp");
        pane.setSpacing(10);
        if (maxWidth > 0) {
            pane.setMaxWidth(maxWidth);
        }
        for (var entry : entries) {
            var row = createRow(entry);
            // Hidden rows are also unmanaged, so they take no space in the layout instead of
            // leaving a gap.
            if (entry.hidden != null) {
                var synced = PlatformThread.sync(entry.hidden);
                synced.subscribe(h -> {
                    var hide = Boolean.TRUE.equals(h);
                    row.setVisible(!hide);
                    row.setManaged(!hide);
                });
            }
            if (entry.disabled != null) {
                // A null disabled value counts as enabled.
                row.disableProperty().bind(PlatformThread.sync(entry.disabled).map(d -> Boolean.TRUE.equals(d)));
            }
            pane.getChildren().add(row);
        }
        return pane;
    }

    private Region createRow(Entry entry) {
        var row = new VBox();
        row.setSpacing(4);
        row.getStyleClass().add("options-entry");
        // The header with its links and badges appears only when the row has a name. A description
        // without a name still appears.
        if (entry.name != null) {
            var nameLabel = new Label();
            nameLabel.textProperty().bind(PlatformThread.sync(entry.name));
            nameLabel.getStyleClass().add("name");
            var header = new HBox(nameLabel);
            header.setSpacing(6);
            if (entry.documentationLink != null) {
                var link = new Hyperlink("?");
                link.setOnAction(e -> entry.documentationLink.open());
                header.getChildren().add(link);
            }
            if (entry.documentationUrl != null) {
                var link = new Hyperlink("?");
                link.setOnAction(e -> Hyperlinks.open(entry.documentationUrl));
                header.getChildren().add(link);
            }
            if (entry.licensedFeature != null) {
                var lic = new Label(entry.licensedFeature.getDisplayName());
                lic.getStyleClass().add("license-badge");
                header.getChildren().add(lic);
            }
            if (entry.requiresRestart) {
                var restart = new Label();
                restart.textProperty().bind(PlatformThread.sync(AppI18n.observable("requiresRestart")));
                restart.getStyleClass().add("requires-restart");
                header.getChildren().add(restart);
            }
            row.getChildren().add(header);
        }
        if (entry.description != null) {
            var descriptionLabel = new Label();
            descriptionLabel.textProperty().bind(PlatformThread.sync(entry.description));
            descriptionLabel.setWrapText(true);
            descriptionLabel.getStyleClass().add("description");
            row.getChildren().add(descriptionLabel);
        }
        if (entry.comp != null) {
            var region = entry.comp.build();
            HBox.setHgrow(region, Priority.ALWAYS);
            row.getChildren().add(region);
        }
        if (entry.sub != null) {
            // Nested builders lay out their own entries with their own width, hide and disable
            // settings.
            var sub = entry.sub.createPane();
            sub.getStyleClass().add("options-sub");
            if (entry.advancedKey != null) {
                var titled = new TitledPane();
                titled.textProperty().bind(PlatformThread.sync(AppI18n.observable("advanced")));
                titled.setContent(sub);
                // Sections start collapsed unless the same key was expanded before. Each toggle is
                // stored, so the next form with that key opens the same way.
                titled.setExpanded(ADVANCED_EXPANDED.getOrDefault(entry.advancedKey, false));
                titled.expandedProperty().addListener((obs, o, n) -> ADVANCED_EXPANDED.put(entry.advancedKey, n));
                row.getChildren().add(titled);
            } else {
                row.getChildren().add(sub);
            }
        }
        return row;
    }
}

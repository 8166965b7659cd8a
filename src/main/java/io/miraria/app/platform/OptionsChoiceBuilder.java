/*
 * Turns a property that holds an instance of one of several classes into a form: a choice of the
 * classes and a pane with the chosen class's options. Choosing a class reuses or creates an
 * instance, passes it to that class's static createOptions found by reflection, and copies each
 * change into the target. Values set on the target from elsewhere are mapped back to their class
 * and shown.
 */
package io.miraria.app.platform;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.core.AppI18n;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;

import com.fasterxml.jackson.annotation.JsonTypeName;
import lombok.Builder;
import lombok.Value;

/**
 * Builds options to choose one of several implementation classes of a value. Each class gives its own options
 * through a static {@code createOptions(Property<Sub>)} or {@code createOptions(Property<Sub>, Config)} method.
 *
 * @param <T> the type of the value
 */
@Value
@Builder
public class OptionsChoiceBuilder<T> {

    boolean allowNull;
    Property<? extends T> property;
    Object customConfiguration;
    List<? extends Class<?>> available;

    /**
     * Uses the JsonTypeName annotation if present, otherwise the simple name with a lower-case
     * first letter, so FooBar gives fooBar. The result serves as a translation key.
     */
    private static String getNameKey(Class<?> c) {
        var typeName = c.getAnnotation(JsonTypeName.class);
        if (typeName != null) {
            return typeName.value();
        }

        var simple = c.getSimpleName();
        return Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
    }

    /**
     * Prefers a static builder() whose result has a build() method, then a no-argument
     * constructor. A class with neither gives null, while a failing builder call throws.
     */
    private static Object createDefault(Class<?> c) {
        try {
            var builder = c.getDeclaredMethod("builder");
            builder.setAccessible(true);
            var b = builder.invoke(null);
            var build = b.getClass().getMethod("build");
            build.setAccessible(true);
            return build.invoke(b);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        try {
            var constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The first matching static createOptions wins. A two-parameter one is accepted only when its
     * second parameter type fits customConfiguration, or when that is null. getDeclaredMethods
     * returns methods in no fixed order.
     */
    private Method findOptionsMethod(Class<?> c) {
        for (var m : c.getDeclaredMethods()) {
            if (!m.getName().equals("createOptions") || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }

            var params = m.getParameterTypes();
            if (params.length == 1 && Property.class.isAssignableFrom(params[0])) {
                return m;
            }
            if (params.length == 2
                    && Property.class.isAssignableFrom(params[0])
                    && (customConfiguration == null || params[1].isInstance(customConfiguration))) {
                return m;
            }
        }
        return null;
    }

    private OptionsBuilder createOptions(Class<?> c, Property<Object> sub) {
        var m = findOptionsMethod(c);
        if (m == null) {
            return null;
        }

        try {
            m.setAccessible(true);
            var result = m.getParameterCount() == 1 ? m.invoke(null, sub) : m.invoke(null, sub, customConfiguration);
            return (OptionsBuilder) result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public OptionsBuilder build() {
        var target = (Property<Object>) property;
        // The initial class is the first available class that the current value is an instance of.
        // With no value and allowNull false, the first available class is preselected.
        var selected = new SimpleObjectProperty<Class<?>>(target.getValue() != null ? matchingClass(target.getValue()) : null);
        if (selected.get() == null && !allowNull && !available.isEmpty()) {
            selected.set(available.getFirst());
        }

        var range = new LinkedHashMap<Class<?>, ObservableValue<String>>();
        for (var c : available) {
            range.put(c, AppI18n.observable(getNameKey(c)));
        }
        var choice = new ChoiceComp<>(selected, range, allowNull);

        var content = RegionBuilder.of(() -> {
            var pane = new StackPane();
            pane.getStyleClass().add("options-choice-content");
            // Holds the last value the shown sub form produced, so the target listener can tell
            // the form's own writes from outside ones.
            var shown = new Object[1];
            PlatformThread.sync(selected).subscribe(c -> show(pane, c, target, shown));
            // A value that code sets is shown as if chosen
            target.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(() -> {
                // Skips nulls, values the sub form itself just wrote, and stale events whose value
                // was already replaced before this deferred run.
                if (n == null || n == shown[0] || n != target.getValue()) {
                    return;
                }

                var c = matchingClass(n);
                if (c == null) {
                    return;
                }

                // Setting the same class would not fire the selection subscription, so the pane is
                // rebuilt directly for the new value.
                if (c == selected.get()) {
                    show(pane, c, target, shown);
                } else {
                    selected.set(c);
                }
            }));
            return pane;
        });

        return new OptionsBuilder().addComp(choice.maxWidth(600), selected).addComp(content).addProperty(target);
    }

    private void show(StackPane pane, Class<?> c, Property<Object> target, Object[] shown) {
        pane.getChildren().clear();
        if (c == null) {
            target.setValue(null);
            return;
        }

        var current = target.getValue();
        // The current value is reused only if it belongs to the chosen class; otherwise a default
        // is created, which may be null.
        var initial = current != null && c.isInstance(current) ? current : createDefault(c);
        var sub = new SimpleObjectProperty<Object>(initial);
        var options = createOptions(c, sub);
        // The subscription fires at once, so the target takes the initial value right away and
        // shown records it.
        sub.subscribe(v -> {
            shown[0] = v;
            target.setValue(v);
        });
        if (options != null) {
            pane.getChildren().add(options.build());
        }
    }

    private Class<?> matchingClass(Object value) {
        for (var c : available) {
            if (c.isInstance(value)) {
                return c;
            }
        }
        return null;
    }
}

package org.rallalia.fx.values.domain;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The set of values a model accepts. {@code null} is never tested against the rules of a domain: it is contained only when the
 * domain {@link #allowsNull() allows null}.
 *
 * @param <T> the type of value in this domain.
 */
public final class Domain<T> {

    private final Predicate<? super T> rule;
    private final boolean allowsNull;
    private final String description;

    private Domain(Predicate<? super T> rule, boolean allowsNull, String description) {
        this.rule = rule;
        this.allowsNull = allowsNull;
        this.description = description;
    }

    /**
     * Creates a domain of every non-null value.
     *
     * @param <T> the type of value in this domain.
     * @return a non-nullable domain.
     */
    public static <T> Domain<T> nonNull() {
        return new Domain<>(v -> true, false, "nonNull()");
    }

    /**
     * Creates a domain of every value, {@code null} included.
     *
     * @param <T> the type of value in this domain.
     * @return a nullable domain.
     */
    public static <T> Domain<T> any() {
        return new Domain<>(v -> true, true, "any()");
    }

    /**
     * Creates a non-nullable domain of the values from {@code min} to {@code max}, both included.
     *
     * @param <T> the type of value in this domain.
     * @param min the lowest value.
     * @param max the highest value.
     * @return a bounded domain.
     */
    public static <T extends Comparable<? super T>> Domain<T> bounded(T min, T max) {
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");

        if (min.compareTo(max) > 0) {
            throw new IllegalArgumentException("min " + min + " is greater than max " + max);
        }

        return new Domain<>(v -> min.compareTo(v) <= 0 && v.compareTo(max) <= 0, false, "bounded(" + min + ", " + max + ")");
    }

    /**
     * Creates a non-nullable domain of the strings which fully match {@code regex}.
     *
     * @param regex the pattern to match.
     * @return a regex domain.
     */
    public static Domain<String> regex(String regex) {
        var pattern = Pattern.compile(regex);
        return new Domain<>(v -> pattern.matcher(v).matches(), false, "regex(" + regex + ")");
    }

    /**
     * Creates a non-nullable domain of the given values.
     *
     * @param <T>    the type of value in this domain.
     * @param values the values in this domain.
     * @return a domain of choices.
     */
    @SafeVarargs
    public static <T> Domain<T> of(T... values) {
        var choices = List.of(values);
        return new Domain<>(choices::contains, false, "of" + choices);
    }

    /**
     * Tests whether {@code value} belongs to this domain.
     *
     * @param value the value, which may be {@code null}.
     * @return {@code true} if the value belongs to this domain.
     */
    public boolean contains(T value) {
        return value == null ? allowsNull : rule.test(value);
    }

    /**
     * Indicates whether {@code null} belongs to this domain.
     *
     * @return {@code true} if {@code null} is allowed.
     */
    public boolean allowsNull() {
        return allowsNull;
    }

    /**
     * Returns a domain with the same values as this one plus {@code null}.
     *
     * @return a nullable domain.
     */
    public Domain<T> nullable() {
        return allowsNull ? this : new Domain<>(rule, true, description + ".nullable()");
    }

    @Override
    public String toString() {
        return "Domain." + description;
    }
}

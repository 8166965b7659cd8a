/*
 * Holds a host address as a preferred value plus the ordered list of known alternatives, with the
 * preferred one first. The factories strip entries, drop null and blank ones, and skip duplicates
 * after stripping. When nothing is left they give the empty address, whose value is null and whose
 * list is empty. Jackson rebuilds the address from its value and available properties.
 */
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public final class HostAddress {

    /**
     * Null only for the empty address; get and toString turn that into an empty string.
     */
    private final String value;

    @Getter
    private final List<String> available;

    private HostAddress(String value, List<String> available) {
        this.value = value;
        this.available = available;
    }

    public static HostAddress empty() {
        return new HostAddress(null, List.of());
    }

    public static HostAddress of(String host) {
        if (host == null || host.isBlank()) {
            return empty();
        }
        return new HostAddress(host.strip(), List.of(host.strip()));
    }

    public static HostAddress of(String preferred, String other) {
        return of(Arrays.asList(preferred, other));
    }

    public static HostAddress of(Collection<String> hosts) {
        var list = new ArrayList<String>();
        if (hosts != null) {
            for (var h : hosts) {
                if (h != null && !h.isBlank() && !list.contains(h.strip())) {
                    list.add(h.strip());
                }
            }
        }
        // The first surviving host becomes the value, e.g. [" ", "a ", "a", "b"] gives value "a"
        // and available [a, b].
        return list.isEmpty() ? empty() : new HostAddress(list.getFirst(), List.copyOf(list));
    }

    @JsonCreator
    public static HostAddress of(@JsonProperty("value") String value, @JsonProperty("available") Collection<String> hosts) {
        var list = new ArrayList<String>();
        if (value != null && !value.isBlank()) {
            list.add(value.strip());
        }
        if (hosts != null) {
            for (var h : hosts) {
                if (h != null && !h.isBlank() && !list.contains(h.strip())) {
                    list.add(h.strip());
                }
            }
        }
        return list.isEmpty() ? empty() : new HostAddress(list.getFirst(), List.copyOf(list));
    }

    public String get() {
        return value != null ? value : "";
    }

    public boolean isEmpty() {
        return value == null;
    }

    public HostAddress mergeWithIndex(HostAddress newer) {
        if (newer == null || newer.isEmpty()) {
            return this;
        }

        // Keeps the current choice when the newer list still offers it. For example, value b
        // merged with newer [a, b] gives b with [b, a]; otherwise the newer address wins outright.
        if (value != null && newer.available.contains(value)) {
            return of(value, newer.available);
        }
        return newer;
    }

    public HostAddress withValue(String newValue) {
        // A blank newValue keeps the old list and promotes its first entry to the value; an empty
        // list gives the empty address.
        return of(newValue, available);
    }

    @Override
    public String toString() {
        return value != null ? value : "";
    }
}

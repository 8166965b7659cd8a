/*
 * Describes each beacon exchange by its HTTP path and by its nested Request and Response classes.
 * It also keeps the fixed list of exchanges, which the client and the handlers look up by path or
 * by request type. The nested classes are found by reflection on the concrete subclass, so an
 * exchange only needs to declare classes named Request and Response.
 */
package io.miraria.app.beacon;

import io.miraria.app.beacon.api.AskpassExchange;
import io.miraria.app.beacon.api.DaemonModeExchange;
import io.miraria.app.beacon.api.DaemonOpenExchange;
import io.miraria.app.beacon.api.DaemonStatusExchange;
import io.miraria.app.beacon.api.DaemonStopExchange;
import io.miraria.app.beacon.api.SshLaunchExchange;
import io.miraria.app.beacon.api.TerminalExternalLaunchExchange;
import io.miraria.app.beacon.api.TerminalLaunchExchange;
import io.miraria.app.beacon.api.TerminalPrepareExchange;
import io.miraria.app.beacon.api.TerminalRegisterExchange;
import io.miraria.app.beacon.api.TerminalWaitExchange;

import java.util.List;
import java.util.Optional;

public abstract class BeaconInterface<T> {

    private static final List<BeaconInterface<?>> ALL = List.of(
            new AskpassExchange(),
            new DaemonModeExchange(),
            new DaemonOpenExchange(),
            new DaemonStatusExchange(),
            new DaemonStopExchange(),
            new SshLaunchExchange(),
            new TerminalExternalLaunchExchange(),
            new TerminalLaunchExchange(),
            new TerminalPrepareExchange(),
            new TerminalRegisterExchange(),
            new TerminalWaitExchange());

    public static List<BeaconInterface<?>> getAll() {
        return ALL;
    }

    public static Optional<BeaconInterface<?>> byPath(String path) {
        if (path == null) {
            return Optional.empty();
        }

        // A path without a leading slash gets one, so "mode" finds "/mode".
        var p = path.startsWith("/") ? path : "/" + path;
        return ALL.stream().filter(d -> d.getPath().equals(p)).findFirst();
    }

    public static Optional<BeaconInterface<?>> byRequest(Object request) {
        // Matches the exact class only; a subclass of a request type finds no exchange.
        return ALL.stream()
                .filter(d -> d.getRequestClass().equals(request.getClass()))
                .findFirst();
    }

    public abstract String getPath();

    @SuppressWarnings("unchecked")
    public Class<T> getRequestClass() {
        return (Class<T>) findNested("Request");
    }

    public Class<?> getResponseClass() {
        return findNested("Response");
    }

    private Class<?> findNested(String name) {
        // Searches only the classes declared directly in the exchange subclass; if one is missing,
        // IllegalStateException is thrown at first use.
        for (var c : getClass().getDeclaredClasses()) {
            if (c.getSimpleName().equals(name)) {
                return c;
            }
        }
        throw new IllegalStateException("No " + name + " class in " + getClass().getSimpleName());
    }
}

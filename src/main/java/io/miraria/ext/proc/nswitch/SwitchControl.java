package io.miraria.ext.proc.nswitch;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;

import java.util.List;

/**
 * Talks to the command line of a network switch over an open shell connection. A control lists the
 * ports either as {@link #getInterfaces()} or as {@link #listPorts()}, and overrides one of them.
 */
public interface SwitchControl {

    default List<NswitchPort> getInterfaces() {
        return listPorts();
    }

    default List<NswitchPort> listPorts() {
        return getInterfaces();
    }

    default void enableInterface(String name) {
        throw unsupported("Enabling a port");
    }

    default void disableInterface(String name) {
        throw unsupported("Shutting down a port");
    }

    default void resetInterface(String name) {
        throw unsupported("Resetting a port");
    }

    default void clearCounters(String name) {
        throw unsupported("Clearing the counters of a port");
    }

    default String showInterface(String name) {
        throw unsupported("Showing the status of a port");
    }

    void restart();

    String runCommand(String command) throws ProcessOutputException;

    default void onInput(String input) {}

    default String getPrompt(String marker) {
        return "";
    }

    default void onOpen(String output) {}

    default void onClose(String output) {}

    default void onError(String output) {}

    private UnsupportedOperationException unsupported(String what) {
        return ErrorEventFactory.expected(
                new UnsupportedOperationException(what + " is not supported on this device"));
    }
}

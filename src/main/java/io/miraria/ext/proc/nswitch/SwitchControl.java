package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ProcessOutputException;

import java.util.List;

public interface SwitchControl {

    List<NswitchPort> getInterfaces();

    void enableInterface(String name);

    void disableInterface(String name);

    void resetInterface(String name);

    void clearCounters(String name);

    String showInterface(String name);

    void restart();

    String runCommand(String command) throws ProcessOutputException;
}

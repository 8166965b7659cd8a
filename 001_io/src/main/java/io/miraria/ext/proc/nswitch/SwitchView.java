package io.miraria.ext.proc.nswitch;

import java.util.List;

/**
 * Operations on a switch addressed by port name: listing ports, enabling, disabling, resetting,
 * clearing counters, reading status and restarting.
 */
public interface SwitchView {

    List<NswitchPortInfo> getPorts();

    void enablePort(String port);

    void disablePort(String port);

    void resetPort(String port);

    void clearCounters(String port);

    String getPortStatus(String port);

    void restart();
}

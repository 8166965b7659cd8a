/*
 * An IP address set by the user for a VM, together with whether it is used.
 */
package io.miraria.ext.proc.vm;

import java.util.Optional;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class VmCustomIp {

    String ip;
    Boolean enabled;

    /**
     * Returns empty only for a blank IP that is disabled. An enabled blank IP is kept with a null
     * ip, and use() then gives false.
     */
    public static Optional<VmCustomIp> of(String ip, boolean enabled) {
        var blank = ip == null || ip.isBlank();
        if (blank && !enabled) {
            return Optional.empty();
        }

        return Optional.of(VmCustomIp.builder()
                .ip(blank ? null : ip.strip())
                .enabled(enabled)
                .build());
    }

    public boolean use() {
        return Boolean.TRUE.equals(enabled) && ip != null && !ip.isBlank();
    }
}

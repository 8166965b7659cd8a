/*
 * Dynamic tunnel store that turns its optional bind address and required port into an ssh -D
 * argument.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * A dynamic tunnel: a SOCKS proxy on a local port whose connections leave through the SSH host.
 */
@Jacksonized
@JsonTypeName("sshDynamicTunnel")
@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DynamicTunnelStore extends SshTunnelStore {

    private final String address;
    private final Integer port;

    @Override
    public String toTunnelArguments() {
        // Without an address only the port is given, as in -D "1080". With an address the argument
        // is the formatted address, a colon and the port.
        var bind = address != null ? formatAddress(address) + ":" : "";
        return "-D \"" + bind + port + "\"";
    }

    @Override
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        // Beyond the base checks only the port is required, and the address may stay null.
        Validators.nonNull(port);
    }
}

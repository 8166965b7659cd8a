/*
 * Local forwarding store: a local origin port forwarded through the SSH host to a remote address
 * and port, written as an ssh -L argument.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import com.fasterxml.jackson.annotation.JsonTypeName;

@Jacksonized
@JsonTypeName("sshLocalTunnel")
@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SshLocalTunnelStore extends SshTunnelStore {

    private final String originAddress;
    private final Integer originPort;
    private final String remoteAddress;
    private final Integer remotePort;

    @Override
    public String toTunnelArguments() {
        // A missing origin address leaves the bind part out, and a missing remote address becomes
        // localhost. So ports 8080 and 80 alone give -L "8080:localhost:80".
        var origin = originAddress != null ? formatAddress(originAddress) + ":" : "";
        var remote = remoteAddress != null ? formatAddress(remoteAddress) : "localhost";
        return "-L \"" + origin + originPort + ":" + remote + ":" + remotePort + "\"";
    }

    @Override
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        // Both ports are required, while both addresses may stay null.
        Validators.nonNull(originPort);
        Validators.nonNull(remotePort);
    }
}

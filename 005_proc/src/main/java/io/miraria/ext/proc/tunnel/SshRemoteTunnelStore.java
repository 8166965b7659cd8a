/*
 * Holds the settings of one remote port forward and turns them into an ssh "-R" argument. Its
 * validation adds required-port checks to the host checks inherited from SshTunnelStore.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@JsonTypeName("sshRemoteTunnel")
@SuperBuilder
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SshRemoteTunnelStore extends SshTunnelStore {

    String originAddress;
    Integer originPort;
    String remoteAddress;
    Integer remotePort;

    @Override
    public final String toTunnelArguments() {
        // With a remote address "::1", remote port 2222, a null origin and origin port 80, the
        // result is -R "[::1]:2222:*:80". If the remote address is null, the string starts
        // directly with the port.
        var remote = remoteAddress != null ? formatAddress(remoteAddress) + ":" : "";
        var origin = originAddress != null ? formatAddress(originAddress) : "*";
        return "-R \"" + remote + remotePort + ":" + origin + ":" + originPort + "\"";
    }

    @Override
    public void checkComplete() throws ValidationException {
        // The host checks run first. Both ports must then be set, while either address may stay
        // null.
        super.checkComplete();

        Validators.nonNull(originPort);
        Validators.nonNull(remotePort);
    }
}

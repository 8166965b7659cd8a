/*
 * Kinds of Docker restriction, each naming a message key; OTHER has none.
 */
package io.miraria.ext.proc.docker;

import lombok.Getter;

@Getter
public enum DockerRestriction {
    PORTAINER("dockerRestrictionPortainer"),
    WSL("dockerRestrictionWsl"),
    OTHER(null);

    private final String messageKey;

    DockerRestriction(String messageKey) {
        this.messageKey = messageKey;
    }
}

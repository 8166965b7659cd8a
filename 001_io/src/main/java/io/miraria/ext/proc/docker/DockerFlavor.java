/*
 * Lists the Docker setups portainer and wsl; Jackson serializes each under its lowercase name,
 * which also serves as its translation key.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public enum DockerFlavor {
    @JsonProperty("portainer")
    PORTAINER("portainer"),
    @JsonProperty("wsl")
    WSL("wsl");

    @Getter
    private final String translationKey;
    DockerFlavor(String translationKey) {
        this.translationKey = translationKey;
    }
}

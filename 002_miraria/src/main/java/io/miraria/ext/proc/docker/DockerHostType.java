/*
 * Kinds of Docker host, each serialized under the JSON name shown. Each kind carries a translation
 * key, except OTHER, whose key is null.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public enum DockerHostType {
    @JsonProperty("portainer")
    PORTAINER("portainer"),
    @JsonProperty("wsl")
    WSL("wsl"),
    @JsonProperty("other")
    OTHER(null);

    @Getter
    private final String translationKey;

    private DockerHostType(String translationKey) {
        this.translationKey = translationKey;
    }
}

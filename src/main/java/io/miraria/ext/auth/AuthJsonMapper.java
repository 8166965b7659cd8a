package io.miraria.ext.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.miraria.core.JacksonMapper;

/**
 * The mapper of the vault's user and role files.
 */
public final class AuthJsonMapper {

    private AuthJsonMapper() {}

    public static ObjectMapper getMapper() {
        return JacksonMapper.getDefault();
    }
}

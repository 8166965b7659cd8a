package io.miraria.ext.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.miraria.core.JacksonMapper;
import io.miraria.ext.auth.vault.VaultAuthMethod;

/**
 * The mapper of the vault's user and role files, which knows the ways a role is authenticated.
 */
public final class AuthJsonMapper {

    private static ObjectMapper mapper;

    private AuthJsonMapper() {}

    public static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            var m = JacksonMapper.getDefault().copy();
            m.registerSubtypes(VaultAuthMethod.getTypes().toArray(Class<?>[]::new));
            mapper = m;
        }
        return mapper;
    }
}

package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Value;

@JsonTypeName("none")
@Value
public class NoIdentityStrategy implements SshIdentityStrategy {}

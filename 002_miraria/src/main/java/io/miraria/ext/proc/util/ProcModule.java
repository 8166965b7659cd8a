/*
 * Jackson module that registers the subtypes listed by several process-extension classes, so
 * polymorphic values of those types can be serialized and deserialized. Registration is skipped
 * entirely when no module provider is present.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.ext.ProcModuleProvider;
import io.miraria.ext.proc.command.CommandStoreType;
import io.miraria.ext.proc.ssh.SshKeygen;
import io.miraria.ext.proc.ssh.key.SshKeyIdentities;
import io.miraria.ext.proc.ssh.key.SshKeySubtypes;
import io.miraria.ext.proc.ssh.key.SshKeyTypeSubtypes;
import io.miraria.ext.proc.webtop.WebtopConnection;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.module.SimpleModule;

public final class ProcModule extends SimpleModule {

    public ProcModule() {}

    @Override
    public void setupModule(JacksonModule.SetupContext context) {
        // Returning before super.setupModule means the module adds nothing to the mapper when no
        // provider exists.
        if (ProcModuleProvider.get() == null) {
            return;
        }

        // Subtypes are collected before super.setupModule, which passes the collected subtypes to
        // the setup context.
        registerSubtypes(SshKeygen.getAvailableTypes());
        registerSubtypes(CommandStoreType.getAvailableTypes());
        registerSubtypes(SshKeySubtypes.getAvailableTypes());
        registerSubtypes(WebtopConnection.WebtopHostConfiguration.getAvailableTypes());
        registerSubtypes(WebtopConnection.WebtopConfigSubtypes.getAvailableTypes());
        registerSubtypes(SshKeyTypeSubtypes.getAvailableTypes());
        registerSubtypes(SshKeyIdentities.getAvailableTypes());
        super.setupModule(context);
    }
}

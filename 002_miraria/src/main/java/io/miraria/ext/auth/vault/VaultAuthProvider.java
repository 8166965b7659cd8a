package io.miraria.ext.auth.vault;

import io.miraria.app.ext.AuthModuleProvider;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.util.SecretValue;
import io.miraria.app.util.WindowsCredential;
import io.miraria.ext.auth.WindowsCredentialStore;
import io.miraria.ext.auth.pwman.PasswordManagerRegistry;
import io.miraria.ext.auth.ssh.ShortLivedSshCertificate;
import io.miraria.ext.auth.ssh.ShortLivedSshCertificateAlt;
import io.miraria.ext.proc.ssh.key.SshKeyIdentities;

import java.util.List;
import java.util.Optional;

public final class VaultAuthProvider extends AuthModuleProvider {

    private final AccessManager accessHandler = new AccessManager();

    @Override
    public DataStorageAccessHandler getStorageAccessHandler() {
        return accessHandler;
    }

    @Override
    public OptionsBuilder createVaultAccessOptions() {
        return VaultOptionsManager.getInstance().createAccessOptions();
    }

    @Override
    public List<Class<?>> getPasswordManagerClasses() {
        return PasswordManagerRegistry.getClasses();
    }

    @Override
    public List<Class<?>> getSshIdentityStrategyClasses() {
        return SshKeyIdentities.getStrategyClasses();
    }

    @Override
    public List<Class<?>> getSshShortLivedCertificateImplClasses() {
        return List.of(ShortLivedSshCertificate.class, ShortLivedSshCertificateAlt.class);
    }

    @Override
    public Optional<WindowsCredential> getWindowsCredential(String name, int size) {
        return WindowsCredentialStore.read(name, size);
    }

    @Override
    public void setWindowsCredential(String name, int size, int flags, String userName, SecretValue secret) {
        WindowsCredentialStore.write(name, size, flags, userName, secret);
    }
}

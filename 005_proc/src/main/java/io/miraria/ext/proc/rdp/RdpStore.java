/*
 * Holds the shared launch logic for RDP stores: subclasses supply a config, a password strategy
 * and a display name. launchConfig picks an external client and asks for a username if the config
 * lacks one. It then fetches the password when requested and hands everything to the client.
 * Remote applications reuse the connection config and add the RemoteApp keys on top.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.rdp.ExternalRdpClient;
import io.miraria.app.rdp.RdpLaunchConfig;
import io.miraria.app.util.AsktextAlert;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
public abstract class RdpStore implements SelfReferentialStore, DesktopBaseStore {

    protected abstract SecretRetrievalStrategy getPassword();

    @SneakyThrows
    protected void launchConfig(RdpConfig config, boolean newWindow, boolean term) {
        // A new window always uses the application launcher; otherwise the client type chosen in
        // the preferences is used.
        var client = newWindow ? ExternalRdpClient.getApplicationLauncher() : AppPrefs.get().rdpClientType().getValue();
        if (client == null) {
            // An expected error marks this as a setup problem the user can fix in settings.
            throw ErrorEventFactory.expected(new IllegalStateException("No external RDP client has been configured in the settings."));
        }

        // The address is used only in prompt texts, falling back to "?" when the config has no
        // full address.
        var address = config.get("full address").map(typedValue -> typedValue.getValue()).orElse("?");
        if (config.get("username").isEmpty()) {
            // If the user cancels the prompt, the config is launched without a username.
            var queried = AsktextAlert.query("Username for " + address, null);
            if (queried.isPresent()) {
                config = config.overlay(Map.of("username", RdpConfig.TypedValue.string(queried.get())));
            }
        }
        // When term is false, no secret is retrieved and the client gets a null password.
        var password = term
                ? SecretManager.retrieve(getPassword(), "Password for " + address, getSelfEntry().getUuid(), 0, true)
                : null;
        client.launch(new RdpLaunchConfig(getDisplayName(), config, getSelfEntry().getUuid(), password));
        // Clients that cannot receive the password get it via the clipboard
        if (term && !client.supportsPasswordPassing()) {
            ClipboardHelper.copyPassword(password);
        }
    }

    @Override
    public void runDesktopApplication(String path, DesktopApplicationStore store) {
        // The application path is passed as the display name. Forward slashes in the store path
        // become backslashes, e.g. "C:/Windows/notepad.exe" becomes "C:\Windows\notepad.exe".
        launchConfig(createLaunchAppConfig(path, store.getPath().replaceAll("/", "\\\\"), store.getArguments(), retrieveConfig()), true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Remote desktop applications are started through CMD.
        return ShellDialects.CMD;
    }

    protected abstract RdpConfig retrieveConfig();

    protected abstract String getDisplayName();

    protected RdpConfig createLaunchConnectionConfig(RdpConfig config) {
        return config.overlay(Map.of());
    }

    protected RdpConfig createLaunchAppConfig(String displayName, String path, String options, RdpConfig config) {
        // These keys switch the session to RemoteApp mode and name the program, overriding any
        // same keys in the connection config.
        var c = config.overlay(Map.of(
                "remoteapplicationmode", new RdpConfig.TypedValue("i", "1"),
                "remoteapplicationname", new RdpConfig.TypedValue("s", displayName),
                "remoteapplicationprogram", new RdpConfig.TypedValue("s", path),
                "remoteapplicationicon", new RdpConfig.TypedValue("s", AppInstallation.ofCurrent().getLogoPath().toString())
        ));
        // A command line entry is added only for non-blank options, so null or whitespace-only
        // arguments leave it unset.
        if (options != null && !options.isBlank()) {
            c = c.overlay(Map.of(
                    "remoteapplicationcmdline", new RdpConfig.TypedValue("s", options)
            ));
        }
        return c;
    }

    @Override
    public String toString() {
        // Every subclass instance prints the same fixed text unless the subclass overrides it.
        return "RdpBaseStore()";
    }
}

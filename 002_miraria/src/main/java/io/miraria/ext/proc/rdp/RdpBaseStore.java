/*
 * Builds an RDP connection and hands it to an external RDP client. Subclasses supply the host,
 * port, username, password strategy, extra options and an optional RDP gateway through the
 * abstract methods. launchConfig is the shared path: it checks the gateway license, picks a
 * client, resolves the username, layers the address and credentials onto the given config,
 * resolves the gateway credentials, then launches. runDesktopApplication feeds launchConfig a
 * remote-application config built by createLaunchAppConfig.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.rdp.ExternalRdpClient;
import io.miraria.app.rdp.RdpLaunchConfig;
import io.miraria.app.rdp.RdpLaunchConfigGateway;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.util.AsktextAlert;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.RdpConfig;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class RdpBaseStore implements SelfReferentialStore, DesktopBaseStore {

    protected abstract SecretRetrievalStrategy getPassword();

    /**
     * The license feature is looked up only when an RDP gateway is configured, so direct
     * connections never hit this check.
     */
    public void checkLicenseOrThrow() {
        if (getRdpGateway() != null) {
            LicenseProvider.get().getFeature("remoteDesktopGateway").throwIfUnsupported();
        }
    }

    @SneakyThrows
    protected void launchConfig(RdpConfig config, boolean useApplicationLauncher) {
        checkLicenseOrThrow();

        // Remote application launches from runDesktopApplication pass true and use the application
        // launcher; other callers use the client chosen in the settings.
        ExternalRdpClient client = useApplicationLauncher
                ? ExternalRdpClient.getApplicationLauncher()
                : AppPrefs.get().rdpClientType().getValue();
        if (client == null) {
            throw ErrorEventFactory.expected(new IllegalStateException("No external RDP client has been configured in the settings."));
        }

        var customUser = queryUsername();
        // A null username from the subclass triggers a prompt; if the prompt is cancelled,
        // customUser stays null and the method returns below without launching or reporting
        // anything.
        if (customUser == null) {
            var username = AsktextAlert.query(AppI18n.get("rdpAskpassUser", getDisplayName()), null);
            if (username.isPresent()) {
                customUser = username.get();
            }
        }

        if (customUser == null) {
            return;
        }

        var host = queryEffectiveHost();
        var port = queryEffectivePort();

        var connectionConfig = config.overlay(Map.of(
                "username", new RdpConfig.TypedValue("s", customUser),
                "full address", new RdpConfig.TypedValue("s", host + ":" + port),
                "auto connect", new RdpConfig.TypedValue("i", "1")));
        var gateway = getRdpGateway();
        if (gateway != null) {
            connectionConfig = connectionConfig.overlay(gateway.toRdpConfig().getContent());
        }

        // With no stored password strategy, a prompt strategy is used instead.
        var passwordValue = (getPassword() != null ? getPassword() : new SecretPromptStrategy());
        // The password is fetched and passed only when the strategy expects a query whose result
        // needs no user interaction; otherwise password stays null below.
        var passPassword = passwordValue.expectsQuery() && !passwordValue.query().requiresUserInteraction();

        RdpLaunchConfigGateway gatewayConfig = null;
        if (gateway != null) {
            var gatewayHost = gateway.getHost();
            var identity = gateway.getIdentity();
            if (identity != null) {
                var gatewayUsername = identity.unwrap().getUsername().retrieveUsername();
                // The gateway password is retrieved only when this flag holds and the gateway
                // identity yields a username; otherwise it is null.
                var noPasswordPassing = !passPassword || client.supportsPasswordPassing();
                var gatewayPassword = noPasswordPassing
                        && gatewayUsername != null
                        ? SecretManager.retrieve(
                                identity.unwrap().getPassword(),
                                AppI18n.get("rdpGatewayAskpassPassword", gatewayUsername),
                                getSelfEntry().getUuid(),
                                1,
                                true)
                        : null;
                gatewayConfig = new RdpLaunchConfigGateway(
                        gatewayHost, gatewayUsername, gatewayPassword, gateway.getReusePassword());
            } else {
                // A gateway without an identity is passed with its host only, so the client
                // handles its credentials itself.
                gatewayConfig = new RdpLaunchConfigGateway(gatewayHost, null, null, false);
            }
        }

        var password = passPassword ? SecretManager.retrieve(passwordValue, AppI18n.get("rdpAskpassPassword", customUser), getSelfEntry().getUuid(), 0, true) : null;
        // With password reuse on, this replaces any gateway config built above with the main
        // username and password.
        if (gateway != null && gateway.getReusePassword()) {
            gatewayConfig = new RdpLaunchConfigGateway(gateway.getHost(), customUser, password, true);
        }

        var launchConfig = new RdpLaunchConfig(
                getDisplayName(),
                queryEffectiveHost(),
                queryEffectivePort(),
                getSelfEntry(),
                connectionConfig,
                getSelfEntry().getUuid(),
                customUser,
                password,
                gatewayConfig);
        client.launch(launchConfig);

        // Clients that cannot take a password get it through the clipboard instead, after the
        // launch call.
        if (passPassword && !client.supportsPasswordPassing()) {
            ClipboardHelper.copyPassword(password);
        }
    }

    public abstract String queryUsername();

    public abstract String queryEffectiveHost();

    public abstract int queryEffectivePort();

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        var appName = name;
        var arguments = app.getArguments();
        // Forward slashes become backslashes (the replacement "\\\\" yields one backslash), e.g.
        // C:/Windows/notepad.exe becomes C:\Windows\notepad.exe.
        var file = app.getPath().replaceAll("/", "\\\\");
        var program = createLaunchAppConfig(appName, file, arguments, queryAdditionalConfig());
        launchConfig(program, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.CMD;
    }

    protected abstract RdpConfig queryAdditionalConfig();

    protected abstract String getDisplayName();

    protected abstract RdpGatewayStore getRdpGateway();

    /**
     * Overlays an empty map, so no entries are added to the given config.
     */
    protected RdpConfig createLaunchConnectionConfig(RdpConfig connectionConfig) {
        var append = new HashMap<String, RdpConfig.TypedValue>();
        connectionConfig = connectionConfig.overlay(append);
        return connectionConfig;
    }

    /**
     * Turns on remote application mode, sets the name, program path and the installation's logo as
     * icon, and adds a command line only for non-blank arguments.
     */
    protected RdpConfig createLaunchAppConfig(
            String appName, String file, String arguments, RdpConfig additionalConfig) {
        var append = new HashMap<String, RdpConfig.TypedValue>();
        append.put("remoteapplicationmode", new RdpConfig.TypedValue("i", "1"));
        append.put("remoteapplicationname", new RdpConfig.TypedValue("s", appName));
        append.put("remoteapplicationprogram", new RdpConfig.TypedValue("s", file));
        append.put("remoteapplicationicon", new RdpConfig.TypedValue("s", AppInstallation.ofCurrent().getLogoPath().toString()));
        if (arguments != null && !arguments.isBlank()) {
            append.put("remoteapplicationcmdline", new RdpConfig.TypedValue("s", arguments));
        }

        return additionalConfig.overlay(append);
    }
}

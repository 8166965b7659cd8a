/*
 * Holds the application's preferences as JavaFX properties and keeps them in a JSON file under the
 * data directory. Each stored property is registered in mappings as its field is initialized, load
 * fills them from the file, and init then lets every prefs provider add its own settings, which
 * are read from the same parsed tree and shown under a category. Once loading is done, a change to
 * any stored or provider property rewrites the whole file through save. One instance is shared
 * through get: init creates it once, and reset saves it and clears it.
 */
package io.miraria.app.prefs;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.pwman.PasswordManager;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.rdp.ExternalRdpClient;
import io.miraria.app.util.HttpProxy;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;

import lombok.Value;

public final class AppPrefs {

    /**
     * Set by init and cleared by reset, so get returns null before init and after reset.
     */
    private static AppPrefs INSTANCE;

    /**
     * Shared by all instances so that init can remove it before adding it. Provider properties
     * survive a reset, and a second init would otherwise stack a second listener. It saves
     * whichever instance is current and does nothing between reset and the next init.
     */
    private static final ChangeListener<Object> PROVIDER_SAVE_LISTENER = (obs, o, n) -> {
        var current = get();
        if (current != null) {
            current.save();
        }
    };

    /**
     * The category each setting of a prefs provider is shown in; others show under "other".
     */
    private static final Map<String, String> PROVIDER_SETTING_CATEGORIES = Map.of(
            "gitUsername", "vaultSync",
            "gitPassword", "vaultSync",
            "gitVaultIdentityStrategy", "vaultSync",
            "syncToPlainDirectory", "vaultSync",
            "x11WslInstance", "ssh");

    /**
     * Filled by bool and value while the fields below are initialized, in declaration order. It
     * must stay declared above those fields, or their initializers would run against a null map.
     * Its order is also the key order in the saved file.
     */
    private final Map<String, Mapping> mappings = new LinkedHashMap<>();
    /**
     * Filled by Handler.addSetting as providers register; these are saved after the mapped keys.
     */
    private final Map<String, ProviderSetting> providerSettings = new LinkedHashMap<>();
    private final Map<String, List<OptionsBuilder>> categories = new LinkedHashMap<>();
    private final Path file;
    /**
     * The parsed file, kept after load so that provider settings, added later, can read their
     * values from it. It stays null when there is no file or it could not be parsed, and providers
     * then keep their own values.
     */
    private JsonNode loaded;

    final BooleanProperty developerMode = bool("developerMode", false);
    final BooleanProperty developerShowSensitiveCommands = bool("developerShowSensitiveCommands", false);
    final BooleanProperty developerPrintInitFiles = bool("developerPrintInitFiles", false);
    final BooleanProperty developerForceSshTty = bool("developerForceSshTty", false);
    final BooleanProperty developerDisableSshTunnelGateways = bool("developerDisableSshTunnelGateways", false);
    final BooleanProperty disableCertutilUse = bool("disableCertutilUse", false);
    final BooleanProperty dontAcceptNewHostKeys = bool("dontAcceptNewHostKeys", false);
    final BooleanProperty sshVerboseOutput = bool("sshVerboseOutput", false);
    final BooleanProperty disableSshPinCaching = bool("disableSshPinCaching", false);
    final BooleanProperty disableTerminalRemotePasswordPreparation =
            bool("disableTerminalRemotePasswordPreparation", false);
    final BooleanProperty useExternalNetcatForProxies = bool("useExternalNetcatForProxies", false);
    final BooleanProperty disableHttpsTlsCheck = bool("disableHttpsTlsCheck", false);
    public final BooleanProperty enableGitStorage = bool("enableGitStorage", false);

    final BooleanProperty enableHttpApi = bool("enableHttpApi", false);
    final ObjectProperty<String> storageGitRemote = value("storageGitRemote", String.class, null);
    final ObjectProperty<String> apiKey = value("apiKey", String.class, null);
    final ObjectProperty<Double> uiScale = value("uiScale", Double.class, null);
    final ObjectProperty<SupportedLocale> language = value("language", SupportedLocale.class, SupportedLocale.getEnglish());
    final ObjectProperty<AppTheme> theme = value("theme", AppTheme.class, AppTheme.LIGHT);
    /**
     * Stored under the key "rdpClientType" as an id. The rdpClientType property below is the
     * client this id resolves to, and that property is not saved itself.
     */
    final ObjectProperty<String> rdpClientTypeId = value("rdpClientType", String.class, null);
    final ObjectProperty<ExternalRdpClient> rdpClientType = new SimpleObjectProperty<>();

    /**
     * Not in mappings, so, like the other plain properties here, it is neither loaded nor saved.
     * It starts from the local operating system.
     */
    final ObjectProperty<ShellDialect> localShellDialect = new SimpleObjectProperty<>(defaultLocalDialect());
    final ObjectProperty<HttpProxy> httpProxy = new SimpleObjectProperty<>();
    final ObjectProperty<String> selectedCategory = new SimpleObjectProperty<>();
    final ObjectProperty<PasswordManager> passwordManager = value("passwordManager", PasswordManager.class, null);
    /**
     * Saved under the key "workspaceLock".
     */
    final ObjectProperty<String> lockCrypt = value("workspaceLock", String.class, null);
    final BooleanProperty encryptAllVaultData = bool("encryptAllVaultData", false);
    final ObjectProperty<VaultAuthentication> vaultAuthentication =
            value("vaultAuthentication", VaultAuthentication.class, null);
    final BooleanProperty requiresRestart = new SimpleBooleanProperty(false);

    private AppPrefs(Path file) {
        this.file = file;
        // Subscribe runs at once with the current id and again on each change, so the client
        // follows the id loaded from the file. A missing id, or one that matches no client, gives
        // the application launcher. The listener below writes the id of a client chosen elsewhere
        // back into rdpClientTypeId, and that id is what gets saved.
        rdpClientTypeId.subscribe(id -> rdpClientType.set(
                id != null ? ExternalRdpClient.byId(id).orElse(ExternalRdpClient.getApplicationLauncher()) : ExternalRdpClient.getApplicationLauncher()));
        rdpClientType.addListener((obs, o, n) -> rdpClientTypeId.set(n != null ? n.getId() : null));
        // Applies the language at construction and again whenever load or a later change sets it.
        language.subscribe(AppI18n::setLanguage);
    }

    /**
     * A stored preference: the key it is saved under, its value type and its property.
     */
    @Value
    public static class Mapping {

        String key;
        Class<?> valueClass;
        Property<?> property;
    }

    /**
     * A setting that a prefs provider adds, stored with the application's object mapper.
     */
    @Value
    static class ProviderSetting {

        String id;
        JavaType type;
        Property<?> property;
    }

    public static AppPrefs get() {
        return INSTANCE;
    }

    public static synchronized void init() {
        if (INSTANCE != null) {
            return;
        }

        var prefs = new AppPrefs(AppProperties.get().getDataDir().resolve("settings").resolve("preferences.json"));
        // Checked before anything can write the file; providers set their default values only on a
        // first start.
        var firstStart = !Files.exists(prefs.file);
        prefs.load();
        // Published before the providers run, so get is non-null while they add their settings.
        INSTANCE = prefs;
        prefs.categories.put("vaultSync", new ArrayList<>(List.of(
                new OptionsBuilder().nameAndDescription("enableGitStorage").addToggle(prefs.enableGitStorage),
                new OptionsBuilder().nameAndDescription("storageGitRemote").addString(prefs.storageGitRemote, true))));
        prefs.categories.put("ssh", new ArrayList<>(List.of(
                new OptionsBuilder().nameAndDescription("dontAcceptNewHostKeys").addToggle(prefs.dontAcceptNewHostKeys))));
        for (var provider : PrefsProvider.getAll()) {
            provider.addPrefs(prefs.new Handler());
            provider.fixLocalValues();
            if (firstStart) {
                provider.initDefaultValues();
            }
        }
        // Save listeners are added only now, so that load and the providers' initial values do not
        // rewrite the file once per property.
        prefs.mappings.values().forEach(m -> m.getProperty().addListener((obs, o, n) -> prefs.save()));
        // The providers' properties outlive a reset, so their changes are saved by the current preferences
        prefs.providerSettings.values().forEach(s -> {
            s.getProperty().removeListener(PROVIDER_SAVE_LISTENER);
            s.getProperty().addListener(PROVIDER_SAVE_LISTENER);
        });
    }

    /**
     * Given to each provider in init. It loads the provider's value from the parsed file and files
     * its option under a category.
     */
    private final class Handler implements PrefsHandler {

        @Override
        public <T> void addSetting(
                String id,
                JavaType type,
                Property<T> property,
                OptionsBuilder builder,
                boolean requiresRestart,
                boolean log) {
            var node = loaded != null ? loaded.get(id) : null;
            // A missing key or a JSON null keeps the value the property already has. A value that
            // does not parse as the given type is logged and also kept, but the setting is still
            // registered and will be saved.
            if (node != null && !node.isNull()) {
                try {
                    property.setValue(JacksonMapper.getDefault().treeToValue(node, type));
                } catch (Exception e) {
                    TrackEvent.withWarn("Unable to read preference").tag("key", id).handle();
                }
            }
            providerSettings.put(id, new ProviderSetting(id, type, property));
            // Ids not listed in PROVIDER_SETTING_CATEGORIES go under "other". For example,
            // "gitPassword" is added after the two built-in vault sync options.
            categories.computeIfAbsent(PROVIDER_SETTING_CATEGORIES.getOrDefault(id, "other"), k -> new ArrayList<>())
                    .add(builder);
        }
    }

    /**
     * The options shown in the preferences window, by category.
     */
    public Map<String, List<OptionsBuilder>> getCategories() {
        return categories;
    }

    /**
     * Saves before clearing, so nothing set since the last save is lost. Provider properties keep
     * their static listener, which does nothing until the next init.
     */
    public static synchronized void reset() {
        if (INSTANCE == null) {
            return;
        }

        INSTANCE.save();
        INSTANCE = null;
    }

    private static ShellDialect defaultLocalDialect() {
        // The switch names all three OsType cases and has no default branch.
        return switch (OsType.ofLocal()) {
            case OsType.Windows ignored -> ShellDialects.CMD;
            case OsType.MacOs ignored -> ShellDialects.ZSH;
            case OsType.Linux ignored -> ShellDialects.BASH;
        };
    }

    private BooleanProperty bool(String key, boolean defaultValue) {
        var property = new SimpleBooleanProperty(defaultValue);
        mappings.put(key, new Mapping(key, Boolean.class, property));
        return property;
    }

    private <T> ObjectProperty<T> value(String key, Class<T> type, T defaultValue) {
        var property = new SimpleObjectProperty<T>(defaultValue);
        mappings.put(key, new Mapping(key, type, property));
        return property;
    }

    /**
     * Matches by identity, not equality, and only among mapped properties. Passing rdpClientType,
     * httpProxy, localShellDialect or another unmapped property makes it throw.
     */
    public Mapping getMapping(ObservableValue<?> property) {
        return mappings.values().stream()
                .filter(m -> m.getProperty() == property)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Not a stored preference"));
    }

    @SuppressWarnings("unchecked")
    public <T> void setFromExternal(ObservableValue<T> property, T value) {
        if (!(property instanceof WritableValue<?> writable)) {
            throw new IllegalArgumentException("Preference is not writable");
        }

        ((WritableValue<T>) writable).setValue(value);
        save();
    }

    @SuppressWarnings("unchecked")
    private static void setValue(Mapping mapping, Object value) {
        ((Property<Object>) mapping.getProperty()).setValue(value);
    }

    /**
     * Runs from init before providers and listeners exist. Each key is read on its own, so one bad
     * value is logged and left at its default while the rest still load. A file that cannot be
     * parsed at all is reported as an expected error and leaves every default in place.
     */
    private void load() {
        if (!Files.exists(file)) {
            return;
        }

        try {
            var tree = new ObjectMapper().readTree(file.toFile());
            loaded = tree;
            var mapper = new ObjectMapper();
            for (var mapping : mappings.values()) {
                var node = tree.get(mapping.getKey());
                // A JSON null written by save comes back here and leaves the default in place; for
                // example, "language": null loads as English.
                if (node == null || node.isNull()) {
                    continue;
                }

                try {
                    setValue(mapping, mapper.treeToValue(node, mapping.getValueClass()));
                } catch (Exception e) {
                    TrackEvent.withWarn("Unable to read preference").tag("key", mapping.getKey()).handle();
                }
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable("Unable to load preferences", e).omit().expected().handle();
        }
    }

    /**
     * Synchronized because listeners on different properties may call it from different threads.
     * The whole file is rebuilt from the current values each time. A null value is written as JSON
     * null, which load then skips.
     */
    public synchronized void save() {
        try {
            var mapper = new ObjectMapper();
            ObjectNode tree = mapper.createObjectNode();
            for (var mapping : mappings.values()) {
                tree.set(mapping.getKey(), mapper.valueToTree(mapping.getProperty().getValue()));
            }
            for (var setting : providerSettings.values()) {
                // Written with the declared JavaType through the application's mapper and then
                // parsed back into a tree. This encodes the value the same way Handler.addSetting
                // decodes it.
                var json = JacksonMapper.getDefault()
                        .writerFor(setting.getType())
                        .writeValueAsString(setting.getProperty().getValue());
                tree.set(setting.getId(), JacksonMapper.getDefault().readTree(json));
            }
            // Creates the settings folder on the first save.
            Files.createDirectories(file.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), tree);
        } catch (Exception e) {
            // Any failure, including one from a single provider value, ends this save and is only
            // logged; callers never see it.
            TrackEvent.withWarn("Unable to save preferences").tag("error", e.toString()).handle();
        }
    }

    /**
     * These accessors return the flags typed as read-only observables rather than as properties.
     */
    public ObservableBooleanValue developerMode() {
        return developerMode;
    }

    public ObservableBooleanValue developerShowSensitiveCommands() {
        return developerShowSensitiveCommands;
    }

    public ObservableBooleanValue developerPrintInitFiles() {
        return developerPrintInitFiles;
    }

    public ObservableBooleanValue developerForceSshTty() {
        return developerForceSshTty;
    }

    public ObservableBooleanValue developerDisableSshTunnelGateways() {
        return developerDisableSshTunnelGateways;
    }

    public ObservableBooleanValue disableCertutilUse() {
        return disableCertutilUse;
    }

    public ObservableBooleanValue dontAcceptNewHostKeys() {
        return dontAcceptNewHostKeys;
    }

    public ObservableBooleanValue sshVerboseOutput() {
        return sshVerboseOutput;
    }

    public ObservableBooleanValue disableSshPinCaching() {
        return disableSshPinCaching;
    }

    public ObservableBooleanValue disableTerminalRemotePasswordPreparation() {
        return disableTerminalRemotePasswordPreparation;
    }

    public ObservableBooleanValue useExternalNetcatForProxies() {
        return useExternalNetcatForProxies;
    }

    public ObservableBooleanValue disableHttpsTlsCheck() {
        return disableHttpsTlsCheck;
    }

    public ObservableValue<ShellDialect> localShellDialect() {
        return localShellDialect;
    }

    public void selectCategory(String id) {
        // Only changes the selection; selectedCategory is not saved.
        selectedCategory.set(id);
    }

    public ObjectProperty<PasswordManager> passwordManager() {
        return passwordManager;
    }

    public ObjectProperty<String> getLockCrypt() {
        return lockCrypt;
    }

    public BooleanProperty encryptAllVaultData() {
        return encryptAllVaultData;
    }

    public ObservableValue<VaultAuthentication> vaultAuthentication() {
        return vaultAuthentication;
    }

    /**
     * Set when a change, for example a new vault user, takes effect only after a restart.
     */
    public BooleanProperty getRequiresRestart() {
        return requiresRestart;
    }

    public ObservableValue<String> selectedCategory() {
        return selectedCategory;
    }

    public ObservableValue<HttpProxy> httpProxy() {
        return httpProxy;
    }

    public BooleanProperty enableHttpApi() {
        return enableHttpApi;
    }

    public ObjectProperty<String> storageGitRemote() {
        return storageGitRemote;
    }

    public ObjectProperty<String> apiKey() {
        return apiKey;
    }

    public ObjectProperty<Double> uiScale() {
        return uiScale;
    }

    public ObjectProperty<SupportedLocale> language() {
        return language;
    }

    public ObservableValue<AppTheme> theme() {
        return theme;
    }

    public ObjectProperty<ExternalRdpClient> rdpClientType() {
        return rdpClientType;
    }
}

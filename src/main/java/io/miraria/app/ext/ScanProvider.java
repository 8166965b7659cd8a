package io.miraria.app.ext;

import io.miraria.app.core.AppI18n;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;

import java.util.List;
import java.util.ServiceLoader;

import javafx.beans.value.ObservableValue;

import lombok.Getter;

public abstract class ScanProvider {

    private static final List<ScanProvider> ALL = ServiceLoader.load(ScanProvider.class).stream()
            .map(ServiceLoader.Provider::get)
            .toList();

    public static List<ScanProvider> getAll() {
        return ALL;
    }

    public abstract ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception;

    public abstract void scan(DataStoreEntry entry, ShellControl shellControl) throws Throwable;

    /**
     * Whether the provider runs commands in the shell, so that it is not asked about a shell that only accepts its
     * own command language, for example a network device's.
     */
    public boolean requiresFullShell() {
        return true;
    }

    @Getter
    public class ScanOpportunity {

        private final ObservableValue<String> name;
        private final boolean disabled;
        private final String licenseFeatureId;

        public ScanOpportunity(ObservableValue<String> name, boolean disabled) {
            this.name = name;
            this.disabled = disabled;
            this.licenseFeatureId = null;
        }

        public ScanOpportunity(String nameKey, boolean disabled) {
            this(nameKey, disabled, null);
        }

        public ScanOpportunity(String nameKey, boolean disabled, String licenseFeatureId) {
            this.name = AppI18n.observable(nameKey);
            this.disabled = disabled;
            this.licenseFeatureId = licenseFeatureId;
        }

        public ScanProvider getProvider() {
            return ScanProvider.this;
        }

        /**
         * Whether the licence includes the feature that what the scan finds needs, where it needs one.
         */
        public boolean isLicensed() {
            return licenseFeatureId == null || LicenseProvider.get().getFeature(licenseFeatureId).isSupported();
        }

        /**
         * The name, with the plan that the feature needs where the licence lacks it.
         */
        public ObservableValue<String> getDisplayName() {
            return licenseFeatureId != null
                    ? LicenseProvider.get().getFeature(licenseFeatureId).suffixObservable(name)
                    : name;
        }
    }
}

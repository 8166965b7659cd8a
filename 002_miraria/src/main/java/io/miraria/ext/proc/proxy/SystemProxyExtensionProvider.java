/*
 * On storage startup, outside test runs, detects a proxy from the environment. It registers the
 * proxy as a network proxy store and copies it into the HTTP proxy preference.
 */
package io.miraria.ext.proc.proxy;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStorageExtensionProvider;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.HttpProxy;
import io.miraria.ext.base.identity.IdentityValue;

public final class SystemProxyExtensionProvider extends DataStorageExtensionProvider {

    @Override
    public void storageInit() {
        // Test runs skip detection, so their storage never gets an environment proxy.
        if (AppProperties.get().isTest()) {
            return;
        }

        var proxy = HttpProxy.detectFromEnvironment();
        if (proxy.isPresent()) {
            var store = NetworkProxyStore.builder()
                    .proxyType(proxy.get().isSocks5() ? ProxyType.SOCKS5 : ProxyType.HTTP)
                    .host(proxy.get().getHost())
                    .port(proxy.get().getPort())
                    .identity(IdentityValue.of(
                            proxy.get().getUser(),
                            proxy.get().getPassword() != null
                                    ? new SecretInPlaceStrategy(proxy.get().getPassword())
                                    : null))
                    .build();

            DataStorage.get().addStoreIfNotPresent("System proxy", store);

            // The preference is set as coming from outside, using the same detected proxy as the
            // store.
            AppPrefs.get().setFromExternal(AppPrefs.get().httpProxy(), proxy.get());
        }
    }
}

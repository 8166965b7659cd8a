/*
 * Store that supplies a host address; its refresh hook does nothing by default.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;

public interface HostAddressStore extends DataStore {

    HostAddress getHostAddress();

    default void refreshHostAddressOrThrow() throws Exception {}
}

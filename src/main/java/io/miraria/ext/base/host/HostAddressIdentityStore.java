package io.miraria.ext.base.host;

import io.miraria.app.store.HostAddressStore;

public interface HostAddressIdentityStore extends HostAddressStore {}

/*
 * A store that can produce a copy of itself using another identity.
 */
package io.miraria.ext.base.identity;

import io.miraria.app.ext.DataStore;

public interface IdentitySwitchStore extends DataStore {

    IdentitySwitchStore withIdentity(IdentityValue identity);
}

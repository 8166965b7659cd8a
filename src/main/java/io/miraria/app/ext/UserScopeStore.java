/*
 * A store that reports, through isPerUser, whether it applies per user.
 */
package io.miraria.app.ext;

public interface UserScopeStore extends DataStore {

    boolean isPerUser();
}

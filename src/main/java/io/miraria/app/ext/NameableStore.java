/*
 * A data store that has a name of its own.
 */
package io.miraria.app.ext;

public interface NameableStore extends DataStore {

    String getName();
}

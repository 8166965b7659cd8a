/*
 * Base of the stored elements: a fixed UUID as identity, plus a name and modification time that
 * may be read and written from any thread. Equality and hash use only the UUID and the exact
 * class, so a renamed copy still equals the original.
 */
package io.miraria.app.storage;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class DataStorageElement {

    protected final UUID uuid;

    protected volatile String name;

    protected volatile Instant lastModified;

    protected DataStorageElement(@NonNull UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.lastModified = Instant.now();
    }

    public void setName(String name) {
        this.name = name;
        touch();
    }

    /**
     * Unlike setName, this stores the given time as it is and does not stamp the current time.
     */
    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public void touch() {
        lastModified = Instant.now();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((DataStorageElement) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}

package io.miraria.app.spice;

import io.miraria.app.storage.DataStoreEntry;

import java.nio.file.Path;

import lombok.Value;

/**
 * A SPICE connection of a stored entry, described by a virt-viewer connection file.
 */
@Value
public class SpiceLaunchConfig {

    DataStoreEntry entry;
    Path file;
}

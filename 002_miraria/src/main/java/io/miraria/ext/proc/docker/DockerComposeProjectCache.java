/*
 * Returns, per Docker context, the containers listed on its host with each container's compose
 * project label and working directory label. getCacheEntry runs a fresh container listing on every
 * call. It reuses the stored entry only when the new list equals the stored one. Otherwise it
 * inspects two labels per container and replaces the stored entry. The method is synchronized, so
 * calls are serialized on the class and the shared static map is only accessed under that lock.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * A process-wide cache of containers and compose labels for each Docker context. A stored entry is
 * used again only while the context lists the same containers.
 */
public final class DockerComposeProjectCache {

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Getter
    @Data
    @EqualsAndHashCode
    @ToString
    public static final class CacheEntry {

        /**
         * A container without one of the labels has no key in the matching map, so a lookup there
         * returns null.
         */
        final List<DockerCommandView.Container.ContainerEntry> containers = new ArrayList<>();
        final Map<DockerCommandView.Container.ContainerEntry, String> projectTags = new HashMap<>();
        final Map<DockerCommandView.Container.ContainerEntry, FilePath> projectWorkingDirs = new HashMap<>();
    }

    /**
     * Keyed by context reference. Entries are overwritten but never removed, so the map holds one
     * entry per distinct context ever queried.
     */
    private static final Map<DataStoreEntryRef<DockerContextStore>, CacheEntry> cache = new HashMap<>();

    public static synchronized CacheEntry getCacheEntry(DataStoreEntryRef<DockerContextStore> store)
            throws Exception {
        var e = new CacheEntry();
        var containerName = store.getStore().getName();
        var session = store.getStore()
                .getCmd()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession();
        var containerCmd =
                new DockerCommandView(session).container(containerName);
        // This does not include information about the projects yet!
        e.getContainers().clear();
        e.getContainers().addAll(containerCmd.listContainers());
        var found = cache.get(store);
        // This is list equality, so order and each entry's equals both count. If the same three
        // containers come back in a different order, or one field of any entry changes, every
        // container is inspected again.
        if (found != null && found.getContainers().equals(e.getContainers())) {
            return found;
        }

        for (DockerCommandView.Container.ContainerEntry containerEntry : e.getContainers()) {
            // The maps start empty for each new entry, so this skip fires only when a container
            // entry repeats in the listing and its project label was already found.
            if (e.getProjectTags().containsKey(containerEntry)) {
                continue;
            }

            // A cache miss costs two inspect calls per container, so ten containers mean twenty
            // inspections on top of the listing.
            var tag = containerCmd.inspectLabel(containerEntry.getName(), "com.docker.compose.project");
            if (tag.isPresent()) {
                e.getProjectTags().put(containerEntry, tag.get());
            }

            var workingDir = containerCmd.inspectLabel(containerEntry.getName(), "com.docker.compose.project.working_dir");
            if (workingDir.isPresent()) {
                e.getProjectWorkingDirs().put(containerEntry, FilePath.of(workingDir.get()));
            }
        }

        // The entry is stored only after every inspection has succeeded. If one throws, the
        // previous entry for this context stays in the map.
        cache.put(store, e);
        return e;
    }
}

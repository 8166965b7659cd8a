/*
 * Caches, per Docker context, the container listing together with each container's compose project
 * name and working directory, read from its labels. load always queries the current listing
 * through the host session. When that listing equals the cached one, it returns the cached entry;
 * otherwise it rebuilds the label maps and replaces the entry. The static map is guarded because
 * load is synchronized.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Value;

public class DockerComposeProjectCache {

    @Value
    public static class CacheEntry {
        /**
         * Containers are used as map keys, so these maps rely on the container type's equals and
         * hashCode.
         */
        List<DockerCheck.DockerContainerListResult.DockerContainer> containers = new ArrayList<>();
        Map<DockerCheck.DockerContainerListResult.DockerContainer, String> projectTags = new HashMap<>();
        Map<DockerCheck.DockerContainerListResult.DockerContainer, FilePath> projectWorkingDirs = new HashMap<>();
    }

    // Kept per context and used again while the context lists the same containers
    private static final Map<DataStoreEntryRef<DockerContextStore>, CacheEntry> CACHE = new HashMap<>();

    public static synchronized CacheEntry load(DataStoreEntryRef<DockerContextStore> ref) throws Exception {
        var value = new CacheEntry();
        var context = ((DockerCmdStore)
                        ref.getStore().getCmd().getStore())
                .getHost()
                .getStore()
                .getOrStartSession();
        var containers = new DockerCheck(context).listContainers(ref.getStore().getName());
        var existing = CACHE.get(ref);
        // List equality depends on order, so the same containers listed in a different order still
        // rebuild the entry.
        if (existing != null && existing.getContainers().equals(containers.getContainers())) {
            return existing;
        }

        value.getContainers().clear();
        value.getContainers().addAll(containers.getContainers());

        for (var container : value.getContainers()) {
            // Skips a container that was already handled in this pass, so duplicates in the
            // listing are read once.
            if (value.getProjectTags().containsKey(container)) {
                continue;
            }

            var projectTag = containers.getLabel(container.getId(), "com.docker.compose.project");
            // Containers without compose labels stay in the list but get no map entries.
            if (projectTag.isPresent()) {
                value.getProjectTags().put(container, projectTag.get());
            }
            var projectDir = containers.getLabel(container.getId(), "com.docker.compose.project.working_dir");
            if (projectDir.isPresent()) {
                value.getProjectWorkingDirs().put(container, FilePath.of(projectDir.get()));
            }
        }

        CACHE.put(ref, value);
        return value;
    }
}

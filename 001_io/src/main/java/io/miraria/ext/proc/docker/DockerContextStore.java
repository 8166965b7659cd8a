/*
 * Models one Docker context reached through a Docker command store on a shell host, and lists its
 * children. listChildren checks the license, runs a version query to detect the Docker edition and
 * records reachability in State. It then lists compose projects as DockerServiceStore entries and
 * the remaining containers as DockerContainerStore entries, all over the same session. Containers
 * that belong to a compose service are left out of the plain list, so each container appears once.
 * Any exception inside the listing marks the context unreachable and is rethrown.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerContext")
@Value
@Jacksonized
@SuperBuilder
public class DockerContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                NameableStore,
                SelfReferentialStore,
                StatefulDataStore<DockerContextStore.State> {

    /**
     * Command store this context runs through; its host supplies the shell session for every query
     * below.
     */
    DataStoreEntryRef<DockerCommandStore> cmd;

    /**
     * Context name passed to the version, compose and container queries; it also seeds the fixed
     * id.
     */
    String name;

    /**
     * Skips the license check for the current context, for any name containing "desktop-" and for
     * "default". E.g. "desktop-linux" passes, while "remote-prod" needs the dockerContext feature,
     * or throwIfUnsupported fails.
     */
    public void checkLicense() {
        if (getState().isCurrent()
                || name.contains("desktop-")
                || name.equals("default")) {
            return;
        }

        LicenseProvider.get().getFeature("dockerContext").throwIfUnsupported();
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: the command reference is present, it is a DockerCommandStore, that
        // store is itself complete, and then the name is present. The first failure stops the
        // check.
        Validators.nonNull(cmd);
        Validators.isType(cmd, DockerCommandStore.class);
        cmd.getStore().checkComplete();
        Validators.nonNull(name);
    }

    /**
     * Throws only when the commercial feature is unsupported and the detected version mentions
     * Enterprise or Mirantis. A null version, as when no pattern matched, passes.
     */
    private void checkLicenseSupport(String version) {
        var feature = LicenseProvider.get().getFeature("dockerCommercial");
        if (feature.isSupported()) {
            return;
        }

        if (version != null && (version.contains("Enterprise") || version.contains("Mirantis"))) {
            throw new LicenseRequiredException(feature);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends on the name alone, so two contexts with the same name under different
        // command stores get equal id values.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Runs outside the try block, so a license failure does not mark the context unreachable.
        checkLicense();

        try {
            var chl = getCmd().getStore();
            var host = (ShellStore) chl.getHost().getStore();
            var sc = host.getOrStartSession();
            var check = new DockerCheck(sc);
            var v = check.version(name);
            var r = v.readStdout();

            // For output with a line like "Version:   24.0.7" followed by a newline and an
            // indented line, [^ ]+ takes "24.0.7" plus the newline and stops at the next space.
            // strip() then removes the newline, giving "Docker v24.0.7". find() uses the first
            // "Version:" in the output.
            Pattern pattern = Pattern.compile("Version: +([^ ]+)");
            Pattern pattern2 = Pattern.compile("Server:(?: +([^ ]+))?");
            var m1 = pattern.matcher(r);
            var m2 = pattern2.matcher(r);
            String version;
            if (m2.find() && m2.groupCount() > 1) {
                version = m2.group(1).strip();
            } else if (m1.find()) {
                version = "Docker v" + m1.group(1).strip();
            } else {
                version = null;
            }

            checkLicenseSupport(version);
            // Reachable is set to true once the version query and license check pass, before the
            // compose and container listings. A later failure in those listings resets it to false
            // in the catch block.
            setState(getState().toBuilder()
                    .reachable(true)
                    .build());

            var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
            var s = new DockerCheck(sc).compose(name);
            var services = s.listProjects(getSelfEntry().ref());
            // Each compose project becomes a new entry named after the project, with its config
            // files and restriction in the store. Its status goes into the persistent
            // DockerServiceState.
            var serviceEntries = services.stream()
                    .map(service -> {
                        var store = DockerServiceStore.builder()
                                .context(getSelfEntry().ref())
                                .configFiles(service.getConfigFiles())
                                .name(service.getProjectName())
                                .restriction(service.getRestriction())
                                .build();
                        var e = DataStoreEntry.createNew(service.getProjectName(), store);
                        e.setStorePersistentState(DockerServiceStore.DockerServiceState.builder()
                                .state(service.getStatus())
                                .build());
                        return e.ref();
                    })
                    .toList();
            all.addAll(serviceEntries);

            // Exclude all containers that belong to a service
            var processedServices = new ArrayList<ContainerInfo>();
            for (DataStoreEntryRef<? extends FixedChildStore> serviceEntry : serviceEntries) {
                DockerServiceStore serviceStore = (DockerServiceStore) serviceEntry.getStore();
                try {
                    // Each service store receives the full project list, and the containers it
                    // returns are collected for the name filter below.
                    processedServices.addAll(serviceStore.listServices(services));
                } catch (ProcessOutputException ex) {
                    // Reported silently, the remaining services are still processed
                    ErrorEventFactory.fromThrowable(ex)
                            .omit()
                            .expected()
                            .handle();
                }
            }

            var c = new DockerCheck(sc).containers(name);
            // Each container name is compared against every collected service container, and any
            // match drops it from the plain list.
            var simpleContainers = c.listContainers().stream()
                    .filter(containerInfo -> {
                        for (var processedService : processedServices) {
                            if (processedService.getContainerName().equals(containerInfo.getName())) {
                                return false;
                            }
                        }
                        return true;
                    })
                    .map(containerInfo -> {
                        // Running means the status line starts with "Up": "Up 3 hours" gives true,
                        // while "Exited (0) 2 days ago" and a null status give false.
                        var running = containerInfo.getStatusLine() != null
                                && containerInfo.getStatusLine().startsWith("Up");
                        var imageCont = new DockerContainerStore(getSelfEntry().ref(), null, containerInfo.getName());
                        var e = DataStoreEntry.createNew(containerInfo.getName(), imageCont);
                        e.setStorePersistentState(ContainerStoreState.builder()
                                .containerState(containerInfo.getStatusLine())
                                .imageName(containerInfo.getImage())
                                .running(running)
                                .build());
                        return e.ref();
                    })
                    .toList();

            all.addAll(simpleContainers);
            return all;
        } catch (Exception e) {
            setState(getState().toBuilder()
                    .reachable(false)
                    .build());
            throw e;
        }
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static class State extends DataStoreState {

        String description;
        boolean showNonRunning;
        /**
         * Boxed so that null can stand for "not yet checked"; DockerDataStoreProvider shows null
         * as OTHER.
         */
        Boolean reachable;
        boolean current;

        @Override
        public DataStoreState mergeCopy(DataStoreState otherState) {
            var o = (State) otherState;
            return State.builder()
                    .description(useNewer(description, o.description))
                    .showNonRunning(showNonRunning)
                    .reachable(useNewer(reachable, o.reachable))
                    .current(o.current)
                    .build();
        }
    }
}

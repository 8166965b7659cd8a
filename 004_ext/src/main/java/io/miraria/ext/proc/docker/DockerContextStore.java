/*
 * Models one Docker context reached through a Docker command store, and lists its children:
 * compose projects and the standalone containers outside them. listChildren opens a shell session
 * on the command store's host, reads the context's version output for a license check, then lists
 * compose projects, their services and the context's containers. Its outcome is recorded in the
 * mutable State as reachable true or false. The nested State carries description, display and
 * reachability flags, and defines how an older copy merges with a newer one.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("dockerContext")
@Getter
@EqualsAndHashCode
@ToString
public final class DockerContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                NameableStore,
                SelfReferentialStore,
                StatefulDataStore<DockerContextStore.State> {

    /**
     * Link to the Docker command store; listChildren follows it to that store's host to get the
     * shell session that every context command runs in.
     */
    private final DataStoreEntryRef<DockerCmdStore> cmd;
    /**
     * Context name, passed to each command view; it also sets the fixed id and decides whether the
     * license check is skipped.
     */
    private final String name;

    public void checkLicense() {
        // No feature check is needed when the context is marked current in State, is a "default"
        // context, or its name contains "desktop-".
        if (getState().isCurrent() || name.contains("desktop-") || name.equals("default")) {
            return;
        }

        LicenseProvider.get().getFeature("dockerContext").throwIfUnsupported();
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.isType(cmd, DockerCmdStore.class);
        cmd.getStore().checkComplete();
        Validators.nonNull(name);
    }

    /**
     * Takes the version string found by listChildren, which may be null when neither pattern
     * matched. The check passes when the commercial feature is licensed or no version was read.
     * Otherwise it fails when the output contains either of two marker substrings.
     */
    private void checkLicenseSupport(String versionOutput) {
        var commercial = LicenseProvider.get().getFeature("dockerCommercial");
        if (commercial.isSupported()) {
            return;
        }

        if (versionOutput == null) {
            return;
        }

        if (versionOutput.contains("Enterprise") || versionOutput.contains("Mirantis")) {
            throw new LicenseRequiredException(commercial);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash on a single value gives 31 plus its hashCode, so the id depends only on the
        // name: "x" gives 31 + 120 = 151.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Runs before the try block, so a license failure leaves the reachable flag as it was.
        checkLicense();
        try {
            var sc = getCmd()
                    .getStore()
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            var vMatcher = Pattern.compile("Version: +([^ ]+)");
            var sMatcher = Pattern.compile("Server:(?: +([^ ]+))?");
            var contextV = new DockerCommandView(sc);
            var cv = contextV.contextView(name);
            var inspect = cv.readVersion();
            var cMatcher = sMatcher.matcher(inspect);
            var mMatcher = vMatcher.matcher(inspect);
            var foundPlatformVersion = cMatcher.find() && cMatcher.groupCount() > 1;
            // The server capture is used when that branch holds; otherwise the client line is
            // used, so "Version: 24.0.7" becomes "Docker v24.0.7". With neither match the result
            // is null, which checkLicenseSupport accepts.
            var version = foundPlatformVersion
                    ? cMatcher.group(1).strip()
                    : mMatcher.find() ? "Docker v" + mMatcher.group(1).strip() : null;
            checkLicenseSupport(version);

            // Reachability is set only once the version was read and the license passed, before
            // any project or container listing.
            setState(getState().toBuilder().reachable(true).build());

            var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
            var composeView = new DockerCommandView(sc).composeView(name);
            var projects = composeView.listProjects();
            var projectEntries = projects.stream()
                    .map(project -> {
                        var store = DockerComposeProjectStore.builder()
                                .context(getSelfEntry().ref())
                                .configFiles(project.configFiles())
                                .name(project.name())
                                .restriction(project.restriction())
                                .build();
                        // Each project entry gets its compose state stored at once, so it is known
                        // without running compose again.
                        var e = DataStoreEntry.createNew(project.name(), store);
                        e.setStorePersistentState(DockerComposeProjectStore.State.builder()
                                .state(project.state())
                                .build());
                        return e.ref();
                    })
                    .toList();
            all.addAll(projectEntries);

            var serviceEntries = new ArrayList<ComposeService>();
            for (DataStoreEntryRef<DockerComposeProjectStore> e : projectEntries) {
                try {
                    // One project whose services cannot be listed is reported as an expected,
                    // omitted error and skipped, so the remaining projects and containers still
                    // load.
                    var s = e.getStore();
                    var found = s.listServices(projects);
                    serviceEntries.addAll(found);
                } catch (ProcessOutputException ex) {
                    ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
                }
            }

            var view = new DockerCommandView(sc).containerView(name);
            // Containers whose name matches a compose service's container are dropped here, so
            // each appears only under its project and not twice.
            var containerEntries = view.listContainers().stream()
                    .filter(container -> serviceEntries.stream()
                            .noneMatch(composeService -> composeService.containerName().equals(container.name())))
                    .map(container -> {
                        // A null status counts as not running rather than failing the stream.
                        var running = container.status() != null && container.status().startsWith("Up");
                        var e = DataStoreEntry.createNew(
                                container.name(),
                                new DockerContainerStore(getSelfEntry().ref(), null, container.name()));
                        e.setStorePersistentState(ContainerStoreState.builder()
                                .containerState(container.status())
                                .imageName(container.image())
                                .running(running)
                                .build());
                        return e.ref();
                    })
                    .toList();
            all.addAll(containerEntries);

            return all;
        } catch (Exception ex) {
            setState(getState().toBuilder().reachable(false).build());
            throw ex;
        }
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        private final String description;
        private final boolean showNonRunning;
        private final Boolean reachable;
        private final boolean current;

        @Override
        public DataStoreState mergeCopy(DataStoreState newerState) {
            // The newer state must also be a State, or the cast throws ClassCastException.
            var n = (State) newerState;
            return State.builder()
                    .description(useNewer(description, n.description))
                    .showNonRunning(showNonRunning)
                    .reachable(useNewer(reachable, n.reachable))
                    .current(n.current)
                    .build();
        }
    }
}

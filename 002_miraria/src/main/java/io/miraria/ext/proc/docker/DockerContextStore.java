/*
 * Models one Docker context on a host that is reached through a DockerCmdStore, and lists its
 * children: Compose projects first, then standalone containers. listChildren checks the license,
 * opens the host session, marks the context reachable, builds project entries and collects each
 * project's services. It then adds only the containers that match no service name, so containers
 * that already belong to a Compose service are not listed twice. A failure after the license check
 * sets reachable to false and rethrows. The nested State holds the show-stopped toggle and status
 * flags, and mergeCopy decides which of them survive a merge.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerContext")
@Value
@SuperBuilder
@Jacksonized
public class DockerContextStore
        implements FixedChildStore, FixedHierarchyStore, NameableStore, SelfReferentialStore, StatefulDataStore<DockerContextStore.State> {

    /**
     * checkComplete requires cmd to be non-null and a DockerCmdStore. Dependencies and the display
     * parent are both derived from it.
     */
    DataStoreEntryRef<DockerCmdStore> cmd;
    /**
     * The context name is passed to the compose, container and inspect commands, and it is the
     * only input to getFixedId.
     */
    String name;

    @Override
    public void enableShowAll() {
        // DockerStoreProvider.shouldShow reads showNonRunning, so setting it makes stopped
        // containers under this context visible.
        setState(getState().toBuilder()
                .showNonRunning(true)
                .build());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(cmd);
    }

    public void checkLicense() {
        // The check is skipped for the current context, for names containing "desktop-" and for
        // the name "default". For example, a context named "prod-remote" that is not current
        // reaches the dockerContext feature check, which throws when the feature is unsupported.
        var normallyFree = getState().isCurrent() || name.contains("desktop-") || name.equals("default");
        if (normallyFree) {
            return;
        }

        LicenseProvider.get().getFeature("dockerContext").throwIfUnsupported();
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.isType(cmd, DockerCmdStore.class);
        // Completeness is also checked in the referenced command store.
        cmd.getStore().checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the name, so relisting a context with the same name gives it the
        // same id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // The check runs before the try block, so an unlicensed context throws without opening a
        // session or changing reachable.
        checkLicense();

        try {
            var parent = getCmd().getStore().getHost().getStore().getOrStartSession();
            // reachable becomes true as soon as a session is obtained. Any later exception in this
            // block sets it back to false.
            setState(getState().toBuilder().reachable(true).build());
            var result = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
            var compose = new DockerCommandView(parent).compose(name);
            // The self reference is passed so that the listed projects, and the project stores
            // built below, point back to this context.
            var projects = compose.listProjects(getSelfEntry().ref());
            var projectRefs = projects.stream()
                    .map(project -> {
                        var store = DockerComposeProjectStore.builder()
                                .context(getSelfEntry().ref())
                                .configFiles(project.getConfigFiles())
                                .name(project.getName())
                                .restriction(project.getRestriction())
                                .build();
                        // Each project becomes a new entry, and the status reported for it is
                        // stored as its persistent state.
                        var entry = DataStoreEntry.createNew(project.getName(), store);
                        entry.setStorePersistentState(DockerComposeProjectStore.State.builder()
                                .state(project.getStatus())
                                .build());
                        return entry.<DockerComposeProjectStore>ref();
                    })
                    .toList();
            result.addAll(projectRefs);

            var allServices = new ArrayList<DockerCommandView.ComposeProject.Service>();
            // listServices gets the full project list. A ProcessOutputException for one project is
            // reported as an expected, omitted error and then skipped, so the other projects still
            // add their services.
            for (var project : projectRefs) {
                try {
                    var services = project.getStore().listServices(projects);
                    allServices.addAll(services);
                } catch (ProcessOutputException ignored) {
                    ErrorEventFactory.fromThrowable(ignored)
                            .omit()
                            .expected()
                            .handle();
                }
            }

            var docker = new DockerCommandView(parent).container(name);
            // A container is dropped if its name equals any service name. For example, with
            // services "web" and "db", the containers "web", "db" and "cache" leave only "cache"
            // to list here.
            var containers = docker.listContainers().stream()
                    .filter(inspectData -> allServices.stream()
                            .noneMatch(s -> s.getName().equals(inspectData.getName())))
                    .map(inspectData -> {
                        // A status starting with "Up", such as "Up 3 hours", counts as running.
                        // "Exited (0)" or a null status counts as not running.
                        var containerRunning = inspectData.getStatus() != null && inspectData.getStatus().startsWith("Up");
                        // The compose project argument is null.
                        // DockerStoreProvider.getDisplayParent then falls back to this context as
                        // the parent.
                        var store = new DockerStore(getSelfEntry().ref(), null, inspectData.getName());
                        var entry = DataStoreEntry.createNew(inspectData.getName(), store);
                        entry.setStorePersistentState(ContainerStoreState.builder()
                                .containerState(inspectData.getStatus())
                                .imageName(inspectData.getImage())
                                .running(containerRunning)
                                .build());
                        return entry.<DockerStore>ref();
                    })
                    .toList();
            result.addAll(containers);
            return result;
        } catch (Exception e) {
            setState(getState().toBuilder().reachable(false).build());
            throw e;
        }
    }

    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    @Value
    @SuperBuilder(toBuilder = true)
    @ToString
    public static class State extends DataStoreState {

        /**
         * showNonRunning is the user's toggle. reachable is a nullable Boolean, and current marks
         * the context that is currently active.
         */
        boolean showNonRunning;
        Boolean reachable;
        boolean current;

        @Override
        public DataStoreState mergeCopy(DataStoreState newerState) {
            // The cast expects the newer state to be a State. The user's showNonRunning is kept
            // from this copy, reachable goes through useNewer, and current is always taken from
            // the newer state.
            var other = (State) newerState;
            return builder()
                    .showNonRunning(showNonRunning)
                    .reachable(useNewer(reachable, other.reachable))
                    .current(other.current)
                    .build();
        }
    }
}

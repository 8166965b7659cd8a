/*
 * Models one Docker compose project inside a Docker context, identified by its name and compose
 * config files, and optionally marked with a restriction. Start, stop and pause first refuse
 * restricted projects. They then open or reuse a shell session on the host of the context's
 * command store, run the matching compose command, and re-list this entry's children. Listing
 * children queries all projects of the context, records the matching project's status (or
 * "Removed") as this store's state, and turns each service into a child container entry. The
 * nested `State` holds the raw compose status string and derives running, exited and mixed flags
 * and a display form from it.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
@JsonTypeName("dockerComposeProject")
public final class DockerComposeProjectStore
        implements FixedChildStore, FixedHierarchyStore, NameableStore, SelfReferentialStore, StatefulDataStore<DockerComposeProjectStore.State>, PauseableStore, StartableStore, StoppableStore {

    /**
     * The referenced context supplies two things to every command here: its store's name selects
     * the Docker context, and its command store's host provides the shell session.
     */
    private final DataStoreEntryRef<DockerContextStore> context;
    private final String name;
    /**
     * The config files are part of the fixed id. They are also compared for equality against the
     * listed projects to find this project's entry in `listServices`.
     */
    private final List<FilePath> configFiles;
    /**
     * A non-null restriction blocks the lifecycle actions and the container attach and inspect
     * actions. It also makes service listing go straight to the containers-by-project-name query.
     */
    private final DockerComposeRestriction restriction;

    public void throwIfRestricted() {
        if (restriction != null) {
            var restrictionName = AppI18n.get(restriction.getTranslationKey());
            // The translated restriction name is passed twice, once for each placeholder the
            // message expects.
            var message = AppI18n.get("dockerComposeRestricted", restrictionName, restrictionName);
            throw ErrorEventFactory.expected(new UnsupportedOperationException(message));
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(context);
        Validators.isType(context, DockerContextStore.class);
        // The referenced context store is validated recursively. `configFiles` only has to be
        // non-null, so an empty list passes.
        context.getStore().checkComplete();

        Validators.nonNull(name);

        Validators.nonNull(configFiles);
    }

    @Override
    public void start() throws Exception {
        throwIfRestricted();

        var parent = (DockerCmdStore) getContext().getStore().getCmd().getStore();
        var sc = parent.getHost().getStore().getOrStartSession();
        var view = new DockerCommandView(sc).composeProjectView(context.getStore().getName(), configFiles);
        view.resume();
        // Children are re-listed after the command so that the project status and container states
        // reflect the change just made. `stop` and `pause` follow the same order.
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void stop() throws Exception {
        throwIfRestricted();

        var parent = (DockerCmdStore) getContext().getStore().getCmd().getStore();
        var sc = parent.getHost().getStore().getOrStartSession();
        var view = new DockerCommandView(sc).composeProjectView(context.getStore().getName(), configFiles);
        view.stop();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void pause() throws Exception {
        throwIfRestricted();

        var parent = (DockerCmdStore) getContext().getStore().getCmd().getStore();
        var sc = parent.getHost().getStore().getOrStartSession();
        var view = new DockerCommandView(sc).composeProjectView(context.getStore().getName(), configFiles);
        view.pause();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    /**
     * Only the `state` field is replaced: `toBuilder` keeps the other fields of the current state.
     * The status is looked up through the context-wide compose view by this project's name.
     */
    void refreshProjectState(ShellControl sc) throws Exception {
        var s = getState();
        var composeView =
                new DockerCommandView(sc).composeView(getContext().getStore().getName());
        var status = composeView.getServiceStatus(name);
        setState(s.toBuilder().state(status).build());
    }

    @Override
    public OptionalInt getFixedId() {
        // The id is derived from both the name and the config file list. The same name with a
        // different file list yields a different id, unless the hashes collide.
        return OptionalInt.of(Objects.hash(name, configFiles));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        // Merging simply adopts the newly listed store, so nothing from the old instance is kept.
        return newStore;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var parent = (DockerCmdStore) getContext().getStore().getCmd().getStore();
        var sc = parent.getHost().getStore().getOrStartSession();
        var composeView = new DockerCommandView(sc).composeView(context.getStore().getName());
        var projects = composeView.listProjects();
        // Only the first listed project whose name equals this store's name is used.
        var thisProject = projects.stream()
                .filter(twoEntries -> twoEntries.getName().equals(name))
                .findFirst();
        if (thisProject.isEmpty()) {
            // "Removed" matches neither the running nor the exited prefix, so the state indicator
            // shows OTHER. The entry is hidden when its context does not show non-running items.
            setState(State.builder().state("Removed").build());
            return List.of();
        }

        setState(State.builder()
                .state(thisProject.get().getStatus())
                .build());
        List<DockerCommandView.ComposeProjectView.ComposeServiceEntry> services = listServices(projects);
        return services.stream()
                .map(containerStore -> {
                    // Each service becomes a new container store that links back to this project
                    // entry and shares its context. The service name serves as both the container
                    // name and the entry name.
                    var store = DockerContainerStore.builder()
                            .composeProject(getSelfEntry().ref())
                            .context(context)
                            .containerName(containerStore.getName())
                            .build();
                    var entry = DataStoreEntry.createNew(containerStore.getName(), store);
                    entry.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(containerStore.getStatus())
                            .running(containerStore.getStatus() != null
                                    && containerStore.getStatus().startsWith("Up"))
                            .build());
                    return entry.ref();
                })
                .toList();
    }

    public List<DockerCommandView.ComposeProjectView.ComposeServiceEntry> listServices(
            List<DockerCommandView.ComposeView.ComposeProjectEntry> projects) throws Exception {
        var parent = (DockerCmdStore) getContext().getStore().getCmd().getStore();
        var sc = parent.getHost().getStore().getOrStartSession();
        var composeView = new DockerCommandView(sc).composeProjectView(context.getStore().getName(), configFiles);

        if (restriction != null) {
            // Restricted projects skip the config lookup and list containers by this store's name.
            return composeView.listContainersForProject(this.name);
        }

        var projectEntry = projects.stream()
                .filter(twoEntries -> twoEntries.getConfigFiles().equals(configFiles))
                .findFirst();
        if (projectEntry.isEmpty()) {
            return composeView.listServices();
        }

        var configContents = composeView.getConfig();

        // The compose config may declare a project name that differs from the listed project
        var pattern = Pattern.compile("^name: (.+)$", Pattern.MULTILINE);
        var matcher = pattern.matcher(configContents);
        // Only the first "name: …" line in the config is read. If it names something other than
        // the listed project, for example "name: web" against a listed project "app", containers
        // are queried for "app". Otherwise, or when no such line exists, the plain service listing
        // is used.
        if (matcher.find()) {
            var projectName = matcher.group(1);
            if (!projectName.equals(projectEntry.get().getName())) {
                return composeView.listContainersForProject(projectEntry.get().getName());
            }
        }

        return composeView.listServices();
    }

    @EqualsAndHashCode(callSuper = true)
    @Value
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {
        /**
         * The raw compose status, for example "running(2)", or a comma-separated list such as
         * "running(1), exited(1)" when services differ.
         */
        String state;

        public boolean isMixedState(){
            if (this.state == null) return false;
            // Any comma marks the state as mixed. Both `isExited` and `isRunning` then return
            // false.
            return this.state.contains(",");
        }

        public boolean isExited(){
            if (this.state == null) return false;
            if (isMixedState()) return false;
            return this.state.startsWith("exited");
        }

        public boolean isRunning() {
            if (this.state == null) return false;
            if (isMixedState()) return false;
            return this.state.startsWith("running");
        }

        public String getCleanedSingleState(){
            if (state == null) return null;

            // The whole string must have the form word(digits). "running(3)" becomes "running",
            // while a string like "Removed" or a mixed list is returned unchanged.
            var pattern = Pattern.compile("(\\w+)\\((\\d+)\\)");
            var matcher = pattern.matcher(state);
            if (matcher.matches()) {
                return matcher.group(1);
            }
            return state;
        }

        public String getCapitalizedState() {
            if (state == null) return null;
            if (!isMixedState()) {
                return DataStoreFormatter.capitalize(getCleanedSingleState());
            }

            // Mixed states are split on ", " and each part is capitalized on its own. Unlike the
            // single-state case, the counts in parentheses are kept.
            return Arrays.stream(this.state.split(", "))
                    .map(DataStoreFormatter::capitalize)
                    .collect(Collectors.joining(", "));
        }

        @Override
        public DataStoreState mergeCopy(DataStoreState previous) {
            // The previous state must also be a `State`. Only the `state` string is carried over,
            // chosen by the inherited `useNewer` from the new and old values.
            var old = (State) previous;
            return State.builder()
                    .state(useNewer(this.state, old.state))
                    .build();
        }
    }
}

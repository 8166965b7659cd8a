/*
 * Represents one docker compose project under a docker context, identified by its name and config
 * files and carrying a persisted status text. Start, stop and pause each check the restriction
 * first. They then get a shell session on the context's host, run the compose command for the
 * config files and refresh this entry's children. Listing children fetches the context's compose
 * projects and records the matched project's status into the state. It then turns each service
 * into a new DockerStore child entry carrying its container state. The nested State class
 * interprets that status text.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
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
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.FilePath;
import io.miraria.app.util.Validators;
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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerComposeProject")
@SuperBuilder
@Jacksonized
@Value
public class DockerComposeProjectStore
        implements FixedChildStore,
                FixedHierarchyStore,
                NameableStore,
                SelfReferentialStore,
                StatefulDataStore<DockerComposeProjectStore.State>,
                PauseableStore,
                StartableStore,
                StoppableStore {

    DataStoreEntryRef<DockerContextStore> context;
    String name;
    List<FilePath> configFiles;
    DockerRestriction restriction;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(context);
    }

    /**
     * Only a restriction that carries a message key blocks actions. The localized message is
     * passed twice into the dockerComposeRestricted text and thrown as an expected error.
     */
    public void throwIfRestricted() {
        if (restriction != null && restriction.getMessageKey() != null) {
            var m = AppI18n.get(restriction.getMessageKey());
            var message = AppI18n.get("dockerComposeRestricted", m, m);
            throw ErrorEventFactory.expected(new UnsupportedOperationException(message));
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        // The context must be set, be a DockerContextStore ref and itself be complete before name
        // and configFiles are checked.
        Validators.nonNull(context);
        Validators.isType(context, DockerContextStore.class);
        context.getStore().checkComplete();

        Validators.nonNull(name);
        Validators.nonNull(configFiles);
    }

    @Override
    public void start() throws Exception {
        throwIfRestricted();

        // The session belongs to the host store reached through the context's command store;
        // getOrStartSession reuses an open session or starts one.
        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var v = new DockerCommandView(sc);
        var p = v.composeProject(context.getStore().getName(), configFiles);
        p.unpauseAndStart();
        // Children are refreshed after the command so the listed services follow the project's new
        // state.
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void stop() throws Exception {
        throwIfRestricted();

        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var v = new DockerCommandView(sc);
        var p = v.composeProject(context.getStore().getName(), configFiles);
        p.stop();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public void pause() throws Exception {
        throwIfRestricted();

        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var v = new DockerCommandView(sc).composeProject(context.getStore().getName(), configFiles);
        v.pause();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    /**
     * Unlike listChildren, this keeps the other state fields via toBuilder and replaces only the
     * status text, looked up by project name on the given session.
     */
    void refreshProjectState(ShellControl sc) throws Exception {
        var state = getState();
        var view = new DockerCommandView(sc);
        var composeView = view.compose(context.getStore().getName());
        var status = composeView.getProjectStatus(name);
        setState(state.toBuilder().state(status).build());
    }

    @Override
    public OptionalInt getFixedId() {
        // The id hashes the name together with the config file list, so changing either gives a
        // different child identity, while equal values give the same id.
        return OptionalInt.of(Objects.hash(name, configFiles));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        // Merging takes the newly listed store as it is and keeps nothing from the old one.
        return newStore;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var v = new DockerCommandView(sc);
        var composeView = v.compose(this.context.getStore().getName());
        // The context's project list is fetched once and reused both for the name match and for
        // the service lookup.
        var composeProjects = composeView.listProjects(getContext());

        var project = composeProjects.stream()
                .filter(s -> s.getName().equals(name))
                .findFirst();
        // A project that is no longer listed gets state Removed and no children. Removed does not
        // start with running or exited, so it reads as neither running nor exited.
        if (project.isEmpty()) {
            setState(State.builder().state("Removed").build());
            return List.of();
        }

        setState(State.builder().state(project.get().getStatus()).build());

        var services = listServices(composeProjects);
        return services.stream().map(service -> {
            var store = DockerStore.builder()
                    .composeProject(getSelfEntry().ref())
                    .context(context)
                    .containerName(service.getName())
                    .build();
            // Each service becomes a new entry named after the service, whose store points back to
            // this project's entry and shares its context.
            var entry = DataStoreEntry.createNew(service.getName(), store);
            entry.setStorePersistentState(ContainerStoreState.builder()
                    .containerState(service.getStatus())
                    .running(service.getStatus() != null && service.getStatus().startsWith("Up"))
                    .imageName(service.getImage())
                    .build());
            return entry.<DockerStore>ref();
        }).toList();
    }

    public List<DockerCommandView.ComposeProject.Service> listServices(
            List<DockerCommandView.Compose.ComposeProjectEntry> composeProjects) throws Exception {
        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var v = new DockerCommandView(sc);
        var project = v.composeProject(this.context.getStore().getName(), configFiles);
        // Services are resolved from the project name, the restriction and the already fetched
        // project list.
        return project.findServices(name, restriction, composeProjects);
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {
        String state;

        /**
         * Comma-separated statuses, such as running(1), exited(2), mean the project's services are
         * in different states.
         */
        public boolean isMixedState() {
            if (state == null) {
                return false;
            }

            return state.contains(",");
        }

        public boolean isExited() {
            if (state == null) {
                return false;
            }

            // A mixed state is never exited or running, even when its first part starts with one
            // of those words.
            return !isMixedState() && state.startsWith("exited");
        }

        public boolean isRunning() {
            if (state == null) {
                return false;
            }

            return !isMixedState() && state.startsWith("running");
        }

        public String getCleanedSingleState() {
            if (this.state == null) {
                return null;
            }

            // Strips a trailing count: running(2) becomes running, while text that is not exactly
            // word(digits), such as running, is returned unchanged.
            var pattern = Pattern.compile("(\\w+)\\((\\d+)\\)");
            var m = pattern.matcher(state);
            if (m.matches()) {
                return m.group(1);
            }

            return state;
        }

        public String getCapitalizedState() {
            if (this.state == null) {
                return null;
            }

            if (!isMixedState()) {
                return DataStoreFormatter.capitalize(getCleanedSingleState());
            }

            // A mixed state is split on comma plus space and each part is capitalized with its
            // count kept, so running(1), exited(2) keeps both parts and both counts.
            return Arrays.stream(state.split(", "))
                    .map(s -> DataStoreFormatter.capitalize(s))
                    .collect(Collectors.joining(", "));
        }

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            var n = (State) newer;
            // Only the status text is merged, picking between this value and the newer one via
            // useNewer; other fields of the newer state are not copied.
            return builder().state(useNewer(state, n.state)).build();
        }
    }
}

/*
 * Describes one container, identified by its context, an optional compose project and its name,
 * and drives its lifecycle on the host. Start, stop and pause each take the host's session through
 * the context's command store and host store. They run the command through a view bound to the
 * context's name and then call refreshContainerState. That method writes the queried status and
 * running flag into the stored state and refreshes the compose project too. shellFunction opens a
 * shell inside the container on top of a parent shell and records in the state when no shell can
 * be started. createFixedServices turns the container's port mappings into service entries.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.MappedServiceStore;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("docker")
@Value
public class DockerContainerStore
        implements ContainerImageStore,
                FixedChildStore,
                InternalCacheDataStore,
                NameableStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<ContainerStoreState>,
                FixedServiceCreatorStore,
                PauseableStore,
                StartableStore,
                StoppableStore {

    /**
     * The context is required by checkComplete and supplies both the host session and the context
     * name for every command.
     */
    DataStoreEntryRef<DockerContextStore> context;
    /**
     * The compose project may be null; lifecycle methods and actions only use it when it is set.
     */
    DataStoreEntryRef<DockerServiceStore> composeProject;
    /**
     * The container name is the store's display name and the only input to its fixed id.
     */
    String containerName;

    public DockerContainerStore(
            DataStoreEntryRef<DockerContextStore> context,
            DataStoreEntryRef<DockerServiceStore> composeProject,
            String containerName) {
        this.context = context;
        this.composeProject = composeProject;
        this.containerName = containerName;
    }

    @Override
    public String getName() {
        return containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    public DockerCheck.DockerContainerListResult commandView(ShellControl sc) {
        // Each command view is built on the given session and bound to the context's name, so
        // commands address containers within that context.
        return new DockerCheck(sc).withContext(getContext().getStore().getName());
    }

    @Override
    public void start() throws Exception {
        var sc = getContext()
                .getStore()
                .getCmd()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession();
        var view = commandView(sc);
        // A paused container has to be unpaused instead of started
        if (view.queryStatus(containerName).contains("(Paused)")) {
            view.unpause(containerName);
        } else {
            view.start(containerName);
        }
        // The state is refreshed after the command, so it holds the status that follows the start
        // or unpause.
        refreshContainerState(sc);
    }

    @Override
    public void stop() throws Exception {
        var sc = getContext()
                .getStore()
                .getCmd()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession();
        var view = commandView(sc);
        view.stop(containerName);
        refreshContainerState(sc);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The context is checked for null before the type check and its own completeness check,
        // which both dereference it. The container name is checked last.
        Validators.nonNull(context);
        Validators.isType(context, DockerContextStore.class);
        context.checkComplete();

        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            // The outer instance is held in a field so the callbacks below can reach the store.
            private final DockerContainerStore containerStore = DockerContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                // The state is refreshed on the host's own session, not the parent shell, before
                // the exec shell is built.
                refreshContainerState(containerStore
                        .getContext()
                        .getStore()
                        .getCmd()
                        .getStore()
                        .getHost()
                        .getStore()
                        .getOrStartSession());
                // The exec shell is chained onto the parent shell and bound to this container.
                // withSourceStore and withShellStateInit tie its shell state to this store.
                return new DockerCheck(parent)
                        .withContext(containerStore.getContext().getStore().getName())
                        .exec(containerStore.getContainerName())
                        .withSourceStore(containerStore)
                        .withShellStateInit(containerStore)
                        .onStartupFail(throwable -> {
                            // A license failure returns without touching the state, so
                            // shellMissing is left unchanged.
                            if (throwable instanceof LicenseRequiredException) {
                                return;
                            }

                            // An exec failure of the OCI runtime means that the container has no usable shell
                            var shellMissing = throwable.getMessage() != null
                                    && throwable.getMessage().contains("OCI runtime exec failed");

                            if (shellMissing) {
                                // toBuilder copies the current state, so setting shellMissing
                                // keeps status, running flag and image name.
                                var state = containerStore.getState().toBuilder();
                                state.shellMissing(true);
                                containerStore.setState(state.build());
                            }
                        });
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is the same host store whose session the lifecycle methods use.
                return containerStore
                        .getContext()
                        .getStore()
                        .getCmd()
                        .getStore()
                        .getHost()
                        .getStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash with one argument gives 31 plus the name's hash code, so the id depends
        // only on the name; a null name gives 31.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        // Each mapped service becomes a new entry named "Service". The list is empty when no port
        // lines match.
        return findServices().stream()
                .map(s -> DataStoreEntry.createNew("Service", s).ref())
                .toList();
    }

    private List<MappedServiceStore> findServices() throws Exception {
        // The container's own entry is fetched once and used as the display parent of every
        // service.
        var selfEntry = getSelfEntry();
        var sc = getContext()
                .getStore()
                .getCmd()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession();
        var view = commandView(sc);
        // listPorts returns the port listing as text, read one line at a time below.
        var output = view.listPorts(containerName);
        return output.lines()
                .map(s -> {
                    // Port mapping lines of the form <containerPort>/<protocol> -> <address>:<hostPort>
                    var pattern = Pattern.compile("(\\d+)/\\w+\\s*->\\s*[^:]+?:(\\d+)");
                    var matcher = pattern.matcher(s);
                    // matches requires the whole line to fit the pattern, so lines that do not fit
                    // give null and are dropped by the filter below.
                    if (!matcher.matches()) {
                        return null;
                    }

                    var localport = Integer.parseInt(matcher.group(1));
                    var remotePort = Integer.parseInt(matcher.group(2));
                    return MappedServiceStore.builder()
                            .host(getContext()
                                    .getStore()
                                    .getCmd()
                                    .getStore()
                                    .getHost()
                                    .get()
                                    .ref())
                            .displayParent(selfEntry.ref())
                            .containerPort(localport)
                            .remotePort(remotePort)
                            .build();
                })
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public String getImageName() {
        // The image name is read from the stored state, so it is only as current as the last state
        // update.
        return getState().getImageName();
    }

    @Override
    public void pause() throws Exception {
        var sc = getContext()
                .getStore()
                .getCmd()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession();
        var view = commandView(sc);
        // After the pause the status is queried again so the stored state changes along with the
        // container.
        view.pause(containerName);
        refreshContainerState(sc);
    }

    /**
     * Builds a new state from the current one, replacing only the status and running flag. Any
     * status starting with "Up" counts as running, including "Up 5 minutes (Paused)".
     */
    private void refreshContainerState(ShellControl sc) throws Exception {
        var state = getState();
        var view = new DockerCheck(sc);
        var status = view.withContext(getContext().getStore().getName()).queryStatus(containerName);
        var running = status.startsWith("Up");
        setState(state.toBuilder()
                .containerState(status)
                .running(running)
                .build());
        // A compose project is refreshed on the same session so its state matches the container's.
        if (composeProject != null) {
            composeProject.getStore().refreshProjectState(sc);
        }
    }
}

/*
 * Models a single container, named within a Docker context and optionally part of a compose
 * project. Each operation takes the same path: it walks context, command store and host to get or
 * start a host session, then builds a DockerCommandView scoped to the context name and runs a
 * container command. After start, stop or pause, refreshContainerState writes the status text and
 * the running flag into the shared ContainerStoreState and also refreshes the compose project, if
 * there is one. The shell function opens a shell inside the container and records in that same
 * state whether a shell exists and which dialect it uses. Published ports are parsed into
 * MappedServiceStore children through createFixedServices.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.MappedServiceStore;
import io.miraria.ext.base.service.ServiceProtocolType;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.webtop.WebtopHelper;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("docker")
@SuperBuilder
@AllArgsConstructor
@ToString
@Getter
@EqualsAndHashCode
@Value
@Jacksonized
public class DockerStore implements ContainerImageStore, FixedChildStore, InternalCacheDataStore,
        NameableStore,
        SelfReferentialStore, ShellStore, StatefulDataStore<ContainerStoreState>,
        FixedServiceCreatorStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * This field is required by checkComplete, and its store name selects the Docker context for
     * every command.
     */
    DataStoreEntryRef<DockerContextStore> context;
    /**
     * This field is null for standalone containers, and when it is set, its state is refreshed
     * together with the container's.
     */
    DataStoreEntryRef<DockerComposeProjectStore> composeProject;
    /**
     * The container name is passed to every container command and is the only input to the fixed
     * id.
     */
    String containerName;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(context, composeProject);
    }

    @Override
    public String getName() {
        return containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    /**
     * The view is scoped by the context's name, and callers pass a session on the Docker host.
     */
    public DockerCommandView.Container commandView(ShellControl control) {
        return new DockerCommandView(control).container(context.getStore().getName());
    }

    @Override
    public void start() throws Exception {
        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var view = commandView(sc);
        // A status such as "Up 3 minutes (Paused)" makes paused true, so the container is resumed
        // with unpause; any other status leads to a plain start.
        var paused = (view.getContainerStatus(containerName)).contains("(Paused)");
        if (paused) {
            view.unpauseContainer(containerName);
        } else {
            view.startContainer(containerName);
        }

        refreshContainerState(sc);
    }

    @Override
    public void stop() throws Exception {
        stopSessionIfNeeded();

        var sc = context.getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        var view = commandView(sc);
        view.stopContainer(containerName);

        refreshContainerState(sc);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The context is checked for presence and type before its own completeness, so a wrong
        // type fails here first; the compose project is only type-checked, and only when present.
        Validators.nonNull(context);
        Validators.isType(context, DockerContextStore.class);
        context.checkComplete();
        Validators.nonNull(containerName);
        if (composeProject != null) {
            Validators.isType(composeProject, DockerComposeProjectStore.class);
        }
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            // Inside the anonymous class, this refers to the function, so the outer store is
            // captured to be passed as the shell's source and state holder.
            private final DockerStore dockerStore = DockerStore.this;

            @Override
            public ShellControl control(ShellControl control) throws Exception {
                // The container state is refreshed through a separate host session, while the
                // shell itself is opened through the control that is passed in.
                var sc = context.getStore().getCmd().getStore().getHost().getStore()
                        .getOrStartSession();
                refreshContainerState(sc);

                return new DockerCommandView(control).container(context.getStore().getName())
                        .openShell(containerName, getState().getEffectiveDialect())
                        .withSourceStore(dockerStore)
                        .withShellStateInit(dockerStore)
                        .onInit(shellControl -> {
                            // A shell that initializes successfully clears any earlier
                            // shellMissing flag.
                            setState(getState().toBuilder()
                                    .shellMissing(false)
                                    .build());
                            // Detect a usable shell dialect if none is known yet
                            if (getState().getAvailableShellDialect() == null) {
                                setState(getState().toBuilder()
                                        .availableShellDialect(ContainerStoreState.findSuitableDialect(shellControl))
                                        .build());
                            }
                            // The effective dialect is applied as the control's original dialect
                            // after detection, so a dialect detected just now is used.
                            shellControl.setOriginalShellDialect(getState().getEffectiveDialect());
                        })
                        .onStartupFail(throwable -> {
                            // Ignore license problems on session setup
                            if (throwable instanceof LicenseRequiredException) {
                                return;
                            }

                            // Only a message containing "OCI runtime exec failed" sets
                            // shellMissing; a null message or any other failure leaves the state
                            // unchanged.
                            var supported = throwable.getMessage() == null || !throwable.getMessage().contains("OCI runtime exec failed");
                            if (!supported) {
                                setState(getState().toBuilder().shellMissing(true).build());
                            }
                        });
            }

            @Override
            public ShellStore getParentStore() {
                // The parent store is the host shell store that the container commands run on.
                return context.getStore().getCmd().getStore().getHost().getStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // The id is Objects.hash of the name alone, so it stays the same for a container name
        // whatever its context.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        return findServices().stream()
                .map(serviceStore -> {
                    // Each parsed port mapping becomes a new entry named "Service".
                    return DataStoreEntry.createNew(
                                    "Service", serviceStore)
                            .<AbstractServiceStore>ref();
                })
                .toList();
    }

    private List<MappedServiceStore> findServices() throws Exception {
        // The self entry is read once and used as the display parent for every service.
        var e = getSelfEntry();
        var ref = context.getStore().getCmd().getStore().getHost().getStore()
                .getOrStartSession();
        var view = commandView(ref);
        var port = view.port(containerName);
        return port.lines()
                .map(s -> {
                    // e.g. 32769/tcp -> 0.0.0.0:32769
                    var matcher = Pattern.compile("(\\d+)/\\w+\\s*->\\s*[^:]+?:(\\d+)")
                            .matcher(s);
                    if (!matcher.matches()) {
                        // Lines that do not match become null and are removed by the filter below.
                        return null;
                    }
                    var containerPort = Integer.parseInt(matcher.group(1));
                    var remotePort = Integer.parseInt(matcher.group(2));

                    ServiceProtocolType serviceProtocolType = null;
                    // Protocol types are assigned only for webtop containers; for all other
                    // containers they stay null.
                    if (WebtopHelper.isDockerWebtop(getSelfEntry().ref())) {
                        serviceProtocolType = WebtopHelper.protocolForPort(containerPort);
                    }
                    return MappedServiceStore.builder()
                            .host(context.getStore().getCmd().getStore().getHost().get().ref())
                            .displayParent(e.ref())
                            .containerPort(containerPort)
                            .remotePort(remotePort)
                            .serviceProtocolType(serviceProtocolType)
                            .build();
                })
                .filter(serviceStore -> serviceStore != null)
                .toList();
    }

    @Override
    public String getImageName() {
        // The image name comes from the cached state, so no command is run here.
        return getState().getImageName();
    }

    @Override
    public void pause() throws Exception {
        var sc = context.getStore().getCmd().getStore().getHost().getStore()
                .getOrStartSession();
        var view = commandView(sc);
        view.pauseContainer(containerName);
        refreshContainerState(sc);
    }

    private void refreshContainerState(ShellControl sc) throws Exception {
        var newState = getState();
        var view = new DockerCommandView(sc).container(context.getStore().getName());
        var containerState = view.getContainerStatus(containerName);
        // For example, a status such as "Up 2 hours" sets running to true, while "Exited (0) 5
        // minutes ago" sets it to false; the full text is stored as well.
        var running = containerState.startsWith("Up");
        setState(newState.toBuilder().containerState(containerState).running(running).build());

        if (composeProject != null) {
            // The compose project's state is refreshed over the same session so the project view
            // stays in step with the container.
            composeProject.getStore().refreshProjectState(sc);
        }
    }
}

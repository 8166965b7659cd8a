/*
 * Represents one Docker container reached through a Docker context, and runs lifecycle commands
 * and shell access on the session of the host behind that context. Each action finds the host by
 * following the context, then its command store, then its host. It opens or reuses that host's
 * session and sends the command through a container command view keyed by the context name. After
 * each start, stop or pause, the stored state is reread from the container status, and the owning
 * compose project is refreshed when one is set. Published ports become child service entries.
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

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@AllArgsConstructor
@JsonTypeName("docker")
@EqualsAndHashCode
@ToString
public final class DockerContainerStore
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
     * Required: checkComplete rejects a null context or one that is not a DockerContextStore, and
     * its command store and host supply the session for every command.
     */
    @Getter
    private final DataStoreEntryRef<DockerContextStore> context;

    /**
     * May be null for a container outside a compose project; every use in this class and the
     * provider checks for null first.
     */
    @Getter
    private final DataStoreEntryRef<DockerComposeProjectStore> composeProject;

    /**
     * Container identifier passed to every docker command; it is also the display name and the
     * only input to the fixed id.
     */
    @Getter
    private final String containerName;

    @Override
    public String getName() {
        return containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    /**
     * Builds a command view over the given session; the context name selects which Docker context
     * the commands target.
     */
    public DockerCommandView.ContainerView commandView(ShellControl parent) {
        return new DockerCommandView(parent).containerView(getContext().getStore().getName());
    }

    @Override
    public void start() throws Exception {
        var host = getContext().getStore().getCmd().getStore().getHost().getStore();
        var parent = host.getOrStartSession();
        var containerView = commandView(parent);
        // A paused container must be unpaused rather than started, so a status containing (Paused)
        // goes to unpause and anything else goes to start.
        String status = containerView.getStatus(containerName);
        if (status.contains("(Paused)")) {
            containerView.unpauseContainer(containerName);
        } else {
            containerView.startContainer(containerName);
        }
        // Rereads the status after the command so the stored running flag matches what Docker now
        // reports.
        refreshContainerState(parent);
    }

    @Override
    public void stop() throws Exception {
        var host = getContext().getStore().getCmd().getStore().getHost().getStore();
        var parent = host.getOrStartSession();
        var containerView = commandView(parent);
        containerView.stopContainer(containerName);
        refreshContainerState(parent);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(context);
        Validators.isType(context, DockerContextStore.class);
        // The referenced context is checked in turn, so a container under an incomplete context
        // also fails validation.
        context.checkComplete();
        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            private DockerContainerStore containerStore = DockerContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                var host = containerStore.getContext().getStore().getCmd().getStore().getHost().getStore();
                // The state refresh uses the host session, while the shell itself is opened on the
                // parent passed in by the caller.
                var p = host.getOrStartSession();
                // Refresh state
                containerStore.refreshContainerState(p);

                return new DockerCommandView(parent)
                        .containerView(containerStore.getContext().getStore().getName())
                        .openShell(containerStore.containerName)
                        .withSourceStore(containerStore)
                        .withShellStateInit(containerStore)
                        .onStartupFail(failure -> {
                            // A license failure is left alone and does not mark the shell as
                            // missing.
                            if (failure instanceof LicenseRequiredException) {
                                return;
                            }

                            // Only a failure whose message contains OCI runtime exec failed counts
                            // as a missing shell; a failure with no message is treated as shell
                            // present.
                            var shellPresent = failure.getMessage() == null
                                    || !failure.getMessage().contains("OCI runtime exec failed");
                            if (shellPresent) {
                                return;
                            }

                            // Records shellMissing in the persisted state, which the provider's
                            // information string shows as No shell available.
                            var builder = containerStore.getState().toBuilder();
                            builder.shellMissing(true);
                            containerStore.setState(builder.build());
                        });
            }

            @Override
            public ShellStore getParentStore() {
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
        // only on the container name; a null name gives 31.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        // Each parsed port becomes a new entry named Service, and the refs of those entries are
        // returned.
        var services = findServices();
        return services.stream()
                .map(s -> DataStoreEntry.createNew("Service", s).ref())
                .toList();
    }

    private List<MappedServiceStore> findServices() throws Exception {
        var entry = getSelfEntry();
        var host = getContext().getStore().getCmd().getStore().getHost().getStore();
        var parent = host.getOrStartSession();
        // Reads the port mapping output and keeps one service for each line that fully matches the
        // pattern below.
        var out = commandView(parent).getPorts(containerName);

        return out.lines()
                .<MappedServiceStore>map(s -> {
                    // Port mapping lines of the form <container port>/<protocol> -> <address>:<host port>
                    Pattern pattern = Pattern.compile("(\\d+)/\\w+\\s*->\\s*[^:]+?:(\\d+)");
                    var matcher = pattern.matcher(s);
                    if (matcher.matches()) {
                        int containerPort = Integer.parseInt(matcher.group(1));
                        int remote = Integer.parseInt(matcher.group(2));

                        // The service connects through the host entry and is shown under this
                        // container's own entry.
                        return MappedServiceStore.builder()
                                .host(getContext()
                                        .getStore()
                                        .getCmd()
                                        .getStore()
                                        .getHost()
                                        .get()
                                        .ref())
                                .displayParent(entry.ref())
                                .containerPort(containerPort)
                                .remotePort(remote)
                                .build();
                    }

                    // Lines that do not match map to null and are dropped by the filter that
                    // follows.
                    return null;
                })
                .filter(mappedServiceStore -> mappedServiceStore != null)
                .toList();
    }

    @Override
    public String getImageName() {
        // Read from the stored state, so it is only as current as the last state write.
        return getState().getImageName();
    }

    @Override
    public void pause() throws Exception {
        var host = getContext().getStore().getCmd().getStore().getHost().getStore();
        var parent = host.getOrStartSession();
        var containerView = commandView(parent);
        containerView.pauseContainer(containerName);
        refreshContainerState(parent);
    }

    /**
     * Only the status text and running flag are replaced; other fields, such as shellMissing, keep
     * their values through toBuilder.
     */
    private void refreshContainerState(ShellControl parent) throws Exception {
        var newState = getState();
        var cv = new DockerCommandView(parent).containerView(getContext().getStore().getName());
        var status = cv.getStatus(containerName);
        // A status beginning with Up marks the container as running, so Up 3 minutes sets running
        // to true and Exited (0) sets it to false.
        var running = status.startsWith("Up");
        newState = newState.toBuilder().containerState(status).running(running).build();
        setState(newState);
        // The compose project is refreshed with the same session so its state follows the change
        // to this container.
        if (composeProject != null) {
            composeProject.getStore().refreshProjectState(parent);
        }
    }
}

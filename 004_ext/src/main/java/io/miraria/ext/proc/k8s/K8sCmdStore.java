/*
 * Links a shell host to the kubectl command line and turns the host's kubectl configuration into
 * cluster child entries. listChildren opens or reuses a session on the host and checks that
 * kubectl is available. It records the kubectl version and reachability in the state, then builds
 * one K8sClusterStore child for each context and one for each non-default namespace of the current
 * context. Each child points back to this store through its self entry. The nested State carries
 * the recorded version and the reachability flag.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@JsonTypeName("k8sCmd")
@Getter
@EqualsAndHashCode
@ToString
public final class K8sCmdStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<K8sCmdStore.State> {

    /**
     * Shell connection that kubectl runs on; checkComplete requires it to be non-null and of type
     * ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // Completeness is also delegated to the host, so an incomplete host makes this store
        // incomplete too.
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var control =
                getHost().getStore().<ShellStore>asNeeded().getOrStartSession();
        var view = new KubectlCommandView(control);
        // Checks that kubectl exists on the host before the version or any contexts are queried.
        CommandSupport.isSupported(view::isAvailable, "kubectl CLI", host.get());
        var version = view.getVersion();
        // The state is written before contexts and namespaces are read, so version and
        // reachability stay recorded even if a later query throws.
        setState(getState().toBuilder()
                .reachable(true)
                .k8sVersion(version)
                .build());
        var contexts = view.getContexts();
        var currentContext = view.getCurrentContext(null);
        var namespaces = view.getNamespaces();

        // Each context name becomes both the entry name and the contextName of a child that
        // references this store.
        var contextEntries = contexts.stream()
                .map(s -> DataStoreEntry.createNew(
                                s,
                                K8sClusterStore.builder()
                                        .cmd(getSelfEntry().ref())
                                        .contextName(s)
                                        .build())
                        .<K8sClusterStore>ref())
                .toList();

        // Non-default namespaces get their own entries within the current context
        var namespaceEntries = namespaces.stream()
                .filter(s -> !s.equals("default"))
                .map(s -> DataStoreEntry.createNew(
                                currentContext,
                                K8sClusterStore.builder()
                                        .cmd(getSelfEntry().ref())
                                        .contextName(currentContext)
                                        .namespaceName(s)
                                        .build())
                        .<K8sClusterStore>ref())
                .toList();

        // Context entries come first, then namespace entries. For example, contexts [a, b],
        // current context a and namespaces [default, dev] give the children a, b and a with
        // namespace dev.
        var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        all.addAll(contextEntries);
        all.addAll(namespaceEntries);
        return all;
    }

    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Jacksonized
    public static final class State extends DataStoreState {

        private final String k8sVersion;
        /**
         * Boxed, so it can be null; this class only ever sets it to true.
         */
        private final Boolean reachable;
    }
}

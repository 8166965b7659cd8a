/*
 * A kubectl command store tied to one shell host, which Jackson serializes under the type name
 * "k8sCmd". Listing children opens a session on the host, checks that kubectl is supported, and
 * records the kubectl version and reachability in the state. It then builds one K8sClusterStore
 * child per context, plus one per non-default namespace of the current context. Every child
 * references this entry as its command, which is how the cluster provider finds its display
 * parent.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("k8sCmd")
@SuperBuilder
@Jacksonized
@Value
public class K8sCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<K8sCmdStore.State> {

    DataStoreEntryRef<ShellStore> host;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() throws Throwable {
        // Complete only with a non-null host of ShellStore type that is itself complete.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var shellControl = host.getStore().getOrStartSession();
        var k = new KubectlCommandView(shellControl);
        // Support is checked before any kubectl query is made.
        CommandSupport.isSupported(() -> k.isSupported(), "kubectl CLI", host.get());
        var version = k.getVersion();
        // The state is updated before contexts are listed, so the version and reachability are
        // already recorded if a later kubectl call throws.
        setState(getState().toBuilder()
                .reachable(true)
                .k8sVersion(version)
                .build());
        var contexts = k.getContexts();
        var currentContext = k.getCurrentContext(null);
        // Without a current context no children are returned at all, even when contexts exist.
        if (currentContext.isEmpty()) {
            return List.of();
        }

        var namespaces = k.getNamespaces();
        var contextRefs = contexts.stream()
                .map(s -> {
                    var config = K8sClusterStore.builder()
                            .cmd(getSelfEntry().ref())
                            .contextName(s)
                            .build();
                    var entry = DataStoreEntry.createNew(config.getContextName(), config);
                    return entry.ref();
                })
                .toList();
        // "default" is skipped because each context child already stands for it with the namespace
        // unset. Example: contexts [a, b], current context a, namespaces [default, kube-system]
        // give three children: a, b, and a with namespace kube-system.
        var namespaceRefs = namespaces.stream()
                .filter(namespace -> !namespace.equals("default"))
                .map(namespace -> {
                    var config = K8sClusterStore.builder()
                            .cmd(getSelfEntry().ref())
                            .contextName(currentContext.get())
                            .namespaceName(namespace)
                            .build();
                    // Namespace children are named after the context, so they share the display
                    // name of that context's own child.
                    var entry = DataStoreEntry.createNew(config.getContextName(), config);
                    return entry.ref();
                })
                .toList();
        var all = new ArrayList<>(contextRefs);
        all.addAll(namespaceRefs);
        return all;
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    /**
     * Holds the kubectl version and a reachable flag; toBuilder lets listChildren copy the state
     * and change only these fields.
     */
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        String k8sVersion;
        Boolean reachable;
    }
}

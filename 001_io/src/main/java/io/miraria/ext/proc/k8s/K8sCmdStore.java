/*
 * Describes a kubectl command available on a shell host, stored through Jackson under the type
 * "k8sCmd". It needs a host that is a ShellStore. Listing its children opens a shell session,
 * checks that kubectl is present, records the version and marks the store reachable. It then
 * builds one ClusterStore entry per context and per non-default namespace, each pointing back to
 * this entry as its cmd. Its State holds the version and reachability that K8sCmdProvider
 * displays.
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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sCmd")
public class K8sCmdStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<K8sCmdStore.State> {

    /**
     * The shell connection that kubectl commands run on. It is the hub parent of this entry.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // Completeness requires a non-null host of ShellStore type, and the host must itself be
        // complete.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    // One child per context, plus one per non-default namespace of the current context
    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Order matters: the session opens first, then availability is checked before any kubectl
        // call. State is written before the lists are read, so reachable and version stay recorded
        // even if a later call throws.
        var shell = getHost().<ShellStore>getStore().getOrStartSession();
        var cmd = new KubectlCommandView(shell);
        CommandSupport.isSupported(() -> cmd.isAvailable(), "kubectl CLI", host.get());
        var version = cmd.getVersion();
        setState(getState().toBuilder().reachable(true).k8sVersion(version).build());

        var contexts = cmd.getContexts();
        var currentContext = cmd.getCurrentContext(null);
        var namespaces = cmd.getNamespaces();
        var contextClusters = contexts.stream()
                .map(c -> DataStoreEntry.createNew(
                                c,
                                ClusterStore.builder()
                                        .cmd(getSelfEntry().ref())
                                        .contextName(c)
                                        .build())
                        .ref())
                .toList();
        // Every namespace child is named after the current context. For contexts [a, b], current
        // a, and namespaces [default, dev, ops], the result is a, b, a (dev) and a (ops).
        var namespaceClusters = namespaces.stream()
                .filter(n -> !n.equals("default"))
                .map(n -> DataStoreEntry.createNew(
                                currentContext,
                                ClusterStore.builder()
                                        .cmd(getSelfEntry().ref())
                                        .contextName(currentContext)
                                        .namespaceName(n)
                                        .build())
                        .ref())
                .toList();
        // Context children come first, followed by the namespace children.
        var out = new ArrayList<>(contextClusters);
        out.addAll(namespaceClusters);
        return out;
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        String k8sVersion;
        Boolean reachable;
    }
}

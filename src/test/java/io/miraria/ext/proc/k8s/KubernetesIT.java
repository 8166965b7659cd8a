/*
 * Defines two kubeconfig contexts, dev on cluster k3s-dev and prod on cluster prod, with dev left
 * current. It applies one pod with the containers app (nginx) and side (busybox) in each context,
 * then scans the local entry so that storage gains a K8sCmdStore entry whose children are
 * contexts, then pods, then containers. The tests walk that tree by name through child: they check
 * its state, open a container shell, expect prod's terminal to be refused for the licence and run
 * the describe action. The shared clusters entry is deleted after all tests, together with the
 * kubectl state directory and the manifest.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Clusters, pods and containers of the local machine's kubeconfig, through the {@code kubectl} stand-in of
 * {@code stubs/bin}: a k3s cluster, which anyone may use, and a standard one, which needs a licence.
 */
class KubernetesIT {

    /**
     * Eight characters of a random UUID make the pod name differ from run to run. The same name is
     * used in both contexts, in the manifest's file name and in every lookup.
     */
    private static final String POD = "web-" + UUID.randomUUID().toString().substring(0, 8);
    private static DataStoreEntry clusters;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("kubectl");

        var sc = LocalShell.getShell();
        // Removes the miraria-kubectl directory under TMPDIR, or /tmp when TMPDIR is unset, before
        // any context is defined; stop removes it again.
        sc.command("rm -rf \"${TMPDIR:-/tmp}/miraria-kubectl\"").execute();
        // The && chain stops at the first failing command. use-context dev runs last, so dev is
        // the current context when the scan runs.
        sc.command("kubectl config set-cluster k3s-dev --server=https://127.0.0.1:6443 && kubectl config set-cluster"
                + " prod --server=https://127.0.0.1:6444 && kubectl config set-context dev --cluster=k3s-dev && kubectl"
                + " config set-context prod --cluster=prod && kubectl config use-context dev").execute();
        // --context sends the same manifest to each cluster. Java's \\n reaches printf as \n,
        // which printf turns into newlines to build the YAML.
        for (var context : List.of("dev", "prod")) {
            sc.command("printf 'kind: Pod\\nmetadata:\\n  name: " + POD + "\\nspec:\\n  containers:\\n  - name: app\\n"
                    + "    image: nginx\\n  - name: side\\n    image: busybox\\n' > /tmp/" + POD + ".yaml && kubectl"
                    + " --context " + context + " apply -f /tmp/" + POD + ".yaml").execute();
        }

        var local = DataStorage.get().local();
        // The old K8sCmdStore children are collected with toList before any is deleted, so
        // deletion never runs while the children are still being streamed.
        DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof K8sCmdStore)
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        new K8sScanProvider().scan(local, LocalShell.getShell());
        // Takes the first K8sCmdStore child that the scan added; orElseThrow fails the whole class
        // if the scan added none.
        clusters = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof K8sCmdStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-kubectl\" /tmp/" + POD + ".yaml").execute();
        DataStorage.get().deleteStoreEntry(clusters);
        AppOperationMode.shutdown();
    }

    /**
     * Returns the first child with exactly this name. When there is none, the assertion message
     * lists the children that do exist.
     */
    private static DataStoreEntry child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + DataStorage.get().getStoreChildren(parent)));
    }

    @Test
    void contextsPodsAndContainersAreChildrenWithTheirState() {
        K8sCmdStore cmd = clusters.getStore().asNeeded();
        assertEquals("kubectl v1.31.0-stand-in", cmd.getState().getK8sVersion());

        var dev = child(clusters, "dev");
        K8sClusterStore cluster = dev.getStore().asNeeded();
        assertEquals("k3s-dev", cluster.getState().getClusterName());
        // getReachable is compared with Boolean.TRUE, so a null state fails as well as false.
        assertEquals(Boolean.TRUE, cluster.getState().getReachable());
        assertFalse(cluster.getState().isEnterprise());
        // prod is not a k3s cluster and is the one expected to be enterprise.
        assertTrue(child(clusters, "prod").getStore().<K8sClusterStore>asNeeded().getState().isEnterprise());

        var pod = child(dev, POD);
        assertEquals("Running", pod.getStore().<K8sPodStore>asNeeded().getState().getPodState());
        K8sContainerStore side = child(pod, "side").getStore().asNeeded();
        assertEquals("busybox", side.getImageName());
        assertEquals("nginx", child(pod, "app").getStore().<K8sContainerStore>asNeeded().getImageName());
    }

    @Test
    void containerOpensItsShell() throws Exception {
        var container = child(child(child(clusters, "dev"), POD), "side");
        // start() opens the session; try-with-resources closes it. Inside the container, $HOSTNAME
        // is expected to equal the pod name.
        try (var sc = container.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals(POD, sc.command("echo $HOSTNAME").readStdoutOrThrow());
        }

        // The entry path is context/pod/container. The single quotes keep the command as one
        // argument, and the same condition is passed as the output predicate and asserted
        // afterwards.
        var out = StandInDaemon.launch("dev/" + POD + "/side", "'echo in-$HOSTNAME'", o -> o.contains("in-" + POD));
        assertTrue(out.contains("in-" + POD), out);
    }

    @Test
    void terminalOfAStandardClusterNeedsALicence() throws Exception {
        var container = child(child(child(clusters, "prod"), POD), "app");
        // The control is never started; prepareIntermediateTerminalOpen itself must throw.
        try (var sc = container.<ShellStore>ref().getStore().standaloneControl()) {
            var error = assertThrows(Exception.class, () -> sc.prepareIntermediateTerminalOpen(
                    TerminalInitFunction.fixed("true"), TerminalInitScriptConfig.ofName("app"),
                    WorkingDirectoryFunction.none()));
            // The licence exception is accepted either directly or as the direct cause, and only
            // one level deep.
            assertTrue(error instanceof LicenseRequiredException || error.getCause() instanceof LicenseRequiredException,
                    error.toString());
        }
    }

    @Test
    void describeShowsThePod() throws Exception {
        var pod = child(child(clusters, "dev"), POD);
        new InspectPodProvider().createAction(pod.ref()).executeSync();
        assertTrue(StandInDaemon.openedText("Name:         " + POD), "The description of " + POD + " was not opened");
    }
}

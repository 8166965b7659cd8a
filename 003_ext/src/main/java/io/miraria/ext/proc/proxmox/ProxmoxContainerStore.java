/*
 * Models one Proxmox container, identified by its vmid, as a shell-capable store whose saved state
 * is a ContainerStoreState. Shells open as sub-shells of the Proxmox host's session by running pct
 * exec with su -l inside the container, optionally as the identity's user and using its password
 * for elevation. start, stop and pause run pct commands through that same host session and then
 * record the expected state locally. Shell opening and all three lifecycle methods go through the
 * install store for license checks.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@Jacksonized
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
@JsonTypeName("proxmoxContainer")
public final class ProxmoxContainerStore
        implements ShellStore, StatefulDataStore<ContainerStoreState>, ProxmoxVmidAware {

    /**
     * The Proxmox installation this container belongs to; its host store supplies the parent shell
     * for every command below.
     */
    private final DataStoreEntryRef<ProxmoxStore> install;
    private final int vmid;
    private final String name;
    /**
     * Optional. When null, su -l gets no user argument and no password-based elevation handler is
     * added.
     */
    final IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // install must be non-null and point at a ProxmoxStore before its own completeness is
        // checked; identity is checked only when set.
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxStore.class);
        install.checkComplete();
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps vmid and install from this store, takes the name from other, and keeps this
        // identity unless it is null. Example: this has identity A, other has identity B and name
        // "web", so the result has name "web" and identity A. The cast throws ClassCastException
        // for any other store type.
        var o = ((ProxmoxContainerStore) other);
        return toBuilder().name(o.name).identity(identity != null ? identity : o.identity).build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellControl control(ShellControl parent) {
                var o = new ShellOpenFunction() {
                    @Override
                    public CommandBuilder prepareWithoutInitCommand() throws Exception {
                        // Builds "pct exec <vmid> -- su -l", appending the quoted username only
                        // when the identity has one set.
                        var b = CommandBuilder.of()
                                .add("pct", "exec", getVmid() + "", "--", "su", "-l");
                        if (identity != null && identity.unwrap().getUsername().hasUser()) {
                            b.addQuoted(identity.unwrap().getUsername().retrieveUsername());
                        }
                        return b;
                    }

                    @Override
                    public CommandBuilder prepareWithInitCommand(@NonNull String cmd) throws Exception {
                        var b = CommandBuilder.of()
                                .add("pct", "exec", getVmid() + "", "--", "su", "-l");
                        if (identity != null && identity.unwrap().getUsername().hasUser()) {
                            b.addQuoted(identity.unwrap().getUsername().retrieveUsername());
                        }
                        // The init command follows -c, so su runs it in the login shell instead of
                        // starting an interactive one.
                        b.add("-c").addLiteral(cmd);
                        return b;
                    }
                };
                // One open function serves both dumb and terminal opens, so both run inside the
                // container through a sub-shell of the host session.
                var sc = parent.subShell();
                sc.setDumbOpen(o);
                sc.setTerminalOpen(o);
                sc.elevated(ElevationOptions.cd())
                  .withSourceStore(ProxmoxContainerStore.this)
                  .withShellStateInit(ProxmoxContainerStore.this);

                // A password from the identity is tried for elevation, chained with orElse onto
                // the handler the sub-shell already had.
                if (identity != null) {
                    if (identity.unwrap().getPassword() != null) {
                        sc.setElevationHandler(new BaseElevationHandler(
                                ProxmoxContainerStore.this, identity.unwrap().getPassword())
                                .orElse(sc.getElevationHandler()));
                    }
                }

                // License failures are left alone. Any other startup failure whose message
                // contains "Failed to exec" is taken to mean the container has no usable shell,
                // and shellMissing is saved so the provider can display it.
                sc.onStartupFail(throwable -> {
                    if (throwable instanceof LicenseRequiredException) {
                        return;
                    }

                    var shellMissing = throwable.getMessage() != null
                            && throwable.getMessage().contains("Failed to exec");
                    if (shellMissing) {
                        var b = getState().toBuilder();
                        b.shellMissing(true);
                        setState(b.build().asNeeded());
                    }
                });

                // If the install reports a license requirement, the sub-shell is marked as needing
                // that feature.
                var licensed = getInstall().getStore().checkLicenseRequirement();
                if (licensed.isPresent()) {
                    sc.requireLicensedFeature(licensed.get());
                }

                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent shell store is the install's host store, not the install itself.
                return getInstall().getStore().getHost().getStore();
            }
        };
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public void start() throws Exception {
        // The license is checked before any command runs, so an unlicensed call throws without
        // touching the container.
        getInstall().getStore().checkLicenseOrThrow();
        var parent = getInstall().getStore().getHost().getStore().getOrStartSession();
        parent.command(CommandBuilder.of().add("pct", "start", getVmid() + ""))
                .elevated(ElevationOptions.cd())
                .execute();

        // The state is written only after execute returns; if execute throws, this update is
        // skipped.
        setState(getState().toBuilder().running(true).containerState("running").build());
    }

    @Override
    public void stop() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var parent = getInstall().getStore().getHost().getStore().getOrStartSession();
        parent.command(CommandBuilder.of().add("pct", "stop", getVmid() + ""))
                .elevated(ElevationOptions.cd())
                .execute();

        setState(getState().toBuilder().running(false).containerState("stopped").build());
    }

    @Override
    public void pause() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var parent = getInstall().getStore().getHost().getStore().getOrStartSession();
        parent.command(CommandBuilder.of().add("pct", "suspend", getVmid() + ""))
                .elevated(ElevationOptions.cd())
                .execute();

        // Suspended also sets running to false, so shouldShow hides a paused container unless the
        // install shows non-running entries.
        setState(getState().toBuilder().running(false).containerState("suspended").build());
    }

    @Override
    public int getVmid() {
        return vmid;
    }
}

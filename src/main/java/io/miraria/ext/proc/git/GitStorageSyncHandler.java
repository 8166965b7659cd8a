/*
 * Keeps the storage directory as a git clone of a configured remote. init creates or joins the
 * clone, sets origin, pulls the main branch when the remote has it, and runs the vault version
 * check whose result can stop later pushes. Each storage change schedules one commit and push on a
 * single daemon thread half a second later, and changes arriving in the meantime are folded into
 * it. init and commitAndPush are synchronized, so they never overlap.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStorageVaultKey;
import io.miraria.core.FilePath;

import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Syncs the storage with a git remote set in the settings: pulled at start, committed and pushed when it changes.
 * Credentials for an HTTP remote can be kept by git itself in a credential helper, in which case none need to be
 * entered here.
 */
public class GitStorageSyncHandler implements DataStorageSyncHandler {

    private static final String BRANCH = "main";

    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("git-sync").factory());
    /**
     * True while a run is scheduled but not yet started; changes in that window are dropped
     * because that run will commit them. Three changes within 200 ms, for example, schedule one
     * run that commits all three.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * The remote for which credentialHelper was last queried, so git is asked again only after the
     * remote changes.
     */
    private String checkedRemote;
    private boolean credentialHelper;
    /**
     * Set from the vault version check in init; while true, changes are neither scheduled nor
     * pushed.
     */
    private boolean disabled;

    public GitRemote getGitRemote() {
        var prefs = AppPrefs.get();
        if (prefs == null) {
            return null;
        }

        // Null when the settings are not loaded yet or the configured value does not parse as a
        // remote.
        return GitRemote.parse(prefs.storageGitRemote().getValue()).orElse(null);
    }

    @Override
    public synchronized boolean hasExternalStoredCredentials() {
        var remote = getGitRemote();
        // Only HTTP remotes are checked; any other remote, or none, reports false.
        if (!(remote instanceof GitRemote.HttpRemote)) {
            return false;
        }

        if (!remote.getRemote().equals(checkedRemote)) {
            credentialHelper = queryCredentialHelper().isPresent();
            checkedRemote = remote.getRemote();
        }
        return credentialHelper;
    }

    private Optional<String> queryCredentialHelper() {
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            if (sc.view().findProgram("git").isEmpty()) {
                return Optional.empty();
            }

            // A blank helper setting counts as none; any failure is reported through the error
            // handler and also counts as none.
            return sc.command(CommandBuilder.of().add("git", "config", "--get", "credential.helper"))
                    .readStdoutIfPossible()
                    .map(String::strip)
                    .filter(s -> !s.isEmpty());
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return Optional.empty();
        }
    }

    /**
     * Pulls the remote's branch into the storage directory, which becomes a clone of it, and checks the vault version
     * that it holds.
     */
    private boolean isEnabled() {
        // Syncing needs loaded settings, the git storage switch turned on and a remote that
        // parses.
        return AppPrefs.get() != null && AppPrefs.get().enableGitStorage.get() && getGitRemote() != null;
    }

    @Override
    public synchronized void init() {
        if (!isEnabled()) {
            return;
        }

        var remote = getGitRemote();

        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            if (sc.view().findProgram("git").isEmpty()) {
                throw ErrorEventFactory.expected(new IllegalStateException(
                        "Git command-line tools are not available in the PATH but are required to sync the storage"));
            }

            Files.createDirectories(getDirectory());
            // A directory without .git counts as joining, which later decides between a forced
            // checkout of the remote's files and a normal pull.
            var joining = !Files.isDirectory(getDirectory().resolve(".git"));
            if (joining) {
                git(sc, "init", "-q", "-b", BRANCH);
            }
            // Commits need an identity, so a missing user.name is set from the Java user.name
            // property, with that name at localhost as email.
            if (!git(sc, "config", "--get", "user.name").isPresent()) {
                git(sc, "config", "user.name", System.getProperty("user.name"));
                git(sc, "config", "user.email", System.getProperty("user.name") + "@localhost");
            }
            // Uses git, whose failure does not throw, because a fresh clone has no origin to
            // remove; adding it uses run, which throws on failure.
            git(sc, "remote", "remove", "origin");
            run(sc, "remote", "add", "origin", remote.getRemote());
            var remoteBranch = run(sc, "ls-remote", "--heads", "origin", BRANCH);
            // Blank ls-remote output means the remote has no main branch yet; nothing is fetched
            // then, and the first push creates it.
            if (!remoteBranch.isBlank() && joining) {
                join(sc);
            } else if (!remoteBranch.isBlank()) {
                run(sc, "pull", "-q", "--no-rebase", "--no-edit", "origin", BRANCH);
            }
            disabled = VaultVersionCheck.checkVaultVersion();
            TrackEvent.withInfo("Pulled storage").tag("remote", remote.getRemote()).tag("disabled", disabled).handle();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable("Unable to pull the storage from " + remote.getRemote(), e)
                    .expected()
                    .handle();
        }
    }

    /**
     * Takes the remote's files into a storage that is no clone yet, for example one that has been used before. The
     * connections that only the local storage holds stay, their secrets encrypted with the remote's vault key.
     */
    private void join(ShellControl sc) throws Exception {
        var vaultKeyFile = getDirectory().resolve("vaultkey");
        // The local key is read before the checkout, because the forced checkout can replace the
        // vaultkey file with the remote's; reading the same path afterwards gives the remote's
        // key.
        var localKey = Files.exists(vaultKeyFile) ? DataStorageVaultKey.load(vaultKeyFile) : null;
        run(sc, "fetch", "-q", "origin", BRANCH);
        run(sc, "checkout", "-q", "-f", "-B", BRANCH, "FETCH_HEAD");
        var remoteKey = localKey != null ? DataStorageVaultKey.load(vaultKeyFile) : null;
        // Nothing needs re-encrypting when there was no local key or both keys match.
        if (localKey == null || localKey.equals(remoteKey)) {
            return;
        }

        // Untracked files under stores are the ones only the local storage has; each is
        // re-encrypted from the local to the remote key, and a failure on one file is reported
        // without stopping the others.
        for (var file : run(sc, "ls-files", "--others", "--", "stores").lines().toList()) {
            try {
                DataStorage.reencryptVaultSecrets(
                        getDirectory().resolve(file), localKey.getKey(), remoteKey.getKey());
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable("Unable to keep the secrets of " + file, e).omit().handle();
            }
        }
    }

    @Override
    public void afterStorageChange() {
        // The compare-and-set lets only the first change of a burst schedule a run.
        if (disabled || !isEnabled() || !scheduled.compareAndSet(false, true)) {
            return;
        }

        executor.schedule(
                () -> {
                    // The flag is cleared before committing, so a change during the commit
                    // schedules another run instead of being lost.
                    scheduled.set(false);
                    commitAndPush();
                },
                500,
                TimeUnit.MILLISECONDS);
    }

    private synchronized void commitAndPush() {
        if (!isEnabled()) {
            return;
        }

        // A storage directory without .git is set up again through init first, which can also set
        // disabled.
        if (!Files.isDirectory(getDirectory().resolve(".git"))) {
            init();
        }
        if (disabled) {
            return;
        }

        var remote = getGitRemote();
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            run(sc, "add", "-A");
            // An empty porcelain status after adding everything means nothing changed, so no empty
            // commit is made.
            if (run(sc, "status", "--porcelain").isBlank()) {
                return;
            }

            run(sc, "commit", "-q", "-m", "Update connections");
            // Pushes to the remote URL itself rather than to origin, onto the main branch.
            run(sc, "push", "-q", remote.getRemote(), "HEAD:" + BRANCH);
            TrackEvent.withInfo("Pushed storage").tag("remote", remote.getRemote()).handle();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable("Unable to push the storage", e).expected().handle();
        }
    }

    /**
     * Runs git with the environment from GitEnvironment and throws if the command fails, otherwise
     * returning its stdout.
     */
    private String run(ShellControl sc, String... args) throws Exception {
        var command = CommandBuilder.of().add("git");
        for (var arg : args) {
            command.addQuoted(arg);
        }
        return sc.command(GitEnvironment.configureEnvironment(sc, command))
                .withWorkingDirectory(FilePath.of(getDirectory()))
                .readStdoutOrThrow();
    }

    /**
     * Runs git without that environment and returns its stdout as an Optional; used where a
     * failing command is expected, such as removing an origin that does not exist or reading an
     * unset user.name.
     */
    private Optional<String> git(ShellControl sc, String... args) throws Exception {
        var command = CommandBuilder.of().add("git");
        for (var arg : args) {
            command.addQuoted(arg);
        }
        return sc.command(command).withWorkingDirectory(FilePath.of(getDirectory())).readStdoutIfPossible();
    }
}

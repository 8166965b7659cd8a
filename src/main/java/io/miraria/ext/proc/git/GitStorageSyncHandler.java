package io.miraria.ext.proc.git;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStorageSyncHandler;

import java.util.Optional;

/**
 * Syncs the storage with a git remote set in the settings. Credentials for an HTTP remote can be
 * kept by git itself in a credential helper, in which case none need to be entered here.
 */
public class GitStorageSyncHandler implements DataStorageSyncHandler {

    private String checkedRemote;
    private boolean credentialHelper;

    public GitRemote getGitRemote() {
        var prefs = AppPrefs.get();
        if (prefs == null) {
            return null;
        }

        return GitRemote.parse(prefs.storageGitRemote().getValue()).orElse(null);
    }

    @Override
    public synchronized boolean hasExternalStoredCredentials() {
        var remote = getGitRemote();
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

            return sc.command(CommandBuilder.of().add("git", "config", "--get", "credential.helper"))
                    .readStdoutIfPossible()
                    .map(String::strip)
                    .filter(s -> !s.isEmpty());
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return Optional.empty();
        }
    }
}

/*
 * Turns an sftp URL into an action that opens a remote file browser. createAction copies the user,
 * host, port and path from the URI into a serializable Action. When executed, the action first
 * looks for a usable stored SFTP-capable connection that matches the host and port, and the user
 * if one is given. If several match, it picks the one accessed most recently. If none matches, it
 * builds a temporary SSH store that goes through the local entry. In both cases the browser view
 * is selected first, and the URL path is parsed as the location to open.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.net.URI;
import java.util.Comparator;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
public class SftpUrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "sftp";
    }

    @Override
    public AbstractAction createAction(URI uri) {
        // URI.getPort returns -1 when the URL has no port, and getUserInfo and getHost may return
        // null; executeImpl handles all three cases.
        return Action.builder()
                .user(uri.getUserInfo())
                .host(uri.getHost())
                .port(uri.getPort())
                .path(uri.getPath())
                .build();
    }

    @Override
    public String getId() {
        return "openSftpUrl";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        String user;
        String host;
        int port;
        String path;

        @Override
        public void executeImpl() {
            // Without a host there is nothing to match or connect to, so the action does nothing.
            if (host == null) {
                return;
            }

            var portToUse = port != -1 ? port : 22;
            var found = DataStorage.get().getStoreEntries().stream()
                    .filter(e -> {
                        var store = e.getStore();
                        if (!e.getValidity().isUsable()) {
                            return false;
                        }

                        if (!(store instanceof VmSftpStore sftp)) {
                            return false;
                        }

                        if (!sftp.getSftpHostAddress().equals(host)) {
                            return false;
                        }

                        // A URL without user info matches any user on that host and port.
                        if (user != null && !user.equals(sftp.getSftpUser())) {
                            return false;
                        }

                        if (sftp.getSftpPort() != portToUse) {
                            return false;
                        }

                        return true;
                    })
                    .max(Comparator.comparing(e -> e.getLastAccess()));

            AppLayoutModel.get().selectBrowser();
            if (found.isPresent()) {
                BrowserFullSessionModel.DEFAULT.openFileSystemAsync(found.get().ref(), vm -> ((VmSftpStore) vm.getStore()).createSftpFileSystem(), session -> {
                    return FilePath.parse(path);
                }, null);
            } else {
                // The user from the URL, which may be null, becomes the identity of the temporary
                // store.
                var tempVm = SshStore.builder()
                        .proxy(DataStorage.get().local().ref())
                        .host(HostAddress.of(host))
                        .port(portToUse)
                        .identity(IdentityValue.of(user))
                        .build();
                // The temporary store is wrapped in an entry so it can be opened through the same
                // file system call as a stored connection.
                BrowserFullSessionModel.DEFAULT.openFileSystemAsync(DataStoreEntry.createTempWrapper(tempVm).ref().asNeeded(), vm -> ((VmSftpStore) vm.getStore()).createSftpFileSystem(), session -> {
                    return FilePath.parse(path);
                }, null);
            }
        }
    }
}

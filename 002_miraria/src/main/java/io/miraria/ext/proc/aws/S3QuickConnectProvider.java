/*
 * Turns an "s3" quick-connect input into a bucket connection. findExisting returns a usable stored
 * entry that already points at the same host, and createStore otherwise builds a new store on
 * HTTPS port 443. Both searches go over all stored entries, skip the unusable ones and keep the
 * one accessed most recently.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.HostHelper;

import java.util.Comparator;
import java.util.Optional;

public final class S3QuickConnectProvider implements QuickConnectProvider {

    @Override
    public String getName() {
        return "s3";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // Only generic bucket stores are matched, and any other template type yields an empty
        // result.
        if (store instanceof GenericS3BucketStore s3) {
            // First pass: generic bucket entries with the same associated host reference or the
            // same manual address. A null field on the query side never matches.
            var rdpMatch = DataStorage.get().getStoreEntries().stream()
                    .filter((e) -> {
                        var cs = e.getStore();
                        if (!e.getValidity().isUsable()) {
                            return false;
                        }

                        if (cs instanceof GenericS3BucketStore s) {
                            if (s3.getAssociatedHost() != null && s3.getAssociatedHost().equals(s.getAssociatedHost())) {
                                return true;
                            }

                            if (s3.getAddress() != null && s3.getAddress().equals(s.getAddress())) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .max(Comparator.comparing(DataStoreEntry::getLastAccess));
            // A generic bucket match takes priority, and the second search only runs without one.
            if (rdpMatch.isPresent()) {
                return rdpMatch;
            }

            // Second pass: AwsS3BucketStore entries whose name equals the manual address. The
            // result may be empty.
            var awsMatch = DataStorage.get().getStoreEntries().stream()
                    .filter((e) -> {
                        var cs = e.getStore();
                        if (!e.getValidity().isUsable()) {
                            return false;
                        }

                        if (cs instanceof AwsS3BucketStore s) {
                            return s.getName().equals(s3.getAddress());
                        }
                        return false;
                    })
                    .max(Comparator.comparing(DataStoreEntry::getLastAccess));
            return awsMatch;
        }

        return Optional.empty();
    }

    @Override
    public DataStore createStore(String input, DataStore template) {
        // Host name
        var hostName = input;

        // Start from an empty store
        var base = GenericS3BucketStore.builder().build();
        var build = base.toBuilder();

        // Try to find existing associated host
        Optional<DataStoreEntryRef> host =
                HostHelper.isLocalhost(hostName) ? Optional.empty() : DataStorage.get().getStoreEntries().stream()
                        .filter((e) -> {
                            var cs = e.getStore();
                            if (!e.getValidity().isUsable()) {
                                return false;
                            }

                            if (cs instanceof HostAddressStore s
                                    && !(cs instanceof GenericS3BucketStore)
                                    && s.getHostAddress().get().equals(hostName)) {
                                return true;
                            }
                            return false;
                        })
                        .max(Comparator.comparing(DataStoreEntry::getLastAccess))
                        .map(DataStoreEntry::ref);
        // Example: input "srv" that matches a stored host entry sets only associatedHost. Without
        // a match, "srv" becomes the manual address.
        if (host.isPresent()) {
            build.associatedHost(host.get());
        } else {
            build.address(hostName);
        }
        // Quick-connect stores always use HTTPS on 443, the same as the provider's default store.
        build.port(443);
        build.https(true);
        return build.build();
    }

    @Override
    public String getPlaceholder() {
        return "s3 host";
    }

    @Override
    public String getTemplate() {
        return "s3 host";
    }

    @Override
    public boolean skipDialogIfPossible() {
        return true;
    }
}

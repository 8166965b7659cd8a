/*
 * Registers S3 bucket stores with the app under the id awsS3Bucket and says how they are opened
 * and shown. Launching from the store list opens the bucket synchronously in the default browser
 * session. Launching from an existing browser opens it asynchronously in that session and passes
 * the busy flag along. Each bucket is listed under its AWS group, and only its bucket name is used
 * for search.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.property.BooleanProperty;

public final class AwsS3BucketProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // Runs synchronously inside the returned runnable, so any failure to open propagates
            // to whoever runs it.
            BrowserFullSessionModel.DEFAULT.openFileSystemSync(entry.ref().asNeeded(), null, null, null, true);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel parent, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // Asynchronous variant; the busy property is handed over so the caller's session can
            // show progress while the file system opens.
            parent.openFileSystemAsync(entry.ref(), null, null, busy);
        };
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.FILE_SYSTEM;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // The cast assumes the entry holds an AwsS3BucketStore, which getStoreClasses declares as
        // this provider's only store type.
        return entry.getStore().<AwsS3BucketStore>asNeeded().getGroup();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_S3;
    }

    @Override
    public String getId() {
        return "awsS3Bucket";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsS3BucketStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        AwsS3BucketStore awsS3BucketStore = store.asNeeded();
        // Only the bucket name is searchable, not the group or profile.
        return List.of(awsS3BucketStore.getName());
    }
}

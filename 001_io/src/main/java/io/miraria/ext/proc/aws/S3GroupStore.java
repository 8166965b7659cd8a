/*
 * Groups the S3 buckets visible through one AWS profile under a single store entry. listChildren
 * asks the parent profile's view for its buckets and wraps each one in a new AwsS3BucketStore
 * entry, whose group refers back to this store's own entry.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("awsS3Group")
@SuperBuilder
@Jacksonized
@Value
public class S3GroupStore implements DataStore, FixedChildStore, FixedHierarchyStore, GroupStore<AwsProfileStore>, SelfReferentialStore {

	/**
	 * The profile whose view lists the buckets; checkComplete requires it to be non-null and of
	 * that type, then checks it in turn.
	 */
	DataStoreEntryRef<AwsProfileStore> parent;

	@Override
	public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
		// New bucket entries are built on every call; nothing is cached between calls.
		var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
		all.addAll(getParent().getStore().view().listBuckets().stream()
				.map(c -> DataStoreEntry.createNew(AwsS3BucketStore.builder()
						.group(getSelfEntry().ref())
						.name(c.getName())
						.build())
						.<AwsS3BucketStore>ref()).toList());
		return all;
	}

	@Override
	public void checkComplete() throws Throwable {
		Validators.nonNull(parent);
		Validators.isType(parent, AwsProfileStore.class);
		parent.checkComplete();
	}

	@Override
	public OptionalInt getFixedId() {
		// Always reports 1.
		return OptionalInt.of(1);
	}
}

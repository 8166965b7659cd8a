/*
 * Holds the program's single storage: connection entries and their categories, loaded from JSON
 * files in the data directory's stores and categories folders and written back one file per
 * object. init builds it in a fixed order: vault key, then user and access logins, then loading,
 * because entry secrets are decrypted while the files are read. New secrets go under one named
 * key, the user's key if set, else an encrypt-all principal's key, else the vault key, and files
 * found under another key are rewritten. Store states live on entries, or in an identity map for
 * stores without one.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStorageExtensionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.ExpandedLifecycleStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.SecretKey;

public class DataStorage {

    /**
     * Id of the built-in local entry; a file with this id only updates the in-memory local entry
     * instead of adding a second one.
     */
    public static final UUID LOCAL_ID = new UUID(0, 0);

    /**
     * Keyed by object identity, not equals, and guarded by synchronizing on the map itself; holds
     * states of stores that belong to no stored or in-progress entry.
     */
    private static final Map<DataStore, DataStoreState> DETACHED_STATES = new IdentityHashMap<>();

    /**
     * Null before init and after reset; get() and the static helpers treat null as no storage
     * loaded.
     */
    private static DataStorage INSTANCE;

    private final Path dataDir;
    /**
     * Copy-on-write lists, so each loop runs over a snapshot and code inside it may add or remove
     * elements, as deleteStoreEntry and refreshChildrenOrThrow do.
     */
    private final List<DataStoreCategory> storeCategories = new CopyOnWriteArrayList<>();
    private final List<DataStoreEntry> storeEntries = new CopyOnWriteArrayList<>();
    /**
     * Entries still being created; used only for store state lookups, and saveEntry skips them
     * unless the same object is also stored.
     */
    private final List<DataStoreEntry> storeEntriesInProgress = new CopyOnWriteArrayList<>();
    private final DataStoreEntry local;
    /**
     * Set true only once init has loaded everything; volatile so other threads see it without
     * locking.
     */
    private volatile boolean entriesAvailable;
    private DataStorageVaultKey vaultKey;

    protected DataStorage(Path dataDir) {
        this.dataDir = dataDir;
        // Created first, the local entry stays the first element of storeEntries, also across
        // reloadContent.
        this.local = DataStoreEntry.createNew(LOCAL_ID, "Local Machine", new LocalStore());
        storeEntries.add(local);
    }

    public static DataStorage get() {
        return INSTANCE;
    }

    public static synchronized void init() {
        // Later calls do nothing until reset. The vault key comes first, the logins before load so
        // entry secrets can be decrypted, and extension providers only once entries are available.
        if (INSTANCE == null) {
            INSTANCE = new DataStorage(AppProperties.get().getStorageDir());
            INSTANCE.loadVaultKey();
            INSTANCE.initAccess();
            INSTANCE.load();
            INSTANCE.entriesAvailable = true;
            DataStorageExtensionProvider.initAll();
        }
    }

    public static synchronized void reset() {
        // Only drops the instance; nothing is saved.
        INSTANCE = null;
    }

    public static DataStoreState getStoreState(DataStore store) {
        var storage = get();
        if (storage != null) {
            // Identity lookup only, stored entries first, then entries in progress; null when the
            // store is known nowhere.
            var entry = storage.getStoreEntryIfPresent(store, true)
                    .or(() -> storage.getStoreEntryInProgressIfPresent(store));
            if (entry.isPresent()) {
                return entry.get().getStorePersistentState();
            }
        }

        synchronized (DETACHED_STATES) {
            return DETACHED_STATES.get(store);
        }
    }

    public static void setStoreState(DataStore store, DataStoreState state) {
        var storage = get();
        if (storage != null) {
            var entry = storage.getStoreEntryIfPresent(store, true)
                    .or(() -> storage.getStoreEntryInProgressIfPresent(store));
            if (entry.isPresent()) {
                // Saved at once; for an entry in progress saveEntry returns without writing, so
                // the state lives only in memory.
                entry.get().setStorePersistentState(state);
                storage.saveEntry(entry.get());
                return;
            }
        }

        synchronized (DETACHED_STATES) {
            DETACHED_STATES.put(store, state);
        }
    }

    public static Path getStorageDirectory() {
        return AppProperties.get().getStorageDir();
    }

    private void loadVaultKey() {
        var file = dataDir.resolve("vaultkey");
        try {
            vaultKey = DataStorageVaultKey.loadOrCreate(file);
        } catch (IOException e) {
            // Failing to read or create the key file aborts init.
            throw new UncheckedIOException("Unable to load vault key file " + file + ". Is it corrupted?", e);
        }
    }

    /**
     * Reads the vault's users and roles and asks for the login before any connection is read, so that their secrets
     * can be decrypted.
     */
    private void initAccess() {
        var access = DataStorageAccessHandler.getInstance();
        var users = DataStorageUserHandler.getInstance();
        try {
            access.init();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        users.init();
        // The UI toolkit is started only when a login may have to ask the user: restricted access
        // or at least one user.
        if (access.isAccessRestricted() || users.getUserCount() > 0) {
            PlatformThread.startToolkit();
        }
        // Access login runs before user login, and both before load, since getSecretKey reads the
        // keys they provide.
        access.login();
        users.login();
    }

    /**
     * The key of the vault itself, from which the keys of its users are derived.
     */
    public SecretKey getVaultKey() {
        return vaultKey.getKey();
    }

    /**
     * Chooses the key for new encryption: the user's key if set, else the encrypt-all principal
     * unless it is named "vault", else the vault key. Throws IllegalStateException while that
     * principal is locked.
     */
    private DataStorageSecretCipher.NamedKey getSecretKey() {
        var userKey = DataStorageUserHandler.getInstance().getEncryptionKey();
        if (userKey != null) {
            return new DataStorageSecretCipher.NamedKey("user", userKey);
        }

        var access = DataStorageAccessHandler.getInstance();
        var principal = access.getEncryptAllPrincipal();
        if (principal != null && !principal.getName().equals("vault")) {
            if (!principal.isAccessible()) {
                throw new IllegalStateException("The vault is locked: " + principal.getName() + " is not unlocked");
            }
            // Principal keys are named by their uuid, which getSecretKey(String) parses back.
            return new DataStorageSecretCipher.NamedKey(principal.getUuid().toString(), principal.getSecretKey());
        }

        return new DataStorageSecretCipher.NamedKey("vault", vaultKey.getKey());
    }

    /**
     * Null while the vault is locked, so load skips re-encryption rather than failing.
     */
    private String getCurrentKeyName() {
        try {
            return getSecretKey().name();
        } catch (IllegalStateException locked) {
            return null;
        }
    }

    /**
     * Resolves a key name recorded in a file: "user" and "vault" map directly, anything else must
     * be the uuid of an accessible principal. A name that isn't a uuid, an unknown principal or a
     * locked one gives null.
     */
    private SecretKey getSecretKey(String name) {
        if (name.equals("user")) {
            return DataStorageUserHandler.getInstance().getEncryptionKey();
        }
        if (name.equals("vault")) {
            return vaultKey.getKey();
        }

        try {
            return DataStorageAccessHandler.getInstance()
                    .getEncryptionPrincipal(UUID.fromString(name))
                    .filter(p -> p.isAccessible())
                    .map(p -> p.getSecretKey())
                    .orElse(null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes every entry again, so that its secrets are encrypted with the key now in use.
     */
    public synchronized void forceRewrite() {
        save();
    }

    public void save(boolean dispose) {
        save();
    }

    public void save(boolean dispose, boolean force) {
        save();
    }

    /**
     * Encrypts the secrets of every entry again with the key of the vault's current principal.
     */
    public boolean refreshStoreEntriesEncryption() {
        forceRewrite();
        return true;
    }

    /**
     * Reads the entries again from the storage directory.
     */
    public synchronized void reloadContent() {
        // The local entry object is kept so references to it stay valid; entries in progress are
        // untouched, and load recreates the rest and the built-in categories.
        storeEntries.removeIf(e -> !e.equals(local));
        storeCategories.clear();
        load();
    }

    private Path getStoresDir() {
        return dataDir.resolve("stores");
    }

    private Path getCategoriesDir() {
        return dataDir.resolve("categories");
    }

    private void load() {
        loadCategories();
        // The two built-in categories are added only when no file supplied them, All connections
        // as the root and Default under it; addStoreCategory saves them at once.
        if (getStoreCategoryIfPresent(DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID).isEmpty()) {
            addStoreCategory(new DataStoreCategory(
                    DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID, "All connections", null, null));
        }
        if (getStoreCategoryIfPresent(DataStoreCategory.DEFAULT_CATEGORY_UUID).isEmpty()) {
            addStoreCategory(new DataStoreCategory(
                    DataStoreCategory.DEFAULT_CATEGORY_UUID,
                    "Default",
                    DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID,
                    null));
        }

        // First pass decrypts, parses and adds every entry; stores are deserialized only in the
        // second pass, once all entries are in storeEntries. The map keeps the sorted file order.
        var loaded = new LinkedHashMap<DataStoreEntry, ObjectNode>();
        var reencrypt = new ArrayList<DataStoreEntry>();
        var currentKey = getCurrentKeyName();
        for (var file : listJsonFiles(getStoresDir())) {
            try {
                var node = JacksonMapper.getDefault().readTree(file.toFile());
                // Files whose top level isn't a JSON object are skipped without a report.
                if (!(node instanceof ObjectNode o)) {
                    continue;
                }

                // Decrypts in place and returns the key names it met; an entry that used any name
                // other than the current key is queued for rewriting.
                var keyNames = DataStorageSecretCipher.decrypt(o, this::getSecretKey);
                var entry = DataStoreEntry.fromJson(o);
                if (currentKey != null && keyNames.stream().anyMatch(n -> !n.equals(currentKey))) {
                    reencrypt.add(entry);
                }
                // The local file supplies only name, category, order, category config and
                // modification time; the entry keeps its LocalStore and gets no second pass.
                if (entry.getUuid().equals(LOCAL_ID)) {
                    local.setName(entry.getName());
                    local.setCategoryUuid(entry.getCategoryUuid());
                    local.setOrderIndex(entry.getOrderIndex());
                    local.setCategoryConfig(entry.getCategoryConfig());
                    local.setLastModified(entry.getLastModified());
                    continue;
                }

                storeEntries.add(entry);
                loaded.put(entry, o);
            } catch (Exception e) {
                // A bad file is reported and skipped; the other files still load.
                ErrorEventFactory.fromThrowable("Unable to read connection file " + file, e).omit().handle();
            }
        }

        for (var entry : loaded.keySet()) {
            var node = entry.getStoreNode();
            // An entry without a store node keeps a null store, which also keeps it out of the
            // re-encryption step.
            if (node == null) {
                continue;
            }

            try {
                var store = JacksonMapper.getDefault().treeToValue(node, DataStore.class);
                entry.setStore(store);
                // Persistent state is read only for stateful stores, into the state class the
                // store names.
                if (entry.getStateNode() != null && store instanceof StatefulDataStore<?> stateful) {
                    entry.setStorePersistentState(
                            JacksonMapper.getDefault().treeToValue(entry.getStateNode(), stateful.getStateClass()));
                }
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable("Unable to load connection " + entry.getName(), e)
                        .omit()
                        .handle();
            }
        }

        // Secrets stored under another key than the one now in use, for example before the first user was added
        reencrypt.stream().filter(e -> e.getStore() != null).forEach(this::saveEntry);

        TrackEvent.withInfo("Loaded storage")
                .tag("dir", dataDir.toString())
                .tag("entries", storeEntries.size())
                .tag("categories", storeCategories.size())
                .handle();
    }

    private void loadCategories() {
        for (var file : listJsonFiles(getCategoriesDir())) {
            try {
                var node = JacksonMapper.getDefault().readTree(file.toFile());
                if (!(node instanceof ObjectNode o)) {
                    continue;
                }

                // A missing or malformed uuid throws and the file is skipped; a missing name falls
                // back to the uuid text; parent and config are optional.
                var uuid = UUID.fromString(o.required("uuid").asText());
                var parent = o.hasNonNull("parentCategory") ? UUID.fromString(o.get("parentCategory").asText()) : null;
                var config = o.hasNonNull("config")
                        ? JacksonMapper.getDefault().treeToValue(o.get("config"), DataStoreCategoryConfig.class)
                        : null;
                var category = new DataStoreCategory(uuid, o.path("name").asText(uuid.toString()), parent, config);
                storeCategories.add(category);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable("Unable to read category file " + file, e).omit().handle();
            }
        }
    }

    private static List<Path> listJsonFiles(Path dir) {
        // A missing folder counts as empty. Names are sorted so the load order is the same on
        // every run, and the ".json" suffix excludes writeJson's ".json.tmp" files.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }

        try (var stream = Files.list(dir)) {
            return stream.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Encrypts the vault's secrets of a stored connection's file with another vault key, for example the key of a
     * storage that this one joins.
     */
    public static void reencryptVaultSecrets(Path file, SecretKey from, SecretKey to) throws IOException {
        // Only secrets under the "vault" name get a key for decryption; everything is then
        // encrypted under "vault" with the new key. A file whose top level isn't an object fails
        // the cast.
        var node = (ObjectNode) JacksonMapper.getDefault().readTree(file.toFile());
        DataStorageSecretCipher.decrypt(node, name -> name.equals("vault") ? from : null);
        DataStorageSecretCipher.encrypt(node, () -> new DataStorageSecretCipher.NamedKey("vault", to));
        writeJson(file, node);
    }

    private static void writeJson(Path file, ObjectNode node) throws IOException {
        Files.createDirectories(file.getParent());
        // Written to a sibling temp file and moved over the target, so the target never holds a
        // half-written file; each write notifies the sync handler.
        var temp = file.resolveSibling(file.getFileName() + ".tmp");
        JacksonMapper.getDefault().writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), node);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        DataStorageSyncHandler.getInstance().afterStorageChange();
    }

    /**
     * User and access data are saved before categories and entries; every entry, local included,
     * is written with the current key.
     */
    public synchronized void save() {
        DataStorageUserHandler.getInstance().save();
        DataStorageAccessHandler.getInstance().save();
        for (var category : storeCategories) {
            saveCategory(category);
        }
        for (var entry : storeEntries) {
            saveEntry(entry);
        }
    }

    public synchronized void saveEntry(DataStoreEntry entry) {
        // Only the stored entry itself, not an entry in progress with its uuid
        if (storeEntries.stream().noneMatch(e -> e == entry)) {
            return;
        }

        try {
            var node = entry.toJson();
            // While the current principal is locked getSecretKey throws; the catch reports it and
            // the old file stays.
            DataStorageSecretCipher.encrypt(node, this::getSecretKey);
            writeJson(getStoresDir().resolve(entry.getUuid() + ".json"), node);
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable("Unable to save connection " + entry.getName(), e).handle();
        }
    }

    private synchronized void saveCategory(DataStoreCategory category) {
        // Writes the same fields loadCategories reads, leaving out parent and config when null.
        var node = JacksonMapper.getDefault().createObjectNode();
        node.put("uuid", category.getUuid().toString());
        node.put("name", category.getName());
        if (category.getParentCategory() != null) {
            node.put("parentCategory", category.getParentCategory().toString());
        }
        if (category.getConfig() != null) {
            node.set("config", JacksonMapper.getDefault().valueToTree(category.getConfig()));
        }
        try {
            writeJson(getCategoriesDir().resolve(category.getUuid() + ".json"), node);
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable("Unable to save category " + category.getName(), e).handle();
        }
    }

    private void deleteFile(Path file) {
        try {
            // A file already gone is no error; the sync handler is notified either way.
            Files.deleteIfExists(file);
            DataStorageSyncHandler.getInstance().afterStorageChange();
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }

    public List<DataStoreCategory> getStoreCategories() {
        // A read-only view, not a copy, so it shows later changes.
        return Collections.unmodifiableList(storeCategories);
    }

    public Optional<DataStoreCategory> getStoreCategoryIfPresent(UUID uuid) {
        return storeCategories.stream().filter(c -> c.getUuid().equals(uuid)).findFirst();
    }

    public DataStoreCategory getDefaultCategory() {
        return getStoreCategoryIfPresent(DataStoreCategory.DEFAULT_CATEGORY_UUID).orElseThrow();
    }

    public DataStoreCategory addStoreCategory(DataStoreCategory category) {
        // For an existing uuid the stored category is returned and nothing is added or written.
        var existing = getStoreCategoryIfPresent(category.getUuid());
        if (existing.isPresent()) {
            return existing.get();
        }

        storeCategories.add(category);
        saveCategory(category);
        return category;
    }

    public void deleteStoreCategory(DataStoreCategory category) {
        // The two built-in categories are refused.
        if (category.getUuid().equals(DataStoreCategory.DEFAULT_CATEGORY_UUID)
                || category.getUuid().equals(DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID)) {
            throw new IllegalArgumentException("The category " + category.getName() + " can not be deleted");
        }

        // Entries move to the parent category, or to Default for a top-level one.
        var target = category.getParentCategory() != null
                ? category.getParentCategory()
                : DataStoreCategory.DEFAULT_CATEGORY_UUID;
        // Subcategories go first, recursively: with A > B > C, deleting B deletes C and moves its
        // entries to B, then moves B's entries, C's included, to A. toList takes a snapshot before
        // the recursion changes the list.
        storeCategories.stream()
                .filter(c -> category.getUuid().equals(c.getParentCategory()))
                .toList()
                .forEach(this::deleteStoreCategory);
        for (var entry : storeEntries) {
            if (category.getUuid().equals(entry.getCategoryUuid())) {
                entry.setCategoryUuid(target);
                saveEntry(entry);
            }
        }
        storeCategories.remove(category);
        deleteFile(getCategoriesDir().resolve(category.getUuid() + ".json"));
    }

    public void updateCategory(DataStoreEntry entry, DataStoreCategory category) {
        entry.setCategoryUuid(category.getUuid());
        // touch marks the entry modified before it is saved.
        entry.touch();
        saveEntry(entry);
    }

    public Path getDataDir() {
        return dataDir;
    }

    public DataStoreEntry local() {
        return local;
    }

    public boolean isEntriesAvailable() {
        return entriesAvailable;
    }

    public List<DataStoreEntry> getStoreEntries() {
        return Collections.unmodifiableList(storeEntries);
    }

    public Optional<DataStoreEntry> getStoreEntryIfPresent(UUID uuid) {
        return storeEntries.stream().filter(e -> e.getUuid().equals(uuid)).findFirst();
    }

    public DataStoreEntry getStoreEntry(UUID uuid) {
        return getStoreEntryIfPresent(uuid)
                .orElseThrow(() -> new IllegalArgumentException("No connection with id " + uuid + " exists"));
    }

    /**
     * Identity match first; equals is tried only when identityOnly is false and no identical store
     * exists. Null gives empty.
     */
    public Optional<DataStoreEntry> getStoreEntryIfPresent(DataStore store, boolean identityOnly) {
        if (store == null) {
            return Optional.empty();
        }

        var identical = storeEntries.stream().filter(e -> e.getStore() == store).findFirst();
        if (identical.isPresent() || identityOnly) {
            return identical;
        }

        return storeEntries.stream()
                .filter(e -> Objects.equals(e.getStore(), store))
                .findFirst();
    }

    /**
     * Identity only, as the store state lookups use it.
     */
    public Optional<DataStoreEntry> getStoreEntryInProgressIfPresent(DataStore store) {
        if (store == null) {
            return Optional.empty();
        }

        return storeEntriesInProgress.stream()
                .filter(e -> e.getStore() == store)
                .findFirst();
    }

    public void addStoreEntryInProgress(DataStoreEntry entry) {
        storeEntriesInProgress.add(entry);
    }

    public void removeStoreEntryInProgress(DataStoreEntry entry) {
        storeEntriesInProgress.remove(entry);
    }

    public DataStoreEntry addStoreEntryIfNotPresent(DataStoreEntry entry) {
        // A duplicate uuid returns the stored entry; the given one is neither added nor saved.
        var existing = getStoreEntryIfPresent(entry.getUuid());
        if (existing.isPresent()) {
            return existing.get();
        }

        // A provider's synthetic parent (a group of the entry's host) goes between the host and the entry
        if (entry.getStore() != null) {
            var syntheticParent = DataStoreProviders.byStore(entry.getStore())
                    .map(p -> p.getSyntheticParent(entry))
                    .orElse(null);
            // Reparented only if the entry has no parent or already sits under the synthetic
            // parent's parent: with host H and group G under it, an entry under H moves under G,
            // one under another entry stays.
            if (syntheticParent != null
                    && (entry.getParentUuid() == null || entry.getParentUuid().equals(syntheticParent.getParentUuid()))) {
                entry.setParentUuid(syntheticParent.getUuid());
            }
        }

        storeEntries.add(entry);
        saveEntry(entry);
        return entry;
    }

    public DataStoreEntry addStoreIfNotPresent(String name, DataStore store) {
        // Also matches by equals, so an equal store returns its existing entry.
        var existing = getStoreEntryIfPresent(store, false);
        return existing.orElseGet(() -> addStoreEntryIfNotPresent(DataStoreEntry.createNew(name, store)));
    }

    public void updateEntryStore(DataStoreEntry entry, DataStore store) {
        // The same object is a no-op; an equal but distinct store still replaces it and is saved.
        if (entry.getStore() == store) {
            return;
        }

        entry.setStore(store);
        entry.touch();
        saveEntry(entry);
    }

    public boolean refreshChildren(DataStoreEntry entry) {
        try {
            return refreshChildrenOrThrow(entry);
        } catch (Throwable t) {
            ErrorEventFactory.fromThrowable(t).handle();
            return false;
        }
    }

    public boolean refreshChildren(DataStoreEntry entry, boolean throwOnFail) throws Exception {
        return throwOnFail ? refreshChildrenOrThrow(entry) : refreshChildren(entry);
    }

    public boolean refreshChildrenOrThrow(DataStoreEntry entry) throws Exception {
        // Returns false without changes for a store without fixed hierarchy or when listChildren
        // gives null; true otherwise.
        if (!(entry.getStore() instanceof FixedHierarchyStore hierarchyStore)) {
            return false;
        }

        // A store that can't list its children now, for example before a login, returns null: they are kept
        var listed = hierarchyStore.listChildren();
        if (listed == null) {
            return false;
        }

        var oldChildren = getStoreChildren(entry);
        var kept = new HashSet<DataStoreEntry>();
        var newChildren = new HashSet<DataStoreEntry>();
        for (var ref : listed) {
            if (ref == null) {
                continue;
            }

            var child = ref.get();
            // Each old entry matches at most one listed child: kept excludes entries already
            // taken.
            var existing = oldChildren.stream()
                    .filter(old -> !kept.contains(old) && isSameChild(old, child))
                    .findFirst();
            // A match keeps the old entry and its uuid, updating its store, merged when both are
            // fixed child stores, and merging in any new persistent state.
            if (existing.isPresent()) {
                var old = existing.get();
                if (child.getStore() instanceof FixedChildStore newStore
                        && old.getStore() instanceof FixedChildStore oldStore) {
                    updateEntryStore(old, newStore.merge(oldStore));
                } else {
                    updateEntryStore(old, child.getStore());
                }
                if (child.getStorePersistentState() != null) {
                    old.setStorePersistentState(old.getStorePersistentState() != null
                            ? old.getStorePersistentState().mergeCopy(child.getStorePersistentState())
                            : child.getStorePersistentState());
                }
                kept.add(old);
                continue;
            }

            // A new child inherits parent and category; addStoreEntryIfNotPresent may return an
            // existing entry with that uuid instead.
            child.setParentUuid(entry.getUuid());
            child.setCategoryUuid(entry.getCategoryUuid());
            var added = addStoreEntryIfNotPresent(child);
            kept.add(added);
            newChildren.add(added);
        }

        // Unmatched old children are deleted only when the store asks for it, with their own
        // children.
        if (hierarchyStore.removeLeftovers()) {
            oldChildren.stream().filter(old -> !kept.contains(old)).forEach(this::deleteStoreEntry);
        }

        var provider = entry.getProvider();
        if (provider != null) {
            provider.onChildrenRefresh(entry);
        }
        // Each child may refresh what depends on its parent, for example a compose project its containers; a new
        // child with children of its own lists them, for example a Docker context its containers
        for (var child : kept) {
            var childProvider = child.getProvider();
            if (childProvider != null) {
                childProvider.onParentRefresh(child);
            }
            // Only new children are refreshed, through the non-throwing variant, so a child's
            // failure doesn't fail this refresh.
            if (newChildren.contains(child) && child.getStore() instanceof FixedHierarchyStore) {
                refreshChildren(child);
            }
        }
        return true;
    }

    private static boolean isSameChild(DataStoreEntry old, DataStoreEntry child) {
        // When both stores have a fixed id, class and id decide; otherwise the stores are compared
        // with equals.
        if (old.getStore() instanceof FixedChildStore oldStore
                && child.getStore() instanceof FixedChildStore newStore
                && oldStore.getFixedId().isPresent()
                && newStore.getFixedId().isPresent()) {
            return oldStore.getClass() == newStore.getClass()
                    && oldStore.getFixedId().getAsInt() == newStore.getFixedId().getAsInt();
        }

        return Objects.equals(old.getStore(), child.getStore());
    }

    public void finalizeWithDependencies(DataStoreEntry entry) {
        // Dependents are finalized before what they depend on: A, its child B and C depending on B
        // give the list A, B, C, finalized as C, B, A.
        for (var e : getDependentEntries(entry)) {
            finalizeEntry(e);
        }
    }

    private List<DataStoreEntry> getDependentEntries(DataStoreEntry entry) {
        var list = new ArrayList<DataStoreEntry>();
        list.add(entry);
        // The list grows while it is walked, a breadth-first search over children and dependency
        // references; contains keeps each entry once and stops cycles.
        for (var i = 0; i < list.size(); i++) {
            var current = list.get(i);
            for (var e : storeEntries) {
                if (list.contains(e) || e.getStore() == null) {
                    continue;
                }

                var isChild = current.getUuid().equals(e.getParentUuid());
                var dependsOn = e.getStore().getDependencies().stream()
                        .anyMatch(ref -> ref != null && ref.get().equals(current));
                if (isChild || dependsOn) {
                    list.add(e);
                }
            }
        }
        return list.reversed();
    }

    private void finalizeEntry(DataStoreEntry entry) {
        if (!(entry.getStore() instanceof ExpandedLifecycleStore lifecycleStore)) {
            return;
        }

        try {
            lifecycleStore.finalizeStore();
        } catch (Throwable t) {
            // Failures are reported and swallowed, so one store can't stop the others.
            ErrorEventFactory.fromThrowable(t).omit().handle();
        }
    }

    public DataStoreEntry addStoreIfNotPresent(DataStoreEntry parent, String name, DataStore store) {
        var existing = getStoreEntryIfPresent(store, false);
        if (existing.isPresent()) {
            return existing.get();
        }

        var entry = DataStoreEntry.createNew(name, store);
        // Without a parent, the new entry gets neither parent nor category here.
        if (parent != null) {
            entry.setParentUuid(parent.getUuid());
            entry.setCategoryUuid(parent.getCategoryUuid());
        }
        return addStoreEntryIfNotPresent(entry);
    }

    /**
     * The entry that an entry is shown under: the display parent its provider names, else its parent.
     */
    public Optional<DataStoreEntry> getDefaultDisplayParent(DataStoreEntry entry) {
        var provider = entry.getProvider();
        var display = provider != null ? provider.getDisplayParent(entry) : null;
        // The provider's choice wins only if it names an entry, which is then looked up by uuid,
        // so an unstored display parent gives empty.
        if (display != null && display.get() != null) {
            return getStoreEntryIfPresent(display.get().getUuid());
        }
        return entry.getParentUuid() != null ? getStoreEntryIfPresent(entry.getParentUuid()) : Optional.empty();
    }

    public String getStoreEntryDisplayName(DataStoreEntry entry) {
        if (entry == null) {
            // A null entry shows as "?".
            return "?";
        }
        return entry.getName();
    }

    public DataStoreEntry getOrCreateNewSyntheticEntry(DataStoreEntry parent, String name, DataStore store) {
        // Looks only at direct children and matches by equals.
        var existing = getStoreChildren(parent).stream()
                .filter(e -> Objects.equals(e.getStore(), store))
                .findFirst();
        if (existing.isPresent()) {
            return existing.get();
        }

        var entry = DataStoreEntry.createNew(name, store);
        entry.setParentUuid(parent.getUuid());
        entry.setCategoryUuid(parent.getCategoryUuid());
        return addStoreEntryIfNotPresent(entry);
    }

    public void deleteStoreEntry(DataStoreEntry entry) {
        // Throws for the local entry.
        if (entry.equals(local)) {
            throw new IllegalArgumentException("The local machine can not be deleted");
        }

        // The store is finalized before its entry and file go; children follow recursively from a
        // snapshot.
        finalizeEntry(entry);
        storeEntries.remove(entry);
        deleteFile(getStoresDir().resolve(entry.getUuid() + ".json"));
        storeEntries.stream()
                .filter(e -> entry.getUuid().equals(e.getParentUuid()))
                .toList()
                .forEach(this::deleteStoreEntry);
    }

    public List<DataStoreEntry> getStoreChildren(DataStoreEntry entry) {
        // Direct children only, in storage order, as a new list each call.
        var list = new ArrayList<DataStoreEntry>();
        for (var e : storeEntries) {
            if (entry.getUuid().equals(e.getParentUuid())) {
                list.add(e);
            }
        }
        return list;
    }

    public DataStoreCategoryConfig getEffectiveCategoryConfig(DataStoreEntry entry) {
        // Starts from the entry's own config, or an empty one, and merges in each ancestor's in
        // turn, nearest first. A missing parent ends the walk, and visited stops a cycle of parent
        // ids.
        var config = entry.getCategoryConfig() != null ? entry.getCategoryConfig() : DataStoreCategoryConfig.empty();
        var parentUuid = entry.getParentUuid();
        var visited = new ArrayList<UUID>();
        while (parentUuid != null && !visited.contains(parentUuid)) {
            visited.add(parentUuid);
            var parent = getStoreEntryIfPresent(parentUuid);
            if (parent.isEmpty()) {
                break;
            }
            config = config.merge(parent.get().getCategoryConfig());
            parentUuid = parent.get().getParentUuid();
        }
        return config;
    }

    /**
     * The colour of the entry, else of its nearest parent that has one.
     */
    public String getEffectiveColor(DataStoreEntry entry) {
        var current = Optional.of(entry);
        var visited = new ArrayList<UUID>();
        // Walks display parents, not plain parents; a revisited entry ends the walk, and as it has
        // no colour the result is null.
        while (current.isPresent() && current.get().getColor() == null && !visited.contains(current.get().getUuid())) {
            visited.add(current.get().getUuid());
            current = getDefaultDisplayParent(current.get());
        }
        return current.map(DataStoreEntry::getColor).orElse(null);
    }
}

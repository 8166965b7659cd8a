/*
 * Represents one host block of a parsed SSH config file as a connectable shell store. Connection
 * settings such as HostName, User, Port, ProxyJump, X11 and port forwarding are read from
 * `hostEntry`, with the stored identity as the fallback for user, password and key.
 * `buildBaseCommand` connects by the host alias and adds a config file argument only for files
 * that ssh would not read by default. `merge` combines a freshly parsed entry with the user-set
 * fields of the existing one, and `getGateway` resolves ProxyJump against sibling stores under the
 * same config file.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoneStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("sshConfigHost")
public final @SuperBuilder(toBuilder = true) @Jacksonized @EqualsAndHashCode(callSuper = true)
@Getter class SshConfigHostStore extends SshBaseStore<ShellStoreState>
		implements FixedChildStore, InternalCacheDataStore {

	/**
	 * Reference to the parent file store; used for the config file argument and to find ProxyJump
	 * siblings.
	 */
	private final DataStoreEntryRef<SshConfigFileStore> config;
	private final SshConfigHost.ConfigOption hostEntry;
	private final IdentityValue identity;
	/**
	 * These three are nullable wrappers: null means unset, which `merge` fills from the other
	 * store and the accessors treat as false.
	 */
	private final Boolean dontInteractWithSystem;
	private final Boolean forwardX11;
	private final Boolean jumpServer;

	@Override
	public Class<ShellStoreState> getStateClass() {
		return ShellStoreState.class;
	}

	@Override
	public boolean isPerUser() {
		// Requires a non-null identity; a null identity throws here.
		return identity.isPerUser();
	}

	@Override
	public void checkComplete() throws Throwable {
		Validators.nonNull(identity);
		identity.checkComplete();
		identity.checkCompletePassword();
		identity.checkCompleteSshIdentity();

		Validators.nonNull(config);
		Validators.isType(config, SshConfigFileStore.class);
		config.checkComplete();
		Validators.nonNull(hostEntry);
		checkValidGatewayChain();
	}

	@Override
	public OptionalInt getFixedId() {
		// Depends only on the host name, so two stores with the same alias always share an id;
		// `Objects.hash` of one value is 31 plus that value's hash code.
		return OptionalInt.of(Objects.hash(hostEntry.getName()));
	}

	@Override
	public FixedChildStore merge(FixedChildStore other) {
		// The host entry always comes from the other store, while `config` and any non-null
		// user-set field come from this one.
		SshConfigHostStore o = other.asNeeded();
		return SshConfigHostStore.builder()
				.config(config)
				.hostEntry(o.hostEntry)
				.identity(identity != null ? identity : o.identity)
				.dontInteractWithSystem(
						dontInteractWithSystem != null ? dontInteractWithSystem : o.dontInteractWithSystem)
				.forwardX11(forwardX11 != null ? forwardX11 : o.forwardX11)
				.jumpServer(jumpServer != null ? jumpServer : o.jumpServer)
				.build();
	}

	@Override
	public SshConfigHost toConfigHost() {
		// Carries only the alias with an empty option list, not the options of this host.
		return new SshConfigHost(new SshConfigHost.ConfigOption(hostEntry.getName(), List.of()));
	}

	@Override
	protected boolean dontInteractWithSystem() {
		if (dontInteractWithSystem != null) {
			return dontInteractWithSystem;
		}
		return false;
	}

	@Override
	protected boolean hasX11Forward() {
		if (hostEntry == null) {
			return false;
		}

		// Either ForwardX11 or ForwardX11Trusted being enabled in the host block is enough.
		if (!hostEntry.isEnabled("ForwardX11") && !hostEntry.isEnabled("ForwardX11Trusted")) {
			return false;
		}

		return true;
	}

	@Override
	public SecretRetrievalStrategy getPassword() {
		var p = identity.unwrap().getPassword();
		if (p != null) {
			return p;
		}

		return new SecretRetrievalStrategy.None();
	}

	@Override
	public DataStoreEntryRef<ShellStore> getGateway() {
		// Check for ProxyJump
		var proxyJump = hostEntry.getValue("ProxyJump", null);
		if (proxyJump == null) {
			// No ProxyJump means the connection starts from the local machine.
			return DataStorage.get().local().ref();
		}

		// Searches the usable siblings under the same config entry for a host whose alias equals
		// the ProxyJump value exactly, and falls back to the local machine when none matches; for
		// example, "ProxyJump bastion" resolves to the sibling named bastion.
		return DataStorage.get().getStoreChildren(config.get()).stream()
				.filter(entry -> entry.getValidity().isUsable())
				.filter(entry -> {
					// Casts every sibling to `SshConfigHostStore`.
					SshConfigHostStore p = entry.getStore().asNeeded();
					return p.getHostEntry().getName().equals(proxyJump);
				})
				.findFirst()
				.orElse(DataStorage.get().local())
				.ref();
	}

	@Override
	public HostAddress getHostAddress() {
		// Tries "Hostname", then "HostName", and finally the alias itself.
		return HostAddress.of(hostEntry.getValue("Hostname", hostEntry.getValue("HostName", hostEntry.getName())));
	}

	@Override
	public UsernameStrategy getUser() {
		var user = hostEntry.getValue("User", null);
		if (user != null) {
			return new UsernameStrategy.Fixed(user);
		}

		// A User option in the host block takes precedence over the identity's username.
		return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
	}

	@Override
	public int getPort() {
		// Defaults to 22, and any non-numeric value also yields 22.
		var p = getHostEntry().getValue("Port", "22");
		try {
			return Integer.parseInt(p);
		} catch (NumberFormatException e) {
			return 22;
		}
	}

	@Override
	@SneakyThrows
	protected CommandBuilder buildBaseCommand() {
		// Builds either "user@alias" or just "alias", so ssh itself applies the matching Host
		// block from the config file.
		var addr = (identity != null && identity.unwrap().getUsername().hasUser()
						? identity.unwrap().getUsername().retrieveUsername() + "@"
						: "") + hostEntry.getName();
		var builder = CommandBuilder.of().addQuoted(addr);
		// Evaluated against the shell that runs the command, so the path is resolved on that
		// shell; returning null adds no argument.
		builder.add(shellControl -> {
			var file = config.getStore().getConfigFile() != null
					? config.getStore().getConfigFile().toAbsoluteFilePath(shellControl)
					: null;
			if (file != null && shellControl.view().directoryExists(file)) {
				file = file.join("config");
			}
			// The default config files are read by ssh anyway and need no explicit option
			var isMainConfig = file == null
					|| file.equals(SshConfigHost.getUserConfigFile(shellControl))
					|| file.equals(SshConfigHost.getSystemConfigFile(shellControl));
			return isMainConfig
					? null
					: CommandBuilder.of().add(SshConfigHost.configFileArgument(shellControl, file)).buildFull(shellControl);
		});
		return builder;
	}

	@Override
	public boolean isJumpServer() {
		return jumpServer != null && jumpServer;
	}

	@Override
	protected SshIdentityStrategy getIdentityStrategy() {
		// An identity option in the host block overrides the stored identity.
		var mayProvideIdentity = SshConfigHost.findIdentityStrategy(getHostEntry());
		if (mayProvideIdentity.isPresent()) {
			return mayProvideIdentity.get();
		}

		return identity.unwrap().getSshIdentity() != null
				? identity.unwrap().getSshIdentity()
				: new NoneStrategy();
	}

	@Override
	protected boolean hasTunnels() {
		if (hostEntry == null) {
			return false;
		}

		// Any one of LocalForward, RemoteForward or DynamicForward counts as a tunnel.
		if (!hostEntry.hasOption("LocalForward")
				&& !hostEntry.hasOption("RemoteForward")
				&& !hostEntry.hasOption("DynamicForward")) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "SshConfigFileHostStore(super=" + super.toString() + ", config=" + getConfig() + ", hostEntry="
				+ getHostEntry() + ", identity=" + getIdentity() + ", dontInteractWithSystem="
				+ getDontInteractWithSystem() + ", forwardX11=" + getForwardX11() + ", jumpServer=" + getJumpServer()
				+ ")";
	}
}

/*
 * Runs virsh commands in a shell and parses their output, offering hypervisor-level queries and
 * per-connection domain operations. Every command built here starts with virsh and carries an
 * error formatter that prepends advice for the polkit and missing-socket failures, plus an
 * exception converter that marks those failures as expected. Uri adds -c with its connection URI
 * to each command. For URIs containing "system" it checks once per Uri object whether the current
 * user is in the libvirt group and elevates its commands when not. Results are read from stdout,
 * and defineDomain first writes the XML to a temporary file.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;

public class VirshCommandView extends CommandViewBase {

    public VirshCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Prepends a readable hint for the two known libvirt failures and keeps the original text
     * after a blank line; any other message is returned unchanged.
     */
    private static String explainError(String s) {
        if (s.contains("no polkit agent available to authenticate action 'org.libvirt.unix.manage'")) {
            return "Failed to authenticate to the libvirt daemon. Does your user have the required permissions and is your user a member of the \"libvirt\" group? If not, you can try running sudo usermod --append --groups libvirt `whoami`.\n\n" + s;
        }

        if (s.contains("'/var/run/libvirt/libvirt-sock': No such file or directory")) {
            return "Failed to connect to the libvirt daemon. Is it running?\n\n" + s;
        }

        return s;
    }

    /**
     * Returns the same throwable after flagging it as expected when it mentions either known
     * libvirt failure; a VNC-port failure is also preconfigured with the KVM VNC documentation
     * link.
     */
    private static <T extends Throwable> T convertException(T t) {
        ErrorEventFactory.expectedIfContains(t, "no polkit agent available to authenticate action 'org.libvirt.unix.manage'", "'/var/run/libvirt/libvirt-sock': No such file or directory");

        if (t.getMessage().contains("Failed to get VNC port")) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(t).documentationLink(DocumentationLink.KVM_VNC).expected());
        }

        return t;
    }

    public VirshCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        // The consumer appends the subcommand and arguments after virsh; Uri relies on this to
        // insert -c and the URI first.
        var b = CommandBuilder.of().add("virsh");
        consumer.accept(b);
        return shellControl.command(b)
                .withErrorFormatter(VirshCommandView::explainError)
                .withExceptionConverter(VirshCommandView::convertException);
    }

    @SneakyThrows
    public boolean isDaemonAvailable() {
        try {
            shellControl.command("virsh uri").execute();
            return true;
        } catch (ProcessOutputException e) {
            if (e.getOutput().contains("'/var/run/libvirt/libvirt-sock': No such file or directory")) {
                return false;
            }

            throw e;
        }
    }

    public boolean checkInstalled() throws Exception {
        return shellControl
                .command("virsh --help")
                .withErrorFormatter(VirshCommandView::explainError)
                .withExceptionConverter(VirshCommandView::convertException)
                .executeAndCheck();
    }

    public String getVirshVersion() throws Exception {
        // The version text is read from stdout and prefixed, so output 9.0.0 gives "virsh v9.0.0".
        return "virsh v" + build(commandBuilder -> commandBuilder.add("--version")).readStdoutOrThrow();
    }

    public String getUri() throws Exception {
        return build(commandBuilder -> commandBuilder.add("uri")).readStdoutOrThrow();
    }

    public Uri forUri(String uri) {
        return new Uri(uri);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    public class Uri extends CommandView {

        private final String uri;
        private Boolean libvirtGroupMember;

        public Uri(String uri) {
            this.uri = uri;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) throws Exception {
            // Delegates to the outer build, placing -c and the quoted URI before the subcommand,
            // so every Uri command has the form virsh -c <uri> followed by its arguments.
            var cc = VirshCommandView.this.build(commandBuilder -> {
                commandBuilder.add("-c").addQuoted(uri);
                consumer.accept(commandBuilder);
            });
            // If we are using the system uri and our user is not part of the libvirt group, elevate the session
            if (uri.contains("system")) {
                // Group membership is looked up once and cached in this Uri object, and later
                // commands reuse that answer. id -nG prints group names separated by whitespace,
                // so output such as "users wheel libvirt" counts as a member.
                if (libvirtGroupMember == null) {
                    var groupsString = shellControl.command(
                            CommandBuilder.of()
                                    .add("id", "-nG")
                                    .addQuoted("$USER")).readStdoutOrThrow();
                    libvirtGroupMember = Arrays.asList(groupsString.split("\\s+")).contains("libvirt");
                }

                // Only system URIs whose user lacks the libvirt group are elevated, with "libvirt"
                // passed to the elevation function; other URIs never elevate here.
                if (!libvirtGroupMember) {
                    cc.elevated(ElevationFunction.elevated("libvirt"));
                }
            }

            return cc;
        }

        @Override
        protected ShellControl getShellControl() {
            return VirshCommandView.this.getShellControl();
        }

        public Uri startUri() throws Exception {
            shellControl.start();
            return this;
        }

        public List<DomainEntry> listDomains(boolean failOnNonZero) throws Exception {
            // The started command is closed by try-with-resources after reading; with
            // failOnNonZero false, unreadable output becomes an empty string and so an empty list.
            try (var cc = build(commandBuilder -> commandBuilder.add("list --all")).start()) {
                var string = failOnNonZero ? cc.readStdoutOrThrow() : cc.readStdoutIfPossible().orElse("");
                // The first two lines are the table header and its separator. Each row is split on
                // whitespace: an id of - becomes null, the second column is the name, and the rest
                // is rejoined as the state. For example " 3  web  running" gives (3, web, running)
                // and " -  db  shut off" gives (null, db, "shut off").
                return string.lines().skip(2).map(s -> {
                    var split = s.strip().split("\\s+");
                    return new DomainEntry(
                            split[0].equals("-") ? null : Long.parseLong(split[0]),
                            split[1],
                            Arrays.stream(split).skip(2).collect(Collectors.joining(" ")));
                }).toList();
            }
        }

        @SneakyThrows
        public Optional<String> getIp(String domain) {
            // Try domifaddr first
            var output = build(commandBuilder -> commandBuilder.add("domifaddr").addQuoted(domain)).readStdoutOrThrow();
            var ip = output.lines()
                    .skip(2)
                    .filter(s -> s.contains("ipv4"))
                    .map(s -> {
                        var split = s.strip().split("\\s+");
                        var last = split[split.length - 1];
                        return last.split("/")[0];
                    })
                    .findFirst();
            if (ip.isPresent()) {
                return ip;
            }

            // If this did not work, try guestinfo command
            var guestInfoOutput = build(commandBuilder -> commandBuilder.add("guestinfo").addQuoted(domain)).readStdoutOrThrow();
            // guestinfo output is parsed as colon-separated key and value lines; only the
            // if.1.addr.0.addr entry is used, and only when it looks like dotted IPv4, otherwise
            // the result is empty.
            var parsed = PropertiesFormatsParser.parse(guestInfoOutput, ":");
            var prop = parsed.get("if.1.addr.0.addr");
            return prop != null && prop.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") ? Optional.of(prop) : Optional.empty();
        }

        @SneakyThrows
        public String getStateString(String domain) {
            return build(commandBuilder -> commandBuilder.add("domstate").addQuoted(domain)).readStdoutOrThrow();
        }

        public void start(String domain) throws Exception {
            build(commandBuilder -> commandBuilder.add("start").addQuoted(domain)).execute();
        }

        /**
         * Stopping uses virsh destroy, which ends the domain immediately instead of asking the
         * guest to shut down.
         */
        public void stop(String domain) throws Exception {
            build(commandBuilder -> commandBuilder.add("destroy").addQuoted(domain)).execute();
        }

        /**
         * Pausing uses managedsave, which saves the domain's state to disk and stops it, rather
         * than suspending it in memory.
         */
        public void pause(String domain) throws Exception {
            build(commandBuilder -> commandBuilder.add("managedsave").addQuoted(domain)).execute();
        }

        public CommandControl openConsole(String domainId) throws Exception {
            // Returns the console command without starting it, so the caller decides how to run
            // it.
            return build(commandBuilder -> commandBuilder.add("console").addQuoted(domainId));
        }

        public CommandControl newCommand() throws Exception {
            return build(commandBuilder -> {});
        }

        public String dumpDomainXml(String domain) throws Exception {
            return build(commandBuilder -> commandBuilder.add("dumpxml").addQuoted(domain)).readStdoutOrThrow();
        }

        public OptionalInt getVncDisplay(String domain) throws Exception {
            var out = build(commandBuilder -> commandBuilder.add("vncdisplay").addQuoted(domain)).readStdoutOrThrow();
            var matcher = Pattern.compile(".*:(\\d+)").matcher(out.strip());
            return matcher.matches() ? OptionalInt.of(Integer.parseInt(matcher.group(1))) : OptionalInt.empty();
        }

        public void defineDomain(String xml) throws Exception {
            // The XML goes to def.xml in the system temporary directory, the same name on every
            // call, and virsh define then reads that file path.
            var xmlFile = shellControl.view().writeTextFileDeterministic(shellControl.getSystemTemporaryDirectory().join("def.xml"), xml);
            build(commandBuilder -> commandBuilder.add("define").addFile(xmlFile)).execute();
        }

        @Override
        public CommandView start() throws Exception {
            return startUri();
        }

        @Value
        public static class DomainEntry {
            /**
             * Null when the domain list showed - instead of a numeric id.
             */
            Long id;
            String name;
            String state;
        }
    }
}

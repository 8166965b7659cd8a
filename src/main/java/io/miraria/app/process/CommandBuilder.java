/*
 * Collects command parts as lazy elements and turns them into one command line only when the
 * command is built for a shell. Setup steps run first, once; then each element is evaluated in
 * order, and non-empty results are joined with single spaces. Environment variables are evaluated
 * the same way and merged in by buildFull. Without a shell, every element falls back to built-in
 * quoting, and that output is what buildSimple and toString produce. Nested builders stay lazy too
 * and are evaluated against the same shell as the outer command.
 */
package io.miraria.app.process;

import io.miraria.core.FailableConsumer;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.Value;

/**
 * Builds a command line for the dialect of the shell it runs in. Arguments are kept as elements that
 * are evaluated against the shell control when the command is built, so quoting follows the
 * dialect of that shell: addQuoted uses {@link ShellDialect#quoteArgument}, addFile uses
 * {@link ShellDialect#fileArgument} and addLiteral {@link ShellDialect#literalArgument}. Plain
 * strings added through add are used as they are.
 */
public class CommandBuilder {

    /**
     * Evaluated in list order; null or empty results are dropped when the command is built.
     */
    private final List<Element> elements = new ArrayList<>();

    /**
     * Pending setup steps. runSetups empties this list, so each step runs at most once per
     * builder.
     */
    private final List<FailableConsumer<ShellControl, Exception>> setups = new ArrayList<>();

    @Getter
    private final Map<String, Element> environmentVariables = new LinkedHashMap<>();

    @Getter
    @Setter
    private CountDown countDown = CountDown.of();

    @Getter
    @Setter
    private UUID uuid = UUID.randomUUID();

    protected CommandBuilder() {}

    public static CommandBuilder of() {
        return new CommandBuilder();
    }

    public static CommandBuilder ofString(String command) {
        return new CommandBuilder().add(command);
    }

    public static CommandBuilder ofFunction(Element element) {
        return new CommandBuilder().add(element);
    }

    /**
     * Used when there is no shell to ask. Strings without whitespace or shell metacharacters pass
     * through unchanged. Others are double-quoted with backslash, double quote, dollar and
     * backtick escaped, for example a b$c becomes "a b\$c". An empty string becomes "" so that it
     * still counts as an argument.
     */
    private static String fallbackQuote(String s) {
        if (s.isEmpty()) {
            return "\"\"";
        }

        var needsQuotes = s.chars().anyMatch(c -> Character.isWhitespace(c) || "\"'$`\\&|;<>()*?!#~".indexOf(c) >= 0);
        if (!needsQuotes) {
            return s;
        }

        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`")
                + "\"";
    }

    private static ShellDialect dialectOf(ShellControl shellControl) {
        return shellControl != null ? shellControl.getShellDialect() : null;
    }

    public CommandBuilder add(String... strings) {
        for (String s : strings) {
            if (s != null) {
                elements.add(new Fixed(s));
            }
        }
        return this;
    }

    public CommandBuilder add(int index, String... strings) {
        // Nulls are skipped, as in add(String...), and the remaining strings are inserted as a
        // block starting at index, keeping their order.
        var list = Arrays.stream(strings).filter(Objects::nonNull).map(s -> (Element) new Fixed(s)).toList();
        elements.addAll(index, list);
        return this;
    }

    public CommandBuilder add(Element element) {
        elements.add(element);
        return this;
    }

    public CommandBuilder add(int index, Element element) {
        elements.add(index, element);
        return this;
    }

    public CommandBuilder add(int index, CommandBuilder other) {
        // The other builder is evaluated only when this one is built, against the same shell, so
        // changes made to it later still show up. Its variables are copied now, and a name this
        // builder already has keeps its own value.
        elements.add(index, sc -> other.buildBase(sc));
        other.environmentVariables.forEach(environmentVariables::putIfAbsent);
        return this;
    }

    public CommandBuilder add(CommandBuilder other) {
        elements.add(sc -> other.buildBase(sc));
        other.environmentVariables.forEach(environmentVariables::putIfAbsent);
        return this;
    }

    public CommandBuilder addAll(Collection<String> strings) {
        for (String s : strings) {
            add(s);
        }
        return this;
    }

    /**
     * Adds the arguments that the function gives for the shell the command is built for.
     */
    public CommandBuilder addAll(FailableFunction<ShellControl, List<String>, Exception> function) {
        // The returned arguments are joined with spaces into a single element, without quoting. A
        // null list adds nothing, and null entries are skipped.
        elements.add(sc -> {
            var list = function.apply(sc);
            if (list == null) {
                return null;
            }

            return list.stream().filter(Objects::nonNull).collect(Collectors.joining(" "));
        });
        return this;
    }

    public CommandBuilder addIf(boolean condition, String... strings) {
        if (condition) {
            add(strings);
        }
        return this;
    }

    public CommandBuilder prepend(String... strings) {
        return add(0, strings);
    }

    public CommandBuilder prepend(Element element) {
        elements.addFirst(element);
        return this;
    }

    public CommandBuilder addSeparator(String separator) {
        return add(sc -> {
            var dialect = dialectOf(sc);
            // Only "&&" is translated, and only for a known PowerShell dialect, where ";" is used
            // instead. Every other separator, and "&&" without a shell, is kept as given.
            if (separator.equals("&&") && dialect != null) {
                return ShellDialects.isPowershell(dialect) ? ";" : separator;
            }
            return separator;
        });
    }

    public CommandBuilder addQuoted(String s) {
        if (s == null) {
            return this;
        }

        return add(sc -> {
            var dialect = dialectOf(sc);
            return dialect != null ? dialect.quoteArgument(s) : fallbackQuote(s);
        });
    }

    public CommandBuilder addQuoted(Element element) {
        return add(sc -> {
            var s = element.evaluate(sc);
            // A null from the inner element adds nothing, rather than an empty quoted argument.
            if (s == null) {
                return null;
            }
            var dialect = dialectOf(sc);
            return dialect != null ? dialect.quoteArgument(s) : fallbackQuote(s);
        });
    }

    public CommandBuilder addQuotedKeyValue(String key, String value) {
        if (value == null) {
            return this;
        }

        // Only the value is quoted and the key is used as given; for example, key name with value
        // a b gives name="a b" under fallback quoting.
        return add(sc -> {
            var dialect = dialectOf(sc);
            return key + "=" + (dialect != null ? dialect.quoteArgument(value) : fallbackQuote(value));
        });
    }

    public CommandBuilder addLiteral(String s) {
        if (s == null) {
            return this;
        }

        return add(sc -> {
            var dialect = dialectOf(sc);
            // The fallback wraps the string in single quotes and writes each inner quote as '\'',
            // which closes the quoting, adds an escaped quote and reopens it; for example, it's
            // becomes 'it'\''s'.
            return dialect != null ? dialect.literalArgument(s) : "'" + s.replace("'", "'\\''") + "'";
        });
    }

    public CommandBuilder addFile(String file) {
        if (file == null) {
            return this;
        }

        return add(sc -> {
            var dialect = dialectOf(sc);
            return dialect != null ? dialect.fileArgument(file) : fallbackQuote(file);
        });
    }

    public CommandBuilder addFile(FilePath file) {
        return file != null ? addFile(file.toString()) : this;
    }

    public CommandBuilder addFile(Path file) {
        return file != null ? addFile(file.toString()) : this;
    }

    public CommandBuilder addFile(FileFunction function) {
        return add(sc -> {
            var file = function.apply(sc);
            if (file == null) {
                return null;
            }
            var dialect = dialectOf(sc);
            return dialect != null ? dialect.fileArgument(file.toString()) : fallbackQuote(file.toString());
        });
    }

    public CommandBuilder addFiles(Collection<String> files) {
        for (String file : files) {
            addFile(file);
        }
        return this;
    }

    public CommandBuilder environment(String name, Element value) {
        environmentVariables.put(name, value);
        return this;
    }

    public CommandBuilder environment(Map<String, Element> values) {
        environmentVariables.putAll(values);
        return this;
    }

    public CommandBuilder fixedEnvironment(String name, String value) {
        environmentVariables.put(name, new Fixed(value));
        return this;
    }

    public CommandBuilder fixedEnvironment(Map<String, String> values) {
        values.forEach(this::fixedEnvironment);
        return this;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Runs once, against the shell the command is first built for, before its elements are
     * evaluated. A setup step may prepare that shell or add elements that depend on it.
     */
    public CommandBuilder setup(FailableConsumer<ShellControl, Exception> consumer) {
        setups.add(consumer);
        return this;
    }

    private void runSetups(ShellControl shellControl) throws Exception {
        // Without a shell the steps are kept for a later build, so buildSimple and toString do not
        // use them up.
        if (setups.isEmpty() || shellControl == null) {
            return;
        }

        // The list is copied and cleared before any step runs. A step added by another step
        // therefore waits for the next build, and if a step throws, the steps after it are
        // dropped.
        var pending = List.copyOf(setups);
        setups.clear();
        for (var setup : pending) {
            setup.accept(shellControl);
        }
    }

    public List<String> buildBaseParts(ShellControl shellControl) throws Exception {
        runSetups(shellControl);
        var parts = new ArrayList<String>();
        for (Element element : elements) {
            var evaluated = element.evaluate(shellControl);
            // Skipping empty results keeps the join from leaving double spaces.
            if (evaluated != null && !evaluated.isEmpty()) {
                parts.add(evaluated);
            }
        }
        return parts;
    }

    public String buildBase(ShellControl shellControl) throws Exception {
        return String.join(" ", buildBaseParts(shellControl));
    }

    public Map<String, String> buildEnvironmentVariables(ShellControl shellControl) throws Exception {
        runSetups(shellControl);
        var map = new LinkedHashMap<String, String>();
        for (var entry : environmentVariables.entrySet()) {
            var value = entry.getValue().evaluate(shellControl);
            if (value != null) {
                map.put(entry.getKey(), value);
            }
        }
        return map;
    }

    /**
     * The command line including the environment variables, assembled the way the dialect of the
     * shell sets variables for a single command.
     */
    public String buildFull(ShellControl shellControl) throws Exception {
        var base = buildBase(shellControl);
        // Calls runSetups again, which does nothing here because buildBase has already run and
        // cleared the steps. A variable added by a setup step is therefore included.
        var env = buildEnvironmentVariables(shellControl);
        if (env.isEmpty()) {
            return base;
        }

        var dialect = dialectOf(shellControl);
        if (dialect == null) {
            // Without a dialect, each variable is prefixed as NAME=value with fallback quoting,
            // for example FOO="a b" ls.
            return env.entrySet().stream()
                            .map(e -> e.getKey() + "=" + fallbackQuote(e.getValue()))
                            .collect(Collectors.joining(" "))
                    + " " + base;
        }

        return dialect.assembleCommand(base, env);
    }

    public String buildString(ShellControl shellControl) throws Exception {
        return buildFull(shellControl);
    }

    /**
     * The command line without a shell to evaluate against, quoted with plain double quotes where
     * needed.
     */
    @SneakyThrows
    public String buildSimple() {
        // @SneakyThrows passes on any exception from an element unchanged, even though the method
        // declares none.
        return buildFull(null);
    }

    /**
     * Passes this builder itself, not a built string, to the shell control's command method.
     */
    public CommandControl build(ShellControl shellControl) {
        return shellControl.command(this);
    }

    @Override
    public String toString() {
        try {
            // Builds without a shell. If an element fails, a short summary with the element count
            // is returned instead, so toString never throws.
            return buildFull(null);
        } catch (Exception e) {
            return "CommandBuilder(" + elements.size() + " elements)";
        }
    }

    @FunctionalInterface
    public interface Element {

        String evaluate(ShellControl shellControl) throws Exception;
    }

    @FunctionalInterface
    public interface FileFunction {

        FilePath apply(ShellControl shellControl) throws Exception;
    }

    /**
     * An element that returns its string unquoted, whatever the shell.
     */
    @Value
    public static class Fixed implements Element {

        String string;

        @Override
        public String evaluate(ShellControl shellControl) {
            return string;
        }
    }
}

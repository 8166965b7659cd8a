/*
 * Runs a single command through a shell that is already open, by writing a marked command line to
 * it and reading back only that command's output. start takes the parent's lock and keeps it until
 * close, so other users of that lock wait until the command is closed. killOnTimeout must be
 * called before start for its countdown to be watched. The stdout and stderr handed out are
 * MarkerInputStreams that skip to their start markers on the first read and end at their end
 * markers. waitFor drains both and takes the exit code parsed from the line after stdout's marker.
 */
package io.miraria.ext.proc;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.proc.util.ShellDialectDetector;
import io.miraria.ext.proc.util.ShellReader;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Runs one command inside its parent shell: the command is written to the shell surrounded by markers, its stdout
 * ends at the exit code marker, its stderr at the post marker.
 */
public class ProcessCommandControl extends ShellProcessControl {

    /**
     * Both streams are created in start; stderr stays null when the parent's terminal has no
     * separate error stream, and getStderr then hands out an empty stream.
     */
    private MarkerInputStream stdout;
    private MarkerInputStream stderr;
    private OutputStream stdin;
    /**
     * Set by killOnTimeout and read only once, when start begins watching it.
     */
    private CountDown killCountDown;

    public ProcessCommandControl(ShellControl parent, CommandBuilder commandBuilder, CommandBuilder terminalCommand) {
        super(parent, commandBuilder, terminalCommand);
    }

    public ProcessCommandControl(ShellControl parent, CommandBuilder commandBuilder) {
        this(parent, commandBuilder, null);
    }

    @Override
    public ProcessCommandControl start() throws IOException {
        // A second start on a running command returns without writing the command again.
        if (running) {
            return this;
        }

        parent.start();
        if (charset == null) {
            // The output of a command is in its shell's charset unless the command names its own
            charset = parent.getCharset();
        }
        // The lock is released only by close, or by the catch blocks below when starting fails; a
        // successful start returns with it still held.
        parent.getLock().lock();
        try {
            uuid = UUID.randomUUID();
            command = build(commandBuilder);
            var content = command;
            // For an elevated command, the parent wraps the built command, tagging it with the
            // elevation prefix in square brackets when there is one, and that wrapped text is what
            // gets marked and sent.
            if (elevation.apply(parent)) {
                content = parent.buildElevatedCommand(
                        new RawCommandConfiguration(content, null),
                        elevation.getPrefix() != null ? "[" + elevation.getPrefix() + "]" : null,
                        UUID.randomUUID(),
                        CountDown.of(),
                        null);
            }

            // Whether the parent's terminal keeps stdout and stderr apart decides whether stderr
            // gets its own marker stream below.
            var separate = parent.getTtyState().isHasSeparateStreams();
            var marked = new MarkedCommand(
                    content, workingDirectory, separate, parent.getShellDialect().requiresScript(content));
            var full = marked.fullCommand(parent);
            if (!sensitive) {
                TrackEvent.withTrace("Starting command").tag("command", command).handle();
            }
            parent.writeLine(full, false);

            // The start markers are read with the first read of each stream: a command may need more input
            // after its line, such as a here-document, before the shell runs it
            var limit = System.currentTimeMillis() + startTimeout.toMillis();
            // The field command is not effectively final, so the lambda needs this local copy for
            // its error message.
            var startedCommand = command;
            // Stdout ends at the exit marker and parses the exit code from the rest of that line;
            // its start action skips everything up to the start marker and fails if that marker is
            // not seen before the start timeout.
            stdout = new MarkerInputStream(parent.getStdout(), marked.getExitMarkerId().toString(), true, () -> {
                var started = ShellReader.readUntil(
                        parent.getStdout(), parent.getCharset(), List.of(marked.getStartMarkerId().toString()), full,
                        limit, false);
                if (started.isEmpty()) {
                    throw new IOException("Command did not start in time: " + startedCommand);
                }
            });
            // Stderr ends at the post marker; its start action skips to the pre marker, and the
            // askpass stream underneath drops prompts that were answered.
            stderr = separate
                    ? new MarkerInputStream(new AskpassAnsweringStream(), marked.getPostMarkerId().toString(), false, () ->
                            ShellReader.readUntil(
                                    parent.getStderr(), parent.getCharset(),
                                    List.of(marked.getPreMarkerId().toString()), full, limit, true))
                    : null;
            // Closing this stream only flushes, because FilterOutputStream's own close would close
            // the parent shell's stdin.
            stdin = new FilterOutputStream(parent.getStdin()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
            running = true;
            // Runs after running is set, because the watcher thread stops as soon as running is
            // false.
            watchKillCountDown();
            return this;
        } catch (IOException | RuntimeException e) {
            parent.getLock().unlock();
            throw e;
        } catch (Exception e) {
            parent.getLock().unlock();
            throw new IOException(e);
        }
    }

    @Override
    public CommandControl killOnTimeout(CountDown countDown) {
        this.killCountDown = countDown;
        return this;
    }

    private void watchKillCountDown() {
        var countDown = killCountDown;
        if (countDown == null) {
            return;
        }

        // A daemon thread polls the countdown every 100 ms while the command runs; once countDown
        // returns false it kills the command, and it ends by itself when running is cleared.
        var watcher = ThreadHelper.createPlatformThread("command-timeout", true, () -> {
            while (running) {
                if (!countDown.countDown()) {
                    if (!sensitive) {
                        TrackEvent.withDebug("Killing command after timeout").tag("command", command).handle();
                    }
                    kill();
                    return;
                }
                ThreadHelper.sleep(100);
            }
        });
        watcher.start();
    }

    @Override
    public String getDisplayCommand() {
        // Before start, command is still null, so the simple form of the builder is shown instead.
        return command != null ? command : commandBuilder.buildSimple();
    }

    private String build(CommandBuilder builder) throws Exception {
        return builder.buildFull(parent);
    }

    @Override
    public InputStream getStdout() {
        return stdout;
    }

    @Override
    public InputStream getStderr() {
        return stderr != null ? stderr : InputStream.nullInputStream();
    }

    @Override
    public OutputStream getStdin() {
        return stdin;
    }

    @Override
    public boolean waitFor() {
        if (!running) {
            return true;
        }

        // An unlimited timeout maps straight to Long.MAX_VALUE, because adding it to the current
        // time would overflow into a negative deadline.
        var deadline = exitTimeout.toMillis() == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : System.currentTimeMillis() + exitTimeout.toMillis();
        try {
            // Unread output is discarded; an IOException from either stream makes waitFor report
            // false.
            stdout.drain(deadline);
            if (stderr != null) {
                stderr.drain(deadline);
            }
        } catch (IOException e) {
            return false;
        }

        // If the deadline passed before the exit marker, false is returned and running stays true,
        // so close waits again.
        if (!stdout.isFinished()) {
            return false;
        }

        exitCode = stdout.getExitCode();
        running = false;
        return true;
    }

    @Override
    public void close() {
        // The finally block unlocks the parent and clears running even if waitFor throws.
        try {
            if (running) {
                waitFor();
            }
        } finally {
            running = false;
            parent.getLock().unlock();
        }
    }

    @Override
    public void kill() {
        // Kills the parent shell as a whole; running is cleared first so the timeout watcher
        // exits.
        running = false;
        parent.kill();
    }

    @Override
    public void refreshRunningState() {
        // Once the parent reports that it is not running, the command counts as ended too; this
        // method never sets running back to true.
        running = running && parent.isRunning(true);
    }

    /**
     * The parent's stderr, line by line: the prompts of an askpass script that passes them through stderr, as an
     * elevation prints them, are answered on the parent's stdin and left out.
     */
    private final class AskpassAnsweringStream extends InputStream {

        /**
         * The current line and the read position in it; an empty array forces the next line to be
         * read.
         */
        private byte[] line = new byte[0];
        private int index;

        @Override
        public int read() throws IOException {
            // Loops because an answered prompt leaves an empty line, so reading continues with the
            // following line.
            while (index >= line.length) {
                var buffer = new ByteArrayOutputStream();
                int c;
                // Reads one byte at a time up to and including a newline, so a last line without a
                // newline is still returned at end of stream.
                while ((c = parent.getStderr().read()) != -1) {
                    buffer.write(c);
                    if (c == '\n') {
                        break;
                    }
                }
                if (buffer.size() == 0) {
                    return -1;
                }

                var bytes = buffer.toByteArray();
                var text = new String(bytes, parent.getCharset()).strip();
                // Lines that handleAskpass answers are dropped; all others pass on unchanged, line
                // ending included.
                line = ShellDialectDetector.handleAskpass(parent, text) ? new byte[0] : bytes;
                index = 0;
            }
            return line[index++] & 0xFF;
        }
    }

    private static final class MarkerInputStream extends InputStream {

        /**
         * Matches the exit code written after the marker, for example EXIT0END giving 0 or
         * EXIT-1END giving -1.
         */
        private static final Pattern EXIT = Pattern.compile("EXIT(-?\\d+)END");

        private final InputStream in;
        private final byte[] marker;
        private final boolean exitCodeLine;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private byte[] ready = new byte[0];
        private int readyIndex;
        private boolean finished;
        /**
         * Kept when no exit line matches, for example when the stream ends before the marker.
         */
        private long exitCode = 160;

        /**
         * Deferred start action, cleared before it runs so that it runs at most once, even if it
         * throws.
         */
        private FailableRunnable<IOException> start;

        private MarkerInputStream(
                InputStream in, String marker, boolean exitCodeLine, FailableRunnable<IOException> start) {
            this.in = in;
            this.start = start;
            this.marker = marker.getBytes(StandardCharsets.US_ASCII);
            this.exitCodeLine = exitCodeLine;
        }

        @Override
        public synchronized int read() throws IOException {
            var b = new byte[1];
            var r = read(b, 0, 1);
            return r == -1 ? -1 : b[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }

            // Refills until there is data or the stream has finished; a single fill may release
            // nothing while bytes are held back.
            while (readyIndex >= ready.length) {
                if (finished) {
                    return -1;
                }
                fill();
            }

            var n = Math.min(len, ready.length - readyIndex);
            System.arraycopy(ready, readyIndex, b, off, n);
            readyIndex += n;
            return n;
        }

        private void fill() throws IOException {
            if (start != null) {
                var s = start;
                start = null;
                s.run();
            }

            var next = in.read();
            // At end of input the held-back bytes are released as the last data, since no marker
            // can complete any more.
            if (next == -1) {
                finished = true;
                ready = pending.toByteArray();
                readyIndex = 0;
                return;
            }

            pending.write(next);
            var bytes = pending.toByteArray();
            // The marker itself is cut off the data; the rest of its line is read off the
            // underlying stream in every case, but only stdout parses it.
            if (endsWithMarker(bytes)) {
                var rest = readLine();
                if (exitCodeLine) {
                    var m = EXIT.matcher(rest);
                    if (m.find()) {
                        exitCode = Long.parseLong(m.group(1));
                    }
                }
                finished = true;
                ready = Arrays.copyOf(bytes, bytes.length - marker.length);
                readyIndex = 0;
                return;
            }

            // The last marker.length - 1 bytes are held back because they may be the start of a
            // marker split over reads. With the marker ABC, pending xyA releases x and keeps yA;
            // yAB releases y and keeps AB; adding C gives ABC, which ends with the marker, so
            // nothing more is released and the stream finishes.
            var keep = marker.length - 1;
            if (bytes.length > keep) {
                ready = Arrays.copyOf(bytes, bytes.length - keep);
                readyIndex = 0;
                pending.reset();
                pending.write(bytes, bytes.length - keep, keep);
            }
        }

        private boolean endsWithMarker(byte[] bytes) {
            if (bytes.length < marker.length) {
                return false;
            }
            return Arrays.equals(bytes, bytes.length - marker.length, bytes.length, marker, 0, marker.length);
        }

        private String readLine() throws IOException {
            var line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.write(c);
            }
            return line.toString(StandardCharsets.US_ASCII);
        }

        private synchronized void drain(long deadline) throws IOException {
            while (!finished && System.currentTimeMillis() < deadline) {
                // Marks everything already released as read, then pulls byte by byte until the
                // marker or end of stream, checking the deadline before each byte.
                readyIndex = ready.length;
                fill();
            }
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        private synchronized long getExitCode() {
            return exitCode;
        }
    }
}

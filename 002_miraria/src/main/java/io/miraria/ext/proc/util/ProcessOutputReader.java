/*
 * Reads lines and marker-delimited text from process streams one byte at a time, bounded by
 * absolute currentTimeMillis deadlines. readUntilAnyMarker drives readResult over a
 * PushbackInputStream and collects ANSI-stripped lines until one contains a marker. readResult
 * pushes a partial line back so a later call can finish it, and unreadLine pushes a whole line
 * back the same way. readLine, readBetweenMarkers and readAvailableUntil each read on their own
 * from a shell's stdout or a given stream.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * Utility methods for reading process output streams.
 */
public final class ProcessOutputReader {

    /**
     * Matches ANSI escapes: ESC plus one byte from @ to _, or a CSI sequence of ESC [, parameter
     * bytes, intermediate bytes and a final byte.
     */
    private static final Pattern ansiEscapePattern = Pattern.compile("\\x1B(?:[@-Z\\\\-_]|\\[[0-?]*[ -/]*[@-~])");

    public static String readLine(ShellControl cc, byte[] buf) throws IOException {
        LocalProcessInputStream in = cc.getStdout();
        int i;
        for (i = 0; i < buf.length; ) {
            // Asks for one byte only when available() reports data and for zero bytes otherwise,
            // so the loop polls rather than requesting a block.
            var read = in.read(buf, i, Math.min(in.available(), buf.length - i) > 0 ? 1 : 0);
            // End of stream with nothing read throws. With a partial line already in the buffer,
            // that line is returned.
            if (read == -1) {
                if (i == 0) {
                    throw new EOFException("Shell output ended");
                }
                break;
            }

            if (read > 0 && (buf[i] == '\r' || buf[i] == '\n')) {
                // A CR followed by an already-available LF consumes both. The i++ takes the CR
                // into the string, where strip() removes it.
                if (buf[i] == '\r' && in.available() > 0) {
                    var next = in.read();
                    if (next == '\n') {
                        // Consume LF
                        i++;
                    }
                }
                break;
            }

            i += read;
        }

        var line = new String(buf, 0, i, StandardCharsets.UTF_8);
        return line.strip();
    }

    @SneakyThrows
    public static String readBetweenMarkers(
            InputStream out, Charset charset, String startTerminator, String endTerminator) {
        var r = new ByteArrayOutputStream();
        // Both markers are spliced into the regex unescaped, so they act as regex syntax. The lazy
        // group takes the shortest span: start S and end E over xxSabEcE give ab.
        var pattern = Pattern.compile(startTerminator + "(.*?)" + endTerminator);
        var start = System.currentTimeMillis();
        // The five-second limit is checked only between reads, and the whole buffer is decoded and
        // matched again after every byte. End of stream, the timeout and a blank match all return
        // null.
        while (System.currentTimeMillis() - start < 5000L) {
            var c = out.read();
            if (c == -1) {
                break;
            }

            r.write(c);

            Matcher m = pattern.matcher(r.toString(charset));
            if (m.find()) {
                var matched = m.group(1);
                return !matched.isBlank() ? matched : null;
            }
        }

        return null;
    }

    public static String readAvailableUntil(Charset charset, InputStream in, long end) throws IOException {
        var out = new ByteArrayOutputStream(1024);
        // Keeps draining until the deadline even after data arrives, stops early only on end of
        // stream, and sleeps 1 ms per pass.
        while (System.currentTimeMillis() < end) {
            int available = in.available();
            if (available > 0) {
                var buf = new byte[available];
                var read = in.read(buf);
                if (read == -1) {
                    break;
                }
                out.write(buf, 0, read);
            }

            ThreadHelper.sleep(1);
        }
        var outString = out.toString(charset);
        TrackEvent.withTrace("Read: " + outString).handle();
        return outString;
    }

    public static Optional<String> readUntilAnyMarker(
            InputStream out, Charset charset, List<String> lineConsume, String errorOutput, long end, boolean stderr)
            throws IOException {
        var buf = new byte[16384];
        // The pushback capacity equals the line buffer, so a partial line of up to 16384 bytes
        // always fits back.
        var pb = new PushbackInputStream(out, buf.length);
        var r = new StringBuilder();
        while (true) {
            var read = readResult(buf, charset, pb, end, stderr);
            if (!read.isComplete()) {
                // No complete line could be read
                return Optional.empty();
            }

            // Skip lines containing the error output marker
            if (errorOutput != null && read.line.contains(errorOutput)) {
                continue;
            }

            // Check for the desired marker
            if (lineConsume.stream().anyMatch(s -> read.line.contains(s))) {
                return Optional.of(r.toString());
            }

            // Collected lines use the ANSI-stripped text, and the marker line itself is left out
            // of the result.
            r.append(read.getOutput()).append("\n");
        }
    }

    public static ReadResult readResult(
            byte[] buf, Charset charset, PushbackInputStream pb, long end, boolean stderr) throws IOException {
        boolean hasSeenNewLine = false;
        int i;
        for (i = 0; System.currentTimeMillis() < end && i < buf.length; ) {
            var read = pb.read(buf, i, Math.min(pb.available(), buf.length - i) > 0 ? 1 : 0);
            if (read == -1) {
                break;
            }

            if (read > 0 && (buf[i] == '\r' || buf[i] == '\n')) {
                hasSeenNewLine = true;
                if (buf[i] == '\r' && pb.available() > 0) {
                    // Read LF
                    var next = pb.read();
                    if (next == '\n') {
                        // Consume LF
                        i++;
                    } else {
                        // Unread otherwise
                        pb.unread(next);
                    }
                }
                break;
            }

            i += read;
        }

        // Unread non-LF terminated data
        if (!hasSeenNewLine) {
            pb.unread(buf, 0, i);
        }

        var line = new String(buf, 0, i, charset);
        line = line.strip();
        var stripped = ansiEscapePattern.matcher(line).replaceAll("");

        // marked is true when escapes were removed. complete means a CR or LF ended the line.
        var r = new ReadResult(stripped, !stripped.equals(line), line, hasSeenNewLine);
        if (!r.isEof()) {
            TrackEvent.withTrace("Read " + (stderr ? "stderr" : "stdout") + ": " + line + (!hasSeenNewLine ? " (no LF)" : ""))
                    .handle();
        }
        return r;
    }

    public static void unreadLine(Charset charset, PushbackInputStream pb, String line) throws IOException {
        // The added LF makes the next readResult return this line as complete. The stream's
        // pushback room must fit the encoded bytes.
        pb.unread((line + "\n").getBytes(charset));
    }

    @Value
    public static class ReadResult {
        String output;
        boolean marked;
        String line;
        boolean complete;

        /**
         * True when nothing was read and no line end was seen, which covers both end of stream and
         * a deadline passing with no data.
         */
        public boolean isEof() {
            return line.isEmpty() && !complete;
        }

        @Override
        public String toString() {
            return "ShellReader.ReadResult(cleanedContent=" + output + ", containsEscapes=" + marked
                    + ", content=" + line + ", hasSeenNewLine=" + complete + ")";
        }
    }
}

/*
 * Reads shell output from raw streams under a wall-clock deadline, in one of three ways: a
 * regex-delimited value, everything that arrives before the deadline, or line by line until a stop
 * line. readUntil drives readLine over one shared buffer and pushback stream. readLine returns a
 * line with escape sequences stripped and records whether a line end was seen.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import lombok.Value;

public final class ShellReader {

    /**
     * Reads one byte at a time and re-decodes the whole buffer after each byte, so start and end
     * act as regex fragments and the lazy group stops at the first end after start. For example
     * "xSabcE" with S and E gives "abc". Returns null at end of stream or for blank content.
     */
    @SneakyThrows
    public static String readBetween(InputStream stream, Charset charset, String start, String end) {
        var b = new ByteArrayOutputStream();
        var p = Pattern.compile(start + "(.*?)" + end);
        while (true) {
            var next = stream.read();
            if (next == -1) {
                return null;
            }

            b.write(next);
            var m = p.matcher(b.toString(charset));
            if (m.find()) {
                var content = m.group(1);
                return content.isBlank() ? null : content;
            }
        }
    }

    /**
     * limit is an absolute deadline in epoch milliseconds. The loop keeps polling until it passes
     * and stops early only at end of stream.
     */
    public static String readAvailable(Charset charset, InputStream in, long limit) throws IOException {
        var out = new ByteArrayOutputStream(1024);

        while (System.currentTimeMillis() < limit) {
            var a = in.available();
            if (a > 0) {
                var buf = new byte[a];
                var read = in.read(buf);
                if (read == -1) {
                    break;
                }
                out.write(buf, 0, read);
            }
            // Sleeps a millisecond on each pass, so polling an idle stream does not spin.
            ThreadHelper.sleep(1);
        }

        var r = out.toString(charset);
        TrackEvent.withTrace("Read: " + r).handle();
        return r;
    }

    public static Optional<String> readUntil(
            InputStream in, Charset charset, List<String> stopLines, String failExit, long limit, boolean stdErr)
            throws IOException {
        // The pushback capacity equals the buffer size, so a full unterminated line can always be
        // unread.
        var buffer = new byte[16384];
        var result = new StringBuilder();
        var in2 = new PushbackInputStream(in, buffer.length);

        while (true) {
            var line = readLine(buffer, charset, in2, limit, stdErr);
            // Without a line end before the deadline, the partial line has been pushed back and
            // nothing is returned.
            if (line.isHasSeenNewLine() == false) {
                return Optional.empty();
            }

            // Lines containing the fail marker are skipped
            boolean returnCode = failExit != null && line.content.contains(failExit);
            if (returnCode) {
                continue;
            }

            // The stop line itself is not added to the result.
            var exit = stopLines.stream().anyMatch(stopLine -> line.content.contains(stopLine));
            if (exit) {
                return Optional.of(result.toString());
            }

            result.append(line.cleanedContent).append("\n");
        }
    }

    /**
     * Returns as soon as a CR or LF is read, the buffer fills, the stream ends or limit passes.
     */
    public static ReadResult readLine(
            byte[] buffer, Charset charset, PushbackInputStream in, long limit, boolean stdErr) throws IOException {
        int read = 0;
        boolean seen = false;
        while (System.currentTimeMillis() < limit) {
            if (read >= buffer.length) {
                break;
            }
            var a = Math.min(in.available(), buffer.length - read);
            // Asks for one byte when data is available and zero otherwise, so the call does not
            // wait for data and the loop polls until the deadline.
            var r = in.read(buffer, read, a > 0 ? 1 : 0);
            if (r == -1) {
                break;
            }

            // The terminator byte is not counted, so it is left out of the line.
            if (r > 0 && Arrays.asList((byte) '\r', (byte) '\n').contains(buffer[read])) {
                seen = true;

                // Read an additional \n after a \r, as in \r\n line endings
                if (buffer[read] == ((byte) '\r') && in.available() > 0) {
                    int c = in.read();
                    if (c == (byte) '\n') {
                        // The CR is counted into the line and later removed by strip, while the LF
                        // is consumed.
                        read++;
                    } else {
                        in.unread(c);
                    }
                }
                break;
            }
            read += r;
        }

        // Push back data if we haven't seen a full line
        if (!seen) {
            // Unread bytes are seen again by the next call, so an incomplete line is not lost.
            in.unread(buffer, 0, read);
        }

        var line = new String(buffer, 0, read, charset).strip();
        var matcher = ansiEscapePattern.matcher(line);
        var cleaned = matcher.replaceAll("");
        // containsEscapes is true when stripping escapes changed the line.
        var result = new ReadResult(cleaned, !cleaned.equals(line), line, seen);
        if (!result.isEmpty()) {
            TrackEvent.withTrace("Read " + (stdErr ? "stderr" : "stdout") + ": " + line + (!seen ? " (no LF)" : ""))
                    .handle();
        }
        return result;
    }

    @Value
    public static class ReadResult {
        /**
         * A blank line ended by a newline is not empty; only a read that got no content and saw no
         * line end counts as empty.
         */
        public boolean isEmpty() {
            return content.isEmpty() && !hasSeenNewLine;
        }

        String cleanedContent;
        boolean containsEscapes;
        String content;
        boolean hasSeenNewLine;
    }

    /**
     * Matches ESC followed by one byte in @ to _, or ESC [ followed by parameter, intermediate and
     * final bytes.
     */
    private static final Pattern ansiEscapePattern = Pattern.compile("\\x1B(?:[@-Z\\\\-_]|\\[[0-?]*[ -/]*[@-~])");
}

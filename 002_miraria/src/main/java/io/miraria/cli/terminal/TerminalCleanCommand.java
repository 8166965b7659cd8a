/*
 * Copies standard input to standard output byte by byte, removing terminal escape sequences and
 * turning CRLF into LF. runCommand is overridden to run only this filter and return 0, and execute
 * does nothing.
 */
package io.miraria.cli.terminal;

import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import picocli.CommandLine;

@CommandLine.Command(name = "terminal-clean", description = "Terminal escape cleaner", sortOptions = false, hidden = true)
public class TerminalCleanCommand extends BaseCommand {

    private static final int EOF = -1;

    /**
     * Works until EOF. Bytes consumed inside an escape branch are never written, and that includes
     * the byte that ends the sequence.
     */
    private static void format(InputStream inputStream, OutputStream outputStream) throws IOException {
        int current;
        do {
            current = inputStream.read();
            // A CR is dropped only when an LF follows it directly, so "\r\r\n" comes out as "\r\n"
            // and a CR before any other byte is kept.
            while (current == '\r') {
                current = inputStream.read();
                if (current != '\n') {
                    outputStream.write('\r');
                }
            }

            if (current == '\033') {
                current = inputStream.read();
                // CSI escape sequence
                if (current == '[') {
                    // Skips parameter bytes (digits, ';' and '?'). The final byte, such as 'm' in
                    // ESC[1;32m, is discarded as well, because the outer loop reads a fresh byte
                    // next.
                    while ((current = inputStream.read()) == ';'
                            || (current >= '0' && current <= '9')
                            || (current == '?')) {}
                } else if (current == ']' && (current = inputStream.read()) >= 0 && current <= '9') {
                    // OSC sequence, terminated by BEL or by ESC and one more character
                    do {
                        // The OSC branch is entered only when the byte after ']' is at most '9'.
                        // Its body, up to BEL or ESC, is discarded, and so is any byte after ESC
                        // other than '[', ']', '%', '(' or ')'.
                        current = inputStream.read();
                        if (current == EOF) {
                            break;
                        }

                        if (current == 7) {
                            break;
                        }
                    } while (current != '\033');

                    // When the OSC ends with ESC, the byte after that ESC is consumed and dropped
                    // as well.
                    if (current == '\033') {
                        current = inputStream.read();
                    }
                } else if (current == '%' || current == '(' || current == ')') {
                    // Swallow escape sequence for a single character
                    current = inputStream.read();
                }
            } else if (current != EOF) {
                outputStream.write(current);
            }
        } while (current != EOF);
    }

    @Override
    protected int runCommand() throws Exception {
        format(System.in, System.out);
        return 0;
    }

    @Override
    protected boolean startDaemonIfNeeded() {
        return false;
    }

    @Override
    protected void execute(DaemonConnection con) {}
}

/*
 * Streams parsed file entries from a command's stdout while the command is still producing them. A
 * background task skips the header lines, parses each line, and hands the results to the consumer
 * one at a time. Two semaphores coordinate this: consumed allows one pending entry and dataReady
 * signals it. A null current value seen after dataReady marks the end. The lock semaphore keeps
 * reading and closing from using the reader at the same time.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.process.CommandControl;
import io.miraria.app.util.ThreadHelper;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

public final class FileEntryIterator implements Closeable, Iterator {

    private final CommandControl control;
    private final BufferedReader reader;
    private final Semaphore dataReady = new Semaphore(0);
    /**
     * Starts with one permit, so the producer can publish the first entry without waiting.
     */
    private final Semaphore consumed = new Semaphore(1);
    private final Semaphore lock = new Semaphore(1);
    private boolean finished;
    private FileEntry current;

    public FileEntryIterator(
            CommandControl command, Function<String, FileEntry> lineParser, int skipLines) throws Exception {
        this.control = command;
        this.reader = new BufferedReader(new InputStreamReader(command.startExternalStdout(), control.getCharset()));
        ThreadHelper.runFailableAsync(() -> {
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }

            try {
                while (true) {
                    lock.acquire();
                    // close sets finished while holding the same lock, so after close the loop
                    // stops before the next read.
                    if (finished) {
                        lock.release();
                        return;
                    }

                    String line;
                    try {
                        line = reader.readLine();
                    } finally {
                        lock.release();
                    }
                    if (line == null) {
                        // At end of stream the task waits until the last entry has been taken,
                        // then clears current. The finally block releases dataReady, so hasNext
                        // then sees null and returns false.
                        consumed.acquire();
                        this.current = null;
                        return;
                    }

                    var result = lineParser.apply(line);
                    // Lines that the parser maps to null are skipped and never published.
                    if (result == null) {
                        continue;
                    }

                    consumed.acquire();
                    this.current = result;
                    this.dataReady.release();
                }
            } catch (InterruptedException ignored) {

            } catch (Exception e) {
                // On a read or parse failure, the task waits for the pending entry to be taken and
                // clears current. It then drains the remaining output and rethrows the error to
                // the async runner.
                consumed.acquire();
                current = null;
                reader.transferTo(Writer.nullWriter());
                throw e;
            } finally {
                this.finished = true;
                dataReady.release();
            }
        });
    }

    @SneakyThrows
    @Override
    public boolean hasNext() {
        // hasNext takes the dataReady permit and hands it straight back. It blocks until an entry
        // or the end is published but leaves the entry for nextEntry.
        dataReady.acquire();
        var r = current != null;
        dataReady.release();
        return r;
    }

    @SneakyThrows
    public FileEntry nextEntry() {
        // nextEntry keeps the dataReady permit and releases consumed, which lets the producer
        // publish the next entry. Once the end is published, it returns null.
        dataReady.acquire();
        var entry = current;
        consumed.release();
        return entry;
    }

    @SneakyThrows
    @Override
    public void close() {
        lock.acquire();
        // The rest of stdout is drained only while the task has not finished and the command is
        // still running. The reader is then closed and finished is set, all under the lock.
        if (!finished && control.isRunning(true)) {
            reader.transferTo(Writer.nullWriter());
        }
        reader.close();
        finished = true;
        lock.release();
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}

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

/**
 * Parses a command's stdout into file entries on a background thread. Entries are handed to the
 * consumer one at a time: the reader waits on entryTaken before storing, and the consumer waits on
 * entryReady.
 */
public final class FileEntryLineIterator implements Closeable, AutoCloseable, Iterator<FileEntry> {

    private final CommandControl control;
    private final BufferedReader reader;
    /**
     * Tracks whether a file entry can be read
     */
    private final Semaphore entryReady = new Semaphore(0);

    /**
     * Tracks whether the current entry has been taken, so a new one can be stored
     */
    private final Semaphore entryTaken = new Semaphore(1);

    /**
     * Tracks whether the reader is in use
     */
    private final Semaphore readerLock = new Semaphore(1);

    private boolean finished;
    private FileEntry currentEntry;

    /**
     * The first skipLines lines are discarded. Lines that nextEntryLine maps to null are ignored.
     */
    public FileEntryLineIterator(CommandControl control, Function<String, FileEntry> nextEntryLine, int skipLines)
            throws Exception {
        this.control = control;
        this.reader = new BufferedReader(new InputStreamReader(control.startExternalStdout(), control.getCharset()));
        ThreadHelper.runFailableAsync(() -> {
            // Skip lines
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }

            try {
                while (true) {
                    // The lock is held only around a single readLine, so close() can wait until no
                    // read is in progress.
                    readerLock.acquire();
                    if (finished) {
                        readerLock.release();
                        break;
                    }

                    String line;
                    try {
                        line = reader.readLine();
                    } finally {
                        readerLock.release();
                    }
                    // End of stream. Once the last entry has been taken, a null entry tells
                    // hasNext that iteration is over.
                    if (line == null) {
                        // Wait for read so we don't overwrite any entry
                        entryTaken.acquire();
                        currentEntry = null;
                        break;
                    }

                    var nextEntry = nextEntryLine.apply(line);
                    if (nextEntry == null) {
                        continue;
                    }

                    // Wait for read so we don't overwrite any entry
                    entryTaken.acquire();
                    currentEntry = nextEntry;
                    entryReady.release();
                }
            } catch (InterruptedException ignored) {
            } catch (Exception ex) {
                // After the last entry is taken, the rest of the output is drained so the process
                // cannot block on a full pipe. The error is then rethrown.
                entryTaken.acquire();
                currentEntry = null;
                reader.transferTo(Writer.nullWriter());
                throw ex;
            } finally {
                // Releasing entryReady here wakes a consumer blocked in hasNext, which then sees
                // the null entry.
                finished = true;
                entryReady.release();
            }
        });
    }

    @SneakyThrows
    @Override
    public boolean hasNext() {
        // The permit is put back, so repeated hasNext calls do not consume the entry. Only
        // nextEntry does.
        entryReady.acquire();
        var flag = currentEntry != null;
        entryReady.release();
        return flag;
    }

    @SneakyThrows
    public FileEntry nextEntry() {
        // Blocks until an entry is ready even without a prior hasNext. Releasing entryTaken lets
        // the reader store the next entry.
        entryReady.acquire();
        var value = currentEntry;
        entryTaken.release();
        return value;
    }

    @Override
    @SneakyThrows
    public void close() {
        // Wait until the reader thread is not reading
        readerLock.acquire();
        if (!finished && control.isRunning(true)) {
            // Make sure that we read the full stream to not get stuck
            reader.transferTo(Writer.nullWriter());
        }
        reader.close();
        // Setting finished makes the reader thread stop at its next loop check.
        finished = true;
        readerLock.release();
    }

    @Override
    public FileEntry next() {
        return nextEntry();
    }
}

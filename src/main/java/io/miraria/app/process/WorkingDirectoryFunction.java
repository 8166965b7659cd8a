/*
 * Holds an optional function from a shell to a directory, plus a flag that tells a fixed path from
 * a computed one. Only fixed with a non-null path sets the flag; of never sets it, even for a
 * function that returns a constant.
 */
package io.miraria.app.process;

import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * The directory a shell or terminal starts in: none, a fixed one, or one computed from the shell.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class WorkingDirectoryFunction {

    private static final WorkingDirectoryFunction NONE = new WorkingDirectoryFunction(false, null);

    private final boolean fixed;
    private final FailableFunction<ShellControl, FilePath, Exception> function;

    public static WorkingDirectoryFunction none() {
        return NONE;
    }

    public static WorkingDirectoryFunction fixed(FilePath directory) {
        if (directory == null) {
            return NONE;
        }

        return new WorkingDirectoryFunction(true, shellControl -> directory);
    }

    public static WorkingDirectoryFunction of(FailableFunction<ShellControl, FilePath, Exception> function) {
        return new WorkingDirectoryFunction(false, function);
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSpecified() {
        return function != null;
    }

    /**
     * SneakyThrows lets apply rethrow the function's checked exception without declaring it, so
     * callers can receive an Exception their signatures do not show.
     */
    @SneakyThrows
    public FilePath apply(ShellControl shellControl) {
        // With no function, as from none(), the result is null and the shell is not used.
        if (function == null) {
            return null;
        }

        return function.apply(shellControl);
    }
}

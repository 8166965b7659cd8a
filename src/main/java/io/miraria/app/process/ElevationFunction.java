/*
 * Decides, per shell session, whether a command should run elevated and with which prefix. The
 * factories either give a fixed answer, delegate to a function, or wrap another elevation
 * function. The wrappers skip elevation for Windows and root sessions, or hand the answer to the
 * session's view for caching. Wrappers pass getPrefix and isSpecified straight through and change
 * only apply.
 */
package io.miraria.app.process;

import io.miraria.core.FailableFunction;
import io.miraria.core.OsType;

public interface ElevationFunction {

    static ElevationFunction none() {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return null;
            }

            @Override
            public boolean isSpecified() {
                return false;
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                return false;
            }
        };
    }

    static ElevationFunction elevated(String prefix) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl shellControl) {
                return true;
            }
        };
    }

    /**
     * apply runs the given function on every call with nothing cached; wrap the result in cached
     * to reuse the answer.
     */
    static ElevationFunction of(String prefix, FailableFunction<ShellControl, Boolean, Exception> function) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl shellControl) throws Exception {
                return function.apply(shellControl);
            }
        };
    }

    static ElevationFunction ifNotRoot(ElevationFunction function) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return function.getPrefix();
            }

            @Override
            public boolean isSpecified() {
                return function.isSpecified();
            }

            @Override
            public boolean apply(ShellControl shellControl) throws Exception {
                // This wrapper never elevates a Windows session, whatever the wrapped function
                // would say.
                if (shellControl.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // A session already running as root needs no elevation, so the wrapped function is
                // not asked.
                if (shellControl.view().isRoot()) {
                    return false;
                }

                return function.apply(shellControl);
            }
        };
    }

    static ElevationFunction cached(String key, ElevationFunction function) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return function.getPrefix();
            }

            @Override
            public boolean isSpecified() {
                return function.isSpecified();
            }

            @Override
            public boolean apply(ShellControl shellControl) throws Exception {
                // The session's view gets the key together with a supplier that runs the wrapped
                // function, which lets it reuse an answer stored under that key.
                return shellControl.view().getCachedPredicate(key, () -> function.apply(shellControl));
            }
        };
    }

    String getPrefix();

    /**
     * False only for none(); the other factories report true, and the wrappers report what they
     * wrap.
     */
    boolean isSpecified();

    boolean apply(ShellControl shellControl) throws Exception;
}

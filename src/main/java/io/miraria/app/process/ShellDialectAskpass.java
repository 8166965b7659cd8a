/*
 * Per-dialect pieces of elevation through an askpass helper: content for a helper that passes a
 * prompt through stderr, or content built from a fixed list of values, and wrappers that turn a
 * command into an elevated one for dumb and terminal sessions.
 */
package io.miraria.app.process;

import java.util.List;
import java.util.UUID;

public interface ShellDialectAskpass {

    String prepareStderrPassthroughContent(UUID requestId, String prompt);

    String prepareFixedContent(ShellControl shellControl, String file, List<String> values) throws Exception;

    String elevateDumbCommand(
            ShellControl shellControl,
            UUID requestId,
            ElevationHandler handler,
            CountDown countDown,
            String message,
            String prefix,
            CommandConfiguration command)
            throws Exception;

    String elevateTerminalCommandWithPreparedAskpass(
            ShellControl shellControl, ElevationHandler handler, String command, String prefix, String user)
            throws Exception;
}

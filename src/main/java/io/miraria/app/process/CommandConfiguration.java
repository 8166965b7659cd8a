/*
 * Pairs a command's raw text with its full form for a given shell.
 */
package io.miraria.app.process;

public interface CommandConfiguration {

    String rawCommand();

    String fullCommand(ShellControl shellControl);

    CommandConfiguration withRawCommand(String rawCommand);
}

/*
 * Terminal init script settings. The command function defaults to none, and ofName gives a named
 * config that clears the screen.
 */
package io.miraria.app.process;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class TerminalInitScriptConfig {

    String displayName;
    boolean clearScreen;

    @Builder.Default
    TerminalInitFunction terminalSpecificCommands = TerminalInitFunction.none();

    public static TerminalInitScriptConfig ofName(String name) {
        return TerminalInitScriptConfig.builder().displayName(name).clearScreen(true).build();
    }
}

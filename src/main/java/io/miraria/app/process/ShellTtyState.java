/*
 * How a shell's streams behave. With no tty, stderr stays separate. With merged stderr, both
 * outputs share one stream. An allocated pty keeps no separate streams, does not preserve output,
 * and echoes all input.
 */
package io.miraria.app.process;

import lombok.Getter;

@Getter
public enum ShellTtyState {
    NONE(true, true, false),
    MERGED_STDERR(false, true, false),
    PTY_ALLOCATED(false, false, true);

    private final boolean hasSeparateStreams;
    private final boolean preservesOutput;
    private final boolean echoesAllInput;

    ShellTtyState(boolean hasSeparateStreams, boolean preservesOutput, boolean echoesAllInput) {
        this.hasSeparateStreams = hasSeparateStreams;
        this.preservesOutput = preservesOutput;
        this.echoesAllInput = echoesAllInput;
    }
}

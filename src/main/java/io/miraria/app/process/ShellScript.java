package io.miraria.app.process;

import lombok.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The text of a script, one or more commands in the dialect of the shell that runs it.
 */
@Value
public class ShellScript {

    @JsonValue
    String value;

    @JsonCreator
    public ShellScript(String value) {
        this.value = value;
    }

    public static ShellScript lines(String... lines) {
        return new ShellScript(String.join("\n", lines));
    }

    @Override
    public String toString() {
        return value;
    }
}

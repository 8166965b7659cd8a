/*
 * Line separators, each holding the exact characters it writes.
 */
package io.miraria.app.process;

import lombok.Getter;

@Getter
public enum NewLine {
    LF("\n"),
    CRLF("\r\n");

    private final String newLineString;

    NewLine(String newLineString) {
        this.newLineString = newLineString;
    }
}

/*
 * Immutable port entry with an expose flag and a comment. Lombok generates accessors and equality.
 */
package io.miraria.ext.proc.webtop;

import lombok.Value;

@Value
public class WebtopPort {
    int port;
    boolean expose;
    String comment;
}

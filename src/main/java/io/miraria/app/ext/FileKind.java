/*
 * Classifies a listed entry as a file, a directory, a link or anything else.
 */
package io.miraria.app.ext;

public enum FileKind {
    FILE,
    DIRECTORY,
    LINK,
    OTHER
}

/*
 * Declares an empty final class with no members or behavior in this package.
 */
package io.miraria.ext.proc.docker;

public final class DockerPackageMarker {}

/*
 * Declares an empty final class with no members.
 */
package io.miraria.ext.proc.docker;

public final class DockerUtils {}

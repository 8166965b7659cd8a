package io.miraria.app.secret;

/**
 * A secret of the vault that several principals (vault users) can open.
 */
public final class MultiPrincipalSecret {}

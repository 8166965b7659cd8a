/*
 * Supplies a shell control on demand; creating it may throw.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

@FunctionalInterface
public interface ShellControlFunction {

    ShellControl control() throws Exception;
}

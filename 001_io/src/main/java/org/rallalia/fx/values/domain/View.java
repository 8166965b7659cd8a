/*
 * Memberless marker interface that the stepper, normalized and continuous views extend.
 */
package org.rallalia.fx.values.domain;

public interface View<T> {
}

package org.rallalia.fx.values.model;

/**
 * Maintains a typed value which normally has a domain like {@link org.rallalia.fx.values.domain.Domain#of(Object[]) Domain.of()}.
 *
 * @param <T> the type of value inside the domain.
 */
public interface ValueModel<T> extends ConstrainedModel<T, T> {

}

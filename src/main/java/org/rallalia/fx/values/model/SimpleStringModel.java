package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * String model that inherits all its behaviour from SimpleObjectModel and only adds the
 * StringModel type.
 */
final class SimpleStringModel extends SimpleObjectModel<String> implements StringModel {

    SimpleStringModel(String initialValue, Domain<String> domain) {
        super(initialValue, domain);
    }
}

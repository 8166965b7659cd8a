/*
 * Hook that may rewrite a secret prompt before it is shown.
 */
package io.miraria.app.secret;

import java.util.Optional;

public interface SecretQueryFormatter {

    Optional<String> format(String prompt);
}

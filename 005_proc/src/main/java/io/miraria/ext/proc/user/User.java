/*
 * Serializable vault user with a fixed name and an authentication method that can be replaced
 * after construction.
 */
package io.miraria.ext.proc.user;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class User {

    String name;

    @NonFinal
    @Setter
    UserAuthMethod authMethod;
}

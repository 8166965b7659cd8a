/*
 * Immutable release version and link, built by Jackson through its Lombok builder.
 */
package io.miraria.app.update;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class AvailableRelease {

    String version;
    String releaseUrl;
}

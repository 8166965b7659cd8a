package io.miraria.app.comp.base;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Value;

/**
 * Describes how a chosen local file is copied into the data directory so that it is kept together with the
 * connections that use it.
 */
@Value(staticConstructor = "of")
public class ContextualFileReferenceSync {

    Path targetLocation;
    Function<Path, String> targetFileName;
    Supplier<?> scope;

    public Path getTarget(Path source) {
        return targetLocation.resolve(targetFileName.apply(source));
    }
}

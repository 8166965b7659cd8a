/*
 * Resolves a resource below a module's resources folder to a Path and hands it to a consumer,
 * whether the classes come from directories or from a jar.
 */
package io.miraria.app.core;

import io.miraria.core.FailableConsumer;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

/**
 * Gives access to the resource files of a module, found below {@code <module path>/resources/}.
 */
public final class AppResources {

    private AppResources() {}

    public static void with(String module, String file, FailableConsumer<Path, Exception> consumer) {
        try {
            // Module io.miraria.app with file a.txt gives /io/miraria/app/resources/a.txt.
            var name = "/" + module.replace('.', '/') + "/resources/" + file;
            var url = AppResources.class.getResource(name);
            if (url == null) {
                throw new IllegalArgumentException("Resource " + file + " of module " + module + " not found");
            }

            var uri = url.toURI();
            // Outside a jar the URI is a file URI that Path.of accepts directly.
            if (!"jar".equals(uri.getScheme())) {
                consumer.accept(Path.of(uri));
                return;
            }

            try {
                var fs = FileSystems.getFileSystem(uri);
                consumer.accept(fs.provider().getPath(uri));
            } catch (FileSystemNotFoundException ex) {
                // When no file system for the jar is open yet, one is opened on the URI part
                // before "!" and closed once the consumer returns, so the Path is only usable
                // inside the consumer.
                try (var fs = FileSystems.newFileSystem(URI.create(uri.toString().split("!")[0]), Map.of())) {
                    consumer.accept(fs.getPath(name));
                }
            }
        } catch (RuntimeException ex) {
            // Runtime exceptions, including the not-found one, pass unchanged; checked ones are
            // wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

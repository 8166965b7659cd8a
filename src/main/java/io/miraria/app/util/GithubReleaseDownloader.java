/*
 * Downloads an asset from a repository's latest GitHub release into a temporary folder, and pulls
 * single files out of gzip-compressed tar archives. getDownloadTempFile asks the releases API for
 * the latest release, saves the first asset whose name passes the filter and returns its path,
 * which extractTarEntry can then read. The tar reader walks 512-byte headers by hand, follows GNU
 * long-name entries and copies out the first regular file whose name matches.
 */
package io.miraria.app.util;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.core.JacksonMapper;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class GithubReleaseDownloader {

    private static final int TAR_BLOCK = 512;

    private GithubReleaseDownloader() {}

    public static Path getDownloadTempFile(String repository, String fileName, Predicate<String> assetFilter)
            throws Exception {
        var client = HttpHelper.client();
        var releaseResponse = client.send(
                HttpRequest.newBuilder()
                        .uri(URI.create("https://api.github.com/repos/" + repository + "/releases/latest"))
                        .header("Accept", "application/vnd.github+json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        // A failed API call stops here, with the status and response text, before any JSON is
        // parsed.
        HttpHelper.checkOrThrow(releaseResponse);

        var tree = JacksonMapper.getDefault().readTree(releaseResponse.body());
        String url = null;
        // Assets are checked in the order the API lists them, and the first match wins; fileName
        // only names the saved file and appears in the error message.
        for (var asset : tree.path("assets")) {
            var name = asset.path("name").asText();
            if (assetFilter.test(name)) {
                url = asset.path("browser_download_url").asText(null);
                break;
            }
        }

        if (url == null) {
            throw new IOException("No release asset matching " + fileName + " found in the latest release of " + repository);
        }

        var dir = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-download");
        Files.createDirectories(dir);
        var target = dir.resolve(fileName);
        // The body is written to a .part file and moved to target only after the status check, so
        // a failed response does not replace an existing target.
        var download = client.send(
                HttpRequest.newBuilder().uri(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofFile(
                        dir.resolve(fileName + ".part")));
        HttpHelper.checkOrThrow(download);
        Files.move(download.body(), target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    public static void extractTarEntry(Path archive, String entryName, Path target) throws IOException {
        try (var in = new BufferedInputStream(new GZIPInputStream(Files.newInputStream(archive)))) {
            var header = new byte[TAR_BLOCK];
            String longName = null;
            while (true) {
                if (!readFully(in, header)) {
                    break;
                }

                // An all-zero header marks the end of the archive.
                if (isZeroBlock(header)) {
                    break;
                }

                var name = longName != null ? longName : headerName(header);
                longName = null;
                var type = header[156];
                // The size is octal in bytes 124 to 135, and entry data is padded to whole blocks,
                // so a size of 1000 gives padded 1024.
                var size = parseOctal(header, 124, 12);
                var padded = (size + TAR_BLOCK - 1) / TAR_BLOCK * TAR_BLOCK;

                // GNU long names precede the entry they belong to
                if (type == 'L') {
                    var data = in.readNBytes((int) size);
                    skip(in, padded - size);
                    longName = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    continue;
                }

                // Type '0' and NUL both mean a regular file; directories, links and all other
                // types are skipped.
                var isFile = type == '0' || type == 0;
                if (isFile && matches(name, entryName)) {
                    if (target.getParent() != null) {
                        Files.createDirectories(target.getParent());
                    }
                    // FixedSizeInputStream ends the copy at the entry's size, so the headers that
                    // follow are not copied into target.
                    Files.copy(new FixedSizeInputStream(in, size), target, StandardCopyOption.REPLACE_EXISTING);
                    // Marks the extracted file executable for all users.
                    target.toFile().setExecutable(true, false);
                    return;
                }

                skip(in, padded);
            }
        }

        throw new IOException("Entry " + entryName + " not found in archive " + archive);
    }

    private static boolean matches(String name, String entryName) {
        // Example: with entryName tool, the entries ./bin/tool and tool match, but bin/mytool does
        // not.
        var normalized = name.startsWith("./") ? name.substring(2) : name;
        return normalized.equals(entryName) || normalized.endsWith("/" + entryName);
    }

    private static String headerName(byte[] header) {
        var name = cString(header, 0, 100);
        var prefix = cString(header, 345, 155);
        var ustar = cString(header, 257, 6).startsWith("ustar");
        // In ustar headers, a non-empty prefix field (bytes 345 to 499) is joined in front of the
        // name with a slash.
        return ustar && !prefix.isEmpty() ? prefix + "/" + name : name;
    }

    private static String cString(byte[] b, int off, int len) {
        var end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    private static long parseOctal(byte[] b, int off, int len) {
        long result = 0;
        for (var i = off; i < off + len; i++) {
            var c = b[i];
            // Leading spaces and NULs are skipped, and the first one after a non-zero value ends
            // the field, so 00000001750 followed by NUL parses to 1000.
            if (c == 0 || c == ' ') {
                if (result != 0) {
                    break;
                }
                continue;
            }
            result = result * 8 + (c - '0');
        }
        return result;
    }

    private static boolean isZeroBlock(byte[] b) {
        for (var x : b) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        var read = in.readNBytes(b, 0, b.length);
        // Zero bytes means the stream ended on a block boundary; a partial block means the archive
        // was cut off.
        if (read == 0) {
            return false;
        }
        if (read < b.length) {
            throw new EOFException("Truncated tar archive");
        }
        return true;
    }

    private static void skip(InputStream in, long n) throws IOException {
        in.skipNBytes(n);
    }
}

/*
 * Builds a single-platform OCI image-layout tar archive of the webtop image by pulling it from the
 * GitHub container registry. A pull-scoped token is fetched first and sent as a bearer header on
 * every later request. The multi-platform index is narrowed to the one manifest that matches the
 * shell's recognized architecture. That manifest, its config and each of its layers are then saved
 * as blobs named by their digest hex. The staging directory is packed with the local tar command
 * and deleted, leaving only the archive beside it.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.AppLocalTemp;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.HttpHelper;
import io.miraria.core.JacksonMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public final class WebtopImageExporter {

    // Downloads the image for the shell's architecture as an OCI layout and packs it into a tar archive
    public static Path exportWebtopImage(ShellControl sc, String version) throws Exception {
        // The staging directory is emptied or created first, so leftovers from an earlier export
        // cannot end up in the archive.
        var dir = AppLocalTemp.getLocalTempDataDirectory("miraria-webtop");
        if (Files.exists(dir)) {
            FileUtils.cleanDirectory(dir.toFile());
        } else {
            Files.createDirectories(dir);
        }

        // The OCI layout keeps blobs under blobs/<algorithm>/<hex>. Only a sha256 directory is
        // created, and blobName drops the algorithm part of each digest to match it.
        var blobsDir = dir.resolve("blobs", "sha256");
        Files.createDirectories(blobsDir);

        // This marker file declares the layout version, which is needed for the directory to be
        // read as an OCI image layout.
        Files.writeString(dir.resolve("oci-layout"), "{\"imageLayoutVersion\":\"1.0.0\"}");

        var client = HttpHelper.client();
        // The token request sends no credentials. Its scope names the same repository path that
        // the manifest and blob URLs below use.
        var renewTokenUri = URI.create(
                "https://ghcr.io/token?service=ghcr.io&scope=repository:miraria-io/miraria-webtop:pull");
        var tokenResponse = client.send(
                HttpRequest.newBuilder()
                        .GET()
                        .uri(renewTokenUri)
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        HttpHelper.checkOrThrow(tokenResponse);
        var tree = JacksonMapper.getDefault().readTree(tokenResponse.body());
        // required throws if the response has no token field, so a malformed reply fails here
        // instead of producing a useless bearer header.
        var token = tree.required("token").textValue();
        client = HttpHelper.client();
        // The image is looked up by version tag with the OCI index media type, so the response
        // lists one manifest per platform.
        var indexResponse = client.send(
                HttpRequest.newBuilder()
                        .uri(URI.create("https://ghcr.io/v2/miraria-io/miraria-webtop/manifests/" + version))
                        .header("Authorization", "Bearer " + token)
                        .header("Accept", "application/vnd.oci.image.index.v1+json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        HttpHelper.checkOrThrow(indexResponse);
        var indexTree = JacksonMapper.getDefault().readTree(indexResponse.body());

        String manifest = null;
        JsonNode manifestNode = null;
        // The first matching entry wins. The registry names x86 hosts amd64 while the shell
        // reports x86_64, so the two are mapped; arm64 is the same on both sides. Any other
        // architecture matches nothing.
        for (JsonNode ref: indexTree.required("manifests")) {
            var arch = ref.required("platform").required("architecture").textValue();
            if ((arch.equals("amd64") && sc.view().getRecognizedArch().equals("x86_64")) ||
                    (arch.equals("arm64") && sc.view().getRecognizedArch().equals("arm64"))) {
                manifest = ref.required("digest").textValue();
                manifestNode = ref;
                break;
            }
        }

        ((ArrayNode) indexTree.required("manifests")).removeAll().add(manifestNode);
        Files.writeString(dir.resolve("index.json"), indexTree.toPrettyString());

        if (manifest == null) {
            throw new IllegalArgumentException("No compatible image manifest of miraria-webtop:" + version + " found for arch " + sc.view().getRecognizedArch());
        }

        var manifestResponse = client.send(
                HttpRequest.newBuilder()
                        .uri(URI.create("https://ghcr.io/v2/miraria-io/miraria-webtop/manifests/" + manifest))
                        .header("Authorization", "Bearer " + token)
                        .header("Accept", "application/vnd.oci.image.manifest.v1+json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        HttpHelper.checkOrThrow(manifestResponse);
        var manifestTree = JacksonMapper.getDefault().readTree(manifestResponse.body());
        // The manifest body is stored exactly as received rather than re-serialized from the tree,
        // because its file name is its digest and reformatting would change the bytes.
        Files.writeString(blobsDir.resolve(blobName(manifest)), manifestResponse.body());

        var configDigest = manifestTree.required("config").required("digest").textValue();
        var configResponse = client.send(
                HttpRequest.newBuilder()
                        .uri(URI.create("https://ghcr.io/v2/miraria-io/miraria-webtop/blobs/" + configDigest))
                        .header("Authorization", "Bearer " + token)
                        .header("Accept", "application/vnd.oci.image.config.v1+json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        HttpHelper.checkOrThrow(configResponse);
        Files.writeString(blobsDir.resolve(blobName(configDigest)), configResponse.body());

        // Layers are streamed straight to disk instead of being read into strings, since they are
        // binary and can be large.
        for (JsonNode ref : manifestTree.required("layers")) {
            var layerDigest = ref.required("digest").textValue();
            var mediaType = ref.required("mediaType").textValue();
            var blobResponse = client.send(
                    HttpRequest.newBuilder()
                            .uri(URI.create("https://ghcr.io/v2/miraria-io/miraria-webtop/blobs/" + layerDigest))
                            .header("Authorization", "Bearer " + token)
                            .header("Accept", mediaType)
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is opened in try-with-resources before the status check, so it is
            // closed even when checkOrThrow throws.
            try (var in = blobResponse.body()) {
                HttpHelper.checkOrThrow(blobResponse);
                try (var out = Files.newOutputStream(blobsDir.resolve(blobName(layerDigest)))) {
                    in.transferTo(out);
                }
            }
        }

        // The archive is placed beside the staging directory, not inside it, so it cannot include
        // itself and it survives the directory's deletion.
        var tempImage = dir.resolveSibling("miraria-webtop.tar");
        // With -C, the entries are stored relative to the staging directory. For example,
        // blobs/sha256/<hex>, index.json and oci-layout all sit at the archive root, as the layout
        // expects.
        LocalShell.getShell().command(CommandBuilder.of()
                .add("tar", "cf")
                .addFile(tempImage)
                .add("-C")
                .addFile(dir)
                .add("blobs", "index.json", "oci-layout")
        ).execute();
        FileUtils.deleteDirectory(dir.toFile());
        return tempImage;
    }

    // Strips the algorithm prefix of a digest, e.g. "sha256:"
    private static String blobName(String digest) {
        // For example, "sha256:abc" splits into ["sha256", "abc"] and returns "abc". A digest
        // without a colon is returned unchanged.
        var a = digest.split(":");
        return a.length > 1 ? a[1] : digest;
    }
}

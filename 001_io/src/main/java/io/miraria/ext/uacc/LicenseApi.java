/*
 * Sends license requests to the licensing service and wraps each successful reply.
 * validateLicenseKey builds a small JSON body from the key and calls post. post sends it as a JSON
 * request with a five-second timeout and reads the server's Date header. It then either throws on
 * an error status or returns the body together with that date.
 */
package io.miraria.ext.uacc;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.HttpHelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import lombok.Value;

public final class LicenseApi {

    public static final String BASE_URL = "https://api.licensing.example";

    /**
     * Returns the failure rather than throwing it, so a null result means the service accepted the
     * request.
     */
    public static Exception validateLicenseKey(String key) {
        try {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled again.
            var escapedKey = key != null ? key.replace("\\", "\\\\").replace("\"", "\\\"") : null;
            LicenseApi.post(BASE_URL + "/license/validate", "{ \"licenseKey\": \"" + escapedKey + "\" }");
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    public static LicenseApiResponse post(String url, String content) throws IOException, InterruptedException {
        var resp = HttpHelper.client()
                .send(
                        HttpRequest.newBuilder()
                                .uri(URI.create(url))
                                .POST(HttpRequest.BodyPublishers.ofString(content))
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .timeout(Duration.ofSeconds(5))
                                .build(),
                        HttpResponse.BodyHandlers.ofString());

        // The Date header is optional, so a missing header leaves the response date null.
        var date = resp.headers().firstValue("Date");

        Instant parsedDate = null;
        try {
            // The header is parsed in the HTTP date form, for example "Sun, 06 Nov 1994 08:49:37
            // GMT", and a malformed value is reported through ErrorEventFactory without failing
            // the request.
            parsedDate = date.isPresent()
                    ? new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                            .parse(date.get())
                            .toInstant()
                    : null;
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }

        // Any status from 300 up, including redirects, counts as a failure; with an empty body the
        // message is built from the code, so a bare 404 becomes "Http 404".
        if (resp.statusCode() >= 300) {
            var err = resp.body().isEmpty() ? "Http " + resp.statusCode() : resp.body();
            throw new IOException(err);
        } else {
            return new LicenseApiResponse(resp.body(), parsedDate);
        }
    }

    @Value
    public static class LicenseApiResponse {

        String body;

        Instant date;

        @Override
        public String toString() {
            return "LicenseApiHelper.Result(body=" + body + ", date=" + date + ")";
        }
    }
}

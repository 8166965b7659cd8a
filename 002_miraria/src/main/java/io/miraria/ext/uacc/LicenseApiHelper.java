/*
 * Sends JSON POST requests to the license service and returns the response body together with the
 * server's Date header as an Instant. validateLicense builds the request body from a key and turns
 * any failure into a return value, so callers test for null instead of catching. postRequest does
 * the network call, parses the date, and hands the response to HttpHelper.checkOrThrow only after
 * the date has been read.
 */
package io.miraria.ext.uacc;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.HttpHelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;

import lombok.Value;

public final class LicenseApiHelper {
    public static final String API_URL = "https://api.acme.example";

    public static Exception validateLicense(String licenseKey) {
        try {
            // Escape the key so it cannot break out of the JSON string
            var escapedKey = String.valueOf(licenseKey).replace("\\", "\\\\").replace("\"", "\\\"");
            // The returned Result is dropped, so only whether the call threw matters. For example,
            // the key a"b is sent as a\"b inside the JSON string.
            postRequest(API_URL + "/license/validate", "{ \"licenseKey\": \"" + escapedKey + "\" }");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public static Result postRequest(String url, String json) throws IOException, InterruptedException {
        var response = HttpHelper.client()
                .send(
                        HttpRequest.newBuilder()
                                .uri(URI.create(url))
                                .POST(HttpRequest.BodyPublishers.ofString(json))
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .build(),
                        HttpResponse.BodyHandlers.ofString());
        var dateHeader = response.headers().firstValue("Date");
        Instant date = null;

        // A Date header that fails to parse is reported through the omitted error path and leaves
        // date null, so a malformed header never aborts an otherwise successful request.
        try {
            date = dateHeader.isPresent()
                    ? new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                            .parse(dateHeader.get())
                            .toInstant()
                    : null;
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
        HttpHelper.checkOrThrow(response);

        return new Result(response.body(), date);
    }

    @Value
    public static class Result {
        String body;
        Instant date;
    }
}

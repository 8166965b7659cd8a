/*
 * Builds java.net.http clients with a ten-second connect timeout. A client uses either the system
 * proxy selector or a given HttpProxy, and error responses are turned into IOExceptions.
 */
package io.miraria.app.util;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class HttpHelper {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private HttpHelper() {}

    public static HttpClient client() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(CONNECT_TIMEOUT)
                .proxy(ProxySelector.getDefault())
                .build();
    }

    public static HttpClient client(HttpProxy proxy, boolean followRedirects) {
        // The proxy is set through ProxySelector.of, which HttpClient treats as an HTTP proxy, so
        // SOCKS5 settings are refused.
        if (proxy.isSocks5()) {
            throw new IllegalArgumentException("SOCKS5 proxies are not supported for HTTP connections");
        }

        var builder = HttpClient.newBuilder()
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER)
                .connectTimeout(CONNECT_TIMEOUT)
                .proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        if (proxy.getUser() != null) {
            var user = proxy.getUser();
            var password = proxy.getPassword();
            builder.authenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are given only for proxy challenges; a target server's challenge
                    // gets null, and a missing password becomes an empty one.
                    if (getRequestorType() != RequestorType.PROXY) {
                        return null;
                    }
                    return new PasswordAuthentication(user, password != null ? password.getSecret() : new char[0]);
                }
            });
        }
        return builder.build();
    }

    public static void checkOrThrow(HttpResponse<?> response) throws IOException {
        var code = response.statusCode();
        // Codes 200 to 399 pass, so a redirect that was not followed does not count as a failure.
        if (code >= 200 && code < 400) {
            return;
        }

        var body = response.body();
        // Only String bodies are quoted, cut to 500 characters; a 404 with the body Not Found
        // gives a message ending in status code 404: Not Found.
        var detail = body instanceof String s && !s.isBlank()
                ? ": " + (s.length() > 500 ? s.substring(0, 500) + " ..." : s.strip())
                : "";
        throw new IOException("HTTP request to " + response.uri() + " failed with status code " + code + detail);
    }
}

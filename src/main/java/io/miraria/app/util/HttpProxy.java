package io.miraria.app.util;

import io.miraria.core.InPlaceSecretValue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Value;

@Value
public class HttpProxy {

    String host;
    int port;
    String user;
    InPlaceSecretValue password;
    boolean socks5;

    public static Map<String, String> getEnvironmentVariables() {
        var map = new LinkedHashMap<String, String>();
        var http = System.getProperty("http.proxyHost");
        if (http != null && !http.isBlank()) {
            map.put("http_proxy", "http://" + http + ":" + System.getProperty("http.proxyPort", "80"));
        }
        var https = System.getProperty("https.proxyHost");
        if (https != null && !https.isBlank()) {
            map.put("https_proxy", "http://" + https + ":" + System.getProperty("https.proxyPort", "443"));
        }
        return map;
    }

    public static Optional<HttpProxy> detectFromEnvironment() {
        for (var name : new String[] {"https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY", "all_proxy", "ALL_PROXY"}) {
            var value = System.getenv(name);
            if (value == null || value.isBlank()) {
                continue;
            }

            var parsed = parse(value.strip());
            if (parsed.isPresent()) {
                return parsed;
            }
        }

        var host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
        if (host != null && !host.isBlank()) {
            var port = System.getProperty(
                    System.getProperty("https.proxyHost") != null ? "https.proxyPort" : "http.proxyPort", "80");
            try {
                return Optional.of(new HttpProxy(host, Integer.parseInt(port), null, null, false));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    public static Optional<HttpProxy> parse(String value) {
        try {
            var uri = URI.create(value.contains("://") ? value : "http://" + value);
            if (uri.getHost() == null) {
                return Optional.empty();
            }

            var scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "http";
            var socks = scheme.startsWith("socks");
            var port = uri.getPort() != -1 ? uri.getPort() : (socks ? 1080 : scheme.equals("https") ? 443 : 80);
            String user = null;
            InPlaceSecretValue password = null;
            if (uri.getUserInfo() != null) {
                var split = uri.getUserInfo().split(":", 2);
                user = split[0];
                password = split.length > 1 ? InPlaceSecretValue.of(split[1]) : null;
            }
            return Optional.of(new HttpProxy(uri.getHost(), port, user, password, socks));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public String toUrl() {
        var auth = user != null
                ? user + (password != null ? ":" + password.getSecretValue() : "") + "@"
                : "";
        return (socks5 ? "socks5://" : "http://") + auth + host + ":" + port;
    }
}

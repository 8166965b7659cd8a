/*
 * Holds one proxy setting and converts between it, proxy URLs and the usual proxy environment
 * variables. The active proxy comes from the app preferences. detectFromEnvironment reads
 * environment variables, then Java system properties, and parses each value with parse. toUrl and
 * getEnvironmentVariables turn a setting back into URL form.
 */
package io.miraria.app.util;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.core.InPlaceSecretValue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Value;

@Value
public class HttpProxy {

    String host;
    int port;
    String user;
    InPlaceSecretValue password;
    boolean socks5;

    public static Optional<HttpProxy> getActiveProxy() {
        // Before the preferences are loaded there is no active proxy.
        if (AppPrefs.get() == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(AppPrefs.get().httpProxy().getValue());
    }

    public static boolean disableTlsVerification() {
        return AppPrefs.get() != null && AppPrefs.get().disableHttpsTlsCheck().getValue();
    }

    public static Map<String, String> getEnvironmentVariables() {
        var proxy = getActiveProxy();
        if (proxy.isEmpty()) {
            return Map.of();
        }

        var url = proxy.get().toUrl();
        var map = new LinkedHashMap<String, String>();
        // Both upper- and lower-case names are set. A SOCKS proxy goes into ALL_PROXY only, and an
        // HTTP proxy goes into the HTTP and HTTPS variables.
        if (proxy.get().isSocks5()) {
            map.put("ALL_PROXY", url);
            map.put("all_proxy", url);
        } else {
            map.put("HTTP_PROXY", url);
            map.put("HTTPS_PROXY", url);
            map.put("http_proxy", url);
            map.put("https_proxy", url);
        }
        return map;
    }

    public static Optional<HttpProxy> detectFromEnvironment() {
        // The first variable that parses wins, HTTPS before HTTP and ALL; the Java properties are
        // read only if none does.
        return Stream.of("HTTPS_PROXY", "https_proxy", "HTTP_PROXY", "http_proxy", "ALL_PROXY", "all_proxy")
                .map(System::getenv)
                .filter(s -> s != null && !s.isBlank())
                .map(HttpProxy::parse)
                .flatMap(Optional::stream)
                .findFirst()
                .or(HttpProxy::detectFromJavaProperties);
    }

    private static Optional<HttpProxy> detectFromJavaProperties() {
        var https = System.getProperty("https.proxyHost");
        var host = https != null ? https : System.getProperty("http.proxyHost");
        if (host == null || host.isBlank()) {
            return Optional.empty();
        }

        // The port property follows the scheme the host came from and defaults to 80; a
        // non-numeric port yields no proxy.
        var port = System.getProperty(https != null ? "https.proxyPort" : "http.proxyPort", "80");
        try {
            return Optional.of(new HttpProxy(host, Integer.parseInt(port.strip()), null, null, false));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public static Optional<HttpProxy> parse(String value) {
        try {
            var s = value.strip();
            // A bare host:port is read as an HTTP proxy URL.
            if (!s.contains("://")) {
                s = "http://" + s;
            }
            var uri = URI.create(s);
            if (uri.getHost() == null) {
                return Optional.empty();
            }

            var scheme = uri.getScheme().toLowerCase();
            var socks = scheme.startsWith("socks");
            // Without a port, SOCKS schemes use 1080, https uses 443 and any other scheme uses 80.
            var port = uri.getPort() != -1 ? uri.getPort() : socks ? 1080 : scheme.equals("https") ? 443 : 80;
            String user = null;
            InPlaceSecretValue password = null;
            if (uri.getRawUserInfo() != null) {
                var split = uri.getRawUserInfo().split(":", 2);
                user = URLDecoder.decode(split[0], StandardCharsets.UTF_8);
                if (split.length > 1) {
                    password = InPlaceSecretValue.of(URLDecoder.decode(split[1], StandardCharsets.UTF_8));
                }
            }
            return Optional.of(new HttpProxy(uri.getHost(), port, user, password, socks));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public String toUrl() {
        var b = new StringBuilder(socks5 ? "socks5://" : "http://");
        if (user != null && !user.isEmpty()) {
            b.append(URLEncoder.encode(user, StandardCharsets.UTF_8));
            if (password != null) {
                b.append(":").append(URLEncoder.encode(password.getSecretValue(), StandardCharsets.UTF_8));
            }
            b.append("@");
        }
        // IPv6 hosts get brackets, so host ::1 with port 8080 becomes [::1]:8080 after the scheme.
        b.append(host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host);
        b.append(":").append(port);
        return b.toString();
    }

    @Override
    public String toString() {
        // Unlike toUrl, this leaves out the password and does not encode or bracket anything.
        return (socks5 ? "socks5://" : "http://") + (user != null ? user + "@" : "") + host + ":" + port;
    }
}

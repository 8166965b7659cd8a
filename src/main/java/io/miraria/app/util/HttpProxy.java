package io.miraria.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpProxy {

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
}

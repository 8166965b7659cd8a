/*
 * Polymorphic protocol description for services, stored in JSON with a type property that names
 * one of three variants. Each variant builds a URL from a host and port, and turns an address into
 * a URL. Http and Https add their scheme and an optional path, while Undefined leaves the values
 * unchanged.
 */
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(ServiceProtocolType.Undefined.class),
    @JsonSubTypes.Type(ServiceProtocolType.Http.class),
    @JsonSubTypes.Type(ServiceProtocolType.Https.class)
})
public interface ServiceProtocolType {

    String formatUrl(String host, int port);

    /**
     * The URL of a place at an address, for example a service's URL: the address keeps its own scheme where it has
     * one.
     */
    String formatAddress(String address);

    private static String withScheme(String address, String scheme, String path) {
        return (address.contains("://") ? address : scheme + "://" + address) + (path != null ? path : "");
    }

    @JsonTypeName("undefined")
    @Value
    @Builder
    @Jacksonized
    class Undefined implements ServiceProtocolType {

        @Override
        public String formatUrl(String host, int port) {
            // No scheme and no path: localhost and 8080 give localhost:8080.
            return host + ":" + port;
        }

        @Override
        public String formatAddress(String address) {
            return address;
        }
    }

    @JsonTypeName("http")
    @Value
    @Builder
    @Jacksonized
    class Http implements ServiceProtocolType {

        String path;

        @Override
        public String formatUrl(String host, int port) {
            return "http://" + host + ":" + port + (path != null ? path : "");
        }

        @Override
        public String formatAddress(String address) {
            return withScheme(address, "http", path);
        }
    }

    @JsonTypeName("https")
    @Value
    @Builder
    @Jacksonized
    class Https implements ServiceProtocolType {

        String path;

        @Override
        public String formatUrl(String host, int port) {
            return "https://" + host + ":" + port + (path != null ? path : "");
        }

        @Override
        public String formatAddress(String address) {
            return withScheme(address, "https", path);
        }
    }
}

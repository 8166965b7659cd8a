package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/**
 * A key and value pair, for example an option line of an ssh config. A value that is enclosed in
 * double quotes is passed on as one quoted argument.
 */
@Value
public class KeyValue {

    String key;
    String value;

    @JsonCreator
    public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    public static KeyValue raw(String key, String value) {
        return new KeyValue(key, value);
    }

    public static KeyValue escape(String key, String value) {
        return new KeyValue(key, "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
}

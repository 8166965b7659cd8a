package io.miraria.app.util;

public interface LicensedFeature {

    void throwIfUnsupported();
}

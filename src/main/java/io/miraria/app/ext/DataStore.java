package io.miraria.app.ext;

public interface DataStore {}

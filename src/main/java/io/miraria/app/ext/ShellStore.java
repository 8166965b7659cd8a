package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

public interface ShellStore extends DataStore {

    ShellSession getSession();

    ShellControl getOrStartSession() throws Exception;
}

package io.miraria.app.process;

/**
 * A view of a shell session that is owned elsewhere. Closing or killing the stub leaves the session
 * running, so it can be handed to code that closes what it is given.
 */
public class StubShellControl extends WrapperShellControl {

    public StubShellControl(ShellControl parent) {
        super(parent);
    }

    @Override
    public void shutdown() {}

    @Override
    public void exitAndWait() {}

    @Override
    public void kill() {}

    @Override
    public void killExternal() {}

    @Override
    public void close() {}
}

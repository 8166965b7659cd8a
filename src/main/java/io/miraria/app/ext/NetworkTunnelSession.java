package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

public abstract class NetworkTunnelSession {

    private boolean running;

    public abstract int getLocalPort();

    public abstract int getRemotePort();

    public abstract ShellControl getShellControl();

    protected abstract void startImpl() throws Exception;

    protected abstract void stopImpl() throws Exception;

    public synchronized void start() throws Exception {
        if (running) {
            return;
        }
        startImpl();
        running = true;
    }

    public synchronized void stop() throws Exception {
        if (!running) {
            return;
        }
        try {
            stopImpl();
        } finally {
            running = false;
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }
}

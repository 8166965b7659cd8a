package io.miraria.app.core.mode;

public abstract class AppOperationMode {

    private static volatile boolean inShutdown;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> inShutdown = true));
    }

    public static boolean isInShutdown() {
        return inShutdown;
    }
}

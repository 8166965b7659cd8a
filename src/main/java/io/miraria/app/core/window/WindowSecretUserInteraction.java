package io.miraria.app.core.window;

import io.miraria.app.platform.PlatformThread;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretUserInteraction;
import io.miraria.app.util.AskpassAlert;

import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Asks the user in a dialog for a secret that a connection prompts for, and for a confirmation.
 */
public final class WindowSecretUserInteraction implements SecretUserInteraction {

    public static final WindowSecretUserInteraction INSTANCE = new WindowSecretUserInteraction();

    private WindowSecretUserInteraction() {}

    @Override
    public SecretQueryResult query(String prompt, boolean dontCache) {
        PlatformThread.startToolkit();
        return AskpassAlert.queryRaw(prompt, null, true);
    }

    @Override
    public boolean confirm(String message) {
        PlatformThread.startToolkit();
        return AppDialog.confirm("secretConfirmTitle", new ReadOnlyStringWrapper(message));
    }
}

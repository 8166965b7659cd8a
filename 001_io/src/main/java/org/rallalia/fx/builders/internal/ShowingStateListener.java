package org.rallalia.fx.builders.internal;

public interface ShowingStateListener {
    /**
     * Key for the actual showing state.
     */
    Object KEY = new Object();

    /**
     * Key for the scene managing the showing state.
     */
    Object SHOW_STATE_MANAGING_SCENE = new Object();

    /**
     * Called when the status changes for the target.
     *
     * @param showing The current status.
     */
    void showStatusChanged(boolean showing);
}

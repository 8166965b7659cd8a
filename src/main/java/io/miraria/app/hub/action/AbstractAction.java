package io.miraria.app.hub.action;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.ThreadHelper;

import lombok.experimental.SuperBuilder;

/**
 * An action that the hub runs, for example on a stored connection. Its errors are reported as error events.
 */
@SuperBuilder
public abstract class AbstractAction {

    public abstract void executeImpl() throws Exception;

    /**
     * Whether the action changes what it acts on, rather than only showing it.
     */
    public boolean isMutation() {
        return false;
    }

    /**
     * The registered provider that this action is nested in.
     */
    public ActionProvider getProvider() {
        var provider = getClass().getEnclosingClass();
        return ActionProvider.getAll().stream()
                .filter(p -> p.getClass() == provider)
                .findFirst()
                .orElse(null);
    }

    /**
     * Whether the user confirms the action before it runs, for example as it changes a VM's configuration.
     */
    public boolean forceConfirmation() {
        return false;
    }

    /**
     * The licensed feature that the action needs, or null: the action runs only where the licence includes it.
     */
    public LicensedFeature getLicensedFeature() {
        return null;
    }

    /**
     * Refuses the action where the licence doesn't include what it needs.
     */
    protected void checkLicense() {
        var feature = getLicensedFeature();
        if (feature != null) {
            feature.throwIfUnsupported();
        }
    }

    public void executeSync() {
        try {
            checkLicense();
            executeImpl();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    public void executeAsync() {
        ThreadHelper.runAsync(this::executeSync);
    }
}

package io.miraria.app.process;

/**
 * A command view bound to one shell control.
 */
public abstract class CommandViewBase extends CommandView {

    protected final ShellControl shellControl;

    protected CommandViewBase(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    protected ShellControl getShellControl() {
        return shellControl;
    }
}

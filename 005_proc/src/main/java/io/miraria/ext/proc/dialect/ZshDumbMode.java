/*
 * Wraps another dumb mode for zsh. After the wrapped init runs, it sources the user's .zshrc if
 * that file exists and then unloads the zsh/stat module.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class ZshDumbMode implements ShellDumbMode {

    private ShellDumbMode delegate;

    @Override
    public void prepareDumbInit(ShellControl sc) throws Exception {
        delegate.prepareDumbInit(sc);
        sc.writeLine("test -f ~/.zshrc && . ~/.zshrc");
        // zsh/stat supplies a stat builtin that shadows the external command. Unloading it after
        // .zshrc also removes a load made there.
        sc.writeLine("zmodload -u zsh/stat");
    }
}

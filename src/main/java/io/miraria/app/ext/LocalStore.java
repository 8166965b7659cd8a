package io.miraria.app.ext;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class LocalStore implements ShellStore {

    @Override
    public ShellControlFunction shellFunction() {
        return () -> ProcessControlProvider.get().createLocalProcessControl(true).withSourceStore(this);
    }
}

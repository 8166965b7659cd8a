package io.miraria.app.ext;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.Checkable;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class GuiDialog {

    BaseRegionBuilder<?, ?> comp;
    Checkable validator;
    Consumer<DataStoreEntry> onFinish;

    public GuiDialog(BaseRegionBuilder<?, ?> comp, Checkable validator) {
        this(comp, validator, null);
    }

    /**
     * The options as the dialog's content and check; once the connection is added, the finish action gets its entry.
     */
    public GuiDialog(OptionsBuilder options, Consumer<DataStoreEntry> onFinish) {
        this(options.buildComp(), options::check, onFinish);
    }
}

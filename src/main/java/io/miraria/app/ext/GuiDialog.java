package io.miraria.app.ext;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.util.Checkable;

import lombok.Value;

@Value
public class GuiDialog {

    BaseRegionBuilder<?, ?> comp;
    Checkable validator;
}

package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.Generated;

public final class SshCursorActionProvider implements ActionProvider {

    @Override
    public void init() {
        SshActions.CURSOR.init();
    }

    @JsonTypeName("openCursor")
    @JsonDeserialize(builder = OpenCursorAction.ActionBuilderImpl.class)
    public static class OpenCursorAction extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            SshActions.CURSOR.open(ref.getStore(), file);
        }

        @Generated
        protected OpenCursorAction(ActionBuilder<?, ?> builder) {
            super(builder);
            file = builder.file;
        }

        @Generated
        public abstract static class ActionBuilder<C extends OpenCursorAction, B extends OpenCursorAction.ActionBuilder<C, B>>
                extends StoreAction.StoreActionBuilder<DataStore, C, B> {
            @Generated
            private FilePath file;

            @Generated
            public B file(FilePath file) {
                this.file = file;
                return self();
            }

            @Override
            @Generated
            protected abstract B self();

            @Override
            @Generated
            public abstract C build();

            @Override
            @Generated
            public String toString() {
                return "SshCursorActionProvider.Action.ActionBuilder(super=" + super.toString() + ", file=" + file + ")";
            }
        }

        @JsonTypeName("openCursor")
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @Generated
        static final class ActionBuilderImpl extends ActionBuilder<OpenCursorAction, ActionBuilderImpl> {
            @Generated
            private ActionBuilderImpl() {}

            @Override
            @Generated
            protected ActionBuilderImpl self() {
                return this;
            }

            @Override
            @Generated
            public OpenCursorAction build() {
                return new OpenCursorAction(this);
            }
        }

        @Generated
        public static ActionBuilder<?, ?> builder() {
            return new ActionBuilderImpl();
        }
    }
}

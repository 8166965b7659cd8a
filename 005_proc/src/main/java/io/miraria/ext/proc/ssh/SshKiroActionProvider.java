package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.Generated;

public final class SshKiroActionProvider implements ActionProvider {

    @Override
    public void init() {
        SshActions.KIRO.init();
    }

    @JsonTypeName("openKiro")
    @JsonDeserialize(builder = OpenKiroAction.ActionBuilderImpl.class)
    public static class OpenKiroAction extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            SshActions.KIRO.open(ref.getStore(), file);
        }

        @Generated
        protected OpenKiroAction(ActionBuilder<?, ?> builder) {
            super(builder);
            file = builder.file;
        }

        @Generated
        public abstract static class ActionBuilder<C extends OpenKiroAction, B extends OpenKiroAction.ActionBuilder<C, B>>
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
                return "SshKiroActionProvider.Action.ActionBuilder(super=" + super.toString() + ", file=" + file + ")";
            }
        }

        @JsonTypeName("openKiro")
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @Generated
        static final class ActionBuilderImpl extends OpenKiroAction.ActionBuilder<OpenKiroAction, ActionBuilderImpl> {
            @Generated
            private ActionBuilderImpl() {}

            @Override
            @Generated
            protected ActionBuilderImpl self() {
                return this;
            }

            @Override
            @Generated
            public OpenKiroAction build() {
                return new OpenKiroAction(this);
            }
        }

        @Generated
        public static OpenKiroAction.ActionBuilder<?, ?> builder() {
            return new OpenKiroAction.ActionBuilderImpl();
        }
    }
}

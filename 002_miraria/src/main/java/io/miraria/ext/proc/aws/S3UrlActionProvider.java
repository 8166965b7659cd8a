/*
 * Handles "s3" launcher URLs by wrapping the URI in a serializable action. When that action runs,
 * it rewrites the URI into a quick-connect string. The nested builders follow the parent action's
 * self-typed builder pattern. This lets the action be built in code and deserialized by Jackson
 * through the concrete builder.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.hub.creation.StoreQuickConnect;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@NoArgsConstructor
@EqualsAndHashCode
public final class S3UrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "s3";
    }

    @Override
    public AbstractAction createAction(URI originalUrl) {
        // No parsing happens here, and the URI is stored as is until the action executes.
        return S3UrlAction.builder().uri(originalUrl).build();
    }

    @Override
    public String getId() {
        return "openS3Url";
    }

    @Override
    public String toString() {
        return "GenericS3UrlActionProvider()";
    }

    @JsonDeserialize(builder = S3UrlAction.S3UrlActionBuilderImpl.class)
    public static class S3UrlAction extends SerializableAction {

        /**
         * A null uri makes executeImpl do nothing.
         */
        URI uri;

        @Override
        public void executeImpl() {
            if (uri == null) {
                return;
            }

            StoreQuickConnect.launchQuickConnect(uri.toString().replace("s3://", "s3 "));
        }

        protected S3UrlAction(S3UrlActionBuilder<?, ?> builder) {
            super(builder);
            uri = builder.uri;
        }

        public static S3UrlActionBuilder<?, ?> builder() {
            return new S3UrlActionBuilderImpl();
        }

        // Self-typed builder so that it extends the parent action's builder
        public abstract static class S3UrlActionBuilder<C extends S3UrlAction, B extends S3UrlActionBuilder<C, B>>
                extends SerializableAction.SerializableActionBuilder<C, B> {

            private URI uri;

            /**
             * Returning self() keeps the concrete builder type across chained calls.
             */
            public B uri(URI uri) {
                this.uri = uri;
                return self();
            }

            @Override
            protected abstract B self();

            @Override
            public abstract C build();

            @Override
            public String toString() {
                return "GenericS3UrlActionProvider.Action.ActionBuilder(super=" + super.toString() + ", uri=" + uri
                        + ")";
            }
        }

        /**
         * An empty prefix lets the JSON property "uri" map straight onto the uri(...) setter.
         */
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        static final class S3UrlActionBuilderImpl extends S3UrlActionBuilder<S3UrlAction, S3UrlActionBuilderImpl> {

            private S3UrlActionBuilderImpl() {}

            @Override
            public S3UrlAction build() {
                return new S3UrlAction(this);
            }

            @Override
            protected S3UrlActionBuilderImpl self() {
                return this;
            }
        }
    }
}

/*
 * Opens the AWS management console in the browser for a profile through the AWS federation sign-in
 * flow. The action asks the profile's command view for a federation token and packs its
 * credentials into a JSON session. It exchanges that session at the federation endpoint for a
 * sign-in token, then opens a login URL for the profile's region that carries the token. Error
 * responses are written to a temporary HTML file and shown instead, and profiles that need MFA
 * open nothing.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.App;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.HttpHelper;
import io.miraria.core.JacksonMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;

import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class AwsProfileOpenWebActionProvider implements HubLeafProvider<AwsProfileStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<AwsProfileStore> store) {
        return Action.builder().ref(store).build();
    }

    @JsonTypeName("awsOpenManagementConsole")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<AwsProfileStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            // A profile that needs MFA returns here without opening anything or reporting why.
            if (ref.getStore().requiresMfa()) {
                return;
            }

            // required throws when the response has no Credentials object. @SneakyThrows lets that
            // error, and the IO and HTTP errors below, leave executeImpl without being declared.
            var credentials = ref.getStore()
                    .view()
                    .getFederationToken(
                            "MiraRia",
                            "arn=arn:aws:iam::aws:policy/AdministratorAccess")
                    .required("Credentials");
            // The session is one JSON text with these three keys, and it is URL-encoded as a
            // single parameter below.
            var session = """
                    {
                        "sessionId": "%s",
                        "sessionKey": "%s",
                        "sessionToken": "%s"
                    }
                    """.formatted(
                            credentials.required("AccessKeyId").textValue(),
                            credentials.required("SecretAccessKey").textValue(),
                            credentials.required("SessionToken").textValue());
            // LinkedHashMap keeps insertion order, so Action always comes first in the query, as
            // in ?Action=getSigninToken&Session=%7B...
            var params = new LinkedHashMap<String, String>();
            params.put("Action", "getSigninToken");
            params.put("Session", session);
            var queryString = "?" + params.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));

            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create("https://signin.aws.amazon.com/federation" + queryString))
                    .build();
            var httpResponse = HttpHelper.client().send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // Only a status of 400 or above with a body counts as a failure. The body is saved to
            // a file and opened so the user can see the endpoint's own message.
            if (httpResponse.statusCode() >= 400 && httpResponse.body() != null) {
                var file = Files.createTempFile("aws", ".html");
                Files.writeString(file, httpResponse.body());
                App.getApp().getHostServices().showDocument(file.toUri().toString());
                return;
            }

            var region = ref.getStore().getRegion();
            // The success body is JSON holding SigninToken, and required throws if that field is
            // missing.
            var token = JacksonMapper.getDefault().readTree(httpResponse.body()).required("SigninToken").textValue();
            // The map is reused, so the login query is built in the same order with the same
            // encoding.
            params.clear();
            params.put("Action", "login");
            params.put("Destination", "https://" + region + ".console.aws.amazon.com");
            params.put("SigninToken", token);
            // The whole destination URL and the token are each encoded as one parameter value, so
            // their own ':' and '/' characters do not split the query.
            var loginQuery = "?" + params.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            var url = "https://signin.aws.amazon.com/federation" + loginQuery;
            DesktopHelper.openBrowser(url);
        }
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AwsProfileStore> store) {
        return AppI18n.observable("openManagementConsole");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AwsProfileStore> store) {
        return new LabelGraphic.IconGraphic("mdi2w-web");
    }

    @Override
    public Class<AwsProfileStore> getApplicableClass() {
        return AwsProfileStore.class;
    }
}

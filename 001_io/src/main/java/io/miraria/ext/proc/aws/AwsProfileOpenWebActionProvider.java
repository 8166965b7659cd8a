/*
 * Adds a major hub action on AWS profiles that opens the web management console already signed in
 * with that profile. It asks the profile's command view for a federation token and packs the
 * temporary credentials into a session JSON. That session is exchanged at the federation endpoint
 * for a sign-in token. The browser is then opened on a login URL that carries this token and
 * targets the profile's regional console. If the exchange returns an HTTP error, the response body
 * is written to a temporary HTML file and shown instead. A profile that requires MFA makes the
 * action return without doing anything.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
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
    public AbstractAction createAction(DataStoreEntryRef<AwsProfileStore> ref) {
        return Action.builder().ref(ref).build();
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

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("awsOpenManagementConsole")
    public static class Action extends StoreAction<AwsProfileStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            // Profiles needing MFA are skipped silently, with no dialog or message.
            if (ref.getStore().requiresMfa()) {
                return;
            }

            var v = ref.getStore().view();
            // The second argument passes the AdministratorAccess managed policy ARN, which sets
            // the permissions of the federated session.
            var federationToken = v.getFederationToken("MiraRia", "arn=arn:aws:iam::aws:policy/AdministratorAccess");
            // JsonNode.required throws when a field is absent, so a reply without Credentials or
            // any of the three keys ends the action with an exception.
            var c = federationToken.required("Credentials");
            // The three session field names are the ones the federation endpoint reads from the
            // Session parameter.
            var sessionJson = """
                    {
                        "sessionId": "%s",
                        "sessionKey": "%s",
                        "sessionToken": "%s"
                    }
                    """.formatted(c.required("AccessKeyId").textValue(),
                    c.required("SecretAccessKey").textValue(),
                    c.required("SessionToken").textValue());

            // Exchange the temporary credentials for a console sign-in token
            var tokenParams = new LinkedHashMap<String, String>();
            tokenParams.put("Action", "getSigninToken");
            tokenParams.put("Session", sessionJson);
            // Each value is URL-encoded as UTF-8 while keys stay as they are, and the
            // LinkedHashMap keeps Action before Session. For example, the opening brace of the
            // session JSON becomes %7B.
            String tokenQueryString = "?" + tokenParams.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));

            var signinTokenUrl = "https://signin.aws.amazon.com/federation" + tokenQueryString;
            var tokenRequest = HttpRequest.newBuilder().GET().uri(URI.create(signinTokenUrl)).build();
            var tokenResponse = HttpHelper.client().send(tokenRequest, HttpResponse.BodyHandlers.ofString());
            // Only statuses of 400 and above count as failures, so any lower status goes on to
            // read the token.
            if (tokenResponse.statusCode() >= 400) {
                // The error body is saved to a temporary HTML file and shown as a local document,
                // so the user sees the endpoint's own error page.
                var file = Files.createTempFile("aws", ".html");
                Files.writeString(file, tokenResponse.body());
                App.getApp().getHostServices().showDocument(file.toUri().toString());
                return;
            }

            var region = ref.getStore().getRegion();
            // The sign-in token is read from the SigninToken field of the JSON body, and a missing
            // field throws.
            var signinToken = JacksonMapper.getDefault().readTree(tokenResponse.body()).required("SigninToken").textValue();
            var loginParams = new LinkedHashMap<String, String>();
            loginParams.put("Action", "login");
            // For example, a profile region of eu-west-1 sends the login to the eu-west-1
            // subdomain of the console host.
            loginParams.put("Destination", "https://" + region + ".console.aws.amazon.com");
            loginParams.put("SigninToken", signinToken);
            String loginQueryString = "?" + loginParams.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            // The same federation endpoint serves both steps, and the two requests differ only in
            // their parameters. This second request is opened in the system browser instead of
            // being sent by the HTTP client.
            DesktopHelper.openBrowser("https://signin.aws.amazon.com/federation" + loginQueryString);
        }
    }
}

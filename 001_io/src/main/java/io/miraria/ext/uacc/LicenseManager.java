/*
 * Holds the current license as an observable state, loads it from an encrypted file in the data
 * directory's settings folder, checks or activates keys against an online license API, and writes
 * changes back to that file. loadLicenseFile and applyLicenseKey are the two entry points. Each
 * first checks that the API can be reached through LicenseApi.validateLicenseKey, then calls
 * validateOnline to turn the JSON reply into a State, stores that State in the shared license
 * property and calls saveLicense. The edition value is derived from that property through
 * resolveProduct, so each license change maps to a new edition. The server time taken from
 * response dates stamps each State and bounds the long-term check.
 */
package io.miraria.ext.uacc;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.core.AppProperties;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import java.io.CharArrayReader;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;
import lombok.With;
import lombok.extern.jackson.Jacksonized;

import org.apache.commons.io.FileUtils;

public final class LicenseManager {

    /**
     * These IDs are compared as strings against the productId and variantId fields that the API
     * returns. validateOnline uses them to decide whether a key is accepted, and resolveProduct
     * uses them to pick an edition.
     */
    public static final String PRODUCT_ID_DESKTOP = "229434";
    public static final String PRODUCT_ID_PRO = "257772";
    public static final String PRODUCT_ID_TEAM = "290223";
    public static final String PRODUCT_ID_PLAN_G = "114957";
    public static final String PRODUCT_ID_PLAN_H = "131144";
    public static final String PRODUCT_ID_PLAN_I = "302528";
    public static final String PRODUCT_ID_PLAN_J = "131143";
    public static final String PRODUCT_ID_PLAN_K = "142494";
    public static final String PRODUCT_ID_PLAN_L = "736805";
    public static final String PRODUCT_ID_PLAN_M = "977321";
    public static final String PRODUCT_ID_SERVER = "327287";
    public static final String VARIANT_ID_SERVER_BASIC = "478054";
    public static final String VARIANT_ID_SERVER_STANDARD = "478049";
    public static final String VARIANT_ID_SERVER_PREMIUM = "478056";
    public static final String VARIANT_ID_SERVER_PRO = "478057";
    public static final String VARIANT_ID_SERVER_ULTIMATE = "977335";
    public static final String PRODUCT_ID_ADDON_ONE = "100001";
    public static final String VARIANT_ID_ADDON_TWO = "100002";
    public static final String VARIANT_ID_ADDON_THREE = "100003";
    public static final String VARIANT_ID_ADDON_FOUR = "100004";
    /**
     * A null value means no license is held, and resolveProduct maps that case to the community
     * edition.
     */
    private static final Property<State> license = new SimpleObjectProperty<>();
    /**
     * parseDate tries this pattern first and falls back to ISO-8601 instant parsing when the text
     * does not match.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
    /**
     * This value is recomputed through resolveProduct whenever the license property changes, so
     * callers of getProduct only need to observe it.
     */
    private static final ObservableValue<Edition> editionValue =
            BindingsHelper.map(license, state -> resolveProduct(state));
    @Getter
    private static Instant serverTime = Instant.now();
    private static boolean serverTimeSet = false;

    /**
     * Only the first call takes effect and later calls return unchanged. validateOnline and
     * activateLicense assign serverTime directly without checking this flag.
     */
    public static synchronized void setServerTime(Instant time) {
        if (serverTimeSet) {
            return;
        }
        serverTimeSet = true;
        serverTime = time;
    }

    /**
     * Returns without doing anything if a license is already held or the file does not exist. Any
     * exception while reading, decrypting or parsing is reported with the file path instead of
     * being thrown.
     */
    public static void loadLicenseFile() {
        if (license.getValue() != null) {
            return;
        }

        var path = AppProperties.get().getDataDir().resolve("settings").resolve("license");
        if (!Files.exists(path)) {
            return;
        }

        try {
            var encrypted = Files.readString(path);
            var val = InPlaceSecretValue.builder()
                    .encryptedValue(encrypted)
                    .build()
                    .getSecret();
            // An empty decrypted payload is treated the same as having no license.
            if (val.length == 0) {
                return;
            }

            var state = JacksonMapper.getDefault().readValue(new CharArrayReader(val), State.class);
            if (state == null) {
                return;
            }

            // A non-null result means the license API could not be reached. A null result means
            // online validation can go ahead.
            var connectionException = LicenseApi.validateLicenseKey(state.getKey());

            // True only when the stored state was validated online before and its edition reports
            // isUpgradable. It decides whether the offline warning is shown and whether an
            // internal server error is reported.
            var onlineValidationSucceeded = state.getLastOnlineValidation() != null
                    && resolveProduct(state).isUpgradable();
            // When offline, the state from the file goes into memory unchanged and is not saved
            // again.
            if (connectionException != null) {
                // Cannot connect to api
                // Just skip the update and be happy with the loaded state
                LicenseManager.license.setValue(state);

                // Warn that the license stays inactive until it can be validated online again
                if (onlineValidationSucceeded) {
                    var lastValidation = LocalDate.ofInstant(state.getLastOnlineValidation(), ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                    ErrorEventFactory.fromThrowable(connectionException)
                            .description("Unable to validate your license online since " + lastValidation
                                    + ". Your license in this instance will be inactive until it can be validated again. See the documentation link below for license validation troubleshooting options.")
                            .documentationLink(DocumentationLink.LICENSE_ACTIVATION)
                            .handle();
                }
                return;
            }

            // state.key reads the same field as getKey. The result can carry an error, a state, or
            // both at once.
            var updatedState = validateOnline(state.key);
            if (updatedState.getError() != null) {
                // An internal server error is dropped silently only when onlineValidationSucceeded
                // is false. Every other error is reported, and an expired-key message is marked as
                // expected rather than as a fault.
                if (updatedState.getError().contains("Internal Server Error") && !onlineValidationSucceeded) {
                    // Discard internal server error in this case
                } else {
                    var msg = "License API returned an error: " + updatedState.getError()
                            + (updatedState.getException() != null
                                    ? " (" + updatedState.getException().getMessage() + ")"
                                    : "");
                    var event = updatedState.getException() != null
                            ? ErrorEventFactory.fromThrowable(updatedState.getException())
                                    .description(msg)
                            : ErrorEventFactory.fromMessage(msg);
                    if (updatedState.getError().contains("This license key is expired")) {
                        event.expected();
                    }

                    event.handle();
                }
            }

            // A state can be present even when an error was also returned, because validateOnline
            // keeps the error text alongside a successfully parsed reply.
            var updated = updatedState.getState() != null;
            if (updatedState.getState() != null) {
                // Keep the old check interval
                var oldInterval = state.getCheckInterval();
                var newState = updatedState.getState();
                // validateOnline never sets checkInterval, so the interval from the file is copied
                // onto the fresh state to keep it.
                state = newState.withCheckInterval(oldInterval);
            }
            // When validation produced no state, the state from the file stays active and, because
            // updated is false, the file is not rewritten.
            LicenseManager.license.setValue(state);
            if (updated) {
                saveLicense();
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .description("Failed to load license file " + path)
                    .handle();
        }
    }

    /**
     * A null key clears the license and calls saveLicense, which deletes the file, and then
     * returns false. Otherwise the method returns true only after activation and online validation
     * both succeed.
     */
    public static boolean applyLicenseKey(String key) {
        if (key == null) {
            if (license.getValue() != null) {
                license.setValue(null);
            }
            saveLicense();
            return false;
        }

        // Surrounding whitespace from copying is stripped before the UUID format check. For
        // example, " <uuid> " is still accepted.
        key = key.strip();
        try {
            UUID.fromString(key);
        } catch (Exception e) {
            ErrorEventFactory.fromMessage("Not a valid license format. Did something go wrong when copying the key?")
                    .expected()
                    .handle();
            return false;
        }

        var connectionException = LicenseApi.validateLicenseKey(key);
        if (connectionException != null) {
            ErrorEventFactory.fromThrowable(connectionException)
                    .description("Unable to connect to api.license.example. (" + connectionException.getMessage() + ")")
                    .documentationLink(DocumentationLink.LICENSE_ACTIVATION)
                    .handle();
            return false;
        }

        // activateLicense returns false when the key equals the current license's key, so applying
        // the same key again stops here without validating it.
        var act = activateLicense(key);
        if (!act) {
            return false;
        }

        var validation = validateOnline(key);
        // Errors are reported even when a state was also returned. The expired-key and unknown-key
        // messages are marked as expected.
        if (validation.getError() != null) {
            var msg = "License API returned an error: " + validation.getError()
                    + (validation.getException() != null ? " (" + validation.getException().getMessage() + ")" : "");
            var event = validation.getException() != null
                    ? ErrorEventFactory.fromThrowable(validation.getException())
                            .description(msg)
                    : ErrorEventFactory.fromMessage(msg);
            if (validation.getError().contains("This license key is expired")) {
                event.expected();
            }
            if (validation.getError().contains("License key is not a known Skybridge license key")) {
                event.expected();
            }
            event.handle();
        }
        // isSuccess is true only when validateOnline built a state for a recognised product and
        // variant.
        if (validation.isSuccess()) {
            license.setValue(validation.getState());
            saveLicense();
            return true;
        }

        return false;
    }

    /**
     * Returns null for a missing or JSON-null node. Text is parsed with dateFormat first and then
     * with Instant.parse. Any other node, or text that neither parser accepts, throws an
     * IllegalArgumentException, which validateOnline's outer catch turns into a failed validation.
     */
    private static Instant parseDate(JsonNode node, String name) {
        if (node == null || node.isNull()) {
            return null;
        }

        if (node.isTextual()) {
            var text = node.asText();
            try {
                var date = dateFormat.parse(text);
                return date.toInstant();
            } catch (ParseException parseException) {
                try {
                    return Instant.parse(text);
                } catch (DateTimeParseException ex) {
                    // Ignore
                }
            }
        }

        throw new IllegalArgumentException("Unable to parse " + name + " date for license received from API: " + node);
    }

    /**
     * Builds a ValidationResult for each case. If the request or JSON read fails,
     * connectionSucceeded is false. If the body contains only an error, or the product is not
     * recognised, the connection counts as successful but no state is returned. If a required
     * field is missing or a date is bad, connectionSucceeded is false. Otherwise a state is
     * returned with success true, and the error text may still be set.
     */
    private static ValidationResult validateOnline(String key) {
        JsonNode node;
        try {
            var resp = LicenseApi.post(
                    "https://api.license.example/license/validate", "{ \"licenseKey\": \"" + key + "\" }");
            if (resp.getDate() != null) {
                // Recording the response date here means the lastOnlineValidation below uses the
                // API's clock rather than the local one.
                serverTime = resp.getDate();
            }
            node = JacksonMapper.getDefault().readTree(resp.getBody());
        } catch (Exception ex) {
            return new ValidationResult(
                    null, false, false, "Unable to validate license via the online services", ex);
        }

        try {
            var error = Optional.ofNullable(node.get("error"))
                    .map(jsonNode -> {
                        if (!jsonNode.isNull()) {
                            return jsonNode.asText();
                        }
                        return null;
                    })
                    .orElse(null);
            // A body such as {"error": "..."} with exactly one field produces an error-only
            // result. An error field next to other fields does not stop the parsing.
            if (node.size() == 1 && error != null) {
                return new ValidationResult(null, true, false, error, null);
            }

            var customerName = node.required("customerName").asText();
            var productId = node.required("productId").asText();
            var productName = node.required("productName").asText();
            var variantName = node.required("variantName").asText();
            var variantId = node.required("variantId").asText();
            var orderId = node.required("orderId").asText();
            var orderItemId = node.required("orderItemId").asText();
            var expiry = parseDate(node.required("expiryDate"), "expiry");
            var creation = parseDate(node.required("creationDate"), "creation");
            // Each required call throws when its field is absent, and the catch at the end of this
            // method handles that case.
            var status = node.required("status").asText();

            var state = State.builder()
                    .key(key)
                    .status(status)
                    .customerName(customerName)
                    .productName(productName)
                    .variantName(variantName)
                    .variantId(variantId)
                    .productId(productId)
                    .orderId(orderId)
                    .orderItemId(orderItemId)
                    .lastOnlineValidation(getServerTime())
                    .expiry(expiry)
                    .creation(creation)
                    .build();

            // A key is accepted only if its product ID, and for some products its variant ID,
            // matches one of these combinations. The team-plan check compares variantId against
            // the PRODUCT_ID_PLAN_ constants.
            var isDesktop = PRODUCT_ID_DESKTOP.equals(productId);
            var isServer = PRODUCT_ID_SERVER.equals(productId)
                    && (VARIANT_ID_SERVER_BASIC.equals(variantId)
                            || VARIANT_ID_SERVER_STANDARD.equals(variantId)
                            || VARIANT_ID_SERVER_PREMIUM.equals(variantId)
                            || VARIANT_ID_SERVER_PRO.equals(variantId)
                            || VARIANT_ID_SERVER_ULTIMATE.equals(variantId));
            var isTeams = PRODUCT_ID_PLAN_G.equals(productId)
                    && (PRODUCT_ID_PLAN_H.equals(variantId)
                            || PRODUCT_ID_PLAN_J.equals(variantId)
                            || PRODUCT_ID_PLAN_K.equals(variantId)
                            || PRODUCT_ID_PLAN_I.equals(variantId)
                            || PRODUCT_ID_PLAN_L.equals(variantId)
                            || PRODUCT_ID_PLAN_M.equals(variantId));
            var isAddon = PRODUCT_ID_ADDON_ONE.equals(productId)
                    && (VARIANT_ID_ADDON_FOUR.equals(variantId)
                            || VARIANT_ID_ADDON_TWO.equals(variantId)
                            || VARIANT_ID_ADDON_THREE.equals(variantId));
            var isTeamServices = PRODUCT_ID_PRO.equals(productId);
            var isPro = PRODUCT_ID_TEAM.equals(productId);
            // Any combination not listed is rejected, even when the API returned a full license
            // for it.
            if (!isDesktop && !isTeams && !isAddon && !isTeamServices && !isPro && !isServer) {
                return new ValidationResult(
                        null, true, false, "License key is not a known Skybridge license key", null);
            }

            return new ValidationResult(state, true, true, error, null);
        } catch (Exception ex) {
            return new ValidationResult(null, false, false, "License validation failed", ex);
        }
    }

    /**
     * The first matching rule wins, and anything unmatched falls back to the community edition. A
     * null variantId or status also gives the community edition. Example: for PRODUCT_ID_PLAN_G
     * with variant PRODUCT_ID_PLAN_J and a null expiry, isLongTerm returns false, no later rule
     * matches that variant, and the result is the community edition.
     */
    private static Edition resolveProduct(State state) {
        if (state == null || state.getVariantId() == null || state.getStatus() == null) {
            return new Edition.CommunityEdition();
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_DESKTOP)) {
            return new Edition.EducationEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_PRO)) {
            return new Edition.EvaluationEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_TEAM)) {
            return new Edition.SupporterEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_SERVER)
                && state.getVariantId().equals(LicenseManager.VARIANT_ID_SERVER_PREMIUM)) {
            return new Edition.HomelabLifetimeEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_SERVER)
                && state.getVariantId().equals(LicenseManager.VARIANT_ID_SERVER_STANDARD)) {
            return new Edition.HomelabYearlyEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_SERVER)
                && state.getVariantId().equals(LicenseManager.VARIANT_ID_SERVER_BASIC)) {
            return new Edition.HomelabMonthlyEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_SERVER)
                && state.getVariantId().equals(LicenseManager.VARIANT_ID_SERVER_PRO)) {
            return new Edition.HomelabMonthlyDatedEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_SERVER)
                && state.getVariantId().equals(LicenseManager.VARIANT_ID_SERVER_ULTIMATE)) {
            return new Edition.HomelabYearlyDatedEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_PLAN_G)
                && state.getVariantId().equals(PRODUCT_ID_PLAN_K)) {
            return new Edition.ProfessionalLifetimeEdition(state);
        }

        // This is the only rule that also depends on the expiry date. It goes through isLongTerm,
        // which measures against serverTime.
        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_PLAN_G)
                && state.getVariantId().equals(PRODUCT_ID_PLAN_J)
                && isLongTerm(state)) {
            return new Edition.ProfessionalEdition(state);
        }

        if (state.getProductId().equals(LicenseManager.PRODUCT_ID_PLAN_G)
                && state.getVariantId().equals(PRODUCT_ID_PLAN_H)) {
            return new Edition.ProfessionalMonthlyEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_PLAN_G) && state.getVariantId().equals(PRODUCT_ID_PLAN_I)) {
            return new Edition.ProfessionalYearlyEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_PLAN_G) && state.getVariantId().equals(PRODUCT_ID_PLAN_L)) {
            return new Edition.ProfessionalMonthlyDatedEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_PLAN_G) && state.getVariantId().equals(PRODUCT_ID_PLAN_M)) {
            return new Edition.ProfessionalYearlyDatedEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_ADDON_ONE)
                && state.getVariantId().equals(VARIANT_ID_ADDON_FOUR)) {
            return new Edition.EnterpriseDatedEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_ADDON_ONE)
                && state.getVariantId().equals(VARIANT_ID_ADDON_THREE)) {
            return new Edition.EnterpriseFixedTermEdition(state);
        }

        if (state.getProductId().equals(PRODUCT_ID_ADDON_ONE)
                && state.getVariantId().equals(VARIANT_ID_ADDON_TWO)) {
            return new Edition.EnterpriseSubscriptionEdition(state);
        }

        return new Edition.CommunityEdition();
    }

    /**
     * Returns false for a null expiry or for an expiry more than 1100 days after serverTime.
     * Example: an expiry 1000 days after serverTime gives true, while 1200 days gives false.
     */
    private static boolean isLongTerm(State state) {
        if (state.getExpiry() == null) {
            return false;
        }

        // Allow up to 3 years
        var maxValue = getServerTime().plus(Duration.of(1100, ChronoUnit.DAYS));
        if (state.getExpiry().isAfter(maxValue)) {
            return false;
        }

        return true;
    }

    /**
     * Returns false without reporting anything for a null key or for the key already held. The
     * format and connectivity checks here repeat those in applyLicenseKey, so this method can also
     * be called on its own.
     */
    public static boolean activateLicense(String key) {
        if (key == null || getLicense().getValue() != null && key.equals(getLicense().getValue().getKey())) {
            return false;
        }

        try {
            UUID.fromString(key);
        } catch (Exception e) {
            ErrorEventFactory.fromMessage("Not a valid license format. Did something go wrong when copying the key?")
                    .expected()
                    .handle();
            return false;
        }

        var connectionException = LicenseApi.validateLicenseKey(key);
        if (connectionException != null) {
            ErrorEventFactory.fromThrowable(connectionException)
                    .description("Unable to connect to api.license.example. (" + connectionException.getMessage() + ")")
                    .documentationLink(DocumentationLink.LICENSE_ACTIVATION)
                    .handle();
            return false;
        }

        try {
            // The instance name sent with the key is the application's UUID, which ties the
            // activation to this installation.
            var resp = LicenseApi.post(
                    "https://api.license.example/license/activate",
                    "{ \"licenseKey\": \"" + key + "\", \"instanceName\": \"" + AppProperties.get().getUuid() + "\" }");
            if (resp.getDate() != null) {
                serverTime = resp.getDate();
            }

            var tree = JacksonMapper.getDefault().readTree(resp.getBody());
            var activated = tree.required("activated").booleanValue();
            // An error text from the API becomes the exception message. If activated is false and
            // there is no error text, a generic message is used instead. In both cases the catch
            // below reports the failure and the method returns false.
            if (!activated && tree.get("error") != null && !tree.required("error").isNull()) {
                var error = tree.required("error").asText();
                throw new IOException("License API returned the following error: " + error);
            }

            if (!activated) {
                throw new IOException("License could not be activated");
            }

            return true;
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex)
                    .description("License activation failed: " + ex.getMessage())
                    .handle();
        }

        return false;
    }

    /**
     * Creates the settings folder if needed. A null license deletes the file. Otherwise the State
     * is written as JSON encrypted through InPlaceSecretValue, the same form that loadLicenseFile
     * decrypts and reads. IO failures are reported instead of thrown.
     */
    private static void saveLicense() {
        try {
            var dataDir = AppProperties.get().getDataDir().resolve("settings");
            FileUtils.forceMkdir(dataDir.toFile());
            var path = dataDir.resolve("license");
            if (getLicense().getValue() == null) {
                if (Files.exists(path)) {
                    Files.delete(path);
                }
            } else {
                Files.writeString(
                        path,
                        InPlaceSecretValue.of(JacksonMapper.getDefault()
                                        .valueToTree(getLicense().getValue())
                                        .toPrettyString())
                                .getEncryptedValue());
            }
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    /**
     * Exposed as a read-only ObservableValue so that callers can observe the license but cannot
     * replace it. Changes only happen inside this class.
     */
    public static ObservableValue<State> getLicense() {
        return license;
    }

    public static ObservableValue<Edition> getProduct() {
        return editionValue;
    }

    @Value
    @Jacksonized
    @Builder
    @With
    public static class State {
        String key;
        Instant lastOnlineValidation;
        String customerName;
        String productName;
        String productId;
        String variantName;
        String variantId;
        String orderId;
        String orderItemId;
        String status;
        Instant creation;
        Instant expiry;

        /**
         * validateOnline never fills this in. It is only carried over from the state loaded from
         * the file.
         */
        Duration checkInterval;
    }

    @Value
    @AllArgsConstructor
    private static class ValidationResult {
        State state;
        boolean connectionSucceeded;
        boolean success;
        String error;
        Exception exception;
    }
}

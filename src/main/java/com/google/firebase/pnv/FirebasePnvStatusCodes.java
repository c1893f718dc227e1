package com.google.firebase.pnv;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Response status codes.
 */
public final class FirebasePnvStatusCodes extends CommonStatusCodes {

    /**
     * The carrier associated with this SIM is not supported.
     */
    public static final int CARRIER_NOT_SUPPORTED = 55501;

    /**
     * Invalid digital credential response.
     */
    public static final int INVALID_DIGITAL_CREDENTIAL_RESPONSE = 55502;

    /**
     * Integrity check failed in an unexpected place.
     */
    public static final int INTEGRITY_CHECK_FAILED = 55503;

    /**
     * Preflight check failed - we could not mint a digital credentials request on the server.
     */
    public static final int PREFLIGHT_CHECK_FAILED = 55504;

    /**
     * The API is not supported - this API with the specified parameters is not intended to be called
     * at this time.
     */
    public static final int UNSUPPORTED_OPERATION = 55505;

    /**
     * The Android Credential Manager has failed unexpectedly.
     */
    public static final int CREDENTIAL_MANAGER_ERROR = 55506;

    /**
     * Invalid test number ID(s) - might be empty, expired or duplicated.
     */
    public static final int INVALID_TEST_NUMBER_ID = 55507;

    /**
     * `enableTestSession` should only be called once.
     */
    public static final int TEST_SESSION_ALREADY_ENABLED = 55508;

    /**
     * An Activity context is required to call this API.
     */
    public static final int ACTIVITY_CONTEXT_REQUIRED = 55509;

    /**
     * Shared instance through which callers reach getMessage, since the constructor is private and
     * getMessage is not static.
     */
    public static final FirebasePnvStatusCodes INSTANCE = new FirebasePnvStatusCodes();

    /**
     * Returns the human readable error message for the given status code.
     *
     * @param statusCode the pre-defined status code.
     */
    public final String getMessage(int statusCode) {
        // Codes missing from this switch, including those inherited from CommonStatusCodes, get
        // the generic default text, so each new constant needs its own case here. Each message
        // repeats its constant's doc comment and should stay in step with it.
        return switch (statusCode) {
            case CARRIER_NOT_SUPPORTED -> "The carrier associated with this SIM is not supported.";
            case INVALID_DIGITAL_CREDENTIAL_RESPONSE -> "Invalid digital credential response.";
            case INTEGRITY_CHECK_FAILED -> "Integrity check failed in an unexpected place.";
            case PREFLIGHT_CHECK_FAILED -> "Preflight check failed - we could not mint a digital credentials request on the server.";
            case UNSUPPORTED_OPERATION -> "The API is not supported - this API with the specified parameters is not intended to be called at this time.";
            case CREDENTIAL_MANAGER_ERROR -> "The Android Credential Manager has failed unexpectedly.";
            case INVALID_TEST_NUMBER_ID -> "Invalid test number ID(s) - might be empty, expired or duplicated.";
            // Unlike its constant's doc comment, this text adds a short lead-in before the call
            // rule.
            case TEST_SESSION_ALREADY_ENABLED -> "Test session already enabled - `enableTestSession` should only be called once.";
            case ACTIVITY_CONTEXT_REQUIRED -> "An Activity context is required to call this API.";
            default -> "An unexpected error has occurred.";
        };
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private FirebasePnvStatusCodes() {}
}

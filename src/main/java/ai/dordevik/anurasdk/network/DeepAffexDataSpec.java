/*
 * Builds REST endpoint URLs by appending fixed paths to configurable server base addresses. Each
 * getter formats its URL at call time, so assigning a new value to REST_SERVER or
 * REST_HISTORY_SERVER changes every URL returned afterwards.
 */
package ai.dordevik.anurasdk.network;

public class DeepAffexDataSpec {

    // Server addresses
    public static String REST_SERVER = "https://api.analysis.example:443";
    /**
     * Base only for getEndpointHistory; every other getter here uses REST_SERVER.
     */
    public static String REST_HISTORY_SERVER = "https://dashboard.analysis.example";
    /**
     * Not read by any getter in this class.
     */
    public static String WS_SERVER = "wss://api.analysis.example:443";
    public static String getEndPointConsents() {
        return String.format("%s/consents", REST_SERVER);
    }
    public static String getEndpointForgotPass() {
        return String.format("%s/users/sendreset/mobile", REST_SERVER);
    }
    public static String getEndpointHistory() {
        return String.format("%s/api/search/history", REST_HISTORY_SERVER);
    }
    public static String getEndpointLicenseInfo() {
        return String.format("%s/devices/license", REST_SERVER);
    }
    public static String getEndpointLoginWithCode() { return String.format("%s/users/auth/code", REST_SERVER); }
    public static String getEndpointMetaUser() {
        // Ends with a slash, as do the study, survey, verification-code and user-verify endpoints;
        // the other paths have none.
        return String.format("%s/meta/", REST_SERVER);
    }
    public static String getEndpointOrganization() {
        return String.format("%s/organizations", REST_SERVER);
    }
    public static String getEndpointOrganizationPasswordPolicy() {
        return String.format("%s/organizations/policy/password", REST_SERVER);
    }
    public static String getEndpointOrganizationsLicense() {
        return String.format("%s/organizations/licenses", REST_SERVER);
    }
    /**
     * Uses the plural auths segment, unlike the auth path in getEndpointVerifyToken.
     */
    public static String getEndpointRenewToken() {
        return String.format("%s/auths/renew", REST_SERVER);
    }
    public static String getEndpointResendVerification() {
        return String.format("%s/users/verificationcode/", REST_SERVER);
    }
    public static String getEndpointSso() {
        return String.format("%s/users/auth/sso", REST_SERVER);
    }
    public static String getEndpointStatus() {
        return String.format("%s/status", REST_SERVER);
    }
    /**
     * Returns the same URL as getStudySurvey.
     */
    public static String getEndpointStudy() {
        return String.format("%s/studies/", REST_SERVER);
    }
    /**
     * Shares the sdkconfig path with getEndpointStudyHash, which adds a hash segment.
     */
    public static String getEndpointStudyFile() {
        return String.format("%s/studies/sdkconfig", REST_SERVER);
    }
    public static String getEndpointStudyHash() {
        return String.format("%s/studies/sdkconfig/hash", REST_SERVER);
    }
    public static String getEndpointUserVerify() {
        return String.format("%s/users/verify/", REST_SERVER);
    }
    public static String getEndpointUsers() {
        return String.format("%s/users", REST_SERVER);
    }
    public static String getEndpointUsersAuth() {
        return String.format("%s/users/auth", REST_SERVER);
    }
    public static String getEndpointUsersProfiles() {
        return String.format("%s/users/profiles", REST_SERVER);
    }
    /**
     * The bare auth path, distinct from both the auths/renew and the users/auth endpoints.
     */
    public static String getEndpointVerifyToken() {
        return String.format("%s/auth", REST_SERVER);
    }
    public static String getStudySurvey() {
        return String.format("%s/studies/", REST_SERVER);
    }

}

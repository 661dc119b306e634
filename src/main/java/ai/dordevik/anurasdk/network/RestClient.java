package ai.dordevik.anurasdk.network;

import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * The {@link RestClient} provides methods to perform various REST operations from end-point such as login, logout, etc.
 */
public class RestClient {
  public static final int ACTION_CREATE_GUEST_PROFILE = 408;
  public static final int ACTION_CREATE_USER_PROFILE = 400;
  public static final int ACTION_CREATE_USER = 205;
  public static final int ACTION_GET_CONSENT = 901;
  public static final int ACTION_GET_LICENSE_INFO = 707;
  public static final int ACTION_GET_ORGANIZATION = 700;
  public static final int ACTION_GET_ORGANIZATION_LOGO = 706;
  public static final int ACTION_GET_PASSWORD_POLICY = 799;
  public static final int ACTION_GET_STUDY = 804;
  public static final int ACTION_GET_STUDY_FILE = 805;
  public static final int ACTION_GET_STUDY_HASH = 806;
  public static final int ACTION_GET_STUDY_SURVEYS = 812;
  public static final int ACTION_GET_SURVEY_SCHEMA = 813;
  public static final int ACTION_GET_USER = 203;
  public static final int ACTION_GET_NOTE_USER = 300;
  public static final int ACTION_GET_META_USER = 301;
  public static final int ACTION_UPDATE_NOTE_USER = 302;
  public static final int ACTION_UPDATE_META_USER = 303;
  public static final int ACTION_UPDATE_QUESTIONNAIRE = 306;
  public static final int ACTION_GOOGLE_SSO = 308;
  public static final int ACTION_FORGOT_PASS = 209;
  public static final int ACTION_LIST_PROFILES = 402;
  public static final int ACTION_LOGIN_WITH_CODE = 211;
  public static final int ACTION_LOGIN = 201;
  public static final int ACTION_LOGOUT = 206;
  public static final int ACTION_REGISTER_LICENSE = 705;
  public static final int ACTION_REQUEST_LOGIN_CODE = 202;
  public static final int ACTION_RESEND_CODE = 207;
  public static final int ACTION_RESET_PASS = 210;
  public static final int ACTION_RENEW_TOKEN = 2304;
  public static final int ACTION_SEND_CONSENT = 900;
  public static final int ACTION_STATUS = 100;
  public static final int ACTION_SUBMIT_SURVEY = 814;
  public static final int ACTION_UPDATE_CONSENT = 903;
  public static final int ACTION_UPDATE_PHONE = 204;
  public static final int ACTION_UPDATE_USER = 208;
  public static final int ACTION_USER_DELETE = 212;
  public static final int ACTION_VERIFY_TOKEN = 702;
  public static final int ACTION_VERIFY_USER = 305;
  public static final int ACTION_WEBSOCKET = -1000;
  public static final int ACTION_WECHAT_SSO = 307;
  public static final int ACTION_WITHDRAW_CONSENT = 902;
  public static final int ACTION_GET_HISTORY = 1000;

  private static final String LICENSE_DEVICE_TYPE_ID = "ANDROID_PHONE";
  private static final String LICENSE_IDENTIFIER = "DFXCLIENT";
  private static final String TAG = RestClient.class.getSimpleName();
  private static RestClient instance = null;

  private boolean shouldRestClientRedoPreviousRequest = false;

  private boolean didRenewToken = false;
  private Listener listener;
  private TokenStore tokenStore;
  private int attemptsHandlingUnauthorizedError = 0;
  private final int MAX_ATTEMPTS_UNAUTHORIZED_ERROR_HANDLING = 3;

  /**
   * Instantiates a new {@link RestClient}
   */
  protected RestClient() {
    HttpClient.getInstance().setListener(getHttpClientListener());
  }

  private HttpClient.Listener getHttpClientListener() {

    // Routes every HttpClient outcome through the token handling below before the application's
    // listener sees it, so token failures can be retried quietly instead of reaching the app.
    return new HttpClient.Listener() {
      @Override
      public void onError(int actionType, String errorCode, String description, int reqCode) {
        // Handle if token needs to get refreshed
        if (tokenStore != null) {
          // A renew request that itself fails with an expired or invalid token means the refresh
          // pair is unusable, so the active tokens are cleared and the renew flag reset;
          // handleError then falls through to license registration.
          if (actionType == RestClient.ACTION_RENEW_TOKEN
              && (errorCode.contains("TOKEN_EXPIRED") || errorCode.contains("INVALID_TOKEN"))) {
            didRenewToken = false;
            tokenStore.clearTokens(tokenStore.getTokenUsed());
          }

          // When handleError takes over the failure (renew or re-register started), the caller's
          // listener is not told; the outcome arrives later through onResult of the retry.
          if (handleError(actionType, reqCode, errorCode)) {
            return;

          } else {
            // Reset so a later token error may try a renew again instead of going straight to
            // re-registering.
            didRenewToken = false;
            // A renew that failed has nothing to replay, so a later token result (a login)
            // reaches the listener.
            if (actionType == RestClient.ACTION_RENEW_TOKEN) {
              shouldRestClientRedoPreviousRequest = false;
            }
          }
        }

        // Without a token store, no recovery is attempted and every error is passed straight
        // through.
        if (listener != null) {
          listener.onError(new AnuraError.NetworkErrorInfo(actionType, errorCode, description, reqCode));
        }
      }

      @Override
      public void onResult(int reqCode, String result) {
        // Handle if token needs to be saved
        if (tokenStore != null) {
          // Any success clears the renew flag, so the next token error tries a renew before
          // falling back to license registration.
          didRenewToken = false;
          // Only responses that carry tokens are saved: renew, license registration and the four
          // login actions. These also reset the retry counter, since fresh tokens were issued.
          if (reqCode == RestClient.ACTION_RENEW_TOKEN || reqCode == RestClient.ACTION_REGISTER_LICENSE || isLoginAction(reqCode)) {
            attemptsHandlingUnauthorizedError = 0;
            AnuLogUtil.d(TAG, "tokenUsed: " + tokenStore.getTokenUsed());
            AnuLogUtil.d(TAG, "isLoginAction: " + isLoginAction(reqCode));
            // Login results always hold user tokens; renew and license results replace whichever
            // token kind is in use.
            tokenStore.extractTokensAndSave(result,
                isLoginAction(reqCode)
                    ? TokenStore.TokenType.User
                    : tokenStore.getTokenUsed());

            // After a renew or re-register started from handleError, the request that failed is
            // replayed with the new token and its own result is what reaches the listener, so this
            // token response is not forwarded.
            if (shouldRestClientRedoPreviousRequest) {
              HttpClient.getInstance().redoPreviousRequest(tokenStore.getToken());
              shouldRestClientRedoPreviousRequest = false;
              return;
            }
          }
        }

        if (listener != null) {
          listener.onResult(reqCode, result);
        }
      }
    };
  }

  /**
   * Get the {@link RestClient} singleton instance
   *
   * @return {@link RestClient}
   */
  public static RestClient getInstance() {
    // Lazy singleton without synchronization; the first call builds the instance and binds
    // HttpClient's listener to it.
    if (instance == null) {
      instance = new RestClient();
    }
    return instance;
  }

  /**
   * Recognised by substring, so a code that merely contains one of these names also counts.
   */
  private static boolean isTokenError(String error) {
    return error.contains("TOKEN_EXPIRED") ||
        error.contains("INVALID_TOKEN") ||
        error.contains("UNRECOGNIZED_TOKEN");
  }

  /**
   * Creates a guest account
   *
   * @param email  Email address of user
   * @param appKey The application key
   */
  public void createGuestProfile(String email, String appKey) {
    // Local Declaration
    HashMap<String, String> userMap;

    userMap = new HashMap<>();
    userMap.put("Name", "guest");
    userMap.put("Email", email);

    HttpClient.getInstance().post(ACTION_CREATE_GUEST_PROFILE, DeepAffexDataSpec.getEndpointUsersProfiles(), userMap,
        appKey);
  }

  /**
   * Create a new local portal account. Call {@link RestClient#verifyUser(String, String, String)}
   * with the verification code to verify the account to login.
   *
   * @param firstName   First name of user
   * @param lastName    Last name of user
   * @param email       Email address of user
   * @param phoneNumber User account phone number (ex: +11234567890)
   * @param pass        User account password
   * @param sex         User's sex
   * @param dateDOD     String representing the User's Date of Birth
   * @param appKey      The application key
   */
  public void createUser(String firstName, String lastName, String email, String phoneNumber, String pass, String sex,
                         String dateDOD, String appKey) {

    // Local Declaration
    HashMap<String, String> userMap;

    userMap = new HashMap<>();
    userMap.put("DateOfBirth", dateDOD);
    userMap.put("Gender", sex);
    userMap.put("Password", pass);
    userMap.put("Email", email);
    userMap.put("PhoneNumber", phoneNumber);
    userMap.put("LastName", lastName);
    userMap.put("FirstName", firstName);
    userMap.put("RoleID", "NURA_APP_USER");

    HttpClient.getInstance().post(ACTION_CREATE_USER, DeepAffexDataSpec.getEndpointUsers(), userMap, appKey);
  }

  /**
   * Creates a sub account associated with a user account
   *
   * @param email  Email address of user
   * @param appKey The application key
   * @param name   Non-unique sub account name
   */
  public void createUserProfile(String email, String appKey, String name) {
    // Local Declaration
    HashMap<String, String> userMap;

    userMap = new HashMap<>();
    userMap.put("Name", name);
    userMap.put("Email", email);

    HttpClient.getInstance().post(ACTION_CREATE_USER_PROFILE, DeepAffexDataSpec.getEndpointUsersProfiles(), userMap, appKey);
  }

  public void deleteUser(String token, HashMap<String, String> params) {
    HttpClient.getInstance().delete(ACTION_USER_DELETE, DeepAffexDataSpec.getEndpointUsers(), token, params);
  }

  /**
   * Send a request to reset password
   *
   * @param appKey      The application key
   * @param email       Email address of user
   * @param phoneNumber Phone Number of user (ex: +11234567890)
   */
  public void forgotPassword(String appKey, String email, String phoneNumber) {
    HashMap<String, String> values;
    values = new HashMap<>();
    values.put("Email", email);
    values.put("PhoneNumber", phoneNumber);
    HttpClient.getInstance().patch(ACTION_FORGOT_PASS, DeepAffexDataSpec.getEndpointForgotPass(), values, appKey);
  }

  public void getConsent(String appKey, String userID) {
    String endPoint = DeepAffexDataSpec.getEndPointConsents() + "?user_id=" + userID;
    HttpClient.getInstance().get(ACTION_GET_CONSENT, endPoint, appKey);
  }

  /**
   * Gets a hash
   *
   * @param appKey  The application key
   * @param studyId Study ID
   * @param sdkId   SDK ID
   */
  public void getHash(String appKey, String studyId, String sdkId) {
    HashMap<String, String> hash;
    hash = new HashMap<>();
    hash.put("StudyID", studyId);
    hash.put("SDKID", sdkId);
    HttpClient.getInstance().post(ACTION_GET_STUDY_HASH, DeepAffexDataSpec.getEndpointStudyHash(), hash, appKey);
  }

  /**
   * Gets the license info
   *
   * @param appKey The application key
   */
  public void getLicenseInfo(String appKey) {
    HttpClient.getInstance().get(ACTION_GET_LICENSE_INFO, DeepAffexDataSpec.getEndpointLicenseInfo(), appKey);
  }

  public void getLogo(String organizationId, String acessToken, HttpClient.Listener listener) {
    String endPoint;
    endPoint = DeepAffexDataSpec.getEndpointOrganization() + "/" + organizationId + "/logo";
    HttpClient.getInstance().get(ACTION_GET_ORGANIZATION_LOGO, endPoint, acessToken, listener);
  }

  public void getMUser(String appKey, String email) {
    HttpClient.getInstance().get(ACTION_GET_META_USER, DeepAffexDataSpec.getEndpointMetaUser() + email, appKey);
  }

  public void getMeasurementHistory(
      String appKey,
      int offset,
      long startDate,
      long endDate,
      String studyId,
      String organizationId,
      String userProfileId
  ) {
    // Fixed page size of 1000, newest first; offset pages through results. For example, offset
    // 2000 requests the third page.
    String params = "?limit=1000&orderBy=timestamp&order=desc&offset=" + offset;
    // Zero or negative dates mean no bound, so the parameter is left out.
    if (startDate > 0) {
      params += "&dateFrom=" + startDate;
    }
    if (endDate > 0) {
      params += "&dateTo=" + endDate;
    }
    // Empty or null ids are left out rather than sent as empty filters.
    if (!TextUtils.isEmpty(studyId)) {
      params += "&studyId=" + studyId;
    }
    if (!TextUtils.isEmpty(organizationId)) {
      params += "&orgId=" + organizationId;
    }
    if (!TextUtils.isEmpty(userProfileId)) {
      params += "&profileId=" + userProfileId;
    }
    HttpClient.getInstance().get(ACTION_GET_HISTORY, DeepAffexDataSpec.getEndpointHistory() + params, appKey);
  }

  public void getNote(String appKey, String email) {
    HttpClient.getInstance().get(ACTION_GET_NOTE_USER, DeepAffexDataSpec.getEndpointMetaUser() + email, appKey);
  }

  /**
   * Get participating organization
   *
   * @param appKey The application key
   */
  public void getOrganization(String appKey) {
    HttpClient.getInstance().get(ACTION_GET_ORGANIZATION, DeepAffexDataSpec.getEndpointOrganization(), appKey);
  }

  /**
   * Get password policy
   *
   * @param listener Callback for when a request is complete
   */
  public void getPasswordPolicy(HttpClient.Listener listener) {
    HttpClient.getInstance().get(ACTION_GET_PASSWORD_POLICY, DeepAffexDataSpec.getEndpointOrganizationPasswordPolicy(),
        null, listener);
  }

  /**
   * Get status
   */
  public void getStatus() {
    HttpClient.getInstance().get(ACTION_STATUS, DeepAffexDataSpec.getEndpointStatus(), null);
  }

  /**
   * Get study configuration
   *
   * @param appKey  The application key
   * @param studyId Study Id
   */
  public void getStudy(String appKey, String studyId, HttpClient.Listener listener) {
    String endPoint = DeepAffexDataSpec.getEndpointStudy() + studyId;
    HttpClient.getInstance().get(ACTION_GET_STUDY, endPoint, appKey, listener);
  }

  /**
   * Gets a file
   *
   * @param appKey  The application key
   * @param studyId Study ID
   * @param sdkId   SDK ID
   */
  public void getStudyFile(String appKey, String studyId, String sdkId) {
    HashMap<String, String> fileInfo;
    fileInfo = new HashMap<>();
    fileInfo.put("StudyID", studyId);
    fileInfo.put("SDKID", sdkId);
    HttpClient.getInstance().post(ACTION_GET_STUDY_FILE, DeepAffexDataSpec.getEndpointStudyFile(), fileInfo, appKey);
  }

  /**
   * @param studyId
   * @param surveyId
   * @param appKey
   * @param language 2 character abbreviation for language
   * @param listener
   */
  public void getStudySchema(String studyId, String surveyId, String appKey, String language, HttpClient.Listener listener) {
    String endPoint = DeepAffexDataSpec.getStudySurvey()
        + studyId + "/surveys/" + surveyId + "/language/" + language;
    HttpClient.getInstance().get(ACTION_GET_SURVEY_SCHEMA, endPoint, appKey, listener);
  }

  /**
   * Getting a list of surveys
   *
   * @param studyId
   * @param appKey
   */
  public void getStudySurveys(String studyId, String appKey) {
    String endPoint = DeepAffexDataSpec.getStudySurvey() + studyId + "/surveys";
    HttpClient.getInstance().get(ACTION_GET_STUDY_SURVEYS, endPoint, appKey);
  }

  /**
   * Get a user object
   *
   * @param appKey The application key
   */
  public void getUser(String appKey) {
    // Request message
    HttpClient.getInstance().get(ACTION_GET_USER, DeepAffexDataSpec.getEndpointUsers(), appKey);
  }

  /**
   * Get a verification code for an email
   *
   * @param appKey  The application key
   * @param orgName Name of organization vefication code is associated with
   */
  public void getVerificationCode(String appKey, String orgName) {
    // Request message
    HttpClient.getInstance().get(ACTION_RESEND_CODE, DeepAffexDataSpec.getEndpointResendVerification() + orgName, appKey);
  }

  /**
   * A function that returns the token given a successful google login
   *
   * @param provider  String representation for the provider ("google")
   * @param authToken The token retrieved rom the activity on success
   * @param token
   */
  public void googleLogin(String provider, String authToken, String token) {
    HashMap<String, String> googleMap;
    googleMap = new HashMap<>();
    googleMap.put("Provider", provider);
    googleMap.put("Code", authToken);
    HttpClient.getInstance().post(ACTION_GOOGLE_SSO, DeepAffexDataSpec.getEndpointSso(), googleMap, token);
  }

  /**
   * Handles an error.
   *
   * @param errorCode The error type
   */
  public boolean handleError(int reqCode, int errReq, String errorCode) {
    // Returns true when the error was taken over by a renew or re-register; false sends it on to
    // the listener. The first argument is the action id and the second the request code.
    AnuLogUtil.e(TAG, "handleError: " + "actionId=" + reqCode + " responseCode=" + errReq + " errorCode=" + errorCode);
    // At most 3 recoveries are tried in a row; the counter resets only on a token-bearing success,
    // which stops endless renew and register loops.
    if (attemptsHandlingUnauthorizedError >= MAX_ATTEMPTS_UNAUTHORIZED_ERROR_HANDLING) {
      AnuLogUtil.e(TAG, "attemptsHandlingUnauthorizedError="
          + attemptsHandlingUnauthorizedError + "|| MAX=" + MAX_ATTEMPTS_UNAUTHORIZED_ERROR_HANDLING);
      return false;

    } else if (isTokenError(errorCode) && reqCode != ACTION_REGISTER_LICENSE) {
      attemptsHandlingUnauthorizedError++;
      AnuLogUtil.d(TAG, "handleError didRenewToken: " + didRenewToken);
      // Re-register when there is nothing to renew with, when a renew was already tried for this
      // failure, or when the server does not recognise the token at all.
      if (tokenStore.getToken().isEmpty() ||
          tokenStore.getRefreshToken().isEmpty() ||
          didRenewToken ||
          errorCode.contains("UNRECOGNIZED_TOKEN")) {
        tokenStore.clearTokens(TokenStore.TokenType.Device);
        // registerLicense clears the redo flag, so the flag must be set after this call, not
        // before.
        registerLicense(tokenStore.getDeviceName(), tokenStore.getVersionName(), tokenStore.getLicense());

        // redo original request
        shouldRestClientRedoPreviousRequest = true;
      } else {
        // Set before renewing so that a second token error after this renew goes to
        // re-registration.
        didRenewToken = true;
        //Renew token and redo original request
        renewToken(tokenStore.getToken(), tokenStore.getRefreshToken(), true);
      }

      // WebSocket failures are not replayed through HttpClient; only the tokens are refreshed.
      if (reqCode == ACTION_WEBSOCKET) {
        shouldRestClientRedoPreviousRequest = false;
      }

      return true;
    }

    return false;
  }

  /**
   * Gets available sub accounts
   *
   * @param appKey
   */
  public void listProfiles(String appKey) {
    HttpClient.getInstance().get(ACTION_LIST_PROFILES, DeepAffexDataSpec.getEndpointUsersProfiles(), appKey);
  }

  /**
   * Attempt to login to a local portal account. Call {@link RestClient#verifyUser(String, String, String)} with the
   * verification code to verify the account to login.
   *
   * @param email       Email address of user
   * @param phoneNumber Phone Number of user (ex: +11234567890)
   * @param password    User account password
   * @param appKey      The application key
   */
  public void login(String email, String phoneNumber, String password, String appKey) {
    // Local Declaration
    HashMap<String, String> userMap;

    userMap = new HashMap<>();
    userMap.put("Password", password);
    userMap.put("Email", email);
    userMap.put("PhoneNumber", phoneNumber);

    HttpClient.getInstance().post(ACTION_LOGIN, DeepAffexDataSpec.getEndpointUsersAuth(), userMap, appKey);
  }

  /**
   * Login with a Login Code requested through {@link RestClient#requestLoginCode(String, String, String)}.
   *
   * @param phoneNumber Phone Number of user (ex: +11234567890)
   * @param loginCode   User Login Code
   * @param orgKey      Organization Key
   * @param appKey      The application key
   */
  public void loginWithCode(String phoneNumber, String loginCode, String orgKey, String appKey) {
    // Local Declaration
    HashMap<String, String> userMap;

    userMap = new HashMap<>();
    userMap.put("PhoneNumber", phoneNumber);
    userMap.put("LoginCode", loginCode);
    userMap.put("OrgKey", orgKey);

    HttpClient.getInstance().post(ACTION_LOGIN_WITH_CODE, DeepAffexDataSpec.getEndpointLoginWithCode(), userMap, appKey);
  }

  /**
   * Logs the user out from the local account net worked to the portal
   *
   * @param appKey The application key
   */
  public void logout(String appKey) {
    HttpClient.getInstance().delete(ACTION_LOGOUT, DeepAffexDataSpec.getEndpointUsersAuth(), appKey);
  }

  /**
   * Register the app with the portal and get a token if given correct information
   *
   * @param deviceName  OS device name
   * @param versionName OS version name
   * @param key         Assigned license key
   */
  public void registerLicense(String deviceName, String versionName, String key) {
    AnuLogUtil.d(TAG, "registerLicense");
    // Local Declaration
    HashMap<String, String> licenseHashMap;

    // Build license hashmap
    licenseHashMap = new HashMap<>();
    licenseHashMap.put("Key", key);
    licenseHashMap.put("DeviceTypeID", LICENSE_DEVICE_TYPE_ID);
    licenseHashMap.put("Name", deviceName);
    licenseHashMap.put("Identifier", LICENSE_IDENTIFIER);

    // Version names are truncated to 12 characters
    if (versionName.length() > 12) {
      licenseHashMap.put("Version", versionName.substring(0, 12));
    } else {
      licenseHashMap.put("Version", versionName);
    }

    // A plain registration does not replay anything; handleError sets the flag again after this
    // call when a replay is wanted.
    shouldRestClientRedoPreviousRequest = false;

    // Send Json
    HttpClient.getInstance().post(ACTION_REGISTER_LICENSE, DeepAffexDataSpec.getEndpointOrganizationsLicense(),
        licenseHashMap, null);
  }

  /**
   * Request a new token when a refresh token from the token is still valid Returns a new token if successful
   *
   * @param appToken     The file token
   * @param refreshToken The refresh token
   */
  public void renewToken(String appToken, String refreshToken) {
    AnuLogUtil.d(TAG, "renewToken");
    // A public renew only stores the new tokens; no earlier request is replayed.
    renewToken(appToken, refreshToken, false);
  }

  /**
   * Requests a code to login
   *
   * @param appKey      The application key
   * @param phoneNumber Phone Number of user (ex: +11234567890)
   * @param orgName     Name of organization
   */
  public void requestLoginCode(String appKey, String phoneNumber, String orgName) {
    // Request message
    HttpClient.getInstance().get(ACTION_REQUEST_LOGIN_CODE, DeepAffexDataSpec.getEndpointLoginWithCode() + '/' + orgName
        + '/' + phoneNumber, appKey);
  }

  /**
   * @param appkey
   * @param params
   */
  public void sendConsent(String appkey, HashMap<String, String> params) {
    AnuLogUtil.d(TAG, "consent" + params.toString());
    HttpClient.getInstance().post(ACTION_SEND_CONSENT, DeepAffexDataSpec.getEndPointConsents(), params, appkey);
  }

  /**
   * Sets the application's {@link Listener}.
   *
   * @param listener The listener
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Sets the {@link TokenStore}.
   *
   * @param tokenStore The {@link TokenStore}
   */
  public void setTokenStore(TokenStore tokenStore) {
    this.tokenStore = tokenStore;
    // Takes the expiry settings from the store at once, so tokenStore must be non-null here.
    HttpClient.getInstance().setTokenExpirySettings(tokenStore.getTokenExpirySettings());
  }

  /**
   * @param studyId
   * @param surveyId
   * @param appKey
   * @param language   2 character abbreviation for language
   * @param jsonObject
   */
  public void submitStudySurveys(String studyId, String surveyId, String appKey, String language, HashMap<String, String> jsonObject) {
    String endPoint = DeepAffexDataSpec.getStudySurvey() + studyId + "/surveys/" + surveyId + "/language/" + language;
    HttpClient.getInstance().post(ACTION_SUBMIT_SURVEY, endPoint, jsonObject, appKey);
  }

  /**
   * @param appKey
   * @param params
   */
  public void updateConsent(String appKey, HashMap<String, String> params) {
    AnuLogUtil.d(TAG, "consent" + params.toString());
    HttpClient.getInstance().patch(ACTION_UPDATE_CONSENT, DeepAffexDataSpec.getEndPointConsents(), params, appKey);
  }

  public void updateMUser(String appKey, String user, String height, String weight) {
    // Populate hashmap
    HashMap<String, String> values;

    values = new HashMap<>();
    values.put("height", height);
    values.put("weight", weight);

    HttpClient.getInstance().patch(ACTION_UPDATE_META_USER, DeepAffexDataSpec.getEndpointMetaUser() + user, values, appKey);
  }

  public void updateNote(String appKey, String email, String note) {
    // Populate hashmap
    HashMap<String, String> values;

    values = new HashMap<>();
    values.put("Note", note);
    HttpClient.getInstance().patch(ACTION_UPDATE_NOTE_USER, DeepAffexDataSpec.getEndpointMetaUser() + email, values, appKey);
  }

  /**
   * Update the phone number of the logged in user.
   *
   * @param appKey      The application key
   * @param phoneNumber Phone Number of user (ex: +11234567890)
   */
  public void updatePhone(String appKey, String phoneNumber) {
    // Populate hashmap
    HashMap<String, String> values;

    values = new HashMap<>();
    values.put("PhoneNumber", phoneNumber);

    HttpClient.getInstance().patch(ACTION_UPDATE_PHONE, DeepAffexDataSpec.getEndpointUsers(), values, appKey);
  }

  /**
   * Update a users questionnaire
   *
   * @param appKey      The application key
   * @param email       String representation of user's email
   * @param smoking     If user is a smooker
   * @param diabetic    If user is diabetic
   * @param controlMedi If user is taking control medication
   * @param pressureMed If user is taking blood pressure medication
   */
  public void updateQuestionnaire(String appKey, String email, String smoking, String diabetic, String controlMedi,
                                  String pressureMed) {
    HashMap<String, String> values;

    values = new HashMap<>();
    values.put("smoking", smoking);
    values.put("diabetes", diabetic);
    values.put("antihypertensive", controlMedi);
    values.put("bloodPressureMedication", pressureMed);
    AnuLogUtil.d(TAG, "Questionnaire Params: " + values);
    HttpClient.getInstance().patch(ACTION_UPDATE_QUESTIONNAIRE, DeepAffexDataSpec.getEndpointMetaUser() + email, values,
        appKey);
  }

  /**
   * @param appKey
   * @param sex
   * @param dateOfBirth
   * @param height
   * @param weight
   * @param name
   */
  public void updateUser(String appKey, String sex, String dateOfBirth, String height, String weight, String name) {
    // Populate hashmap
    HashMap<String, String> values;

    values = new HashMap<>();
    values.put("Gender", sex);
    values.put("DateOfBirth", dateOfBirth);
    values.put("HeightCm", height);
    values.put("WeightKg", weight);
    values.put("FirstName", name);

    HttpClient.getInstance().patch(ACTION_UPDATE_USER, DeepAffexDataSpec.getEndpointUsers(), values, appKey);
  }

  /**
   * Verifies that the token is valid or not
   *
   * @param appKey The application key
   */
  public void verifyToken(String appKey) {

    AnuLogUtil.d(TAG, "verifyToken");
    HttpClient.getInstance().get(ACTION_VERIFY_TOKEN, DeepAffexDataSpec.getEndpointVerifyToken(), appKey);
  }

  /**
   * Verify a recently created account
   *
   * @param verificationCode The authorization key provided after a successful account creation
   * @param id               The id of the user to verify
   * @param appKey           The application key
   */
  public void verifyUser(String verificationCode, String id, String appKey) {
    // Local Declaration
    HashMap<String, String> verificationMap;

    verificationMap = new HashMap<>();
    verificationMap.put("VerificationCode", verificationCode);
    verificationMap.put("ID", id);

    // Send verification Request
    HttpClient.getInstance().post(ACTION_VERIFY_USER, DeepAffexDataSpec.getEndpointUserVerify(), verificationMap, appKey);
  }

  /**
   * A function that returns the token given a successful WeChat login
   *
   * @param provider  String representation for the provider ("wechat")
   * @param authToken The token retrieved rom the activity on success
   * @param token     The token
   */
  public void wechatLogin(String provider, String authToken, String token) {
    HashMap<String, String> weChatMap;
    weChatMap = new HashMap<>();
    weChatMap.put("Provider", provider);
    weChatMap.put("Code", authToken);
    HttpClient.getInstance().post(ACTION_WECHAT_SSO, DeepAffexDataSpec.getEndpointSso(), weChatMap, token);
  }

  /**
   * @param appkey
   * @param params
   */
  public void withdrawConsent(String appkey, HashMap<String, String> params) {
    AnuLogUtil.d(TAG, "consent" + params.toString());
    HttpClient.getInstance().patch(ACTION_WITHDRAW_CONSENT, DeepAffexDataSpec.getEndPointConsents(), params, appkey);
  }

  /**
   * Gets the status and notifies the given listener.
   *
   * @param listener, the listener to receive the result
   */
  public void getStatus(HttpClient.Listener listener) {
    HttpClient.getInstance().get(ACTION_STATUS, DeepAffexDataSpec.getEndpointStatus(), null, listener);
  }

  private void renewToken(String appToken, String refreshToken, boolean shouldRestClientRedoPreviousRequest) {
    // Decides whether onResult replays the last failed request once the renew succeeds.
    this.shouldRestClientRedoPreviousRequest = shouldRestClientRedoPreviousRequest;

    HashMap<String, String> tokenMap;
    tokenMap = new HashMap<>();
    tokenMap.put("Token", appToken);
    tokenMap.put("RefreshToken", refreshToken);
    // Sent without an auth token; the pair in the body authenticates the request.
    HttpClient.getInstance().post(ACTION_RENEW_TOKEN, DeepAffexDataSpec.getEndpointRenewToken(), tokenMap, null);
  }

  public void updateQuestionnaire(HashMap<String, String> params, String appKey, String email) {
    HttpClient.getInstance().patch(ACTION_UPDATE_QUESTIONNAIRE, DeepAffexDataSpec.getEndpointMetaUser() + email, params,
        appKey);
  }

  /**
   * Send updated user values
   *
   * @param params
   * @param appKey
   */
  public void updateUser(HashMap<String, String> params, String appKey) {
    HttpClient.getInstance().patch(ACTION_UPDATE_USER, DeepAffexDataSpec.getEndpointUsers(), params, appKey);
  }

  /**
   * These actions return user tokens, which onResult saves as the User token type.
   */
  boolean isLoginAction(int requestId) {
    return requestId == ACTION_LOGIN || requestId == ACTION_LOGIN_WITH_CODE
        || requestId == ACTION_WECHAT_SSO || requestId == ACTION_GOOGLE_SSO;
  }

  // region listener interface

  /**
   * The {@link RestClient} listener interface. Implement this within your application to receive {@link RestClient}
   * events.
   */
  public interface Listener {
    /**
     * Notifies when an error occurs.
     *
     * @param errorInfo The {@link AnuraError.NetworkErrorInfo}
     */
    default void onError(AnuraError.NetworkErrorInfo errorInfo) {
    }

    /**
     * Notifies when the {@link RestClient} received a response.
     *
     * @param reqCode The request code
     * @param result  The response body
     */
    void onResult(int reqCode, String result);
  }
  // endregion
}

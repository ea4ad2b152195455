/*
 * Holds the fixed values of a 3-D Secure SDK: error codes and error-type names, log lines, message
 * and screen names, JSON keys, status codes and the supported protocol versions. Most are
 * compile-time constants, but a few are mutable statics shared by every user of the class: a
 * pending JSON list, an instance counter, mixedCycle, and the identifier and build-version
 * strings. The static initializer runs once when the class is first used. It sets
 * TEST_MODE_ENABLED and derives mixedCycle from instanceCounter.
 */
package threeds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ThreeDSConstants {

    /**
     * This code is an int while the neighbouring codes are long, so comparing it with them widens
     * it to long.
     */
    public static final int DIALOG_CANCEL_ERROR_CODE = 13202;
    public static final long ERROR_CODE_13101 = 13101L;
    public static final long ERROR_CODE_13201 = 13201L;
    /**
     * The trailing space is part of the value, so an exact-match lookup with the unspaced word
     * would not equal it. The same holds for the three transaction-ID keys further down.
     */
    public static final String SDK_VERSION_KEY = "SDKVersion ";
    public static final String SDK_APP_ID_KEY = "SDKAppID ";
    public static final String TIMEOUT_ERROR_TYPE = "TimeOutError";
    public static final String PROTOCOL_ERROR_TYPE = "ProtocolError";
    public static final String RUNTIME_ERROR_TYPE = "RunTimeError";
    public static final String CANCEL_TIMEOUT_TYPE = "CancelTimeout";
    public static final String BITMAP_DOWNLOAD_ERROR = "Error downloading bitmap for psImage/issuerImage";
    public static final String SDK_ERROR_CODE_100 = "100";
    public static final String SDK_ERROR_CODE_101 = "101";
    public static final String SDK_ERROR_CODE_201 = "201";
    public static final String SDK_ERROR_CODE_402 = "402";
    public static final String EMPTY_TEXT = "";
    public static final String DEFAULT_UI_MODE = "Default";
    public static final String DEFAULT_FLOW_MODE = "Default";
    public static final String INITIATED_STATUS = "Initiated";
    public static final String INITIALIZED_STATUS = "Initialized";
    /**
     * These prefixes end in a space and a newline, so text appended after one starts on its own
     * line.
     */
    public static final String INTERRUPTED_EXCEPTION_PREFIX = "Interrupted Exception \n";
    public static final String UNSUPPORTED_ENCODING_PREFIX = "Unsupported Encoding Exception \n";
    public static final String CERTIFICATE_EXCEPTION_PREFIX = "Certificate Exception \n";
    public static final String SOCKET_EXCEPTION_PREFIX = "Socket Exception \n";
    /**
     * The newline falls in the middle here, which splits the prefix itself across two lines.
     */
    public static final String CAUGHT_INVALID_PREFIX = "Caught in \n Invalid ";
    public static final String JSON_EXCEPTION_PREFIX = "JSON Exception \n";
    public static final String NETWORK_ERROR_MESSAGE = "An error occurred during network call";
    /**
     * This message begins with a space, so it reads correctly when appended directly to other
     * text.
     */
    public static final String URI_NOT_HIERARCHICAL_MESSAGE = " URI is not hierarchical";
    public static final String INTERNAL_ERROR_MESSAGE = "Internal Error";
    public static final String INVALID_FORMATTED_MESSAGE = "Invalid Formatted Message";
    public static final String ACS_UNREACHABLE_MESSAGE = "ACS not reachable";
    public static final String INVALID_ACS_MESSAGE = "Invalid Message from the ACS";
    /**
     * final fixes only the references, and the elements stay writable. A write to one array is
     * seen by every reader, and the two yes arrays are distinct objects, so == between them is
     * false while Arrays.equals is true.
     */
    public static final char[] YES_CHARS = "Y".toCharArray();
    public static final char[] YES_CHARS_ALT = "Y".toCharArray();
    public static final char[] NO_CHARS = "N".toCharArray();
    public static final char[] STATUS_CHARS_01 = "01".toCharArray();
    public static final char[] STATUS_CHARS_06 = "06".toCharArray();
    /**
     * A zero-length array, not null.
     */
    public static final char[] EMPTY_CHARS = new char[0];
    public static final String DETAIL_KEY = "detail";
    public static final String JWT_UTILS_NAME = "JWTUtils";
    public static final String EVENT_KEY = "event";
    public static final String CHALLENGE_RESPONSE_NAME = "ChallengeResponse";
    public static final String STEP_UP_DATA_NAME = "StepUpData";
    public static final String CONFIG_PARAMETERS_NAME = "ConfigParameters";
    public static final String SDK_TRANSACTION_ID_KEY = "SDKTransactionID ";
    public static final String THREE_DS_TRANSACTION_ID_KEY = "3DSTransactionID ";
    public static final String ACS_TRANSACTION_ID_KEY = "ACSTransactionID ";
    public static final String EMPTY_VALUE = "";
    public static final String EMPTY_STRING = "";
    public static final String BLANK_STRING = "";
    public static final String CARDINAL_CONTINUE_EVENT = "CardinalContinue";
    public static final String EMVCO_DO_CHALLENGE_EVENT = "EMVCoDoChallenge";
    public static final String INVALID_ACS_CONTENT_FAILED = "INVALID ACS CONTENT Failed";
    public static final String INVALID_ACS_SIGNED_CONTENT_MESSAGE = "Invalid ACS Signed Content Message";
    public static final String MESSAGE_NOT_CRES_ERROR = "Message is not CRes";
    /**
     * This is the four-letter text "null", not a null reference. It equals what String.valueOf
     * returns for a null object.
     */
    public static final String NULL_STRING = "null";
    public static final String CANCEL_CALLED_LOG = "Cancel called";
    public static final String VERIFY_CALLED_LOG = "Verify called";
    public static final String RESEND_CALLED_LOG = "Resend called";
    public static final String ERROR_TASK_ENDED_LOG = "Error Task Ended";
    public static final String EPHEMERAL_KEY_GENERATED_LOG = "EphemeralKey Generated";
    public static final String JSON_CREATED_LOG = "JSON created";
    public static final String INSTANCE_CREATED_LOG = "Instance created";
    public static final String INITIALIZE_CALLED_LOG = "Initialize called";
    public static final String TRANSACTION_CREATED_LOG = "Transaction created";
    public static final String GET_INSTANCE_CALLED_LOG = "getInstance called";
    public static final String CONFIGURE_CALLED_LOG = "Configure called";
    public static final String STEPUP_INPUT_SESSION_LOG = "In Stepup user Input. SessionId : ";
    public static final String DO_CHALLENGE_CALLED_LOG = "doChallenge called";
    public static final String TRANSACTION_TIMER_STARTED_LOG = "Transaction Timer started";
    public static final String TRANSACTION_TIMER_ENDED_LOG = "Transaction Timer ended";
    public static final String CHALLENGE_TASK_STARTED_01_LOG = "Challenge Task started 01";
    public static final String CHALLENGE_TASK_STARTED_02_LOG = "Challenge Task started 02";
    public static final String CHALLENGE_TASK_FINISHED_LOG = "Challenge Task finished";
    public static final String CHALLENGE_TASK_ENDPOINT_LOG = "Challenge task endpoint : ";
    public static final String ON_CREQ_SUCCESS_LOG = "onCReqSuccess called";
    public static final String ON_CREQ_ERROR_LOG = "onCReqError called";
    public static final String ENCRYPTED_CREQ_CREATED_LOG = "Encrypted CReq created";
    public static final String LOCATION_CONSENT_LOG = "Location Data Consent Given : ";
    public static final String TIMER_STARTED_LOG = "timer started";
    public static final String TIMER_ENDED_LOG = "timer ended";
    public static final String DIALOG_STARTED_LOG = "dialog started";
    public static final String DIALOG_DISMISSED_LOG = "dialog dismissed";
    public static final String LASSO_WIPE_LOG = "LASSO wipe executed";
    public static final String LOG_TAG = "cmsdk";
    /**
     * A blank final assigned once in the static block. Unlike the two literal booleans below, it
     * is not a constant variable, so other classes read it at run time instead of having a value
     * inlined when they are compiled.
     */
    public static final boolean TEST_MODE_ENABLED;
    public static final boolean SDK_FLAG_ENABLED = true;
    public static final boolean DEBUG_ENABLED = false;
    /**
     * These three codes are long, like the 131xx codes above.
     */
    public static final long TIMEOUT_ERROR_CODE = 10706L;
    public static final long PROTOCOL_ERROR_CODE = 10704L;
    public static final long RUNTIME_ERROR_CODE = 10705L;
    /**
     * Stored as the long 2000.
     */
    public static final long TWO_SECOND_TIMEOUT = 2000L;
    public static final String NO_FLAG = "N";
    public static final String ZERO_CODE = "0";
    /**
     * No initializer, so this holds the default 0 when the static block reads it.
     */
    public static int instanceCounter;
    public static final String STATUS_CODE_01 = "01";
    public static final String STATUS_CODE_02 = "02";
    public static final String STATUS_CODE_03 = "03";
    public static final String STATUS_CODE_04 = "04";
    public static final String STATUS_CODE_05 = "05";
    /**
     * This has the same value as STATUS_CODE_01.
     */
    public static final String DEFAULT_STATUS_CODE = "01";
    /**
     * This initializer runs before the static block because it appears earlier in the text, and
     * the block then overwrites the 1.
     */
    public static int mixedCycle = 1;
    public static final String NATIVE_CHALLENGE_SCREEN_NAME = "Native Challenge Screen";
    public static final String HTML_CHALLENGE_SCREEN_NAME = "HTML Challenge Screen";
    public static final String CREQ_MESSAGE = "CReq";
    public static final String CRES_MESSAGE = "CRes";
    /**
     * This is the upper-case form, so a case-sensitive equals with CREQ_MESSAGE is false.
     */
    public static final String CREQ_MESSAGE_TYPE = "CREQ";
    public static final String PROGRESS_SCREEN_NAME = "ProgressScreen";
    public static final String UI_INTERACTION_FACTORY_NAME = "UIInteractionFactory";
    public static final String ACTIVITY_OBSERVER_DRIVEN_NAME = "ActivityObserverDriven";
    public static final String THREE_DS_TRANSACTION_NAME = "ThreeDSTransaction";
    public static final String THREE_DS_SERVICE_NAME = "ThreeDSService";
    public static final String TRANSACTION_CONFIG_PARAMS_NAME = "TransactionConfigurationParameters";
    public static final String AUTHENTICATION_REQUEST_PARAMS_NAME = "AuthenticationRequestParameters";
    public static final String CARDINAL_EVENT_NAME = "CardinalEvent";
    public static final String ACS_SIGNED_CONTENT = "ACSSignedContent";
    public static final String LASSO_EVENT_NAME = "LASSOEvent";
    public static final String LASSO_INFORMATION_NAME = "Lasso Information";
    public static final String CCA_CREQ = "CCA_CReq";
    /**
     * SUPPORTED_SDK_VERSIONS lists these two, in this order.
     */
    public static final String SDK_VERSION_2_1_0 = "2.1.0";
    public static final String SDK_VERSION_2_2_0 = "2.2.0";
    public static final String PLATFORM_NAME = "Android";
    public static final String APPLICATION_KEY = "application";
    public static final String PREFERENCES_CREATE_ERROR = "Error while creating an instance of shared preferences \n";
    public static final String PREFERENCES_DATA_ERROR = "Error while saving/retrieving data from shared preferences for \n";
    public static final String PREFERENCES_PARSE_ERROR = "Error while parsing retrieving data from shared preferences for \n";
    public static final String JAILBROKEN_PREFERENCES_ERROR = "Device is jail broken cannot access preferences";
    public static final String SDK_APP_ID_UNAVAILABLE_MESSAGE = "SdkAppId is unavailable. \n";
    public static final String IDENTIFIER_KEY = "identifier";
    public static final String SESSION_ID_KEY = "sessionid";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String MUTATOR_KEY = "mutator";
    public static final String ERROR_KEY = "error";
    public static final String DATA_KEY = "data";
    public static final String VERSION_KEY = "version";
    /**
     * Action strings, the second of which names a challenge timeout.
     */
    public static final String FINISH_ACTIVITY_ACTION = "finish_activity";
    public static final String CHALLENGE_TIMEOUT_ACTIVITY_ACTION = "challenge_timeout_activity";

    /**
     * The reference is final, but the list is a plain ArrayList that starts empty and can be added
     * to or cleared by any code. It is shared across the whole process.
     */
    public static final List<JSONObject> pendingJsonMessages = new ArrayList<>();

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_SDK_VERSIONS = Arrays.asList(ThreeDSConstants.SDK_VERSION_2_1_0, ThreeDSConstants.SDK_VERSION_2_2_0);

    /**
     * Not final, so this is no compile-time constant. Readers see any value assigned later, and
     * the same is true of SDK_BUILD_VERSION.
     */
    public static String SDK_IDENTIFIER = "3DS_LOA_SDK_CACC_020100_00063";

    public static String SDK_BUILD_VERSION = "2.2.7-5";

    static {
        // The only assignment this blank final can have.
        TEST_MODE_ENABLED = true;
        // Derives the cycle value from the counter; an even result aborts class initialization.
        int counter = instanceCounter;
        // With counter 0, 0 ^ 0xf is 15 and (0 & 0xf) << 1 is 0, so mixed is 15.
        int mixed = (counter ^ 0xf) + ((counter & 0xf) << 1);
        // For a non-negative mixed the result lies in 0 to 127, so 15 stays 15.
        mixedCycle = mixed % 128;
        // 15 is odd, so with the default counter the block completes and mixedCycle ends at 15.
        if (mixed % 2 == 0) {
            throw null;
        }
    }
}

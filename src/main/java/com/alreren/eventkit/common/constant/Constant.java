/*
 * Collects shared string constants: context and header key names, topic field names and type
 * codes, response-template and parse settings, language tags, HTTP defaults and ID type flags.
 * Every member is a static final String set from a literal or another such constant, so each is a
 * compile-time constant that javac copies into any class that references it; changing a value
 * means recompiling those classes too. Many keys pair with an _OLD variant that holds a different
 * string for the same role.
 */
package com.alreren.eventkit.common.constant;

public class Constant {

    public static final String EMPTY_STRING = "";

    /**
     * The root, parent and branch XID keys and the agent-address key each have an _OLD counterpart
     * with a different string, so a lookup under one spelling does not find a value stored under
     * the other.
     */
    public static final String ROOT_XID_KEY = "TxnRootXId";

    public static final String PARENT_XID_KEY = "TxnParentXId";

    public static final String BRANCH_XID_KEY = "TxnBranchXId";

    public static final String TRANSACTION_AGENT_ADDRESS_KEY = "TxnAddress";

    /**
     * As the string "1" it equals only that exact text under String.equals; "true" or the integer
     * 1 would not match.
     */
    public static final String ENABLE = "1";

    public static final String ROOT_XID_KEY_OLD = "ROOT_XID";

    public static final String PARENT_XID_KEY_OLD = "PARENT_XID";

    public static final String BRANCH_XID_KEY_OLD = "BRANCH_XID";

    public static final String TRANSACTION_AGENT_ADDRESS_KEY_OLD = "DTS_AGENT_ADDRESS";

    public static final String SYNC_KEY = "SYNC";

    public static final String TARGET_URL_PATH_KEY = "TARGET_URL_PATH";

    public static final String TOPIC_KEY = "TOPIC";

    /**
     * Topic field names: the src-prefixed and dst-prefixed keys mirror the plain ones, but the
     * source side has az and service id with no version, while the destination side has version
     * with no az or service id. This key has the same value, "type", as
     * RESPONSE_AUTO_PARSE_TYPE_MAPPING_KEY.
     */
    public static final String TOPIC_TYPE = "type";

    public static final String TOPIC_SOURCE_ORG = "srcOrg";

    public static final String TOPIC_SOURCE_WORKSPACE = "srcWks";

    public static final String TOPIC_SOURCE_ENVIRONMENT = "srcEnv";

    public static final String TOPIC_SOURCE_AZ = "srcAz";

    public static final String TOPIC_SOURCE_SU = "srcSu";

    public static final String TOPIC_SOURCE_DCN = "srcDcn";

    public static final String TOPIC_SOURCE_SERVICE_ID = "srcSvrId";

    public static final String TOPIC_SOURCE_NODE_ID = "srcNodeId";

    public static final String TOPIC_SOURCE_INSTANCE_ID = "srcInsId";

    public static final String TOPIC_DESTINATION_ORG = "dstOrg";

    public static final String TOPIC_DESTINATION_WORKSPACE = "dstWks";

    public static final String TOPIC_DESTINATION_ENVIRONMENT = "dstEnv";

    public static final String TOPIC_DESTINATION_SU = "dstSu";

    public static final String TOPIC_DESTINATION_DCN = "dstDcn";

    public static final String TOPIC_DESTINATION_VERSION = "dstVersion";

    public static final String TOPIC_DESTINATION_NODE_ID = "dstNodeId";

    public static final String TOPIC_DESTINATION_INSTANCE_ID = "dstInsId";

    public static final String TOPIC_ORG = "org";

    public static final String TOPIC_WORKSPACE = "wks";

    public static final String TOPIC_ENVIRONMENT = "env";

    public static final String TOPIC_AZ = "az";

    public static final String TOPIC_SU = "su";

    public static final String TOPIC_SERVICE_ID = "serviceId";

    public static final String TOPIC_VERSION = "version";

    public static final String TOPIC_NODE_ID = "nodeId";

    public static final String TOPIC_INSTANCE_ID = "insId";

    public static final String TOPIC_WILDCARD = "wildcard";

    public static final String TOPIC_ID = "id";

    public static final String TOPIC_SHARE_NAME = "shareName";

    /**
     * From here through TO3 the keys start with an underscore, except TXN_IS_LOCAL_CALL
     * ("isLocalCall"); matching by String.equals is case-sensitive, so the lower-case
     * "_is_need_lookup" differs from any upper-case spelling.
     */
    public static final String RR_REPLY_TO = "_REPLY_TO";

    public static final String DQM_ELIGIBLE = "_DMQ_ELIGIBLE";

    public static final String TXN_IS_SEMI_SYNC_CALL = "_IS_SEMI_SYNC_CALL";

    public static final String TXN_IS_LOCAL_CALL = "isLocalCall";

    public static final String IS_PAYLOAD_CRYPTO = "_IS_PAYLOAD_CRYPTO";

    public static final String CRYPTO_ALGO = "_CRYPTO_ALGO";

    public static final String CRYPTO_PADDING = "_CRYPTO_PADDING";

    public static final String CRYPTO_MODE = "_CRYPTO_MODE";

    public static final String CRYPTO_KEY_VERSION = "_CRYPTO_KEY_VERSION";

    public static final String FIXED_KEY_ID = "_FIXED_KEY_ID";

    public static final String DELIVERY_MODE = "_DELIVERY_MODE";

    public static final String DST_TOPIC_ID = "_DST_TOPIC_ID";

    public static final String DISCARD_RESPONSE = "_DISCARD_RESPONSE";

    public static final String CS_START_TIMESTAMP = "_CS_START_TIMESTAMP";

    public static final String SR_START_TIMESTAMP = "_SR_START_TIMESTAMP";

    public static final String IS_NEED_LOOKUP = "_is_need_lookup";

    public static final String TARGET_SU = "_TARGET_SU";

    public static final String GLS_ELEMENT_TYPE = "_GLS_ELEMENT_TYPE";

    public static final String GLS_ELEMENT_CLASS = "_GLS_ELEMENT_CLASS";

    public static final String GLS_ELEMENT_ID = "_GLS_ELEMENT_ID";

    /**
     * These _OLD keys swap _TARGET_SU for _TARGET_DCN and the _GLS_ prefix for _DLS_.
     */
    public static final String TARGET_SU_OLD = "_TARGET_DCN";

    public static final String GLS_ELEMENT_TYPE_OLD = "_DLS_ELEMENT_TYPE";

    public static final String GLS_ELEMENT_CLASS_OLD = "_DLS_ELEMENT_CLASS";

    public static final String GLS_ELEMENT_ID_OLD = "_DLS_ELEMENT_ID";

    public static final String FAST_FAILED_ERROR_CODE = "_FAST_FAILED_ERROR_CODE";

    public static final String FAST_FAILED_ERROR_MESSAGE = "_FAST_FAILED_ERROR_MESSAGE";

    public static final String TO1 = "_TO1";

    public static final String TO2 = "_TO2";

    public static final String TO3 = "_TO3";

    /**
     * Three-letter topic type codes; the session-in-box value is the P2P code with a leading '#',
     * so an equality check for "P2P" does not match it.
     */
    public static final String TOPIC_TYPE_HEARTBEAT = "HBT";

    public static final String TOPIC_TYPE_ERROR = "ERR";

    public static final String TOPIC_TYPE_ALERT = "ALT";

    public static final String TOPIC_TYPE_BUSINESS = "TRN";

    public static final String TOPIC_TYPE_LOG = "LOG";

    public static final String TOPIC_TYPE_METRICS = "MTR";

    public static final String TOPIC_TYPE_DXC = "DXC";

    public static final String TOPIC_TYPE_DTS = "DTS";

    public static final String TOPIC_TYPE_OPS = "OPS";

    public static final String TOPIC_TYPE_P2P = "P2P";

    public static final String TOPIC_TYPE_SESSION_IN_BOX = "#P2P";

    /**
     * The return error code and message keys each have an _OLD form with different casing and
     * wording, and RETURN_STATUS has none.
     */
    public static final String RETURN_ERROR_CODE = "retErrCode";

    public static final String RETURN_ERROR_MSG = "retErrMsg";

    public static final String RETURN_ERROR_CODE_OLD = "RetMsgCode";

    public static final String RETURN_ERROR_MSG_OLD = "RetMessage";

    public static final String RETURN_STATUS = "RetStatus";

    /**
     * The trace, span and parent-span keys have _OLD forms, and the log form of the parent-span
     * key is "parentId", not "parentSpanId".
     */
    public static final String KEY_ST = "st";

    public static final String KEY_TRACE_ID = "traceId";

    public static final String KEY_SPAN_ID = "spanId";

    public static final String KEY_PARENT_SPAN_ID = "parentSpanId";

    public static final String KEY_PARENT_SPAN_ID_FOR_LOG = "parentId";

    public static final String KEY_TRACE_ID_OLD = "GlobalBizSeqNo";

    public static final String KEY_SPAN_ID_OLD = "SrcBizSeqNo";

    public static final String KEY_PARENT_SPAN_ID_OLD = "ParentBizSeqNo";

    /**
     * The {{.errorCode}} and {{.errorMsg}} slots sit inside quotes but {{.data}} does not, so the
     * data must itself be valid JSON: errorCode E1, errorMsg bad and data {"a":1} give
     * {"errorCode":"E1","errorMsg":"bad","response":{"a":1}}.
     */
    public static final String DEFAULT_RESPONSE_TEMPLATE = "{\"errorCode\":\"{{.errorCode}}\",\"errorMsg\":\"{{.errorMsg}}\",\"response\":{{.data}}}";

    public static final String ERROR_CODE_MAPPING_KEY = "errorCodeKey";

    public static final String ERROR_MSG_MAPPING_KEY = "errorMsgKey";

    public static final String RESPONSE_DATA_BODY_MAPPING_KEY = "responseDataKey";

    /**
     * Shares the value "type" with TOPIC_TYPE.
     */
    public static final String RESPONSE_AUTO_PARSE_TYPE_MAPPING_KEY = "type";

    public static final String RESPONSE_AUTO_PARSE_TYPE_JSON = "JSON";

    public static final String RESPONSE_AUTO_PARSE_TYPE_XML = "XML";

    /**
     * Refers to the JSON constant, so the default stays "JSON" as long as that constant does.
     */
    public static final String RESPONSE_AUTO_DEFAULT_PARSE_TYPE = RESPONSE_AUTO_PARSE_TYPE_JSON;

    /**
     * These three defaults match the field names that DEFAULT_RESPONSE_TEMPLATE writes: errorCode,
     * errorMsg and response.
     */
    public static final String DEFAULT_ERROR_CODE_KEY = "errorCode";

    public static final String DEFAULT_ERROR_MSG_KEY = "errorMsg";

    public static final String DEFAULT_DATA_BODY_KEY = "response";

    public static final String RESPONSE_AUTO_PARSE_KEY_MAPPING_KEY = "ResponseAutoParseKeyMapping";

    public static final String SKIP_RESPONSE_AUTO_PARSE_KEY_MAPPING_FLAG_KEY = "SkipResponseAutoParseKeyMappingFlagKey";

    public static final String USER_LANG = "UserLang";

    /**
     * The language values are BCP 47 tags, language plus region joined by a hyphen.
     */
    public static final String LANG_EN_US = "en-US";

    public static final String LANG_ZH_CN = "zh-CN";

    public static final String LANG_ZH_TW = "zh-TW";

    public static final String LANG_TH_TH = "th-TH";

    public static final String HTTP_CONTENT_TYPE_KEY = "Content-Type";

    /**
     * The JSON content type also names the utf-8 charset, so a comparison against a bare
     * application/json by String.equals fails.
     */
    public static final String DEFAULT_CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    public static final String DEFAULT_HTTP_METHOD_POST = "POST";

    public static final String REQUEST_TYPE_HTTP = "http";

    /**
     * Has the same value as INSTANCE_ID_ENV_KEY.
     */
    public static final String INSTANCE_ID_KEY = "INSTANCE_ID";

    /**
     * 0 means trace id type
     */
    public static final String TRACE_ID_TYPE = "0";

    /**
     * 1 means span id type
     */
    public static final String SPAN_ID_TYPE = "1";

    /**
     * split char in PARTICIPANT key
     */
    public static final String PARTICIPANT_ADDRESS_SPLIT_CHAR = "|";

    /**
     * Standard HTTP header name for credentials.
     */
    public static final String AUTHORIZATION_KEY = "Authorization";

    public static final String NODE_ID_ENV_KEY = "NODE_ID";

    public static final String INSTANCE_ID_ENV_KEY = "INSTANCE_ID";
}

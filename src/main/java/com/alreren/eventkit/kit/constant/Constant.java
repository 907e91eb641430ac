/*
 * Shared string and int constants. They cover message category names, wrapper names, the "direct"
 * and "mesh" communication modes, separator characters, transaction-manager HTTP paths and a
 * loopback address, HTTP method and content-type values, a protocol level and database type names.
 */
package com.alreren.eventkit.kit.constant;

public class Constant {

    public static final String APM = "APM";

    public static final String AUDIT = "AUDIT";

    public static final String CLIENT_RECEIVE = "CLIENT-RECEIVE";

    public static final String LOGGING = "LOGGING";

    public static final String SERVER_RESPONSE = "SERVER-RESPONSE";

    public static final String TRACE = "TRACE";

    public static final String TRANSACTION = "TRANSACTION";

    /**
     * WRAPPER_TRACE, WRAPPER_LOGGING and WRAPPER_APM alias the plain names, so changing TRACE,
     * LOGGING or APM changes them too. WRAPPER_ADDRESSING has no plain counterpart.
     */
    public static final String WRAPPER_TRACE = TRACE;

    public static final String WRAPPER_ADDRESSING = "ADDRESSING";

    public static final String WRAPPER_LOGGING = LOGGING;

    public static final String WRAPPER_APM = APM;

    public static final String CommDirect = "direct";

    public static final String CommMesh = "mesh";

    /**
     * A single pipe character. It is a metacharacter in Java regular expressions, so it must be
     * quoted before passing it to String.split.
     */
    public static final String ParticipantAddressSplitChar = "|";

    public static final String TopicIDSplitChat = "/";

    public static final String AttributesPrefix = "_attr.";

    /**
     * ConfirmFlag and CancelFlag hold the distinct int values 1 and 2.
     */
    public static final int ConfirmFlag = 1;

    public static final int CancelFlag = 2;

    public static final String ClientSDKVersion = "ClientSDKVersion";

    public static final String ClientSDKVersionV2 = "v2";

    public static final String HttpPost = "POST";

    public static final String HttpContentType = "application/json;charset=UTF-8";

    public static final String DXCMeshType = "DXC";

    /**
     * The three transaction paths share the /v1/txn_mgt prefix and begin with a slash, while
     * TxnMacroServiceAddressURL has no trailing slash, so plain concatenation yields one slash.
     */
    public static final String TxnBeginURLPath = "/v1/txn_mgt/txn_begin";

    public static final String TxnJoinURLPath = "/v1/txn_mgt/txn_join";


    public static final String TxnEndURLPath = "/v1/txn_mgt/txn_end";

    /**
     * Fixed loopback address on port 9999, set at compile time rather than read from
     * configuration.
     */
    public static final String TxnMacroServiceAddressURL = "http://127.0.0.1:9999";

    public static final String CurrentSU = "_currentSu";

    public static final int PROTOCOL_LEVEL = 2;

    /**
     * Database type names are all lowercase, so exact comparisons against them are case-sensitive.
     */
    public static final String DBTypeMySQL = "mysql";

    public static final String DBTypeORACLE = "oracle";

    public static final String DBTypeTeraData = "teradata";

    public static final String DBTypeMSSQL = "mssql";

    public static final String DBTypeDB2 = "db2";

    public static final String DBTypePostgres = "postgres";
}

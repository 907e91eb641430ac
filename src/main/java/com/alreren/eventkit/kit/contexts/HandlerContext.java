/*
 * Holds per-request state in a static ThreadLocal, so code on the same thread can reach it through
 * getContext without passing it along. The state covers organisational ids, trace and transaction
 * contexts, headers, the body and timing. The explicit setters return this for chaining, and
 * Lombok supplies plain getters and void setters for the remaining fields. Inject copies the
 * transaction and trace ids into a Message's app properties so they travel to the receiver. A
 * typical sequence is build, chained setters, setContext, and then removeContext once the work on
 * that thread ends.
 */
package com.alreren.eventkit.kit.contexts;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.server.Executor;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.springframework.util.StringUtils;

@Getter
@Setter
public class HandlerContext {

    /**
     * Each thread sees only its own value, so work handed to another thread gets null from
     * getContext unless the context is set there. On pooled threads, skipping removeContext lets
     * the next task inherit stale state.
     */
    private static final ThreadLocal<HandlerContext> HANDLER_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();
    private String org;
    private String az;
    private String su;
    private String commonSu;
    private String nodeID;
    private String instanceID;
    private String serviceID;
    private String wks;
    private String env;
    private String lang;
    /**
     * Both nested contexts start as empty objects, so getters on them do not hit null unless a
     * caller sets null explicitly.
     */
    private SpanContext spanContext = new SpanContext();
    private String responseTemplate;
    private Map<String, String> responseAutoParseKeyMapping;
    private TransactionContext transactionContext = new TransactionContext();
    private Map<String, Object> attach;

    private boolean skipResponseAutoParseKeyMapping;

    private Map<String, String> requestHeader;

    private Map<String, String> responseHeader;

    private byte[] requestBody;

    private boolean validationFailedCombineErrors;

    private boolean discardResponseFlag;

    private Map<String, String> topicAttributes;

    private Executor executor;

    private ServiceConfigsProperties serviceConfigsProperties;

    private long csStartTimestamp;

    /**
     * st means StartTime
     */
    private LocalDateTime st;

    private int to3;

    private String dbType;

    private LocalDateTime downstreamServiceLoggingStartTime;

    /**
     * Returns null when setContext has not run on this thread or removeContext has cleared it.
     */
    public static HandlerContext getContext() {
        return HANDLER_CONTEXT_THREAD_LOCAL.get();
    }

    public static void setContext(HandlerContext handlerContext) {  HANDLER_CONTEXT_THREAD_LOCAL.set(handlerContext); }

    public static void removeContext() {
        HANDLER_CONTEXT_THREAD_LOCAL.remove();
    }

    /**
     * Exposes the raw ThreadLocal so callers can set, get or remove it directly, for example when
     * copying the context to another thread.
     */
    public static ThreadLocal<HandlerContext> getHandlerContextThreadLocal() {
        return HANDLER_CONTEXT_THREAD_LOCAL;
    }

    /**
     * Lombok does not generate a setter when a method of the same name exists, so these fluent
     * versions replace its void setters. Fields without one, such as serviceID or requestHeader,
     * keep Lombok's void setter and cannot be chained.
     */
    public HandlerContext setOrg(String org) {
        this.org = org;
        return this;
    }

    public HandlerContext setAz(String az) {
        this.az = az;
        return this;
    }

    public HandlerContext setSu(String su) {
        this.su = su;
        return this;
    }

    public HandlerContext setCommonSu(String commonSu) {
        this.commonSu = commonSu;
        return this;
    }

    public HandlerContext setNodeID(String nodeID) {
        this.nodeID = nodeID;
        return this;
    }

    public HandlerContext setInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }

    public HandlerContext setWks(String wks) {
        this.wks = wks;
        return this;
    }

    public HandlerContext setEnv(String env) {
        this.env = env;
        return this;
    }

    public HandlerContext setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public HandlerContext setSpanContext(SpanContext spanContext) {
        this.spanContext = spanContext;
        return this;
    }

    public HandlerContext setResponseTemplate(String responseTemplate) {
        this.responseTemplate = responseTemplate;
        return this;
    }

    public HandlerContext setResponseAutoParseKeyMapping(Map<String, String> responseAutoParseKeyMapping) {
        this.responseAutoParseKeyMapping = responseAutoParseKeyMapping;
        return this;
    }

    public HandlerContext setTransactionContext(TransactionContext transactionContext) {
        this.transactionContext = transactionContext;
        return this;
    }

    public HandlerContext setAttach(Map<String, Object> attach) {
        this.attach = attach;
        return this;
    }

    public HandlerContext setServiceConfigsProperties(ServiceConfigsProperties serviceConfigsProperties) {
        this.serviceConfigsProperties = serviceConfigsProperties;
        return this;
    }

    public HandlerContext setCsStartTimestamp(long csStartTimestamp) {
        this.csStartTimestamp = csStartTimestamp;
        return this;
    }

    public HandlerContext setSt(LocalDateTime st) {
        this.st = st;
        return this;
    }

    public HandlerContext setTo3(int to3) {
        this.to3 = to3;
        return this;
    }

    public HandlerContext setDownstreamServiceLoggingStartTime(
            LocalDateTime downstreamServiceLoggingStartTime) {
        this.downstreamServiceLoggingStartTime = downstreamServiceLoggingStartTime;
        return this;
    }

    /**
     * Creates a fresh context with empty span and transaction contexts. It does not install the
     * result on the thread; setContext must still be called.
     */
    public static HandlerContext build() {
        return new HandlerContext();
    }

    /**
     * Transaction ids are written only when the flag is false and transactionContext is non-null,
     * under two key sets: Txn* and ROOT_XID/PARENT_XID/DTS_AGENT_ADDRESS. A non-blank branchXid
     * takes the parent slot ahead of parentXid; for example, branchXid "" and parentXid "p1" give
     * TxnParentXId "p1". Trace ids are written whenever spanContext is non-null, again under two
     * key sets.
     */
    public void Inject(boolean isDeleteTransactionPropagationInformation, Message message) {
        if (!isDeleteTransactionPropagationInformation && transactionContext != null) {
            message.addAppProperty("TxnRootXId", transactionContext.getRootXid());
            if (StringUtils.hasText(transactionContext.getBranchXid())) {
                message.addAppProperty("TxnParentXId", transactionContext.getBranchXid());
            } else {
                message.addAppProperty("TxnParentXId", transactionContext.getParentXid());
            }
            message.addAppProperty("TxnAddress", transactionContext.getTransactionAgentAddress());


            message.addAppProperty("ROOT_XID", transactionContext.getRootXid());
            if (StringUtils.hasText(transactionContext.getBranchXid())) {
                message.addAppProperty("PARENT_XID", transactionContext.getBranchXid());
            } else {
                message.addAppProperty("PARENT_XID", transactionContext.getParentXid());
            }

            message.addAppProperty("DTS_AGENT_ADDRESS", transactionContext.getTransactionAgentAddress());

        }

        if (spanContext != null) {
            message.addAppProperty("traceId", spanContext.getTraceId());
            message.addAppProperty("spanId", spanContext.getSpanId());
            message.addAppProperty("parentSpanId", spanContext.getParentSpanId());

            message.addAppProperty("GlobalBizSeqNo", spanContext.getTraceId());
            message.addAppProperty("SrcBizSeqNo", spanContext.getSpanId());
            message.addAppProperty("ParentBizSeqNo", spanContext.getParentSpanId());
            // The reply address is added only when it has non-whitespace text, so a blank address
            // leaves _REPLY_TO unset.
            if (StringUtils.hasText(spanContext.getReplyToAddress())) {
                message.addAppProperty("_REPLY_TO", spanContext.getReplyToAddress());
            }
        }


    }
}

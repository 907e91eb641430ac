/*
 * Wraps every method of a class annotated with Compensable, but does transaction work only for the
 * method whose name equals the annotation's tryMethod. On such a call it reads the thread's
 * HandlerContext and decides whether this call starts a global transaction or joins one. It then
 * calls Manager.txnBegin or txnJoin, runs the business try method, checks that the span and
 * transaction ids are still present, and reports the outcome with txnEnd. The TransactionContext
 * inside HandlerContext is shared state: rootBegin and branchJoin write the xids and agent address
 * into it, and doEnd later reads them back. Begin or join must therefore run before the try
 * method, and the check must run before end.
 */
package com.alreren.eventkit.kit.transaction.proxy;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.config.TransactionConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.contexts.TransactionContext;
import com.alreren.eventkit.kit.transaction.annotation.Compensable;
import com.alreren.eventkit.kit.transaction.compensable.CompensableContext;
import com.alreren.eventkit.kit.transaction.manager.Manager;
import com.alreren.eventkit.kit.transaction.register.Register;
import com.alreren.eventkit.kit.transaction.util.Codec;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/**
 * 事务代理类
 */
@Aspect
public class TransactionProxy {

    private final static Logger logger = LoggerFactory.getLogger(TransactionProxy.class);

    /**
     * 服务配置
     */
    private final ServiceConfigsProperties config;

    /**
     * 事务管理客户端
     */
    private final Manager manager;

    /**
     * config supplies the transaction settings (comm type, server fields, propagator and
     * try-failure flags); manager makes the begin, join and end calls.
     */
    public TransactionProxy(ServiceConfigsProperties config, Manager manager) {
        this.config = config;
        this.manager = manager;
    }

    /**
     * The pointcut matches methods declared in an annotated class. The annotation is looked up
     * again below because its attributes (tryMethod, serviceName, isPropagator) are needed.
     */
    @Around("@within(com.alreren.eventkit.kit.transaction.annotation.Compensable)")
    public Object proxy(ProceedingJoinPoint pjp) throws Throwable {
        Object[] parameters = pjp.getArgs(); // 获取方法参数
        MethodSignature signature = (MethodSignature)pjp.getSignature(); // 获取方法签名
        Class<?> clazz = signature.getDeclaringType(); // 获取方法所在类
        Compensable compensable = AnnotationUtils.findAnnotation(clazz, Compensable.class);
        if (compensable == null) { // 非事务标记方法不做处理
            return pjp.proceed();
        }

        Method method = signature.getMethod();
        // Only an exact name match passes, so every overload sharing the try method's name is
        // intercepted. Other methods of the same class, such as confirm or cancel handlers, run
        // with no transaction work.
        if (!org.apache.commons.lang3.StringUtils.equals(method.getName(),
                compensable.tryMethod())) { // 非Try方法不做处理
            return pjp.proceed();
        }

        String serviceName = compensable.serviceName();
        // The flag set registered under the annotation's serviceName is sent unchanged to begin or
        // join.
        CompensableContext compensableCtx = Register.getCompensable(serviceName);
        int compensableFlagSet = compensableCtx.getCompensableFlagSet();

        // 获取与事务相关的上下文信息
        HandlerContext context = HandlerContext.getContext();
        // Begin, join and end all read or write the TransactionContext held here, so there is no
        // way to continue without it.
        if (context == null) { // 不在请求处理线程中, 无法开启或加入事务
            throw new ServiceException("handlerContexts is null");
        }

        // 序列化被拦截方法的输入参数
        byte[] paramData = Codec.serialParams(parameters);

        // 获取被拦截方法的请求头信息
        Map<String, String> headers = context.getRequestHeader();

        logger.debug("Start do Transaction proxy, Transaction context:{} , SpanCtx:{}",
                context.getTransactionContext(), context.getSpanContext());

        // A missing transaction context, or a blank rootXid or agent address, makes this call the
        // root.
        boolean isRoot = this.checkRoot(context);

        // 本地事务与TA操作(开启关闭事务)
        boolean isOk = true;
        Object result = null;
        ServiceException ex = null;
        String serverAddress = null;

        // 执行start操作
        try {
            if (isRoot) { // 事务发起方
                serverAddress = this.rootBegin(context, compensableFlagSet, paramData, serviceName, headers);
            } else { // 事务参与方
                // 检查是否是转发事务
                TransactionConfig transactionConfig = config.getTransaction();
                // Any one of three sources marks a propagator: the global transaction config flag,
                // the annotation's isPropagator, or serviceName appearing in the context's own
                // propagatorServices list. Each link in that chain is null-checked before contains
                // is called.
                if(transactionConfig.isPropagator() || compensable.isPropagator() ||
                        (null != context.getServiceConfigsProperties()
                                && null != context.getServiceConfigsProperties().getTransaction()
                                && null != context.getServiceConfigsProperties().getTransaction().getPropagatorServices()
                                && context.getServiceConfigsProperties().getTransaction()
                                    .getPropagatorServices().contains(compensable.serviceName())
                        )){
                    logger.debug("Transaction propagator, only invoke try method and propagate Transaction context.");
                    // A propagator does not join. It reuses the parent xid as its branch xid, so
                    // services it calls see the same parent, and it returns without running
                    // checkContext or doEnd.
                    context.getTransactionContext().setBranchXid(context.getTransactionContext().getParentXid());
                    result = pjp.proceed();
                    return result;
                }

                // A participant registers a branch under the root taken from the incoming context.
                serverAddress = this.branchJoin(context, compensableFlagSet, paramData, serviceName, headers);
            }
        } catch (Exception e) {
            // A failed begin or join stops the call before the business try method runs. Only the
            // message is carried into the new ServiceException, so the original exception type and
            // stack are dropped.
            if (isRoot) {
                logger.error("root begin failed, error: {}", e.getMessage());
            } else {
                logger.error("branch join failed, error: {}", e.getMessage());
            }
            throw new ServiceException(e.getMessage());
        }

        // 执行业务try操作
        try {
            result = pjp.proceed();
            // A try method can return normally yet still fail the transaction by setting
            // forceCancelGlobalTransaction on the context.
            isOk = (context.getTransactionContext() == null ||
                    !context.getTransactionContext().isForceCancelGlobalTransaction()); // 有标记强制取消全局事务
        } catch (Exception e) {
            // The exception is held rather than thrown, so the root can still report end (as
            // failed) before it is rethrown.
            isOk = false;
            ex = new ServiceException("invoke try method fail, err:" + e.getMessage());
        }

        // This runs after the business code, which can alter the context. If any id is blank, the
        // call throws here and skips doEnd for both root and participant.
        String errMsg = this.checkContext(context);
        if (StringUtils.hasText(errMsg)) {
            logger.error("check transaction context(business modify error) failed, err:{}", errMsg);
            throw new ServiceException(errMsg);
        }

        // 执行end操作
        logger.debug("call try method result, success:{}, err:{}", isOk, ex);
        // The root always reports end with its final isOk, whether or not the try method threw.
        if (isRoot) { // 事务发起方
            try {
                this.doEnd(isOk, serverAddress, context); // 执行实际操作
            } catch (Exception e) {
                logger.error("doEnd failed, err:{}", e.getMessage());
                throw e;
            }

            if (ex != null) {
                throw ex;
            }
        } else { // 事务参与方
            // 如果业务失败，且配置中标记是失败时，忽略当前服务的Cancel方法，则直接上报Try失败
            if (!isOk && config.getTransaction().isTryFailedIgnoreCallbackCancel()) {
                try {
                    this.doEnd(false, serverAddress, context); // 执行实际操作
                } catch (Exception e) {
                    String msg = "report branch try failed to ignore current service to cancel, report err:" + e.getMessage();
                    logger.error(msg);
                    throw new ServiceException(msg);
                }
            }
            if (ex != null) {
                throw ex;
            }
        }

        return result;
    }

    /**
     * For example, a context whose rootXid is set but whose agent address is empty still counts as
     * root and begins a new transaction.
     */
    private boolean checkRoot(HandlerContext context) {
        // 从未接触过分布式事务，因此一定是事务的发起方
        if (context.getTransactionContext() == null) {
            return true;
        }

        // 此前已经发起了某个分布式事务
        TransactionContext transactionContext = context.getTransactionContext();
        return !StringUtils.hasText(transactionContext.getRootXid())
                || !StringUtils.hasText(transactionContext.getTransactionAgentAddress());
    }

    /**
     * 检查handlerContexts是否符合分布式事务的调用规则
     */
    private String checkContext(HandlerContext handlerContexts) {
        // 检查HandlerContext是否为空
        if (handlerContexts == null) {
            return "handlerContexts is null";
        }

        // 检查HandlerContext.SpanContext是否为空
        if (handlerContexts.getSpanContext() == null) {
            return "handlerContexts.SpanContexts is null, handlerContexts:" + handlerContexts;
        }
        // 检查SpanContext
        SpanContext spanContexts = handlerContexts.getSpanContext();
        // 检查SpanContext.TraceID
        if (!StringUtils.hasText(spanContexts.getTraceId())) {
            return "SpanContext.TraceID is null, handlerContexts:" + handlerContexts;
        }
        // 检查SpanContext.SpanID
        if (!StringUtils.hasText(spanContexts.getSpanId())) {
            return "SpanContext.SpanID is null, handlerContexts:" + handlerContexts;
        }
        // 检查SpanContext.ParentSpanId
        if (!StringUtils.hasText(spanContexts.getParentSpanId())) {
            return "SpanContext.ParentSpanId is null, handlerContexts:" + handlerContexts;
        }

        // 检查HandlerContext.TransactionContext是否为空
        if (handlerContexts.getTransactionContext() == null) {
            return "SpanContext.TransactionContexts is null, handlerContexts:" + handlerContexts;
        }
        // 检查TransactionContext.RootXID
        TransactionContext transactionContexts = handlerContexts.getTransactionContext();
        if (!StringUtils.hasText(transactionContexts.getRootXid())) {
            return "TransactionContexts.RootXID is null, handlerContexts:" + handlerContexts;
        }
        // 检查TransactionContext.BranchXid
        if (!StringUtils.hasText(transactionContexts.getBranchXid())) {
            return "TransactionContexts.BranchXid is null, handlerContexts:" + handlerContexts;
        }
        // 检查TransactionContext.ParentXid
        if (!StringUtils.hasText(transactionContexts.getParentXid())) {
            return "TransactionContexts.ParentXid is null, handlerContexts:" + handlerContexts;
        }

        return "";
    }

    /**
     * Builds the agent address by joining config fields with "|", starts the global transaction,
     * and writes the resulting ids into the context. The returned address is what later join and
     * end calls use.
     */
    private String rootBegin(HandlerContext context, int compensableFlagSet, byte[] paramData, String serviceName, Map<String, String> headers) {
        String serverAddress;
        String serverAddressOld;
        TransactionConfig transactionConfig = this.config.getTransaction();
        // Objects.equals handles a null comm type safely; any value other than "direct", including
        // null, takes the event-id branch.
        if (Objects.equals(transactionConfig.getCommType(), "direct")) {
            // The direct form has four fields: base URL, then the begin, join and end paths.
            serverAddress = transactionConfig.getTransactionServer().getAddressURL() +
                    "|" + transactionConfig.getTransactionServer().getTxnBeginURLPath() +
                    "|" + transactionConfig.getTransactionServer().getTxnJoinURLPath() +
                    "|" + transactionConfig.getTransactionServer().getTxnEndURLPath();
            serverAddressOld = serverAddress;
        } else {
            // The event form has nine fields. serverAddressOld repeats it without wks and env, so
            // it has seven.
            serverAddress = transactionConfig.getTransactionServer().getOrg() +
                    "|" + transactionConfig.getTransactionServer().getWks() +
                    "|" + transactionConfig.getTransactionServer().getEnv() +
                    "|" + transactionConfig.getTransactionServer().getSu() +
                    "|" + transactionConfig.getTransactionServer().getNodeId() +
                    "|" + transactionConfig.getTransactionServer().getInstanceId() +
                    "|" + transactionConfig.getTransactionServer().getTxnBeginEventId() +
                    "|" + transactionConfig.getTransactionServer().getTxnJoinEventId() +
                    "|" + transactionConfig.getTransactionServer().getTxnEndEventId();
            serverAddressOld = transactionConfig.getTransactionServer().getOrg() +
                    "|" + transactionConfig.getTransactionServer().getSu() +
                    "|" + transactionConfig.getTransactionServer().getNodeId() +
                    "|" + transactionConfig.getTransactionServer().getInstanceId() +
                    "|" + transactionConfig.getTransactionServer().getTxnBeginEventId() +
                    "|" + transactionConfig.getTransactionServer().getTxnJoinEventId() +
                    "|" + transactionConfig.getTransactionServer().getTxnEndEventId();
        }
        String rootXid = this.manager.txnBegin(context, serverAddress, compensableFlagSet, paramData, serviceName, headers);
        SpanContext spanContext = context.getSpanContext();
        TransactionContext transactionContext = context.getTransactionContext();
        // The root's branch xid is the root xid itself, and its parent xid is the span trace id.
        // checkContext later requires all three to be non-blank.
        transactionContext.setRootXid(rootXid);
        transactionContext.setBranchXid(rootXid);
        transactionContext.setParentXid(spanContext.getTraceId());
        transactionContext.setTransactionAgentAddress(serverAddress);
        transactionContext.setTransactionAgentAddressOld(serverAddressOld);
        return serverAddress;
    }

    private String branchJoin(HandlerContext context, int compensableFlagSet, byte[] paramData, String serviceName, Map<String, String> headers) {
        TransactionContext transactionContext = context.getTransactionContext();
        // The agent address and root come from the context the root filled in, so a participant
        // uses the address chosen by the root, not its own config.
        String serverAddress = transactionContext.getTransactionAgentAddress();
        String rootXid = transactionContext.getRootXid();
        String parentXid = transactionContext.getParentXid();
        String branchXid = this.manager.txnJoin(context, serverAddress, compensableFlagSet, rootXid, parentXid, paramData, serviceName, headers);
        // Only the branch xid changes; the parent xid stays as received.
        transactionContext.setBranchXid(branchXid);
        return serverAddress;
    }

    /**
     * The xids are read from the context when end is called, so any values the try method left
     * there are what gets reported.
     */
    private void doEnd(boolean isOk, String serverAddress, HandlerContext context) {
        TransactionContext transactionContext = context.getTransactionContext();
        String rootXid = transactionContext.getRootXid();
        String parentXid = transactionContext.getParentXid();
        String branchXid = transactionContext.getBranchXid();
        this.manager.txnEnd(context, serverAddress, rootXid, parentXid, branchXid, isOk);
    }
}

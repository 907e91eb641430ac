/*
 * Routes an incoming Message to a registered service method and builds its reply. execute builds a
 * per-request HandlerContext and stores it on the thread. lookup then resolves the target by
 * request URL or, failing that, by topic ID. handle runs interceptor preHandle calls, decodes and
 * validates the body, invokes the method reflectively and encodes the result, then runs postHandle
 * in reverse order. Errors become responses through ErrorWrapper and may also be sent to a
 * _REPLY_TO address through the Client; execute clears the thread-local contexts and MDC
 * afterwards.
 */
package com.alreren.eventkit.kit.server;

import com.alreren.eventkit.common.config.ServiceConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.threadlocal.CompensableTransactionContext;
import com.alreren.eventkit.common.tuples.Tuple3;
import com.alreren.eventkit.common.tuples.Tuple4;
import com.alreren.eventkit.common.utils.SerialNoGenerator;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.mesh.DefaultResponse;
import com.alreren.eventkit.kit.codec.CodecFactory;
import com.alreren.eventkit.kit.codec.Decoder;
import com.alreren.eventkit.kit.codec.Encoder;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.enums.HttpMethod;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.interceptor.InterceptorAutoConfiguration;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;
import com.alreren.eventkit.kit.server.mapping.URLServiceMapping;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * The {@code Executor} class is responsible for handling incoming requests
 * and executing the corresponding service methods based on the request's URL or topic.
 */
public class Executor {

    private static final Logger logger = LoggerFactory.getLogger(Executor.class);
    /**
     * Read on every request; getService() supplies the response templates, the ID parts, the
     * interceptor skip list and the duplicate-error-code key.
     */
    private final ServiceConfigsProperties config;
    /**
     * Turns a ServiceException into an error response Message, given the user language and a
     * response template.
     */
    private final ErrorWrapper errorWrapper;

    /** The client used to reply to semi-sync calls. */
    private final Client client;

    /**
     * Constructs an {@code Executor} with the supplied configuration, error wrapper, and client.
     *
     * @param serviceConfigsProperties The service configurations.
     * @param errorWrapper The error wrapper used to handle errors during execution.
     * @param client The client used to reply to semi-sync calls.
     */
    public Executor(final ServiceConfigsProperties serviceConfigsProperties, final ErrorWrapper errorWrapper,
                    final Client client) {
        this.config = serviceConfigsProperties;
        this.errorWrapper = errorWrapper;
        this.client = client;
    }

    /**
     * Executes the service handler based on the provided request message.
     *
     * @param requestMessage The request message to be handled.
     * @return A response message containing the result of the service execution.
     */
    public Message execute(final Message requestMessage) {
        //请求消息对应的用户语言
        final String lang = requestMessage.judgeUserLang();
        //是一个字符串模板，通常包含响应的格式或结构，支持动态占位符。
        String templateString = config.getService().getResponseTemplate();
        //检查是否有自定义的响应模板（customResponseTemplate）。如果有，则使用这个自定义模板。
        if (config.getService().getCustomResponseTemplate() != null &&
                StringUtils.hasText(config.getService().getCustomResponseTemplate().getValue())) {
            // The custom template replaces the default only when its value has non-whitespace
            // text. The chosen template is used for errors caught here and is stored in the
            // context for handle's error paths.
            templateString = config.getService().getCustomResponseTemplate().getValue();
        }

        // This return comes before the try, so no context is built and the finally block that
        // clears contexts and MDC does not run for skipped messages.
        if (requestMessage.isSkipExecuteHandler()) {
            logger.debug("marked as skip execute handler");
            return requestMessage;
        }

        try {
            // 1、build context
            logger.debug("start process service invoke task, message:[{}]", requestMessage);
            final HandlerContext handlerContext = buildHandlerContext(requestMessage, templateString);
            // The context must be on the thread before handle runs, because handle and its error
            // paths read it back through HandlerContext.getContext().
            HandlerContext.setContext(handlerContext);
            // lookup service
            final Tuple3<Object, Method, Router> targetService = lookup(requestMessage);
            // handle turns most of its own failures into error responses. The catch below
            // therefore mostly sees failures from building the context or from lookup, such as a
            // non-numeric _TO3 value or an unmatched URL or topic.
            return handle(targetService, requestMessage);
        } catch (Exception e) {
            // Other exception types are wrapped with their message and stack frames, so
            // ErrorWrapper always receives a ServiceException.
            ServiceException ex = e instanceof ServiceException ? (ServiceException) e :
                    new ServiceException("unknown fail, error:" + e.getMessage() + ", stack:" + Arrays.toString(e.getStackTrace()));
            logger.error("execute request fail, error:" + e);
            return errorWrapper.wrap(lang, ex, templateString);

        } finally {
            // Clearing in finally stops a reused thread from carrying one request's contexts and
            // MDC trace keys into the next request.
            CompensableTransactionContext.removeContext();
            HandlerContext.removeContext();
            MDC.clear();
        }

    }

    /**
     * 该方法通过解析请求消息和配置生成处理上下文（HandlerContext），
     * 其中包括追踪ID、超时时间和其他必要的配置
     * 主要功能包括：
     * ● 从请求消息中获取追踪ID、跨度ID和父跨度ID。
     * ● 根据配置生成默认的追踪ID和跨度ID。
     * ● 设置超时时间。
     * ● 构建和初始化 HandlerContext，填充请求消息中的各种信息。
     * ● 最终返回生成的 HandlerContext 供后续处理使用。
     */
    private HandlerContext buildHandlerContext(final Message requestMessage, final String templateString) {

        final ServiceConfig serviceConfig = config.getService();
        // Each ID is looked up under two candidate header keys; a blank result falls through to
        // the generation steps below.
        String traceID = requestMessage.getAppPropertyEither("traceId", "GlobalBizSeqNo");
        String spanID = requestMessage.getAppPropertyEither("spanId", "SrcBizSeqNo");
        String parentSpanID = requestMessage.getAppPropertyEither("parentSpanId", "ParentBizSeqNo");
        String replyToAddress = requestMessage.getAppProperty("_REPLY_TO");
        final String timeoutMillisecondsStr = requestMessage.getAppProperty("_TO3");
        // The 30000 ms default applies whenever _TO3 is absent or blank.
        int timeoutMilliseconds = 30000;
        final LocalDateTime st = LocalDateTime.now();

        // Generated trace and span IDs are built from the same org, wks, env, su and instance ID
        // values and differ only in the first argument, "0" versus "1".
        if (!StringUtils.hasText(traceID)) {
            traceID = SerialNoGenerator.generateSerialNo("0", serviceConfig.getOrg(),
                    serviceConfig.getWks(), serviceConfig.getEnv(), serviceConfig.getSu(), serviceConfig.getInstanceID());
        }
        if (!StringUtils.hasText(spanID)) {
            spanID = SerialNoGenerator.generateSerialNo("1", serviceConfig.getOrg(),
                    serviceConfig.getWks(), serviceConfig.getEnv(), serviceConfig.getSu(), serviceConfig.getInstanceID());
        }
        // With no parent given, the span is treated as its own parent, so a root request gets a
        // parentSpanId equal to its spanId.
        if (!StringUtils.hasText(parentSpanID)) {
            parentSpanID = spanID;
        }

        if (StringUtils.hasText(timeoutMillisecondsStr)) {
            // A value such as "3s" makes parseInt throw NumberFormatException, which reaches
            // execute's catch and becomes an unknown-fail error response.
            timeoutMilliseconds = Integer.parseInt(timeoutMillisecondsStr);
        }
        final HandlerContext handlerContext = new HandlerContext();
        handlerContext.setLang(requestMessage.judgeUserLang());
        handlerContext.setRequestBody(requestMessage.getBody());
        //通常与消息的主题或消息的分类相关，可以帮助区分不同类型的消息或消息元数据。
        handlerContext.setTopicAttributes(requestMessage.getTopicAttribute());
        // 设置 HandlerContext 的请求头。
        handlerContext.setRequestHeader(requestMessage.getAppProps());
        // 在处理上下文中设置追踪 ID
        handlerContext.getSpanContext().setTraceId(traceID);
        handlerContext.getSpanContext().setSpanId(spanID);
        handlerContext.getSpanContext().setParentSpanId(parentSpanID);
        handlerContext.getSpanContext().setReplyToAddress(replyToAddress);
        handlerContext.getSpanContext().setTimeoutMilliseconds(timeoutMilliseconds);
        // Code holding the context can reach back to this Executor through it.
        handlerContext.setExecutor(this);
        // The MDC values are stored as ready-made JSON fragments with a leading comma; for
        // example, trace ID abc is stored as ,"traceId":"abc".
        MDC.put("traceId", ",\"traceId\":\"" + traceID + "\"");
        MDC.put("spanId", ",\"spanId\":\"" + spanID + "\"");
        MDC.put("parentSpanId", ",\"parentSpanId\":\"" + parentSpanID + "\"");
        handlerContext.setServiceID(serviceConfig.getServiceID());
        handlerContext.setNodeID(serviceConfig.getNodeID());
        handlerContext.setInstanceID(serviceConfig.getInstanceID());
        handlerContext.setAz(serviceConfig.getAz());
        handlerContext.setWks(serviceConfig.getWks());
        handlerContext.setEnv(serviceConfig.getEnv());
        handlerContext.setSu(serviceConfig.getSu());
        handlerContext.setOrg(serviceConfig.getOrg());
        handlerContext.setCommonSu(serviceConfig.getCommonSu());

        // The template chosen in execute is kept here, so handle's error and postHandle paths wrap
        // errors with that same template.
        handlerContext.setResponseTemplate(templateString);

        //从服务配置中获取响应自动解析的键映射。
        handlerContext.setResponseAutoParseKeyMapping(serviceConfig.getResponseAutoParseKeyMapping());

        handlerContext.setServiceConfigsProperties(config);
        // Each request gets a fresh header map. Service code can add entries to it, and handle
        // copies them onto the response on both the success and error paths.
        handlerContext.setResponseHeader(new HashMap<>());

        // 设置请求开始时间
        handlerContext.setSt(st);
        // 设置超时时间（单位：毫秒）
        handlerContext.setTo3(timeoutMilliseconds);

        // The same timeout value is stored twice, in the span context and as To3, alongside the
        // start time st.
        return handlerContext;
    }

    /**
     * 该方法用于查找与请求消息相关联的服务。
     * 它根据请求消息中的 URL 和主题类型，确定合适的服务处理方法。
     * 如果无法找到相应的 URL 或主题类型无效，则抛出服务异常
     */
    public Tuple3<Object, Method, Router> lookup(final Message requestMessage) {
        final String url = requestMessage.getRequestURL();
        // A non-blank URL takes precedence. Topic fields are then never consulted, and a URL miss
        // fails at once with no fallback to topic matching.
        if (StringUtils.hasText(url)) {
            //使用 URL 匹配服务
            Tuple4<Object, Method, Router, HttpMethod> urlMappedService = URLServiceMapping.match(url);
            if (urlMappedService == null) {
                throw new ServiceException("cannot found service with URL:" + url);
            }
            // The HttpMethod element of the URL match is dropped, so both branches return the same
            // three-part shape that handle expects.
            return Tuple3.of(urlMappedService.fst, urlMappedService.snd, urlMappedService.third);
        }
        // 校验消息主题类型
        if (!requestMessage.isValidateTopicType()) {
            // Topic matching is only attempted after the message reports a valid topic type;
            // otherwise the request fails with its topic type in the message.
            throw new ServiceException("invalidate topic type fail, topic type:" + requestMessage.getMsgTopicType());
        }
        // 获取消息主题 ID
        String topicId = requestMessage.getMsgTopicId();
        // A null match means no service is registered for the topic ID, and the request fails with
        // that ID in the message.
        final Tuple3<Object, Method, Router> targetService = EventServiceMapping.match(topicId);
        if (targetService == null) {
            throw new ServiceException("cannot found service with topic: " + topicId);
        }
        return targetService;
    }

    /**
     * 该方法负责处理服务请求。
     * 它执行请求前后的拦截器逻辑，并管理请求数据的解码、服务的执行以及响应数据的编码。
     * 以下是该方法的主要功能概述：
     *
     * 1、拦截器处理：在处理请求前，会调用每个拦截器的 preHandle 方法；在处理完成后，会再次调用这些拦截器的 postHandle 方法。
     * 2、请求解码：根据目标服务的解码器类型，将请求消息解码为具体的请求数据对象。
     * 3、验证请求数据：使用 Bean Validation 验证机制验证解码后的请求数据，确保其符合预设的约束。
     * 4、执行服务逻辑：调用目标服务的方法，传入解码后的请求数据，并获取响应数据。
     * 5、编码响应数据：将响应数据编码为字节数组。
     * 6、构建响应消息：创建响应消息对象，并根据处理上下文填充响应头信息。
     * 7、错误处理：在处理过程中如果出现异常，捕获并包装为服务异常，进行相应的错误处理和日志记录。
     */
    private Message handle(final Tuple3<Object, Method, Router> targetService, final Message requestMessage) {
        // This counter is declared outside the try so the finally block knows how many
        // interceptors the pre loop reached. With three interceptors and a failure in the second's
        // preHandle, it stays at 1, so only the first one gets postHandle.
        int indexOfInterceptor = 0;
        Message responseMessage = new Message();
        try {
            // 拦截器逻辑
            for (indexOfInterceptor = 0; indexOfInterceptor < targetService.third.interceptors().length; indexOfInterceptor++) {
                final String interceptorName = targetService.third.interceptors()[indexOfInterceptor];
                // When the service config is null, no interceptor is skipped.
                if (this.config.getService() == null || !this.config.getService().isMarkedAsSkippedHandleInterceptor(interceptorName)) {
                    // Interceptors are looked up by name in a shared static cache. A name missing
                    // from the cache aborts the request before the body is decoded.
                    final Interceptor interceptor = InterceptorAutoConfiguration.interceptorCache.get(interceptorName);
                    if (interceptor == null) {
                        throw new ServiceException("cannot found the interceptor, cannot execute the `preHandle`, interceptor:"
                                + interceptorName);
                    }
                    try {
                        interceptor.preHandle(requestMessage);
                    } catch (Exception e) {
                        // Only the original message is kept in the wrapped error; the stack trace
                        // of the interceptor failure is dropped.
                        throw new ServiceException("interceptor the `preHandle` fail, interceptor:" + interceptorName + ", error:" + e.getMessage());
                    }
                } else {
                    logger.debug("skipping the `preHandle` of handle interceptor:{}", interceptorName);
                }
            }

            // 用于将字节数据解码为对象
            final CodecType decoderType = targetService.third.decoder();
            final Decoder decoder = CodecFactory.createDecoderInstance(decoderType);
            Object decodeRequest;
            // Only the first parameter type of the target method is used. A method with no
            // parameters fails here with an index error, which is reported as a decode failure.
            try {
                // 获取方法的参数类型
                decodeRequest = decoder.decode(requestMessage.getBody(), targetService.snd.getParameterTypes()[0]);
            } catch (Exception e) {
                throw new ServiceException("decode request fail, decoder:" + decoderType.name() + ", error:" + e.getMessage());
            }

            //如果解码结果为空，则抛出服务异常，表示解码失败
            if (decodeRequest == null) {
                // A decoder returning null is treated as a failure, so the service method is never
                // invoked with a null argument.
                throw new ServiceException("decode request fail, decodeRequest is null");
            }

            //用于验证解码后的请求数据是否符合预设的验证规则
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
            //创建验证器实例
            Validator validator = factory.getValidator();
            //验证解码后的请求数据 decodeRequest 是否符合预定义的验证规则。它返回一个包含所有验证失败信息的集合。
            Set<ConstraintViolation<Object>> violations = Router.ValidationType.DISABLED == targetService.third.validation() ? null : validator.validate(decodeRequest);
            // Validation is skipped entirely when the router's mode is DISABLED. In every other
            // mode a new default validator factory is built on each call and checks the decoded
            // object.
            if (violations != null && violations.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // In ENABLED_AND_RETURN_FIRST mode the first violation met in the set is thrown
                // alone. Set iteration order is not defined, so which message that is may vary
                // when several constraints fail.
                for (ConstraintViolation<Object> violation : violations) {
                    //如果启用了验证并只返回第一个错误，则抛出服务异常
                    if (Router.ValidationType.ENABLED_AND_RETURN_FIRST == targetService.third.validation()) {
                        // 此错误码表示请求参数有问题，具体错误由 取出的校验结果 确定
                        throw new ServiceException("SY99999983", violation.getMessage());
                    }
                    sb.append(violation.getMessage()).append(", ");
                }
                // Removes the trailing separator, so violations "a" and "b" yield "a, b"; both
                // modes report the error code SY99999983.
                if (sb.toString().endsWith(", ")) {
                    sb = new StringBuilder(sb.substring(0, sb.length() - 2));
                }
                // 此错误码表示请求参数有问题，具体错误由 取出的校验结果 确定
                throw new ServiceException("SY99999983", sb.toString());
            }

            // exec
            Object result;
            try {
                // 方法反射：
                //使用 Java 反射的 invoke 方法来调用目标服务的方法。targetService.fst 是目标服务对象，targetService.snd 是要调用的方法，解码后的请求数据 decodeRequest 将作为参数传递给该方法。
                result = targetService.snd.invoke(targetService.fst, decodeRequest);
            } catch (InvocationTargetException e) {
                // A ServiceException thrown by the service is rethrown unchanged to keep its own
                // code. Any other exception is logged with its full stack, and only its message is
                // kept.
                if (e.getTargetException() instanceof ServiceException) {
                    throw (ServiceException) e.getTargetException();
                }
                final String stackTrace = ExceptionUtils.getStackTrace(e.getTargetException());
                logger.error("service fail, error:{}", stackTrace);
                throw new ServiceException("service fail, error:" + e.getTargetException().getMessage());
            } catch (IllegalAccessException e) {
                throw new ServiceException("method invoke illegalAccessException fail, error:" + e.getMessage());
            }

            // 对返回值进行编码操作
            final CodecType encoderType = targetService.third.encoder();
            final Encoder encoder = CodecFactory.createEncoderInstance(encoderType);
            byte[] body;
            // A null result gives an empty body rather than being passed to the encoder.
            if (result != null) {
                // 将方法调用的结果编码为字节数组
                try {
                    body = encoder.encode(result);
                } catch (Exception e) {
                    throw new ServiceException("encode response fail, decoder:" + decoderType.name() + ", error:" + e.getMessage());
                }
            } else {
                body = new byte[0];
            }

            //将编码后的响应内容设置到响应消息中，使其包含在最终返回的消息里。
            responseMessage.setBody(body);

            //将请求消息的 ID 设置到响应消息中，以确保响应与请求的关联性。
            responseMessage.setId(requestMessage.getId());

            // 沿用请求消息的会话名
            responseMessage.setSessionName(requestMessage.getSessionName());

            // 获取当前处理上下文
            final HandlerContext handlerContext = HandlerContext.getContext();
            //从处理上下文中获取响应头信息
            Map<String, String> responseHeader = handlerContext.getResponseHeader();
            // The discard flag adds the header _DISCARD_RESPONSE=1. A new map is created only if
            // service code replaced the header map with null.
            if (handlerContext.isDiscardResponseFlag()) {
                if (null == responseHeader) {
                    responseHeader = new ConcurrentHashMap<>();
                }
                responseHeader.put("_DISCARD_RESPONSE", "1");
            }
            // 设置响应消息的应用属性，包括响应头和其他可能的属性
            responseMessage.setAppProps(responseHeader);

        } catch (Exception e) {
            // Any error from the interceptors, decoding, validation, invocation or encoding ends
            // up here.
            final ServiceException ex = e instanceof ServiceException ? (ServiceException) e :
                    new ServiceException("unknown fail, error:" + e.getMessage() + ", stack:" + Arrays.toString(e.getStackTrace()));
            logger.error("execute request fail, error:" + ex);

            final HandlerContext handlerContext = HandlerContext.getContext();
            // The error response is a new object from ErrorWrapper. The body and the request ID
            // and session name set on the success path are not copied into it here.
            responseMessage = errorWrapper.wrap(requestMessage.judgeUserLang(), ex, handlerContext.getResponseTemplate());
            // 复制一份冗余码
            if (StringUtils.hasText(config.getService().getDuplicateErrorCodeTo())) {
                // When a key is configured, the retErrCode value is also written under that key.
                responseMessage.addAppProperty(config.getService().getDuplicateErrorCodeTo(), responseMessage.getAppProperty("retErrCode"));
            }
            // Headers that service code added to the context are carried onto the error response
            // before the context is injected.
            handlerContext.getResponseHeader().forEach(responseMessage::addAppProperty);
            handlerContext.Inject(true, responseMessage);

            // 如果是半同步调用，则 msg.AppProps 中包含 _REPLY_TO 字段，值为需要返回的 Address，那么需要在此处将消息返回，此过程中错误不考虑影响应用返回错误
            if (this.isSemiSyncCall(requestMessage.getAppProps())) {
                // For a semi-sync call the error headers are also sent to the reply address. A
                // failure to reply is only logged and does not change the returned message.
                final String replyToAddress = requestMessage.getAppProperty("_REPLY_TO");
                try {
                    replySemiSyncCall(replyToAddress, responseMessage.getAppProps());
                } catch (Exception ignored) {
                    logger.error("replySemiSyncCall fail, err:{}", ignored.getMessage());
                }
            }
            // The finally block still runs before this return completes, and it edits this same
            // object in place. Changes made by postHandle are therefore visible to the caller.
            return responseMessage;

        } finally {
            try {
                // 按相反顺序执行已通过 preHandle 的拦截器的 postHandle
                for (int index = indexOfInterceptor - 1; index >= 0; index--) {
                    // Runs from the last interceptor the pre loop reached back to the first, so
                    // postHandle order is the reverse of preHandle order.
                    String interceptorName = targetService.third.interceptors()[index];
                    // The skip rule matches the pre loop, so a skipped interceptor gets neither
                    // preHandle nor postHandle.
                    if (this.config.getService() != null && this.config.getService().isMarkedAsSkippedHandleInterceptor(interceptorName)) {
                        logger.debug("skipping the `preHandle` of handle interceptor:{}", interceptorName);
                    } else {
                        final Interceptor interceptor = InterceptorAutoConfiguration.interceptorCache.get(interceptorName);
                        if (interceptor == null) {
                            final ServiceException ex = new ServiceException("cannot found the interceptor, cannot execute the `preHandle`, interceptor:"
                                    + interceptorName);
                            final Message newMsg = errorWrapper.wrap(requestMessage.judgeUserLang(), ex, HandlerContext.getContext().getResponseTemplate());
                            // Properties are copied onto the existing responseMessage rather than
                            // replacing it, because the catch block may already have returned that
                            // reference. The loop then goes on to the remaining interceptors.
                            BeanUtils.copyProperties(newMsg, responseMessage);

                        } else {
                            try {
                                // postHandle sees the final response, whether it came from the
                                // success path or the error path.
                                interceptor.postHandle(requestMessage, responseMessage);
                            } catch (Exception e) {
                                final ServiceException ex = new ServiceException("interceptor the `postHandle` fail, interceptor:" + interceptorName + ", error:" + e.getMessage());
                                final Message newMsg = errorWrapper.wrap(requestMessage.judgeUserLang(), ex, HandlerContext.getContext().getResponseTemplate());
                                BeanUtils.copyProperties(newMsg, responseMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // postHandle 阶段出现意外错误时，用错误响应覆盖当前响应消息
                final ServiceException ex = e instanceof ServiceException ? (ServiceException) e :
                        new ServiceException("unknown fail, error:" + e.getMessage() + ", stack:" + Arrays.toString(e.getStackTrace()));
                // This catch only handles failures that escape the per-interceptor handling, and
                // it rebuilds a full error response much as the main catch does.
                logger.error("execute request fail, panic error:" + ex);
                final HandlerContext handlerContext = HandlerContext.getContext();
                final Message newMsg = errorWrapper.wrap(requestMessage.judgeUserLang(), ex, HandlerContext.getContext().getResponseTemplate());
                if (StringUtils.hasText(config.getService().getDuplicateErrorCodeTo())) {
                    newMsg.addAppProperty(config.getService().getDuplicateErrorCodeTo(), newMsg.getAppProperty("retErrCode"));
                }
                // The context is null-checked only on this path; the other error paths assume it
                // is present.
                if (handlerContext != null) {
                    handlerContext.getResponseHeader().forEach(newMsg::addAppProperty);
                    handlerContext.Inject(true, newMsg);
                }
                if (this.isSemiSyncCall(requestMessage.getAppProps())) {
                    final String replyToAddress = requestMessage.getAppProperty("_REPLY_TO");
                    try {
                        replySemiSyncCall(replyToAddress, newMsg.getAppProps());
                    } catch (Exception ignored) {
                        logger.error("replySemiSyncCall fail, err:{}", ignored.getMessage());
                    }
                }
                // The rebuilt error response overwrites the fields of the object the method
                // returns.
                BeanUtils.copyProperties(newMsg, responseMessage);
            }
        }
        // This return is reached only on the success path; the error path returns from inside the
        // catch block.
        return responseMessage;
    }

    /**
     * A call counts as semi-sync when the _REPLY_TO header has non-whitespace text. The headers
     * map must not be null.
     */
    private boolean isSemiSyncCall(final Map<String, String> headers) {
        return StringUtils.hasText(headers.get("_REPLY_TO"));
    }

    /**
     * The reply carries only the given headers, with TEXT codecs, addressed to replyToAddress; the
     * handler result body is not included.
     */
    private void replySemiSyncCall(final String replyToAddress, final Map<String, String> headers) {
        final DefaultResponse response = DefaultResponse.build();
        response.responseOptions().setDecoder(CodecType.TEXT);
        response.responseOptions().setEncoder(CodecType.TEXT);
        response.responseOptions().setReplyToAddress(replyToAddress);
        response.responseOptions().setHeader(headers);
        // Sending goes through the Client supplied at construction. Callers in handle catch and
        // log any exception, so a failed reply does not change the response.
        client.replySemiSyncCall(response);
    }
}

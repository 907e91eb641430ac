/*
 * Feign response decoder for methods annotated with DownStream; other methods fall through to
 * SpringDecoder. The raw reply must have HTTP status 200, and its body is parsed into a Message in
 * the binary or text form named by the "v" header. The message then passes backwards through the
 * annotation's interceptors, its body is decoded with the annotation's codec, and the annotation's
 * wrappers receive the result in order. Interceptors and wrappers are taken from global caches by
 * name. Each can be skipped by name through the service config of the current handler context.
 */
package com.alreren.eventkit.kit.cloud.feign;

import com.alreren.eventkit.common.config.DownStreamConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.kit.annotation.DownStream;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.client.mesh.DefaultResponseMeta;
import com.alreren.eventkit.kit.codec.CodecFactory;
import com.alreren.eventkit.kit.codec.Decoder;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.interceptor.InterceptorAutoConfiguration;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;
import com.alreren.eventkit.kit.wrapper.Wrapper;
import com.alreren.eventkit.kit.wrapper.WrapperAutoConfiguration;

import feign.FeignException;
import feign.MethodMetadata;
import feign.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

public class FeignDecoder extends SpringDecoder {

    private final Logger logger = LoggerFactory.getLogger(FeignDecoder.class);
    private final ServiceConfigsProperties config;

    public FeignDecoder(ObjectFactory<HttpMessageConverters> messageConverters, ServiceConfigsProperties config) {
        super(messageConverters);
        this.config = config;
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {

        MethodMetadata methodMetadata = response.request().requestTemplate().methodMetadata();
        Method method = methodMetadata.method();
        DownStream downStream  = AnnotationUtils.getAnnotation(method, DownStream.class);
        if (downStream == null){
            return super.decode(response, type);
        }

        // first get the response status code before deserializing the message body
        int status = response.status();
        // Any status other than 200 fails before the body is read, so an error body is never
        // parsed.
        if( status != 200 ){
            throw new ServiceException("post to sed server failed, http status code:"+status);
        }
        // parse response to msg
        Message message = this.decodeResponse(response);

        //process msg
        return handleMessage( response, message, type );

    }

    /**
     * process msg
     */
    private Object handleMessage(Response response, Message message, Type type) {
        // The handler context read next may be null. In that case no interceptor or wrapper is
        // skipped, and wrappers receive a null context.
        MethodMetadata methodMetadata = response.request().requestTemplate().methodMetadata();
        //4-1. 获取context
        HandlerContext handlerContext = HandlerContext.getContext();
        Method method = methodMetadata.method();
        DownStream downStream  = AnnotationUtils.getAnnotation(method, DownStream.class);
        //final codecType
        CodecType codecType = downStream.decoder();

        // Defined Interceptors take effect in order of definition
        // so here we call the postHandle in reverse order
        String[] interceptors = downStream.interceptors();
        // Walked from last to first, so for interceptors {"a", "b", "c"} postHandle runs on c,
        // then b, then a.
        for(int i=interceptors.length-1;i>=0;i--){
            String callInterceptorName = interceptors[i];
            //4-3-1-1. 通用跳过逻辑
            if( null != handlerContext && null != handlerContext.getServiceConfigsProperties()
                    && null != handlerContext.getServiceConfigsProperties().getService()
                    &&handlerContext.getServiceConfigsProperties()
                    .getService()
                    .isMarkedAsSkippedRemoteCallInterceptor(callInterceptorName)) {
                // Reached only when every link of the context's service config is present and that
                // config marks this name as skipped. The interceptor is then neither looked up nor
                // run.
                logger.debug( "handleMsg:Skipping the `postHandle` of remote call interceptor:{}",callInterceptorName );
                continue;
            }
            Interceptor callInterceptor = InterceptorAutoConfiguration.interceptorCache.get(callInterceptorName);
            // An interceptor name with no cached instance aborts decoding with a ServiceException.
            if( null == callInterceptor ){
                throw new ServiceException("SY99999999", "handleMsg:Cannot found the interceptor[{}], cannot execute the `postHandle`",callInterceptorName);
            }
            callInterceptor.postHandle( null, message );
        }

        Decoder decoder = CodecFactory.createDecoderInstance(codecType);

        // The cast requires the method's return type to be a plain Class.
        Object responseObj = decoder.decode(message.getBody(), (Class<?>) type);

        String[] wrappers = downStream.wrappers();

        // Wrappers run in declaration order, the reverse of the interceptors. Each one gets a
        // fresh meta carrying the raw body, the app properties as headers and the decoded object.
        // It also gets options whose local-call flag shows whether the call was served in-process.
        for (String wrapperName: wrappers){
            DefaultResponseMeta meta =
                    DefaultResponseMeta.build().setBody(message.getBody()).setHeader(message.getAppProps())
                            .setResponse(responseObj);
            RequestOptions requestOptions = new RequestOptions();
            if (isLocalCall(downStream)){
                requestOptions.setLocalCall(true);
            }
            //4-2-4. 通用跳过逻辑
            if( null != handlerContext && null != handlerContext.getServiceConfigsProperties()
                    && null != handlerContext.getServiceConfigsProperties().getService()
                    && handlerContext.getServiceConfigsProperties()
                    .getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)) {
                logger.debug( "handleMessage:Skipping the `after` of remote call wrapper:{}", wrapperName );
                continue;
            }
            // A wrapper name with no cached instance aborts decoding. Names marked as skipped are
            // never looked up.
            Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);
            if ( null == wrapper ){
                throw new ServiceException("SY99999999","handleMessage:Cannot found the wrapper[{}], cannot execute the `after`", wrapperName);
            }
            wrapper.after(handlerContext, null, meta, requestOptions);
        }

        // The decoder's object is returned as produced, and wrappers see it only through the meta.
        return responseObj;
    }

    /**
     * parse a response to msg
     */
    private Message decodeResponse(Response response) throws IOException{

        // Reads the whole body into memory before the format is chosen.
        byte[] bytes = this.getBytes(response);

        // A "v" value ending in "2", in any case, selects the binary form. A missing header gives
        // the empty string and therefore the UTF-8 text form.
        String version = getVersion(response);
        ProtoMessage protoMessage;
        //将response转成ProtoMsg
        if (StringUtils.endsWithIgnoreCase(version, "2")) {
            protoMessage = ProtoMessageSerializer.bytes2ProtoMsg(bytes);
        } else {
            protoMessage = ProtoMessageSerializer.string2ProtoMsg(new String(bytes, StandardCharsets.UTF_8));
        }
        Message message = ProtoMsgConvet.protoMsg2msg(protoMessage);
        //丢弃内部自带属性
        message.deleteAppProperty("_TO1");
        message.deleteAppProperty("_TO2");
        message.deleteAppProperty("_TO3");
        return message;
    }

    /**
     * Same test as in FeignClient: the service key's configured event id is matched by
     * EventServiceMapping, so the key needs a downstream entry.
     */
    private boolean isLocalCall(DownStream downStream) {
        String serviceKey = downStream.serviceKey();
        DownStreamConfig downStreamConfig = config.getDownStream().get(serviceKey);
        return EventServiceMapping.isMatched(downStreamConfig.getEventId());
    }

    /**
     * get version
     */
    private String getVersion(Response response) {
        Map<String, Collection<String>> headers = response.headers();
        if (!headers.containsKey("v")) {
            return "";
        }
        Collection<String> values = headers.get("v");
        // Only the first value of the "v" header counts.
        return (String) values.toArray()[0];
    }

    /**
     * get message body from response
     */
    private byte[] getBytes( Response response ) throws IOException {
        // The stream is copied fully, so the body is buffered in memory before parsing.
        InputStream inputStream = response.body().asInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        IOUtils.copy(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}

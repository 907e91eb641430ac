/*
 * Feign request encoder that turns the argument of a DownStream-annotated method into bytes with
 * the codec the annotation names and stores them as the request body. Calls on other methods go to
 * SpringEncoder unchanged. The three constructors mirror SpringEncoder's and only add the service
 * config. CloudSupportAutoConfiguration uses the four-argument one.
 */
package com.alreren.eventkit.kit.cloud.feign;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.annotation.DownStream;
import com.alreren.eventkit.kit.client.mesh.DefaultValue;
import com.alreren.eventkit.kit.codec.CodecFactory;
import com.alreren.eventkit.kit.codec.Encoder;
import com.alreren.eventkit.kit.enums.CodecType;

import feign.MethodMetadata;
import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.form.spring.SpringFormEncoder;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.FeignEncoderProperties;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.core.annotation.AnnotationUtils;

public class FeignEncoder extends SpringEncoder {

    private final ServiceConfigsProperties config;

    public FeignEncoder(ObjectFactory<HttpMessageConverters> messageConverters, ServiceConfigsProperties config) {
        super(messageConverters);
        this.config = config;
    }

    public FeignEncoder(SpringFormEncoder springFormEncoder, ObjectFactory<HttpMessageConverters> messageConverters, ServiceConfigsProperties config) {
        super(springFormEncoder, messageConverters);
        this.config = config;
    }

    public FeignEncoder(SpringFormEncoder springFormEncoder, ObjectFactory<HttpMessageConverters> messageConverters, FeignEncoderProperties encoderProperties, ServiceConfigsProperties config) {
        super(springFormEncoder, messageConverters, encoderProperties);
        this.config = config;
    }

    @Override
    public void encode(Object object, Type type, RequestTemplate requestTemplate) throws EncodeException {

        MethodMetadata methodMetadata = requestTemplate.methodMetadata();
        Method method = methodMetadata.method();
        DownStream downStream  = AnnotationUtils.getAnnotation(method, DownStream.class);

        // Methods without DownStream keep Spring's message-converter and form encoding.
        if (downStream == null){
            super.encode(object, type, requestTemplate);
            return ;
        }

        CodecType codecType;
        if (downStream.encoder() == null){
            codecType = DefaultValue.DEFAULT_REQUEST_ENCODER;
        }else {
            codecType = downStream.encoder();
        }
        Encoder encoder = CodecFactory.createEncoderInstance(codecType);
        // The codec produces the complete body, so no HTTP message converter touches DownStream
        // requests.
        byte[] requestContent = encoder.encode(object);
        // The bytes are stored as given, with UTF-8 recorded as the body charset. FeignClient
        // later posts them or, for a local call, parses them according to the "v" header.
        requestTemplate.body(requestContent, StandardCharsets.UTF_8);
    }
}

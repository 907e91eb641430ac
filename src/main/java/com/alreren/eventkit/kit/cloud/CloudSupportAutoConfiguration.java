/*
 * Declares, through @Bean methods, the Spring beans that connect this kit to OpenFeign: a Hystrix
 * setter factory, a listener that swaps the Feign builder in each client context, and the decoder,
 * encoder, request interceptor and HTTP client that Feign uses. Each bean gets the same injected
 * ServiceConfigsProperties, which holds the downstream service settings they look up. The
 * encoder's form handling depends on whether a form-writer bean exists. The client wraps Feign's
 * default HTTP client in a load-balancing layer built from the context's SpringClientFactory.
 */
package com.alreren.eventkit.kit.cloud;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.cloud.feign.FeignClient;
import com.alreren.eventkit.kit.cloud.feign.FeignClientInstanceListener;
import com.alreren.eventkit.kit.cloud.feign.FeignDecoder;
import com.alreren.eventkit.kit.cloud.feign.FeignEncoder;
import com.alreren.eventkit.kit.cloud.feign.FeignInterceptor;
import com.alreren.eventkit.kit.cloud.hystrix.HystrixSetterFactory;

import feign.Client;
import feign.RequestInterceptor;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.form.ContentType;
import feign.form.MultipartFormContentProcessor;
import feign.form.spring.SpringFormEncoder;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.support.AbstractFormWriter;
import org.springframework.cloud.openfeign.support.FeignEncoderProperties;
import org.springframework.context.annotation.Bean;

public class CloudSupportAutoConfiguration {

    @Autowired
    private ServiceConfigsProperties config;
    /**
     * Passed to the decoder and encoder, whose Spring superclasses use it for methods without a
     * DownStream annotation.
     */
    @Autowired
    private ObjectFactory<HttpMessageConverters> messageConverters;
    /**
     * Optional, so it stays null when no such bean exists, and it is handed to the encoder as is.
     */
    @Autowired(required = false)
    private FeignEncoderProperties encoderProperties;

    @Bean
    public HystrixSetterFactory hystrixSetterFactory() {
        return new HystrixSetterFactory(config);
    }

    @Bean
    public FeignClientInstanceListener feignClientInstanceListener() {
        return new FeignClientInstanceListener(config);
    }

    @Bean
    public Decoder feignDecoder() {
        return new FeignDecoder(messageConverters, config);
    }

    @Bean
    public Encoder feignEncoder(ObjectProvider<AbstractFormWriter> formWriterProvider) {
        return encoder(formWriterProvider, encoderProperties);
    }

    @Bean
    public RequestInterceptor feignInterceptor() {
        return new FeignInterceptor(config);
    }

    @Bean
    public Client feignClient(SpringClientFactory clientFactory) {
        // Takes the context's SpringClientFactory, and the caching balancer factory wraps that
        // same instance.
        CachingSpringLoadBalancerFactory cachingFactory = new CachingSpringLoadBalancerFactory(clientFactory);
        // FeignClient falls back to this load-balanced path for methods without a DownStream
        // annotation.
        return new FeignClient(new Client.Default(null, null), cachingFactory, clientFactory, config);
    }

    /**
     * When an AbstractFormWriter bean is present, it is installed as the first multipart writer.
     * Otherwise a plain SpringFormEncoder handles form bodies.
     */
    private Encoder encoder(ObjectProvider<AbstractFormWriter> formWriterProvider, FeignEncoderProperties encoderProperties) {
        AbstractFormWriter formWriter = formWriterProvider.getIfAvailable();
        if (formWriter != null) {
            SpringPojoFormEncoder formEncoder = new SpringPojoFormEncoder(formWriter);
            return new FeignEncoder(formEncoder, messageConverters, encoderProperties, config);
        } else {
            return new FeignEncoder(new SpringFormEncoder(), messageConverters, encoderProperties, config);
        }
    }

    /**
     * SpringFormEncoder whose multipart processor consults the given writer before its built-in
     * writers.
     */
    private static class SpringPojoFormEncoder extends SpringFormEncoder {
        @SuppressWarnings("unchecked")
        SpringPojoFormEncoder(AbstractFormWriter formWriter) {
            ((MultipartFormContentProcessor) getContentProcessor(ContentType.MULTIPART)).addFirstWriter(formWriter);
        }
    }
}

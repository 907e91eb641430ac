/*
 * Calls a remote lookup service over HTTP with JSON. Each of the four public methods first
 * validates its arguments and throws ServiceException on bad input. It then posts the arguments,
 * either bare or wrapped in an args object, through syncCall to one GlsConstant path. A reply
 * whose code is not SUCCESSFUL also throws; otherwise the payload is copied into a GlsResponse.
 * syncCall builds a fresh mapper and HTTP client for every call, so the only shared state is the
 * read-only configuration, and calls need no order.
 */
package com.alreren.eventkit.sed.gls;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.glsdlf.Dimension;
import com.alreren.eventkit.common.model.glsdlf.Element;
import com.alreren.eventkit.common.model.glsdlf.GLSInterface;
import com.alreren.eventkit.common.model.glsdlf.GlsResponse;
import com.alreren.eventkit.common.model.glsdlf.LookupArgs;
import com.alreren.eventkit.common.model.glsdlf.LookupsArgs;
import com.alreren.eventkit.common.model.glsdlf.LookupsStruct;
import com.alreren.eventkit.common.model.glsdlf.PrimarySu;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class GlsOperate implements GLSInterface {


    private final static Logger logger = LoggerFactory.getLogger(GlsOperate.class);

    /**
     * Used only for getServerAddress, which syncCall prefixes to every request path.
     */
    private final ServiceConfigsProperties config;

    public GlsOperate(ServiceConfigsProperties serviceConfigsProperties)
    {
        this.config = serviceConfigsProperties;
    }

    @Override
    public GlsResponse<List<PrimarySu>> lookList(Element element) {

        //check element
        if(!StringUtils.hasText(element.getElementID()) || (!StringUtils.hasText(element.getElementType())))
        {
            throw new ServiceException("glsOperate lookList parameter error");
        }

        CommonResponse<PrimarySu[]> response = syncCall(GlsConstant.LOOK_LIST, element, PrimarySu[].class);

        //check response code
        if(response.getCode() != GlsConstant.SUCCESSFUL)
        {
            throw new ServiceException("glsOperate lookList check response code fail, response:" + response);
        }

        GlsResponse<List<PrimarySu>> glsResponse = new GlsResponse<List<PrimarySu>>();
        // The array is exposed as a fixed-size list backed by it. An absent data field stays null
        // rather than becoming an empty list.
        glsResponse.setData(null == response.getData() ? null : Arrays.asList(response.getData()));

        return glsResponse;
    }

    @Override
    public GlsResponse<String> lookSuType(Dimension dim) {

        //check dim valid
        if(!StringUtils.hasText(dim.getTopic().getTopicID()) || (!StringUtils.hasText(dim.getTopic().getTopicType())))
        {
            throw new ServiceException("glsOperate lookSuType parameter error");
        }

        CommonResponse<String> response = syncCall(GlsConstant.LOOK_SU_TYPE, dim, String.class);

        //check response code
        if(response.getCode() != GlsConstant.SUCCESSFUL)
        {
            throw new ServiceException("glsOperate lookSuType check response code fail, response:" + response);
        }

        GlsResponse<String> glsResponse = new GlsResponse<String>();
        glsResponse.setData(response.getData());

        return glsResponse;
    }

    @Override
    public GlsResponse<PrimarySu> lookup(Dimension dim, Element element) {

        //check element
        if(!StringUtils.hasText(element.getElementID()) || (!StringUtils.hasText(element.getElementType())))
        {
            throw new ServiceException("glsOperate lookup parameter error");
        }

        LookupArgs lookupArgs = new LookupArgs();
        lookupArgs.setDimesion(dim);
        lookupArgs.setElement(element);
        CommonResponse<PrimarySuResult> response = syncCall(GlsConstant.LOOKUP_PATH, lookupArgs, PrimarySuResult.class);

        //check response code
        if(response.getCode() != GlsConstant.SUCCESSFUL)
        {
            throw new ServiceException("glsOperate lookup check response code fail, response:" + response);
        }

        GlsResponse<PrimarySu> glsResponse = new GlsResponse<PrimarySu>();
        // Two codes are involved. The outer code was checked above, while the inner result code is
        // passed through to errCode unchecked, so callers must inspect it. Because data is
        // dereferenced here, a successful reply without a data object throws NullPointerException.
        glsResponse.setErrCode(response.getData().getCode());
        glsResponse.setData(response.getData().getPrimarySu());

        return glsResponse;
    }

    @Override
    public GlsResponse<LookupsStruct> lookups(Dimension dim, List<Element> elements) {

        //check paramter
        for (Element element : elements)
        {
            if(!StringUtils.hasText(element.getElementType()) || (!StringUtils.hasText(element.getElementID())))
            {
                throw new ServiceException("glsOperate lookups parameter error");
            }
        }

        LookupsArgs lookupsArgs = new LookupsArgs();
        lookupsArgs.setDimesion(dim);
        lookupsArgs.setElements(elements);
        CommonResponse<LookupsStruct> response = syncCall(GlsConstant.LOOKUPS_PATH, lookupsArgs, LookupsStruct.class);

        //check response code
        if(response.getCode() != GlsConstant.SUCCESSFUL)
        {
            throw new ServiceException("glsOperate lookups check response code fail, response:" + response);
        }

        GlsResponse<LookupsStruct> glsResponse = new GlsResponse<LookupsStruct>();
        glsResponse.setData(response.getData());

        return glsResponse;
    }

    /**
     * Serializes the request, posts it and decodes the body as CommonResponse whose data has type
     * respClass. The reply code is not checked here; each caller does that itself.
     */
    private <Req, Resp> CommonResponse<Resp> syncCall(final String  path, final Req request, final Class<Resp> respClass)
    {
        ObjectMapper mapper = new ObjectMapper();
        // Registered on this mapper only: null fields in the request are written as "" instead of
        // JSON null. For example, an Element with a null type is sent with "" as its type.
        mapper.getSerializerProvider().setNullValueSerializer(new JsonSerializer<Object>(){
            @Override
            public void serialize(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeString("");
            }
        });
        final String json;
        try
        {
            json = mapper.writeValueAsString(request);
        }
        catch (IOException e){

            // The cause is dropped, and only the request's toString appears in the message.
            throw new ServiceException ("glsOperate encode request to json fail, request:" + request);
        }

        // The address and path are concatenated with no separator handling, so the address must
        // not end in a slash or the URL gets a double slash.
        HttpPost httpPost = new HttpPost(config.getServerAddress() + path);
        CloseableHttpClient client = HttpClients.createDefault();

        // The same 30-second limit, in milliseconds, applies to connecting, leasing a pooled
        // connection and waiting for socket data.
        int timeout = 30000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        httpPost.setConfig(requestConfig);
        // The body is encoded as UTF-8 to match the charset declared in the content type.
        ByteArrayEntity entity = new ByteArrayEntity(json.getBytes(StandardCharsets.UTF_8));
        entity.setContentType("application/json;charset=UTF-8");
        httpPost.setEntity(entity);


        byte[] respBytes;

        try
        {
            // The HTTP status is not examined. An error page is passed on to decoding and fails
            // there as a decode error.
            HttpResponse resp = client.execute(httpPost);
            HttpEntity respEntity = resp.getEntity();
            respBytes = EntityUtils.toByteArray(respEntity);
        }catch (IOException e){
            throw new ServiceException("glsOperate post to sed server failed, error:" + e.getMessage());
        }finally {
            try {
                httpPost.clone();
                // Closing the client releases its connection. Failures here are only logged, so
                // they never replace the result or an exception already thrown from the try block.
                client.close();
            }catch (IOException | CloneNotSupportedException e) {
                logger.error("glsOperate close http fail, error:" + e.getMessage());
            }
        }

        CommonResponse<Resp> commonResponse;
        try
        {
            // resolve the generic CommonResponse<Resp> at runtime from respClass
            commonResponse = mapper.readValue(respBytes,new TypeReference<CommonResponse<Resp>>(){
                // Supplying an explicit ParameterizedType lets Jackson build, for example,
                // CommonResponse<PrimarySu[]>. With the erased type, data would decode into
                // generic maps or lists and fail at the caller's cast.
                public Type getType()
                {
                    return new ParameterizedType()
                    {

                        @Override
                        public Type[] getActualTypeArguments() {
                            return new Type[]{respClass};
                        }

                        @Override
                        public Type getRawType() {
                            return CommonResponse.class;
                        }

                        @Override
                        public Type getOwnerType() {
                            return CommonResponse.class;
                        }
                    };
                }
            });
        }catch (Exception e) {

            // Catches any decoding failure, runtime ones included, and includes the raw body in
            // the message for diagnosis.
            throw new ServiceException("glsOperate decode response fail, err:" + e + ", body:" + new String(respBytes));
        }

        return commonResponse;
    }
}

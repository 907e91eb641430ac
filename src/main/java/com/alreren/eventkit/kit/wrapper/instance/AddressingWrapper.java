/*
 * Chooses the destination SU for a local request that has none, before the call goes out. It reads
 * element type, class and ID from the request headers and builds a Dimension from the handler
 * context, using topic type "TRN" and the event ID. lookup first resolves the SU type through
 * checkSuTypeTopic, then looks up the SU ID in Repository hashes. A request with an SU already
 * set, a non-local request, or one without element type is left alone or given the handler's own
 * SU. after does nothing.
 */
package com.alreren.eventkit.kit.wrapper.instance;

import com.alreren.eventkit.common.config.AddressingConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.glsdlf.Dimension;
import com.alreren.eventkit.common.model.glsdlf.Element;
import com.alreren.eventkit.common.model.glsdlf.PrimarySu;
import com.alreren.eventkit.common.model.glsdlf.Topic;
import com.alreren.eventkit.common.utils.CommonUtils;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.wrapper.Wrapper;

import io.jsonwebtoken.lang.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressingWrapper implements Wrapper {

    private static final Logger logger = LoggerFactory.getLogger(AddressingWrapper.class);



    /**
     * Sets the Dimension's SU type from the topicSuTitle hash. It first tries the key
     * tenant.workspace.environment.topicType.topicID, then just topicType.topicID. For tenant T1,
     * workspace W, environment D and topic TRN/E100, it tries "T1.W.D.TRN.E100", then "TRN.E100".
     * A null topic gives empty segments, for example "T1.W.D..". It throws if neither key has
     * text.
     */
    private void checkSuTypeTopic(AddressingConfig addressingConfig,Dimension dim) {
        if (null == dim) {
            throw new ServiceException("SY99999999","Topic && SUType information is nil");
        }

        String type = Repository.getInstance().hget(addressingConfig.getTopicSuTitle(),
                String.format("%s.%s.%s.%s.%s",
                        CommonUtils.encodeToEmptyStringIfNull(dim.getTenant()),
                        CommonUtils.encodeToEmptyStringIfNull(dim.getWorkspace()),
                        CommonUtils.encodeToEmptyStringIfNull(dim.getEnvironment()),
                        null == dim.getTopic() ? "" : CommonUtils.encodeToEmptyStringIfNull(dim.getTopic().getTopicType()),
                        null == dim.getTopic() ? "" : CommonUtils.encodeToEmptyStringIfNull(dim.getTopic().getTopicID())
                )
        );

        if(!Strings.hasText(type)) {
            type = Repository.getInstance().hget(addressingConfig.getTopicSuTitle(),
            String.format("%s.%s",
                            null == dim.getTopic() ? "" : CommonUtils.encodeToEmptyStringIfNull(dim.getTopic().getTopicType()),
                            null == dim.getTopic() ? "" : CommonUtils.encodeToEmptyStringIfNull(dim.getTopic().getTopicID())
                    )
            );
        }

        // Both lookups came back blank, so no SU type can be set and addressing stops here.
        if (!Strings.hasText(type)) {
            throw new ServiceException("SY99999999","Failed to get SU type, Cannot found the record with Dimension[%s]!",dim.toString());
        }

        // Trimmed so that padding stored with the record does not leak into later keys.
        dim.setSuType(type.trim());
    }

    /**
     * Resolves the SU ID for an element within a dimension and returns it together with the SU
     * type. It changes both arguments in place: it pads the element type and sets the dimension's
     * SU type.
     */
    private PrimarySu lookup(AddressingConfig addressingConfig, Dimension dim, Element element) {
        PrimarySu primarySu = new PrimarySu();

        // Forces the element type to exactly three characters by padding with spaces and cutting.
        // For example "AC" becomes "AC " and "ACCOUNT" becomes "ACC". The keys below are built
        // from this padded value.
        element.setElementType((CommonUtils.encodeToEmptyStringIfNull(element.getElementType())+ "   ").substring(0,3));

        // Must run before the next lines, because the SU type it sets is both copied into the
        // result and used as the hash field in the CIF lookup.
        checkSuTypeTopic(addressingConfig,dim);

        primarySu.setSuType(dim.getSuType());


        // 在 tenant /workspace / env / elementType / elementClass / elementId 中寻找
        String suID = Repository.getInstance().hget(String.format("CIF.%s.%s.%s.%s.%s.%s",
                CommonUtils.encodeToEmptyStringIfNull(dim.getTenant()),
                CommonUtils.encodeToEmptyStringIfNull(dim.getWorkspace()),
                CommonUtils.encodeToEmptyStringIfNull(dim.getEnvironment()),
                CommonUtils.encodeToEmptyStringIfNull(element.getElementType()),
                CommonUtils.encodeToEmptyStringIfNull(element.getElementClass()),
                CommonUtils.encodeToEmptyStringIfNull(element.getElementID())
                ),
                CommonUtils.encodeToEmptyStringIfNull(dim.getSuType())
        );

        // 找不到时在 topicSuTitle 中按 elementType.elementClass.elementId 寻找
        if (!Strings.hasText(suID)) {
            // The fallback reads the same topicSuTitle hash used for SU types, keyed only by
            // element parts.
            suID = Repository.getInstance().hget(addressingConfig.getTopicSuTitle(),
                    String.format("%s.%s.%s",
                            CommonUtils.encodeToEmptyStringIfNull(element.getElementType()),
                            CommonUtils.encodeToEmptyStringIfNull(element.getElementClass()),
                            CommonUtils.encodeToEmptyStringIfNull(element.getElementID())
                            )
            );
        }

        // No check for blank here: the SU ID may be empty or null, and the caller passes it on as
        // is.
        primarySu.setSuID(suID);

        logger.debug("Lookup Dimension[{}] Element[{}] result[{}]",dim,element,suID);

        return primarySu;
    }

    /**
     * Fills requestOptions' SU in place and returns the same context. Note that opts is cast to
     * RequestOptions, so any other non-null type fails the cast.
     */
    @Override
    public HandlerContext before(HandlerContext handlerContext, Object request, Object opts) {
        if (null == opts) {
            logger.info("Addressing:request option is empty, skip addressing!");
            return handlerContext;
        }

        RequestOptions requestOptions = (RequestOptions) opts;

        if (! requestOptions.isLocalCall()) {
            logger.debug("The request is not local call, skip addressing!");
            return handlerContext;
        }

        String destinationSu = requestOptions.getSu();

        // An SU chosen by the caller always wins over addressing.
        if (Strings.hasText(destinationSu)) {
            return handlerContext;
        }

        String elementType = CommonUtils.getEither(
                requestOptions.getHeader(),
                "_GLS_ELEMENT_TYPE",
                "_DLS_ELEMENT_TYPE"
        );

        // Checked only here, so the early returns above accept a null context.
        if (null == handlerContext) {
            throw new ServiceException("SY99999999","Cannot found handler contexts!");
        }
        // 没有 element type 信息时先使用当前 SU
        if (!Strings.hasText(elementType)) {
            // Without an element type the request stays in the handler's own SU.
            requestOptions.setSu(handlerContext.getSu());
            return handlerContext;
        }

        if (null == handlerContext.getServiceConfigsProperties()
                || null == handlerContext.getServiceConfigsProperties().getAddressing()) {
            throw new ServiceException("SY99999999","failed to get address configs");
        }

        //  Dimension
        Dimension dimension = Dimension.build()
                .setTenant(handlerContext.getOrg())
                .setWorkspace(handlerContext.getWks())
                .setEnvironment(handlerContext.getEnv())
                .setTopic(Topic.build()
                        .setTopicType("TRN")
                        .setTopicID(requestOptions.getEventID())
                );


        Element element = Element.build()
                .setElementType(
                    CommonUtils.getEither(
                            requestOptions.getHeader(),
                            "_GLS_ELEMENT_TYPE",
                            "_DLS_ELEMENT_TYPE"
                            )
                )
                .setElementClass(
                        CommonUtils.getEither(
                                requestOptions.getHeader(),
                                "_GLS_ELEMENT_CLASS",
                                "_DLS_ELEMENT_CLASS"
                        )
                )
                .setElementID(
                        CommonUtils.getEither(
                                requestOptions.getHeader(),
                                "_GLS_ELEMENT_ID",
                                "_DLS_ELEMENT_ID"
                        )
                );

        // This runs before lookup pads the type, so the class keeps the full value. A type header
        // of "ACCOUNT" gives class "ACCOUNT" but type "ACC".
        if (! Strings.hasText(element.getElementClass())) {
            element.setElementClass(element.getElementType());
        }

        PrimarySu primarySu = lookup(
                handlerContext.getServiceConfigsProperties().getAddressing(),
                dimension, element
                );

        // Sets the SU found, even an empty result.
        requestOptions.setSu(primarySu.getSuID());

        return handlerContext;
    }

    @Override
    public HandlerContext after(HandlerContext handlerContext, Object request, Object responseMeta, Object opts) {
        return handlerContext;
    }

    @Override
    public String name() {
        // Registry key used by WrapperAutoConfiguration.
        return "ADDRESSING";
    }
}

/*
 * Turns sharding-data operations (bind, unbind, rebind, append, existence check, removal and
 * su-list queries) into JSON requests sent as sync calls, and wraps primary-SU lookups made
 * through GlsOperate. Every method other than the four lookups takes the first Options or a fresh
 * default and stamps an event ID on it. It then builds a request whose dimension carries either a
 * topic or an su type, plus the optional tenant, workspace and environment, and hands it to
 * syncCall. syncCall opens a new client per call, encodes the request, and decodes a
 * CommonResponse of the expected payload type; callers throw ServiceException on a non-zero error
 * code. Two-step rebinds send an unbind and then a bind, switching the event ID on the same
 * Options object between the two calls.
 */
package com.alreren.eventkit.kit.gls.operator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.glsdlf.Dimension;
import com.alreren.eventkit.common.model.glsdlf.Element;
import com.alreren.eventkit.common.model.glsdlf.GlsResponse;
import com.alreren.eventkit.common.model.glsdlf.LookupsStruct;
import com.alreren.eventkit.common.model.glsdlf.PrimarySu;
import com.alreren.eventkit.common.model.glsdlf.Topic;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.gls.models.CommonResponse;
import com.alreren.eventkit.kit.gls.models.Constants;
import com.alreren.eventkit.kit.gls.models.CreateShardingDataRequest;
import com.alreren.eventkit.kit.gls.models.DataDimension;
import com.alreren.eventkit.kit.gls.models.GlsData;
import com.alreren.eventkit.kit.gls.models.GlsDimension;
import com.alreren.eventkit.kit.gls.models.GlsPrimarySu;
import com.alreren.eventkit.kit.gls.models.GlsTopic;
import com.alreren.eventkit.kit.gls.models.GlsUpdateElement;
import com.alreren.eventkit.kit.gls.models.GlsUpdatePrimaryParameter;
import com.alreren.eventkit.kit.gls.models.OptionalDimension;
import com.alreren.eventkit.kit.gls.models.Options;
import com.alreren.eventkit.kit.gls.models.QuerySuListRequest;
import com.alreren.eventkit.kit.gls.models.QuerySuListResponse;
import com.alreren.eventkit.kit.gls.models.RebindShardingData;
import com.alreren.eventkit.kit.gls.models.ShardingData;
import com.alreren.eventkit.kit.gls.models.ShardingDataExistCheckRequest;
import com.alreren.eventkit.kit.gls.models.SuInfo;
import com.alreren.eventkit.kit.gls.models.SuTypeInfo;
import com.alreren.eventkit.kit.gls.models.SuTypeWrapper;
import com.alreren.eventkit.kit.gls.models.TopicInfo;
import com.alreren.eventkit.sed.client.impl.DefaultSedClient;
import com.alreren.eventkit.sed.gls.GlsOperate;

import io.jsonwebtoken.lang.Objects;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Stateless apart from its two injected collaborators. Each call builds its own request objects
 * and its own client, so instances can be shared. The topic-keyed and su-type-keyed variants of
 * each operation differ only in how the dimension is filled: a GlsTopic built from TopicInfo, or
 * the su type string.
 */
public class DefaultShardingDataOperator implements ShardingDataOperator {



    /**
     * Written to only by the two-step rebinds, which log the SU returned by their unbind call
     * before issuing the bind.
     */
    private final Logger logger = LoggerFactory.getLogger(DefaultShardingDataOperator.class);

    /**
     * Error code used when a su-list query returns no su types or a lookup finds no primary SU, so
     * callers can tell this apart from the SY99999999 code used for failed calls.
     */
    private static final String RecordNotFound = "GLSERR0001";

    /**
     * Used only by the four lookup methods, which call it directly instead of going through
     * syncCall and so never touch Options or the event ID.
     */
    private final GlsOperate glsOperate;

    /**
     * Read only inside syncCall. It supplies the server address for the sed client, the org,
     * workspace and environment placed on every request, and the fallback su when Options carries
     * none.
     */
    private final ServiceConfigsProperties config;

    /**
     * Both dependencies are stored as given. Lookups need glsOperate, and every other method needs
     * config.
     */
    public DefaultShardingDataOperator(GlsOperate glsOperate, ServiceConfigsProperties config) {
        this.glsOperate = glsOperate;
        this.config = config;
    }

    /**
     * Binds one sharding data item under a topic through the GlsCreateDxc event and returns the
     * primary SU reported in the reply. The request holds a single-element array, so the reply
     * describes the SU that this one item ends up on.
     */
    @Override
    public SuInfo bindWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... opts) {
        // Only the first element of the varargs is used, and any further Options are ignored. When
        // none are passed, a default is built here, so the rest of the method can read Options
        // without null checks.
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        // This sets the event on the Options instance itself, so an Options object passed by the
        // caller keeps "GlsCreateDxc" afterwards. syncCall reads the event ID from this object
        // when it builds the request.
        options.setTargetEventID("GlsCreateDxc");

        CreateShardingDataRequest args = new CreateShardingDataRequest();
        // Only the create request and the update requests used by the append methods carry this
        // flag. Unbind and exist-check requests do not set it.
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        // The optional dimension maps organization to tenant, and workspace and environment by
        // name. When it is absent those three fields are left unset. Any that stay null are
        // omitted from the JSON, because syncCall's mapper skips null fields.
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // Copies type, class and id one to one from ShardingData into the wire model. No
        // defaulting of an empty class happens here, unlike the lookup methods.
        GlsData glsData = new GlsData();
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        glsData.setDataId(shardingData.getId());
        GlsData[] glsDatas = new GlsData[]{glsData};
        args.setElements(glsDatas);

        // The payload type passed here fixes what Jackson binds the response field to, so
        // GlsPrimarySu.class yields a typed primary SU in getResponse().
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        // Any non-zero error code counts as failure, whatever its value. The message from the
        // reply is appended to the exception text.
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        // Only the SU type and SU id from the reply are copied into the returned SuInfo.
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Same flow as bindWithTopicInfo, but the dimension names an su type directly and no GlsTopic
     * is set. The reply still gives the primary SU the item was bound to.
     */
    @Override
    public SuInfo bindWithSuType(String suType, ShardingData shardingData, Options... opts) {

        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsCreateDxc");

        CreateShardingDataRequest args = new CreateShardingDataRequest();
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        DataDimension dataDimension = new DataDimension();
        // The su type takes the place of the topic. No topic object is created, so the topic field
        // stays unset in the request.
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        GlsData glsData = new GlsData();
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        glsData.setDataId(shardingData.getId());
        GlsData[] glsDatas = new GlsData[]{glsData};
        args.setElements(glsDatas);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Binds several items in one GlsCreateDxc call under a topic, and returns the single primary
     * SU from the reply. The elements array keeps list order: a list of 3 items yields indices 0,
     * 1 and 2 in the same order.
     */
    @Override
    public SuInfo bindListWithTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsCreateDxc");

        CreateShardingDataRequest args = new CreateShardingDataRequest();
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // The array is sized from the list, so an empty list sends an empty elements array rather
        // than skipping the call.
        GlsData[] glsDatas = new GlsData[shardingDatas.size()];
        // Each item gets its own GlsData instance, so no two array slots share an object.
        for (int i = 0; i < shardingDatas.size(); i++) {
            GlsData glsData = new GlsData();
            ShardingData shardingData = shardingDatas.get(i);
            glsData.setGlsType(shardingData.getType());
            glsData.setGlsClass(shardingData.getClazz());
            glsData.setDataId(shardingData.getId());
            glsDatas[i] = glsData;
        }
        args.setElements(glsDatas);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * List form of bindWithSuType. Every item is sent in one create request keyed by su type, and
     * one SuInfo comes back for the whole batch.
     */
    @Override
    public SuInfo bindListWithSuType(String suType, List<ShardingData> shardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsCreateDxc");

        CreateShardingDataRequest args = new CreateShardingDataRequest();
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // With an empty list the request still goes out with zero elements, and the reply decides
        // the outcome.
        GlsData[] glsDatas = new GlsData[shardingDatas.size()];
        for (int i = 0; i < shardingDatas.size(); i++) {
            GlsData glsData = new GlsData();
            ShardingData shardingData = shardingDatas.get(i);
            glsData.setGlsType(shardingData.getType());
            glsData.setGlsClass(shardingData.getClazz());
            glsData.setDataId(shardingData.getId());
            glsDatas[i] = glsData;
        }
        args.setElements(glsDatas);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Unbinds one item under a topic through the GlsUpdateDxc event. The same item is sent both as
     * the primary and as the single update element. The element is marked with the delete state
     * constant and also names the item as its own source.
     */
    @Override
    public SuInfo unbindWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        // The update event replaces any event ID already on a caller-supplied Options object.
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);


        // The primary identifies the relation being updated, and here it is the item being
        // removed.
        GlsData glsData = new GlsData();
        glsData.setDataId(shardingData.getId());
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        args.setPrimary(glsData);

        // The element carries the delete-state constant. Its sourceID and sourceClass are set to
        // the item's own id and class, so the source and the data id are the same.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        glsUpdateElement.setDataId(shardingData.getId());
        glsUpdateElement.setGlsType(shardingData.getType());
        glsUpdateElement.setGlsClass(shardingData.getClazz());
        glsUpdateElement.setSourceID(shardingData.getId());
        glsUpdateElement.setSourceClass(shardingData.getClazz());
        args.setElements(new GlsUpdateElement[]{glsUpdateElement});

        // The reply is decoded as a primary SU even for an unbind, and its fields are returned to
        // the caller.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;

    }

    /**
     * Su-type form of unbindWithTopicInfo. The dimension names the su type, and the single delete
     * element carries type, class, id and state but no source id or source class.
     */
    @Override
    public SuInfo unbindWithSUType(String suType, ShardingData shardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        GlsData glsData = new GlsData();
        glsData.setDataId(shardingData.getId());
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        args.setPrimary(glsData);

        // Only the four identifying fields and the delete state are filled here. The source fields
        // are left unset.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(shardingData.getType());
        glsUpdateElement.setGlsClass(shardingData.getClazz());
        glsUpdateElement.setDataId(shardingData.getId());
        glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[]{glsUpdateElement};
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;

    }

    /**
     * Unbinds a list under a topic in one GlsUpdateDxc call. The first item doubles as primary,
     * and every item becomes a delete element. For items A, B, C the primary is A and the elements
     * are A, B and C, all with the delete state.
     */
    @Override
    public SuInfo unbindListWithTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // The array length equals the list size. With an empty list no primary is set, and an
        // empty elements array is sent.
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[shardingDatas.size()];
        for (int index = 0; index < shardingDatas.size(); index++) {
            // Only index 0 sets the primary, so later items do not overwrite it.
            if (index == 0) {
                GlsData glsData = new GlsData();
                glsData.setDataId(shardingDatas.get(index).getId());
                glsData.setGlsType(shardingDatas.get(index).getType());
                glsData.setGlsClass(shardingDatas.get(index).getClazz());
                args.setPrimary(glsData);
            }
            // The delete element for each item is created and stored in its slot before its fields
            // are filled. Because the array holds the reference, later setters still affect what
            // is sent.
            ShardingData shardingData = shardingDatas.get(index);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(shardingData.getType());
            glsUpdateElements[index] = glsUpdateElement;
            glsUpdateElement.setGlsType(shardingData.getType());
            glsUpdateElement.setGlsClass(shardingData.getClazz());
            glsUpdateElement.setDataId(shardingData.getId());
            glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        }
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type form of unbindListWithTopicInfo: the first item is primary, every item is marked
     * with the delete state, and there is one update call.
     */
    @Override
    public SuInfo unbindListWithSUType(String suType, List<ShardingData> shardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // Elements follow list order. Index 0 is both primary and the first element, the same as
        // in the topic-keyed list unbind.
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[shardingDatas.size()];
        for (int index = 0; index < shardingDatas.size(); index++) {
            if (index == 0) {
                GlsData glsData = new GlsData();
                glsData.setDataId(shardingDatas.get(index).getId());
                glsData.setGlsType(shardingDatas.get(index).getType());
                glsData.setGlsClass(shardingDatas.get(index).getClazz());
                args.setPrimary(glsData);
            }
            ShardingData shardingData = shardingDatas.get(index);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(shardingData.getType());
            glsUpdateElements[index] = glsUpdateElement;
            glsUpdateElement.setGlsType(shardingData.getType());
            glsUpdateElement.setGlsClass(shardingData.getClazz());
            glsUpdateElement.setDataId(shardingData.getId());
            glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        }
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Moves one binding from a source item to a target item under a topic. The null-safe check
     * above treats two null classes or two null types as equal. When source and target share class
     * and type, a single update changes only the data id. Otherwise the source is unbound and the
     * target is bound in two calls. Example: source {type T, class C, id 1} and target {T, C, 2}
     * take one update call; target {T, D, 2} takes a delete followed by a create.
     */
    @Override
    public SuInfo rebindWithTopicInfo(TopicInfo topicInfo, RebindShardingData rebindShardingData, Options... opts) {
        // only rebind sharding data id
        boolean justRebindShardingDataID = java.util.Objects.equals(rebindShardingData.getSource().getClazz(), rebindShardingData.getTarget().getClazz())
                && java.util.Objects.equals(rebindShardingData.getSource().getType(), rebindShardingData.getTarget().getType());
        // The Options chosen here are reused by both calls of the two-step path, with only the
        // event ID switched between them.
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        // 1.1 unbind
        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        // The topic dimension built here serves the unbind request and the single-update path. The
        // bind step builds its own copy.
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        // The source item is primary in both paths, because the existing relation is looked up by
        // its current identity.
        GlsData glsData = new GlsData();
        glsData.setDataId(rebindShardingData.getSource().getId());
        glsData.setGlsClass(rebindShardingData.getSource().getClazz());
        glsData.setGlsType(rebindShardingData.getSource().getType());
        args.setPrimary(glsData);


        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // Single-update path: one GlsUpdateDxc call with the update state constant, returning
        // straight away without any create call.
        if (justRebindShardingDataID) {
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            // The new data id comes from the target while type and class come from the source.
            // This is correct only because this branch runs only when both pairs are equal.
            glsUpdateElement.setDataId(rebindShardingData.getTarget().getId());
            glsUpdateElement.setGlsType(rebindShardingData.getSource().getType());
            glsUpdateElement.setGlsClass(rebindShardingData.getSource().getClazz());
            // The source id and class tell the update which existing entry the new id replaces. In
            // the example, source id 1 is replaced by 2.
            glsUpdateElement.setSourceID(rebindShardingData.getSource().getId());
            glsUpdateElement.setSourceClass(rebindShardingData.getSource().getClazz());
            glsUpdateElement.setState(Constants.GlsUpdateElementUpdState);
            args.setElements(new GlsUpdateElement[]{glsUpdateElement});
            CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
            if (0 != commonResponse.getErrorCodeIntValue()) {
                throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
            }
            GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
            SuInfo suInfo = new SuInfo();
            suInfo.setType(glsPrimarySu.getSuType());
            suInfo.setId(glsPrimarySu.getSuID());
            return suInfo;
        }

        // Two-step path, first call: the source item is sent as a delete element under the same
        // primary.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setDataId(rebindShardingData.getSource().getId());
        glsUpdateElement.setGlsType(rebindShardingData.getSource().getType());
        glsUpdateElement.setGlsClass(rebindShardingData.getSource().getClazz());
        glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        args.setElements(new GlsUpdateElement[]{glsUpdateElement});

        // If this delete fails, the method throws before any bind is attempted.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        // The SU from the unbind is only logged. The method returns the SU from the bind call
        // below.
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        logger.info("glsPrimarySu:{}", glsPrimarySu);

        // 1.2 bind
        options.setTargetEventID("GlsCreateDxc");

        // The event was switched to "GlsCreateDxc" just above. This must happen before the next
        // syncCall, which reads the event ID from these same Options.
        CreateShardingDataRequest createArgs = new CreateShardingDataRequest();

        // The create request takes the refragment flag from Options, which the unbind request
        // above does not carry.
        createArgs.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        // A fresh dimension is built with the same topic and the same optional tenant, workspace
        // and environment as the unbind, so both calls target the same scope.
        DataDimension createDimension = new DataDimension();
        GlsTopic createTopic = new GlsTopic();
        createTopic.setTopicID(topicInfo.getId());
        createTopic.setTopicType(topicInfo.getType());
        createDimension.setTopic(createTopic);
        OptionalDimension createOptionalDimension = options.getOptionalDimension();
        if (null != createOptionalDimension) {
            createDimension.setTenant(createOptionalDimension.getOrganization());
            createDimension.setWorkspace(createOptionalDimension.getWorkspace());
            createDimension.setEnvironment(createOptionalDimension.getEnvironment());
        }
        createArgs.setDimension(createDimension);

        // The target's own type, class and id are sent, since in this path they differ from the
        // source's in class or type.
        GlsData createData = new GlsData();
        createData.setGlsType(rebindShardingData.getTarget().getType());
        createData.setGlsClass(rebindShardingData.getTarget().getClazz());
        createData.setDataId(rebindShardingData.getTarget().getId());

        createArgs.setElements(new GlsData[]{createData});
        // The reused commonResponse variable now holds the bind reply. Its SU is what the caller
        // receives.
        commonResponse = syncCall(options, createArgs, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type form of rebindWithTopicInfo with the same decision: matching class and type lead to
     * one update call with the update state, and any mismatch leads to a delete of the source and
     * then a create of the target, both keyed by the su type.
     */
    @Override
    public SuInfo rebindWithSUType(String suType, RebindShardingData rebindShardingData, Options... opts) {
        // only rebind sharding data id
        boolean justRebindShardingDataID = java.util.Objects.equals(rebindShardingData.getSource().getClazz(), rebindShardingData.getTarget().getClazz())
                && java.util.Objects.equals(rebindShardingData.getSource().getType(), rebindShardingData.getTarget().getType());
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        // 1.1 unbind
        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dimension = new DataDimension();
        // Only the su type identifies the scope, and no topic is set for either call.
        dimension.setSuType(suType);
        GlsData glsData = new GlsData();
        glsData.setGlsType(rebindShardingData.getSource().getType());
        glsData.setDataId(rebindShardingData.getSource().getId());
        glsData.setGlsClass(rebindShardingData.getSource().getClazz());
        args.setPrimary(glsData);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dimension.setTenant(optionalDimension.getOrganization());
            dimension.setWorkspace(optionalDimension.getWorkspace());
            dimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dimension);


        // When class and type match, one update element swaps the data id from the source id to
        // the target id and the method returns. No create request is sent.
        if (justRebindShardingDataID) {
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(rebindShardingData.getSource().getType());
            // The target id is combined with the source type and class, which are equal to the
            // target's in this branch.
            glsUpdateElement.setDataId(rebindShardingData.getTarget().getId());
            glsUpdateElement.setGlsClass(rebindShardingData.getSource().getClazz());
            glsUpdateElement.setSourceID(rebindShardingData.getSource().getId());
            glsUpdateElement.setSourceClass(rebindShardingData.getSource().getClazz());
            glsUpdateElement.setState(Constants.GlsUpdateElementUpdState);
            args.setElements(new GlsUpdateElement[]{glsUpdateElement});
            CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
            if (0 != commonResponse.getErrorCodeIntValue()) {
                throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
            }
            GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
            SuInfo suInfo = new SuInfo();
            suInfo.setType(glsPrimarySu.getSuType());
            suInfo.setId(glsPrimarySu.getSuID());
            return suInfo;
        }

        // Otherwise the source item is removed first, with the delete state, under itself as
        // primary.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(rebindShardingData.getSource().getType());
        glsUpdateElement.setDataId(rebindShardingData.getSource().getId());
        glsUpdateElement.setGlsClass(rebindShardingData.getSource().getClazz());
        glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
        args.setElements(new GlsUpdateElement[]{glsUpdateElement});
        // A failed unbind throws here, so the bind below runs only after the unbind has succeeded.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        logger.info("glsPrimarySu:{}", glsPrimarySu);

        // 1.2 bind
        options.setTargetEventID("GlsCreateDxc");

        // The event switch just above must come before the call below, because syncCall takes the
        // event ID from these Options.
        CreateShardingDataRequest createArgs = new CreateShardingDataRequest();
        createArgs.setRefragmentShardingDataID(options.isRefragmentShardingDataID());


        // Rebuilt from the same su type and optional dimension, so the bind lands in the same
        // scope the unbind used.
        DataDimension createDimension = new DataDimension();
        createDimension.setSuType(suType);

        OptionalDimension createOptionalDimension = options.getOptionalDimension();
        if (createOptionalDimension != null) {
            createDimension.setTenant(createOptionalDimension.getOrganization());
            createDimension.setWorkspace(createOptionalDimension.getWorkspace());
            createDimension.setEnvironment(createOptionalDimension.getEnvironment());
        }
        createArgs.setDimension(createDimension);

        // The create element carries the target's identity in full.
        GlsData createData = new GlsData();
        createData.setGlsType(rebindShardingData.getTarget().getType());
        createData.setDataId(rebindShardingData.getTarget().getId());
        createData.setGlsClass(rebindShardingData.getTarget().getClazz());
        createArgs.setElements(new GlsData[]{createData});
        // The bind reply replaces the unbind reply, and its SU is the one returned.
        commonResponse = syncCall(options, createArgs, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Rebinds a list under a topic. The first call unbinds every source, each with state 9,
     * through GlsUpdateDxc, with the first source as primary. Its reply is only logged, and the SU
     * returned comes from the second call, which binds every target through GlsCreateDxc.
     */
    @Override
    public SuInfo rebindListWithTopicInfo(TopicInfo topicInfo, List<RebindShardingData> rebindShardingDatas, Options... opts) {
        // The Options chosen here are reused for both calls, with only their event ID changed
        // between them.
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        // 1.1 unbind
        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        // The arrays for the unbind and bind steps are both sized from the same list. For 2 pairs,
        // the first call sends 2 delete elements (sources) and the second sends 2 create elements
        // (targets).
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[rebindShardingDatas.size()];
        for (int i = 0; i < rebindShardingDatas.size(); i++) {
            RebindShardingData rebindShardingData = rebindShardingDatas.get(i);
            // The first source is also the primary of the unbind request.
            if (i == 0) {
                GlsData glsData = new GlsData();
                glsData.setGlsType(rebindShardingData.getSource().getType());
                glsData.setGlsClass(rebindShardingData.getSource().getClazz());
                glsData.setDataId(rebindShardingData.getSource().getId());
                args.setPrimary(glsData);
            }
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(rebindShardingData.getSource().getType());
            glsUpdateElement.setGlsClass(rebindShardingData.getSource().getClazz());
            glsUpdateElement.setDataId(rebindShardingData.getSource().getId());
            glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
            glsUpdateElements[i] = glsUpdateElement;
        }
        // Unlike the single-item rebind, no check on class and type is made here. Every pair goes
        // through a delete and a create.
        args.setElements(glsUpdateElements);

        // The unbind must succeed for the bind step to run, because a non-zero code throws here.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        logger.info("glsPrimarySu:{}", glsPrimarySu);

        // 1.2 bind
        options.setTargetEventID("GlsCreateDxc");
        // The event was switched to "GlsCreateDxc" just above, which must happen before this
        // request is sent.
        CreateShardingDataRequest createArgs = new CreateShardingDataRequest();
        createArgs.setRefragmentShardingDataID(options.isRefragmentShardingDataID());
        // The very same DataDimension object as the unbind is reused, so topic, tenant, workspace
        // and environment match between the two calls without being copied.
        createArgs.setDimension(dataDimension);

        // Targets are added in list order, and each becomes a plain GlsData with its own type,
        // class and id.
        GlsData[] createElements = new GlsData[rebindShardingDatas.size()];
        for (int i = 0; i < rebindShardingDatas.size(); i++) {
            RebindShardingData rebindShardingData = rebindShardingDatas.get(i);
            GlsData glsData = new GlsData();
            glsData.setGlsType(rebindShardingData.getTarget().getType());
            glsData.setGlsClass(rebindShardingData.getTarget().getClazz());
            glsData.setDataId(rebindShardingData.getTarget().getId());
            createElements[i] = glsData;
        }
        createArgs.setElements(createElements);
        // The SU in this reply, not the logged one from the unbind, becomes the result.
        commonResponse = syncCall(options, createArgs, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type list rebind. Every source is sent as a delete element in one GlsUpdateDxc call, with
     * the first source as primary, and then every target is bound in one GlsCreateDxc call under
     * the same su type. There is no single-update shortcut, even when class and type match.
     */
    @Override
    public SuInfo rebindListWithSUType(String suType, List<RebindShardingData> rebindShardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        // 1.1 unbind
        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[rebindShardingDatas.size()];
        for (int index = 0; index < rebindShardingDatas.size(); index++) {
            // A GlsData is built on every pass, but only the one from index 0 is kept as primary.
            // The others are not referenced after the iteration.
            GlsData glsData = new GlsData();
            glsData.setGlsType(rebindShardingDatas.get(index).getSource().getType());
            glsData.setDataId(rebindShardingDatas.get(index).getSource().getId());
            glsData.setGlsClass(rebindShardingDatas.get(index).getSource().getClazz());
            if (index == 0) {
                args.setPrimary(glsData);
            }
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(rebindShardingDatas.get(index).getSource().getType());
            glsUpdateElement.setDataId(rebindShardingDatas.get(index).getSource().getId());
            glsUpdateElement.setGlsClass(rebindShardingDatas.get(index).getSource().getClazz());
            glsUpdateElement.setState(Constants.GlsUpdateElementDelState);
            glsUpdateElements[index] = glsUpdateElement;
        }
        args.setElements(glsUpdateElements);
        // If the unbind fails, it throws before the event switch and the create request.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        logger.info("glsPrimarySu:{}", glsPrimarySu);

        // 1.2 bind
        options.setTargetEventID("GlsCreateDxc");
        // The event was switched just above, which must happen before the bind call is made.
        CreateShardingDataRequest createArgs = new CreateShardingDataRequest();
        createArgs.setRefragmentShardingDataID(options.isRefragmentShardingDataID());


        // A new dimension with the same su type and optional fields is used for the bind, rather
        // than the object the unbind used.
        DataDimension createDimension = new DataDimension();
        createDimension.setSuType(suType);
        OptionalDimension createOptionalDimension = options.getOptionalDimension();
        if (createOptionalDimension != null) {
            createDimension.setTenant(createOptionalDimension.getOrganization());
            createDimension.setWorkspace(createOptionalDimension.getWorkspace());
            createDimension.setEnvironment(createOptionalDimension.getEnvironment());
        }
        createArgs.setDimension(createDimension);

        // Targets are built in list order, so index i of the create request corresponds to pair i.
        GlsData[] createElements = new GlsData[rebindShardingDatas.size()];
        for (int index = 0; index < rebindShardingDatas.size(); index++) {
            GlsData glsData = new GlsData();
            glsData.setDataId(rebindShardingDatas.get(index).getTarget().getId());
            glsData.setGlsType(rebindShardingDatas.get(index).getTarget().getType());
            glsData.setGlsClass(rebindShardingDatas.get(index).getTarget().getClazz());
            createElements[index] = glsData;
        }
        createArgs.setElements(createElements);
        // The bind reply's SU becomes the result.
        commonResponse = syncCall(options, createArgs, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Adds one new item to the relation already held by appendTo, under a topic, through
     * GlsUpdateDxc. appendTo is sent as primary and the new item as a single update element with
     * state 0, instead of the delete or update constants used by unbind and rebind.
     */
    @Override
    public SuInfo appendIntoBoundRelationWithTopicInfo(TopicInfo topicInfo, ShardingData appendTo, ShardingData newShardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        // Update requests carry the refragment flag only in the append methods. The unbind and
        // rebind update requests do not set it.
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        // The primary is the existing bound item, which locates the relation to extend.
        GlsData glsData = new GlsData();
        glsData.setGlsType(appendTo.getType());
        glsData.setGlsClass(appendTo.getClazz());
        glsData.setDataId(appendTo.getId());
        args.setPrimary(glsData);


        // The new item's state is the literal 0. Its source fields stay unset, since nothing is
        // being replaced.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(newShardingData.getType());
        glsUpdateElement.setGlsClass(newShardingData.getClazz());
        glsUpdateElement.setDataId(newShardingData.getId());
        glsUpdateElement.setState(0);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[]{glsUpdateElement};
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type form of appendIntoBoundRelationWithTopicInfo: appendTo is primary, the new item is a
     * state-0 element, and the request is scoped by su type instead of topic.
     */
    @Override
    public SuInfo appendIntoBoundRelationWithSUType(String suType, ShardingData appendTo, ShardingData newShardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        // The flag is copied from Options here, as in every append variant.
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        GlsData glsData = new GlsData();
        glsData.setGlsType(appendTo.getType());
        glsData.setGlsClass(appendTo.getClazz());
        glsData.setDataId(appendTo.getId());
        args.setPrimary(glsData);


        // A single state-0 element for the added item, with no source fields.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(newShardingData.getType());
        glsUpdateElement.setGlsClass(newShardingData.getClazz());
        glsUpdateElement.setDataId(newShardingData.getId());
        glsUpdateElement.setState(0);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[]{glsUpdateElement};
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Adds several items at once to the relation held by appendTo, under a topic. appendTo is
     * primary, and each new item becomes a state-0 element in list order. Adding items X and Y to
     * A sends primary A with elements X and Y.
     */
    @Override
    public SuInfo appendListIntoBoundRelationWithTopicInfo(TopicInfo topicInfo, ShardingData appendTo, List<ShardingData> newShardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        GlsData glsData = new GlsData();
        glsData.setGlsType(appendTo.getType());
        glsData.setGlsClass(appendTo.getClazz());
        glsData.setDataId(appendTo.getId());
        args.setPrimary(glsData);

        // An empty list still sends the request, with primary set and an empty elements array.
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[newShardingDatas.size()];
        for (int i = 0; i < newShardingDatas.size(); i++) {
            ShardingData newShardingData = newShardingDatas.get(i);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(newShardingData.getType());
            glsUpdateElement.setGlsClass(newShardingData.getClazz());
            glsUpdateElement.setDataId(newShardingData.getId());
            glsUpdateElement.setState(0);
            glsUpdateElements[i] = glsUpdateElement;
        }
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type form of the list append, with one update call carrying appendTo as primary and every
     * new item at state 0.
     */
    @Override
    public SuInfo appendListIntoBoundRelationWithSUType(String suType, ShardingData appendTo, List<ShardingData> newShardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());

        GlsData glsData = new GlsData();
        glsData.setGlsType(appendTo.getType());
        glsData.setGlsClass(appendTo.getClazz());
        glsData.setDataId(appendTo.getId());
        args.setPrimary(glsData);

        // Elements keep the list's order, and each gets its own GlsUpdateElement.
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[newShardingDatas.size()];
        for (int i = 0; i < newShardingDatas.size(); i++) {
            ShardingData newShardingData = newShardingDatas.get(i);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(newShardingData.getType());
            glsUpdateElement.setGlsClass(newShardingData.getClazz());
            glsUpdateElement.setDataId(newShardingData.getId());
            glsUpdateElement.setState(0);
            glsUpdateElements[i] = glsUpdateElement;
        }
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Adds one new item directly to the SU named by appendToSU, under a topic. No existing bound
     * item is given, so the request names the target SU through setAppendToSU and sends a primary
     * whose fields are empty strings.
     */
    @Override
    public SuInfo appendIntoSUWithTopicInfo(TopicInfo topicInfo, String appendToSU, ShardingData newShardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());
        // The target SU string is passed through unchanged, with no check for empty or null.
        args.setAppendToSU(appendToSU);

        // The primary fields are empty strings rather than null. syncCall's mapper omits only null
        // fields, so the primary object and its three fields still appear in the JSON.
        GlsData glsData = new GlsData();
        glsData.setDataId("");
        glsData.setGlsType("");
        glsData.setGlsClass("");
        args.setPrimary(glsData);


        // The item being added is a single state-0 element.
        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(newShardingData.getType());
        glsUpdateElement.setGlsClass(newShardingData.getClazz());
        glsUpdateElement.setDataId(newShardingData.getId());
        glsUpdateElement.setState(0);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[]{glsUpdateElement};
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type form of appendIntoSUWithTopicInfo: it names the target SU, sends an empty-string
     * primary, and sends one state-0 element under the su type.
     */
    @Override
    public SuInfo appendIntoSUWithSUType(String suType, String appendToSU, ShardingData newShardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        // The primary is set before the dimension here. Order does not matter, as all fields are
        // in place before syncCall serializes the request.
        GlsData glsData = new GlsData();
        glsData.setDataId("");
        glsData.setGlsType("");
        glsData.setGlsClass("");
        args.setPrimary(glsData);
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());
        args.setAppendToSU(appendToSU);

        GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
        glsUpdateElement.setGlsType(newShardingData.getType());
        glsUpdateElement.setGlsClass(newShardingData.getClazz());
        glsUpdateElement.setDataId(newShardingData.getId());
        glsUpdateElement.setState(0);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[]{glsUpdateElement};
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Adds several items to the SU named by appendToSU, under a topic, in one update call with an
     * empty-string primary and one state-0 element per item.
     */
    @Override
    public SuInfo appendListIntoSUWithTopicInfo(TopicInfo topicInfo, String appendToSU, List<ShardingData> newShardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        GlsData glsData = new GlsData();
        glsData.setDataId("");
        glsData.setGlsType("");
        glsData.setGlsClass("");
        args.setPrimary(glsData);
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());
        args.setAppendToSU(appendToSU);

        // The array length follows the list. Three new items give three state-0 elements in list
        // order.
        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[newShardingDatas.size()];
        for (int i = 0; i < newShardingDatas.size(); i++) {
            ShardingData newShardingData = newShardingDatas.get(i);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(newShardingData.getType());
            glsUpdateElement.setGlsClass(newShardingData.getClazz());
            glsUpdateElement.setDataId(newShardingData.getId());
            glsUpdateElement.setState(0);
            glsUpdateElements[i] = glsUpdateElement;
        }
        args.setElements(glsUpdateElements);

        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Su-type list form of appending into a named SU. The empty-string primary is assigned after
     * the elements are built. This ordering is harmless because nothing is sent until syncCall.
     */
    @Override
    public SuInfo appendListIntoSUWithSUType(String suType, String appendToSU, List<ShardingData> newShardingDatas, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsUpdateDxc");

        GlsUpdatePrimaryParameter args = new GlsUpdatePrimaryParameter();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);
        args.setRefragmentShardingDataID(options.isRefragmentShardingDataID());
        args.setAppendToSU(appendToSU);

        GlsUpdateElement[] glsUpdateElements = new GlsUpdateElement[newShardingDatas.size()];
        for (int i = 0; i < newShardingDatas.size(); i++) {
            ShardingData newShardingData = newShardingDatas.get(i);
            GlsUpdateElement glsUpdateElement = new GlsUpdateElement();
            glsUpdateElement.setGlsType(newShardingData.getType());
            glsUpdateElement.setGlsClass(newShardingData.getClazz());
            glsUpdateElement.setDataId(newShardingData.getId());
            glsUpdateElement.setState(0);
            glsUpdateElements[i] = glsUpdateElement;
        }
        args.setElements(glsUpdateElements);

        // Same empty-string primary as the other append-into-SU methods, so the primary still
        // appears in the encoded request.
        GlsData glsData = new GlsData();
        glsData.setDataId("");
        glsData.setGlsType("");
        glsData.setGlsClass("");
        args.setPrimary(glsData);

        // The reply's SU is returned whatever SU the caller named. The caller can compare it
        // against appendToSU.
        CommonResponse<GlsPrimarySu> commonResponse = syncCall(options, args, GlsPrimarySu.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        GlsPrimarySu glsPrimarySu = commonResponse.getResponse();
        SuInfo suInfo = new SuInfo();
        suInfo.setType(glsPrimarySu.getSuType());
        suInfo.setId(glsPrimarySu.getSuID());
        return suInfo;
    }

    /**
     * Asks, through the GlsExist event, whether one item is bound under a topic. The request
     * carries a single element via setElement, not an array, and the Boolean payload is returned
     * as a primitive.
     */
    @Override
    public boolean isBoundWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        // The exist check uses its own event ID. The bind and update request types are not
        // involved.
        options.setTargetEventID("GlsExist");

        ShardingDataExistCheckRequest args = new ShardingDataExistCheckRequest();
        DataDimension dataDimension = new DataDimension();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicType(topicInfo.getType());
        glsTopic.setTopicID(topicInfo.getId());
        dataDimension.setTopic(glsTopic);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        GlsData glsData = new GlsData();
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        glsData.setDataId(shardingData.getId());
        args.setElement(glsData);

        // Boolean.class makes Jackson read the response field as a Boolean rather than an SU
        // object.
        CommonResponse<Boolean> commonResponse = syncCall(options, args, Boolean.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        return commonResponse.getResponse();
    }

    /**
     * Su-type form of the exist check. It is the same single-element request and Boolean reply,
     * with the su type in place of a topic.
     */
    @Override
    public boolean isBoundWithSUType(String suType, ShardingData shardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsExist");

        ShardingDataExistCheckRequest args = new ShardingDataExistCheckRequest();
        DataDimension dataDimension = new DataDimension();
        dataDimension.setSuType(suType);
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            dataDimension.setTenant(optionalDimension.getOrganization());
            dataDimension.setWorkspace(optionalDimension.getWorkspace());
            dataDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(dataDimension);

        GlsData glsData = new GlsData();
        glsData.setGlsType(shardingData.getType());
        glsData.setGlsClass(shardingData.getClazz());
        glsData.setDataId(shardingData.getId());
        args.setElement(glsData);

        // A non-zero error code throws, so a false result only comes from a successful reply.
        CommonResponse<Boolean> commonResponse = syncCall(options, args, Boolean.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
        return commonResponse.getResponse();
    }

    /**
     * Removes every binding of one item through the GlsRemoveDxc event. The request body is the
     * bare GlsData with no dimension, so no topic, su type or optional tenant, workspace or
     * environment is sent.
     */
    @Override
    public void removeAllBoundRelation(ShardingData shardingData, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsRemoveDxc");

        GlsData args = new GlsData();
        args.setGlsType(shardingData.getType());
        args.setGlsClass(shardingData.getClazz());
        args.setDataId(shardingData.getId());

        // Void.class means no payload is read. Only the error code decides success, and nothing is
        // returned.
        CommonResponse<Void> commonResponse = syncCall(options, args, Void.class);
        if (0 != commonResponse.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + commonResponse.getMessage());
        }
    }

    /**
     * Looks up the SU list for one topic through the GlsSuList event. The dimension here is a
     * GlsDimension holding only the optional fields, and the topic goes into a single
     * SuTypeWrapper. Only the first returned entry is used for the result.
     */
    @Override
    public SuTypeInfo querySuListUsingTopicInfo(TopicInfo topicInfo, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsSuList");

        QuerySuListRequest args = new QuerySuListRequest();
        GlsDimension glsDimension = new GlsDimension();
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            glsDimension.setTenant(optionalDimension.getOrganization());
            glsDimension.setWorkspace(optionalDimension.getWorkspace());
            glsDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(glsDimension);

        // One wrapper with just the topic set. Its su type is left for the server to fill in the
        // reply.
        SuTypeWrapper suTypeWrapper = new SuTypeWrapper();
        GlsTopic glsTopic = new GlsTopic();
        glsTopic.setTopicID(topicInfo.getId());
        glsTopic.setTopicType(topicInfo.getType());
        suTypeWrapper.setTopic(glsTopic);
        args.setSuTypes(new SuTypeWrapper[]{suTypeWrapper});

        CommonResponse<QuerySuListResponse> response = syncCall(options, args, QuerySuListResponse.class);

        if (0 != response.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to get primary SU, error:" + response.getMessage());
        }
        QuerySuListResponse querySuListResponse = response.getResponse();

        // A null or empty su-type list is reported with the RecordNotFound code, not with
        // SY99999999, so callers can tell a miss from a failed call.
        if (querySuListResponse.getSuTypes() == null || querySuListResponse.getSuTypes().size() == 0) {
            throw new ServiceException(RecordNotFound, "Cannot found su list using topic info:" + topicInfo);
        }
        SuTypeInfo suTypeInfo = new SuTypeInfo();
        // The topic in the result is a new TopicInfo copied from the argument, so changing it
        // later does not alter the caller's object.
        TopicInfo topicInfoCopy = new TopicInfo();
        topicInfoCopy.setId(topicInfo.getId());
        topicInfoCopy.setType(topicInfo.getType());
        suTypeInfo.setTopicInfo(topicInfoCopy);
        // If the reply holds more than one entry, those after index 0 are ignored.
        suTypeInfo.setSuType(querySuListResponse.getSuTypes().get(0).getSuType());
        suTypeInfo.setSuList(querySuListResponse.getSuTypes().get(0).getSuList());
        return suTypeInfo;
    }

    /**
     * Looks up the SU list for one su type through GlsSuList. The su type in the result is taken
     * from the argument, not from the reply. The topic is set to a new empty TopicInfo, so callers
     * get a non-null topic object.
     */
    @Override
    public SuTypeInfo querySuListUsingSUType(String suType, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsSuList");

        QuerySuListRequest args = new QuerySuListRequest();
        GlsDimension glsDimension = new GlsDimension();
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            glsDimension.setTenant(optionalDimension.getOrganization());
            glsDimension.setWorkspace(optionalDimension.getWorkspace());
            glsDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(glsDimension);

        // Only the su type is set on the single wrapper, and no topic is sent.
        SuTypeWrapper suTypeWrapper = new SuTypeWrapper();
        suTypeWrapper.setSuType(suType);
        args.setSuTypes(new SuTypeWrapper[]{suTypeWrapper});

        CommonResponse<QuerySuListResponse> response = syncCall(options, args, QuerySuListResponse.class);

        if (0 != response.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to querySuListUsingSUType, error:" + response.getMessage());
        }

        QuerySuListResponse querySuListResponse = response.getResponse();
        // A null or empty reply list throws RecordNotFound with the queried su type in the
        // message.
        if (querySuListResponse.getSuTypes() == null || querySuListResponse.getSuTypes().size() == 0) {
            throw new ServiceException(RecordNotFound, "Cannot found su list using su type:" + suType);
        }
        SuTypeInfo suTypeInfo = new SuTypeInfo();
        suTypeInfo.setSuType(suType);
        suTypeInfo.setSuList(querySuListResponse.getSuTypes().get(0).getSuList());
        suTypeInfo.setTopicInfo(new TopicInfo());

        return suTypeInfo;
    }

    /**
     * Queries SU lists for many topics in one GlsSuList call. Each topic becomes one wrapper in
     * list order. The result has one SuTypeInfo per wrapper in the reply, with its topic read back
     * from that wrapper, so it follows the reply's order and count rather than the input's.
     */
    @Override
    public List<SuTypeInfo> querySuListUsingTopicInfoList(List<TopicInfo> topicInfoList, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsSuList");
        QuerySuListRequest args = new QuerySuListRequest();
        GlsDimension glsDimension = new GlsDimension();
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            glsDimension.setTenant(optionalDimension.getOrganization());
            glsDimension.setWorkspace(optionalDimension.getWorkspace());
            glsDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(glsDimension);

        // For 3 topics, three wrappers are sent, each holding only a topic.
        SuTypeWrapper[] suTypeWrappers = new SuTypeWrapper[topicInfoList.size()];
        for (int index = 0; index < topicInfoList.size(); index++) {
            SuTypeWrapper suTypeWrapper = new SuTypeWrapper();
            GlsTopic glsTopic = new GlsTopic();
            glsTopic.setTopicType(topicInfoList.get(index).getType());
            glsTopic.setTopicID(topicInfoList.get(index).getId());
            suTypeWrapper.setTopic(glsTopic);
            suTypeWrappers[index] = suTypeWrapper;
        }
        args.setSuTypes(suTypeWrappers);

        CommonResponse<QuerySuListResponse> response = syncCall(options, args, QuerySuListResponse.class);

        if (0 != response.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to QuerySuListUsingTopicInfoList, error:" + response.getMessage());
        }

        QuerySuListResponse querySuListResponse = response.getResponse();
        // If no entries come back, the whole call throws RecordNotFound, rather than returning an
        // empty list.
        if (querySuListResponse.getSuTypes() == null || querySuListResponse.getSuTypes().size() == 0) {
            throw new ServiceException(RecordNotFound, "Cannot found su list using topic info list:" + topicInfoList);
        }
        List<SuTypeInfo> suTypeInfos = new ArrayList<SuTypeInfo>();
        // Each reply wrapper is mapped to a new TopicInfo and SuTypeInfo. Its su type and su list
        // are taken as given.
        for (SuTypeWrapper suTypeWrapper : querySuListResponse.getSuTypes()) {
            TopicInfo topicInfo = new TopicInfo();
            topicInfo.setType(suTypeWrapper.getTopic().getTopicType());
            topicInfo.setId(suTypeWrapper.getTopic().getTopicID());
            SuTypeInfo suTypeInfo = new SuTypeInfo();
            suTypeInfo.setSuType(suTypeWrapper.getSuType());
            suTypeInfo.setSuList(suTypeWrapper.getSuList());
            suTypeInfo.setTopicInfo(topicInfo);
            suTypeInfos.add(suTypeInfo);
        }
        return suTypeInfos;
    }

    /**
     * Queries SU lists for many su types in one GlsSuList call. One wrapper per su type is sent,
     * and one SuTypeInfo per reply wrapper is returned, with topic, su type and su list read from
     * the reply.
     */
    @Override
    public List<SuTypeInfo> querySuListUsingSUTypeList(List<String> suTypeList, Options... opts) {
        Options options;
        if (Objects.isEmpty(opts)) {
            options = Options.builder().build();
        } else {
            options = opts[0];
        }
        options.setTargetEventID("GlsSuList");

        QuerySuListRequest args = new QuerySuListRequest();
        GlsDimension glsDimension = new GlsDimension();
        OptionalDimension optionalDimension = options.getOptionalDimension();
        if (null != optionalDimension) {
            glsDimension.setTenant(optionalDimension.getOrganization());
            glsDimension.setWorkspace(optionalDimension.getWorkspace());
            glsDimension.setEnvironment(optionalDimension.getEnvironment());
        }
        args.setDimension(glsDimension);

        // Wrappers follow the input order, and each holds only an su type.
        SuTypeWrapper[] suTypeWrappers = new SuTypeWrapper[suTypeList.size()];
        for (int index = 0; index < suTypeList.size(); index++) {
            SuTypeWrapper suTypeWrapper = new SuTypeWrapper();
            suTypeWrapper.setSuType(suTypeList.get(index));
            suTypeWrappers[index] = suTypeWrapper;
        }
        args.setSuTypes(suTypeWrappers);

        CommonResponse<QuerySuListResponse> response = syncCall(options, args, QuerySuListResponse.class);

        if (0 != response.getErrorCodeIntValue()) {
            throw new ServiceException("SY99999999", "Failed to QuerySuListUsingTopicInfoList, error:" + response.getMessage());
        }

        QuerySuListResponse querySuListResponse = response.getResponse();
        // An empty or null reply list throws RecordNotFound and lists the queried su types in the
        // message.
        if (querySuListResponse.getSuTypes() == null || querySuListResponse.getSuTypes().size() == 0) {
            throw new ServiceException(RecordNotFound, "Cannot found su list using su type list:" + suTypeList);
        }

        List<SuTypeInfo> suTypeInfos = new ArrayList<SuTypeInfo>();
        // The reply decides both the order and the number of results, as in the topic-list query.
        for (SuTypeWrapper suTypeWrapper : querySuListResponse.getSuTypes()) {
            TopicInfo topicInfo = new TopicInfo();
            topicInfo.setType(suTypeWrapper.getTopic().getTopicType());
            topicInfo.setId(suTypeWrapper.getTopic().getTopicID());
            SuTypeInfo suTypeInfo = new SuTypeInfo();
            suTypeInfo.setSuType(suTypeWrapper.getSuType());
            suTypeInfo.setSuList(suTypeWrapper.getSuList());
            suTypeInfo.setTopicInfo(topicInfo);
            suTypeInfos.add(suTypeInfo);
        }
        return suTypeInfos;
    }

    /**
     * Finds the primary SU for one item under a topic by calling GlsOperate.lookup directly. It
     * uses the common Dimension and Element models instead of the request models that syncCall
     * encodes. The opts parameter is not read, so no event ID, su or timeouts apply.
     */
    @Override
    public SuInfo lookupUsingTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... opts) {
        Dimension dimension = new Dimension();
        Topic topic = new Topic();
        topic.setTopicType(topicInfo.getType());
        topic.setTopicID(topicInfo.getId());
        dimension.setTopic(topic);

        Element element = new Element();
        element.setElementType(shardingData.getType());
        element.setElementClass(shardingData.getClazz());
        element.setElementID(shardingData.getId());
        // A null or empty element class falls back to the element type. For type "X" and class "",
        // the class sent is "X". A non-empty class is kept.
        if (null == element.getElementClass() || "".equals(element.getElementClass())) {
            element.setElementClass(element.getElementType());
        }

        // The reply is a GlsResponse whose error code and data are checked here, rather than a
        // CommonResponse.
        GlsResponse<PrimarySu> res = this.glsOperate.lookup(dimension, element);
        // A miss comes back as a non-zero lookup code with no primary SU.
        if (0 != res.getErrCode() || null == res.getData()) {
            throw new ServiceException(RecordNotFound, "Cannot found primary SU using topic info:" + topicInfo);
        }
        // SU type and id come straight from the reply's primary SU.
        SuInfo suInfo = new SuInfo();
        suInfo.setType(res.getData().getSuType());
        suInfo.setId(res.getData().getSuID());
        return suInfo;
    }

    /**
     * Su-type form of the single lookup. The dimension holds the su type plus an empty Topic
     * object, rather than no topic at all.
     */
    @Override
    public SuInfo lookupUsingSUType(String suType, ShardingData shardingData, Options... opts) {
        Dimension dimension = new Dimension();
        dimension.setSuType(suType);
        Topic topic = new Topic();
        dimension.setTopic(topic);

        Element element = new Element();
        element.setElementType(shardingData.getType());
        element.setElementClass(shardingData.getClazz());
        element.setElementID(shardingData.getId());
        // Same class-to-type fallback as the topic lookup: a null or empty class is replaced by
        // the type.
        if (null == element.getElementClass() || "".equals(element.getElementClass())) {
            element.setElementClass(element.getElementType());
        }

        GlsResponse<PrimarySu> res = this.glsOperate.lookup(dimension, element);
        // Either a non-zero code or missing data is reported as RecordNotFound, with the su type
        // in the message.
        if (0 != res.getErrCode() || null == res.getData()) {
            throw new ServiceException(RecordNotFound, "Cannot found primary SU using su type:" + suType);
        }
        SuInfo suInfo = new SuInfo();
        suInfo.setType(res.getData().getSuType());
        suInfo.setId(res.getData().getSuID());
        return suInfo;
    }

    /**
     * Batch lookup under a topic through GlsOperate.lookups. Each item becomes an Element with the
     * class-to-type fallback. The result holds one SuInfo per entry of the reply's primary list,
     * in the order the reply gives. Options are not read.
     */
    @Override
    public List<SuInfo> lookupListUsingTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDatas, Options... opts) {
        Dimension dimension = new Dimension();
        Topic topic = new Topic();
        topic.setTopicType(topicInfo.getType());
        topic.setTopicID(topicInfo.getId());
        dimension.setTopic(topic);

        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < shardingDatas.size(); i++) {
            Element element = new Element();
            ShardingData shardingData = shardingDatas.get(i);
            element.setElementType(shardingData.getType());
            element.setElementClass(shardingData.getClazz());
            element.setElementID(shardingData.getId());
            // The fallback is applied per element, so items with and without a class can be mixed
            // in one batch.
            if (null == element.getElementClass() || "".equals(element.getElementClass())) {
                element.setElementClass(element.getElementType());
            }
            elements.add(element);
        }
        // The result list is built from the reply's entries, not from the input list, so its
        // length follows the reply.
        GlsResponse<LookupsStruct> res = this.glsOperate.lookups(dimension, elements);
        List<SuInfo> suInfos = new ArrayList<>();
        for (PrimarySu prmDcn : res.getData().getPrmDcns()) {
            SuInfo suInfo = new SuInfo();
            suInfo.setType(prmDcn.getSuType());
            suInfo.setId(prmDcn.getSuID());
            suInfos.add(suInfo);
        }
        return suInfos;
    }

    /**
     * Batch lookup by su type. Unlike the single su-type lookup, no Topic object is set on the
     * dimension. Elements get the same class-to-type fallback, and results follow the reply's
     * order.
     */
    @Override
    public List<SuInfo> lookupListUsingSUType(String suType, List<ShardingData> shardingDatas, Options... opts) {
        Dimension dimension = new Dimension();
        dimension.setSuType(suType);

        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < shardingDatas.size(); i++) {
            Element element = new Element();
            ShardingData shardingData = shardingDatas.get(i);
            element.setElementType(shardingData.getType());
            element.setElementClass(shardingData.getClazz());
            element.setElementID(shardingData.getId());
            if (null == element.getElementClass() || "".equals(element.getElementClass())) {
                element.setElementClass(element.getElementType());
            }
            elements.add(element);
        }
        // Each returned primary SU becomes one SuInfo, carrying only type and id.
        GlsResponse<LookupsStruct> res = this.glsOperate.lookups(dimension, elements);
        List<SuInfo> suInfos = new ArrayList<>();
        for (PrimarySu prmDcn : res.getData().getPrmDcns()) {
            SuInfo suInfo = new SuInfo();
            suInfo.setType(prmDcn.getSuType());
            suInfo.setId(prmDcn.getSuID());
            suInfos.add(suInfo);
        }
        return suInfos;
    }

    /**
     * Sends one request and decodes the reply. It is used by every operation except the lookups.
     * The request is encoded as JSON into the body, and the reply is read as CommonResponse whose
     * payload type is respClass. Encode, transport and decode failures each become a
     * ServiceException with a message saying which step failed.
     */
    private <Req, Resp> CommonResponse<Resp> syncCall(Options options, Req request, Class<Resp> respClass) {
        // A new sed client and Client are created for every call from the configured server
        // address. Nothing is cached between calls, so a changed address in config takes effect on
        // the next call.
        DefaultSedClient sedClient = new DefaultSedClient(this.config.getServerAddress());
        Client client = new Client(sedClient);
        DefaultRequest defaultRequest = DefaultRequest.build();
        // Retries, waiting time, version, timeout and event ID come from Options, while org,
        // workspace and environment come from config. Waiting time and timeout are read as
        // milliseconds: a timeout of 3000 becomes a three-second Duration. The topic type is
        // fixed, and both codecs are text.
        defaultRequest.requestOptions()
                .setMaxRetryTimes(options.getMaxRetryTimes())
                .setMaxWaitingTime(Duration.ofMillis(options.getMaxWaitingTime()))
                .setCallWrappers(new String[]{})
                .setCallInterceptors(new String[]{})
                .setTopicType("TRN")
                .setVersion(options.getVersion())
                .setOrg(this.config.getService().getOrg())
                .setWks(this.config.getService().getWks())
                .setEnv(this.config.getService().getEnv())
                .setDecoder(CodecType.TEXT)
                .setEncoder(CodecType.TEXT)
                .setEventID(options.getTargetEventID())
                .setTimeout(Duration.ofMillis(options.getTimeout()));

        // Spring's isEmpty treats null and "" alike, so both fall back to the su from config.
        // Options su "S1" is sent as S1, while an unset su sends the configured service su.
        if (StringUtils.isEmpty(options.getSu())) {
            defaultRequest.requestOptions().setSu(this.config.getService().getSu());
        } else {
            defaultRequest.requestOptions().setSu(options.getSu());
        }

        // The NON_NULL setting drops null fields from the encoded request, which is why unset
        // optional dimension fields do not appear. A new mapper is built on each call.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);


        String requestJson;
        try {
            // A serialization failure is wrapped with the underlying exception's text, and nothing
            // is sent.
            requestJson = mapper.writeValueAsString(request);
        } catch (Exception e) {
            throw new ServiceException("encode request to json fail, err:" + e);
        }
        // The body is UTF-8 bytes of the JSON text, which matches the TEXT encoder set above.
        defaultRequest.setBody(requestJson.getBytes(StandardCharsets.UTF_8));

        byte[] responseBody;
        try {
            // The reply is taken as raw bytes so it can be decoded here. Any transport failure,
            // including retries running out, is reported with only the exception message.
            responseBody = client.syncCall(defaultRequest, byte[].class).response();
        } catch (Exception e) {
            throw new ServiceException("syncCall fail, err:" + e.getMessage());
        }

        try {

            // The reply is parsed with fastjson first so a key can be removed, then turned back
            // into JSON text for Jackson to bind.
            JSONObject jsonObject = JSON.parseObject(new String(responseBody));
            // errorStack is dropped before mapping the body into CommonResponse
            jsonObject.remove("errorStack");
            // Resp is erased at runtime, so getType is overridden to hand Jackson a parameterized
            // type of CommonResponse with respClass as its argument. With GlsPrimarySu.class,
            // getResponse() then holds a GlsPrimarySu rather than an untyped structure.
            return mapper.readValue(jsonObject.toString(), new TypeReference<CommonResponse<Resp>>() {
                public Type getType() {
                    return new ParameterizedType() {
                        @Override
                        public Type[] getActualTypeArguments() {
                            // The single type argument is the class the caller asked for, such as
                            // Boolean, Void, GlsPrimarySu or QuerySuListResponse.
                            return new Type[]{respClass};
                        }

                        @Override
                        public Type getRawType() {
                            // The raw type is always CommonResponse, whatever the payload.
                            return CommonResponse.class;
                        }

                        @Override
                        public Type getOwnerType() {
                            return CommonResponse.class;
                        }
                    };
                }
            });
        } catch (Exception e) {
            // The raw reply body is included in the message, so a body that cannot be bound can be
            // seen in the error.
            throw new ServiceException("decode response fail, err:" + e + ", body:" + new String(responseBody));
        }
    }
}

/*
 * Declares the sharding data operations a client can run, each offered in two forms: one names the
 * target by a TopicInfo and the other by an suType string. Most operations also have a list form
 * that takes a List of inputs. Bind, unbind, rebind and the append methods still return a single
 * SuInfo in their list forms, while the list lookups return a List<SuInfo>. Every method ends with
 * an Options varargs parameter. Callers may pass none, in which case the implementation receives
 * an empty array, or pass one built with Options.builder().
 */
package com.alreren.eventkit.kit.gls.operator;

import com.alreren.eventkit.kit.gls.models.Options;
import com.alreren.eventkit.kit.gls.models.RebindShardingData;
import com.alreren.eventkit.kit.gls.models.ShardingData;
import com.alreren.eventkit.kit.gls.models.SuInfo;
import com.alreren.eventkit.kit.gls.models.SuTypeInfo;
import com.alreren.eventkit.kit.gls.models.TopicInfo;

import java.util.List;

public interface ShardingDataOperator {

    SuInfo bindWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... options);

    SuInfo bindWithSuType(String suType, ShardingData shardingData, Options... options);

    SuInfo bindListWithTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDataList, Options... options);

    SuInfo bindListWithSuType(String suType, List<ShardingData> shardingDataList, Options... options);

    SuInfo unbindWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... options);

    SuInfo unbindWithSUType(String suType, ShardingData shardingData, Options... options);

    SuInfo unbindListWithTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDataList, Options... options);

    SuInfo unbindListWithSUType(String suType, List<ShardingData> shardingDataList, Options... options);

    /**
     * The rebind variants take RebindShardingData, one value or a list, instead of plain
     * ShardingData.
     */
    SuInfo rebindWithTopicInfo(TopicInfo topicInfo, RebindShardingData rebindShardingData, Options... options);

    SuInfo rebindWithSUType(String suType, RebindShardingData rebindShardingData, Options... options);

    SuInfo rebindListWithTopicInfo(TopicInfo topicInfo, List<RebindShardingData> rebindShardingDataList, Options... options);

    SuInfo rebindListWithSUType(String suType, List<RebindShardingData> rebindShardingDataList, Options... options);

    /**
     * These take the ShardingData already bound plus the new data to add to its relation. The
     * appendIntoSU forms below instead name the su string directly.
     */
    SuInfo appendIntoBoundRelationWithTopicInfo(TopicInfo topicInfo, ShardingData boundShardingData, ShardingData shardingData, Options... options);

    SuInfo appendIntoBoundRelationWithSUType(String suType, ShardingData boundShardingData, ShardingData shardingData, Options... options);

    SuInfo appendListIntoBoundRelationWithTopicInfo(TopicInfo topicInfo, ShardingData boundShardingData, List<ShardingData> shardingDataList, Options... options);

    SuInfo appendListIntoBoundRelationWithSUType(String suType, ShardingData boundShardingData, List<ShardingData> shardingDataList, Options... options);

    SuInfo appendIntoSUWithTopicInfo(TopicInfo topicInfo, String su, ShardingData shardingData, Options... options);

    SuInfo appendIntoSUWithSUType(String suType, String su, ShardingData shardingData, Options... options);

    SuInfo appendListIntoSUWithTopicInfo(TopicInfo topicInfo, String su, List<ShardingData> shardingDataList, Options... options);

    SuInfo appendListIntoSUWithSUType(String suType, String su, List<ShardingData> shardingDataList, Options... options);

    /**
     * Returns a plain boolean rather than an SuInfo.
     */
    boolean isBoundWithTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... options);

    boolean isBoundWithSUType(String suType, ShardingData shardingData, Options... options);

    /**
     * This is the only method with neither a TopicInfo nor an suType argument, and the only one
     * with no return value.
     */
    void removeAllBoundRelation(ShardingData shardingData, Options... options);

    /**
     * The query methods take no ShardingData and return an SuTypeInfo, or a List of them when
     * given a list of topics or su types.
     */
    SuTypeInfo querySuListUsingTopicInfo(TopicInfo topicInfo, Options... options);

    SuTypeInfo querySuListUsingSUType(String suType, Options... options);

    List<SuTypeInfo> querySuListUsingTopicInfoList(List<TopicInfo> topicInfoList, Options... options);

    List<SuTypeInfo> querySuListUsingSUTypeList(List<String> suTypeList, Options... options);

    SuInfo lookupUsingTopicInfo(TopicInfo topicInfo, ShardingData shardingData, Options... options);

    SuInfo lookupUsingSUType(String suType, ShardingData shardingData, Options... options);

    List<SuInfo> lookupListUsingTopicInfo(TopicInfo topicInfo, List<ShardingData> shardingDataList, Options... options);

    List<SuInfo> lookupListUsingSUType(String suType, List<ShardingData> shardingDataList, Options... options);

}

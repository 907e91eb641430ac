package com.alreren.eventkit.kit.gls.models;

import lombok.Data;

/**
 * 重新绑定：把 source 换成 target。type 和 class 都相同时只更新 id。
 */
@Data
public class RebindShardingData {
    private ShardingData source;
    private ShardingData target;
}

package com.alreren.eventkit.kit.enums;

/**
 * Declaration order fixes ordinal() values, so reordering these changes them.
 */
public enum RouterType {
    EVENT_ID, //基于webhook的event.Id的固化分区路由
    EVENT_KEY, //从webhook获取event.Key()的固化分区路由
    EVENT_PREFIX, //event.Key()前缀的固化分区路由
    EVENT_SUFFIX, //event.Key()后缀的固化分区路由
    EVENT_EXPRESSION, //表达式语言计算取得event.key获取分区表的sharding info来作为路由。
}

/*
 * Holds shared constants: int state codes for update elements, the default version string, and
 * topic ID strings for sharding-data operations.
 */
package com.alreren.eventkit.kit.gls.models;

public class Constants {
    /**
     * The state codes are not contiguous (0, 1, 2 and 9), and an int state field that was never
     * set holds 0, the ignore code.
     */
    public static final int GlsUpdateElementInsState = 1;
    public static final int GlsUpdateElementUpdState = 2;
    public static final int GlsUpdateElementDelState = 9;
    public static final int GlsUpdateElementIgnoreState = 0;

    //DefaultVersion 是默认的版本号，default
    public static final String DefaultVersion = "v1";

    //默认的TopicID 编码，用于GLS相关的计算
    public static final String BindShardingDataTopicID = "GlsCreateDxc";

    public static final String UpdateShardingDataTopicID = "GlsUpdateDxc";

    // "GlsExist" 是判断分库分表数据是否存在的。
    public static final String ShardingDataExistCheckTopicID = "GlsExist";

    // "GlsRemoveDxc" 用于删除分库分表数据。
    public static final String ShardingDataRemoveTopicID = "GlsRemoveDxc";

    public static final String QuerySUListTopicID = "GlsSuList";
}

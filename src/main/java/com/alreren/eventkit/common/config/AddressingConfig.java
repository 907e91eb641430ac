/*
 * Plain settings bean for addressing: two flags, the topic ID of the server with its su title, and
 * a nested GlsCacheConfig. No setter checks its value; until set, the flags read false and the
 * other fields null.
 */
package com.alreren.eventkit.common.config;

/**
 * Addressing configuration class.
 *
 */
public class AddressingConfig {
    /**
     * Primitive, so an unset value reads as false rather than null.
     */
    private boolean enable;
    private boolean syncConfigWithServer;
    private String topicIDOfServer;
    private String topicSuTitle;//su title for 'topic id of server' setting
    /**
     * Null until set; toString then prints "cache=null", and otherwise relies on the toString of
     * GlsCacheConfig.
     */
    private GlsCacheConfig cache;


    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSyncConfigWithServer() {
        return syncConfigWithServer;
    }

    public void setSyncConfigWithServer(boolean syncConfigWithServer) {
        this.syncConfigWithServer = syncConfigWithServer;
    }

    public String getTopicIDOfServer() {
        return topicIDOfServer;
    }

    public void setTopicIDOfServer(String topicIDOfServer) {
        this.topicIDOfServer = topicIDOfServer;
    }

    public String getTopicSuTitle() {
        return topicSuTitle;
    }

    public void setTopicSuTitle(String topicSuTitle) {
        this.topicSuTitle = topicSuTitle;
    }

    public GlsCacheConfig getCache() {
        return cache;
    }

    public void setCache(GlsCacheConfig cache) {
        this.cache = cache;
    }

    @Override
    public String toString() {
        return "AddressingConfig{" +
                "enable=" + enable +
                ", syncConfigWithServer=" + syncConfigWithServer +
                ", topicIDOfServer='" + topicIDOfServer + '\'' +
                ", topicSuTitle='" + topicSuTitle + '\'' +
                ", cache=" + cache +
                '}';
    }
}

/*
 * Message carries an id, a map of topic attributes, reply, ack and skip-handler flags, a map of
 * application properties, a raw byte body, a request URL and a session name, and is Serializable.
 * The source getters and getMsgTopicId read topic attributes through getTopicAttribute(key) with
 * fixed keys, and each returns null while the map is unset. Application properties can be read by
 * exact key or case-insensitively. The "Either" variants try a second key only when the first
 * gives null. addAppProperty creates the property map lazily as a ConcurrentHashMap, which rejects
 * null keys and values, so it drops such pairs.
 */
package com.alreren.eventkit.common.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Message implements Serializable {
    private long id;
    /**
     * May stay null; every topic-attribute accessor checks for null before reading.
     */
    private Map<String, String> topicAttribute;
    private boolean needReply;
    private boolean needAck;
    /**
     * Null until setAppProps or addAppProperty runs; readers treat null as having no properties.
     */
    private Map<String, String> appProps;
    private byte[] body;
    private boolean skipExecuteHandler;
    private String requestURL;
    private String sessionName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, String> getTopicAttribute() {
        return topicAttribute;
    }

    public void setTopicAttribute(Map<String, String> topicAttribute) {
        this.topicAttribute = topicAttribute;
    }

    public boolean isNeedReply() {
        return needReply;
    }

    public String getMsgTopicType() {
        // Reads the "type" attribute; isValidateTopicType builds on this value.
        return  null == topicAttribute ? null : topicAttribute.get("type");
    }
    // true if the topic type is one of the known topic types
    public boolean isValidateTopicType(){
        // Each check calls equals on the literal, so a null or missing type gives false instead of
        // throwing. Matching is case-sensitive, so "hbt" is rejected.
        String topicType = getMsgTopicType();
        return "HBT".equals(topicType)
                || "ERR".equals(topicType)
                || "ALT".equals(topicType)
                || "ALT".equals(topicType)
                || "TRN".equals(topicType)
                || "LOG".equals(topicType)
                || "MTR".equals(topicType)
                || "DXC".equals(topicType)
                || "DTS".equals(topicType)
                || "OPS".equals(topicType);
    }

    public String getTopicAttribute(String key){
        // All source getters and getMsgTopicId pass through here with a fixed key.
        return  null == topicAttribute ? null : topicAttribute.get(key);
    }

    public String getMsgTopicId() {
        return getTopicAttribute("id");
    }

    public String getSourceORG(){
        return getTopicAttribute("srcOrg");
    }

    public String getSourceWKS(){
        return getTopicAttribute("srcWks");
    }

    public String getSourceENV(){
        return getTopicAttribute("srcEnv");
    }

    public String getSourceAZ(){
        return getTopicAttribute("srcAz");
    }

    public String getSourceServiceID(){
        return  getTopicAttribute("srcSvrId");
    }

    public String getSourceSU(){
        return  getTopicAttribute("srcSu");
    }

    public String getSourceDCN(){
        return  getTopicAttribute("srcDcn");
    }

    public String getSourceNodeID(){
        return  getTopicAttribute("srcNodeId");
    }

    public String getSourceInstanceID(){
        return  getTopicAttribute("srcInsId");
    }

    public void setNeedReply(boolean needReply) {
        this.needReply = needReply;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    public Map<String, String> getAppProps() {
        return appProps;
    }

    public void setAppProps(Map<String, String> appProps) {
        this.appProps = appProps;
    }

    public void addAppProperty(String key, String value) {
        // The map is created before the null check, so addAppProperty(null, "x") on a fresh
        // message leaves getAppProps returning an empty map rather than null.
        if (null == appProps) {
            this.appProps = new ConcurrentHashMap<>();
        }
        if(key == null || value == null){
            return;
        }
        // An existing value under the same key is replaced.
        this.appProps.put(key, value);
    }

    public void deleteAppProperty(String key) {
        // Removing from an unset map does nothing.
        if (null != this.appProps) {
            this.appProps.remove(key);
        }
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyLength() {
        // Gives 0 for a null body, so callers need not check getBody for null.
        return null == body ? 0 : body.length;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public boolean isSkipExecuteHandler() {
        return skipExecuteHandler;
    }

    public void setSkipExecuteHandler(boolean skipExecuteHandler) {
        this.skipExecuteHandler = skipExecuteHandler;
    }

    public String judgeUserLang(){
        // Goes through the case-insensitive lookup, so "userlang" or "USERLANG" also match; with
        // no such property the result is "en-US".
        String lang = getAppPropertyIgnoreCase("UserLang");
        return null == lang ? "en-US" : lang;
    }

    public String getAppPropertyIgnoreCase(String key){
        if( null == this.appProps || null == key) return null;
        // Linear scan over all entries. If keys differ only by case, for example "UserLang" and
        // "userlang", which value is returned depends on the map's iteration order.
        for(Map.Entry<String, String> pair : this.appProps.entrySet()){
            if(key.equalsIgnoreCase(pair.getKey())){
                return pair.getValue();
            }
        }
        return null;
    }

    public String getAppPropertyEitherIgnoreCase(String key1, String key2){
        String v = getAppPropertyIgnoreCase(key1);
        // Falls back to key2 only on null, so any non-null value under key1 wins.
        return  null == v ? getAppPropertyIgnoreCase(key2) : v;
    }

    public String getAppProperty(String key){
        // Exact, case-sensitive lookup, unlike getAppPropertyIgnoreCase.
        return  null == appProps ? null : appProps.get(key);
    }

    public String getAppPropertyEither(String key1, String key2){
        String v = getAppProperty(key1);
        return  null == v ? getAppProperty(key2) : v;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", topicAttribute=" + topicAttribute +
                ", needReply=" + needReply +
                ", needAck=" + needAck +
                ", appProps=" + appProps +
                ", body=" + (body == null ? "null" : new String(body, StandardCharsets.UTF_8)) +
                ", skipExecuteHandler=" + skipExecuteHandler +
                ", requestURL='" + requestURL + '\'' +
                ", sessionName='" + sessionName + '\'' +
                '}';
    }
}

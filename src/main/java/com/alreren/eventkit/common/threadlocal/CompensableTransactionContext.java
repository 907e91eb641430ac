/*
 * Holds the identifiers of one compensable transaction branch and binds one instance to the
 * current thread. The identifiers are root, parent and branch xids, a nesting level, two
 * addresses, two timestamps and an attachments string. The static accessors read, replace and
 * clear that per-thread slot. The instance itself is a plain mutable bean with no validation, so
 * whatever code fills it decides which fields are set. Code that reads the context must set it
 * first on the same thread and remove it when done.
 */
package com.alreren.eventkit.common.threadlocal;

public class CompensableTransactionContext {
    /**
     * Each thread sees only its own value; a thread that never called setContext gets null from
     * getContext.
     */
    private static final ThreadLocal<CompensableTransactionContext> TRANSACTION_CONTEXT_THREAD_LOCAL =
            new ThreadLocal<>();

    public static CompensableTransactionContext getContext() {
        return TRANSACTION_CONTEXT_THREAD_LOCAL.get();
    }

    public static void setContext(CompensableTransactionContext compensableTransactionContext) {
        TRANSACTION_CONTEXT_THREAD_LOCAL.set(compensableTransactionContext);
    }

    /**
     * Clears this thread's value; without it a reused pool thread keeps the previous context, and
     * the next task on that thread would read it.
     */
    public static void removeContext(){
        TRANSACTION_CONTEXT_THREAD_LOCAL.remove();
    }

    private String dxcAgentAddress;
    /**
     *  participantAddress   组件所在的dxc节点
     */
    private String participantAddress;

    private String rootXid;

    private String parentXid;
    /**
     * branch Xid
     */
    private String branchXid;

    /**
     * A new instance starts at 0, and only setLevel changes it.
     */
    private int level = 0;

    /**
     * Create timestamp.
     */
    private long createTime;
    /**
     * Update timestamp.
     */
    private long lastUpdateTime;

    private String attachments;

    public String getParticipantAddress() {
        return participantAddress;
    }

    public void setParticipantAddress(String participantAddress) {
        this.participantAddress = participantAddress;
    }

    public String getRootXid() {
        return rootXid;
    }

    public void setRootXid(String rootXid) {
        this.rootXid = rootXid;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }

    public String getDxcAgentAddress() {
        return dxcAgentAddress;
    }

    public void setDxcAgentAddress(String dxcAgentAddress) {
        this.dxcAgentAddress = dxcAgentAddress;
    }


}

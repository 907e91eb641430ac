/*
 * Mutable distributed-transaction state covering the agent address, an older agent address, root,
 * parent and branch ids, and a force-cancel flag. The five explicit setters return this for
 * chaining and replace Lombok's. forceCancelGlobalTransaction keeps Lombok's void setter, and its
 * getter is isForceCancelGlobalTransaction.
 */
package com.alreren.eventkit.kit.contexts;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransactionContext {


    private String transactionAgentAddress;

    private String transactionAgentAddressOld;

    private String rootXid;

    private String parentXid;

    /**
     * When HandlerContext.Inject builds the outgoing parent-id properties, a branchXid with text
     * wins over parentXid.
     */
    private String branchXid;

    private boolean forceCancelGlobalTransaction;

    public TransactionContext(){
    }

    public TransactionContext setTransactionAgentAddress(String transactionAgentAddress) {
        this.transactionAgentAddress = transactionAgentAddress;
        return this;
    }

    public TransactionContext setTransactionAgentAddressOld(String transactionAgentAddressOld) {
        this.transactionAgentAddressOld = transactionAgentAddressOld;
        return this;
    }

    public TransactionContext setRootXid(String rootXid) {
        this.rootXid = rootXid;
        return this;
    }

    public TransactionContext setParentXid(String parentXid) {
        this.parentXid = parentXid;
        return this;
    }

    public TransactionContext setBranchXid(String branchXid) {
        this.branchXid = branchXid;
        return this;
    }

    /**
     * Equivalent to the no-argument constructor: every string field is null and the flag is false.
     */
    public static TransactionContext build() {
        return new TransactionContext();
    }
}

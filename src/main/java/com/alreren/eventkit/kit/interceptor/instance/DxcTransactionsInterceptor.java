/*
 * Copies distributed-transaction IDs and the transaction agent address from request properties
 * into the handler's transaction context. Each ID is read with getAppPropertyEither from one of
 * two property names. The address comes from TxnAddress when that has text. Otherwise a
 * DTS_AGENT_ADDRESS with seven fields gets the context's wks and env inserted after its first
 * field, and any other form is used as is. postHandle does nothing.
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;

import org.springframework.util.StringUtils;

public class DxcTransactionsInterceptor implements Interceptor {

    @Override
    public void preHandle(Message request) {
        // Neither the context nor the request is null-checked, so both must be present.
        HandlerContext handlerContext = HandlerContext.getContext();
        String rootXid = request.getAppPropertyEither("TxnRootXId", "ROOT_XID");
        String parentXid = request.getAppPropertyEither("TxnParentXId", "PARENT_XID");
        String branchXid = request.getAppPropertyEither("TxnBranchXId", "BRANCH_XID");
        // Stays empty when neither address property has text.
        String transactionAgentAddress = "";
        String address = request.getAppProperty("TxnAddress");
        if (StringUtils.hasText(address)) {
            transactionAgentAddress = address;
        } else {
            address = request.getAppProperty("DTS_AGENT_ADDRESS");
            if (StringUtils.hasText(address)) {
                String[] serverAddressElem = address.split("\\|");
                // For example, a|b|c|d|e|f|g with wks W and env E becomes a|W|E|b|c|d|e|f|g.
                if (serverAddressElem.length == 7) {
                    transactionAgentAddress = serverAddressElem[0] + "|" +
                            handlerContext.getWks() + "|" +
                            handlerContext.getEnv() + "|" +
                            serverAddressElem[1] + "|" +
                            serverAddressElem[2] + "|" +
                            serverAddressElem[3] + "|" +
                            serverAddressElem[4] + "|" +
                            serverAddressElem[5] + "|" +
                            serverAddressElem[6];
                } else {
                    transactionAgentAddress = address;
                }
            }
        }

        handlerContext.getTransactionContext()
                .setRootXid(rootXid)
                .setParentXid(parentXid)
                .setBranchXid(branchXid)
                .setTransactionAgentAddress(transactionAgentAddress);
    }

    @Override
    public void postHandle(Message request, Message response) {

    }

    @Override
    public String name() {
        return "TRANSACTION";
    }
}

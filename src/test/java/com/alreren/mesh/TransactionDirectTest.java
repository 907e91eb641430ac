package com.alreren.mesh;

import com.alreren.eventkit.stubs.Sidecar;

import org.springframework.boot.test.context.SpringBootTest;

/** Job 20 in direct mode: the coordinator is reached by HTTP at addressURL and calls back on the HTTP server. */
@SpringBootTest(classes = TransactionJobs.App.class, properties = {
        "serverAddress=http://127.0.0.1:19210", "callbackPort=19211", "port=7211", "transaction.commType=direct",
        "transaction.transactionServer.addressURL=http://127.0.0.1:19210",
        "transaction.transactionClient.participantAddress=http://127.0.0.1:7211"})
class TransactionDirectTest extends TransactionJobs {
    static final Sidecar SIDECAR = sidecar(19210, 19211);

    @Override
    String agent() {
        return "http://127.0.0.1:19210|/v1/txn_mgt/txn_begin|/v1/txn_mgt/txn_join|/v1/txn_mgt/txn_end";
    }
}

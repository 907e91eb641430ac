/*
 * Runs the shared TransactionJobs tests in event mode against a sidecar on ports 19200 and 19201;
 * agent() gives the transaction server fields joined by a vertical bar.
 */
package com.alreren.mesh;

import com.alreren.eventkit.stubs.Sidecar;

import org.springframework.boot.test.context.SpringBootTest;

/** Job 20 in event mode: begin/join/end and the callbacks go by event id through the stand-in sidecar. */
@SpringBootTest(classes = TransactionJobs.App.class, properties = {
        "serverAddress=http://127.0.0.1:19200", "callbackPort=19201", "port=7201", "transaction.commType=event",
        "transaction.tryFailedIgnoreCallbackCancel=true", "transaction.transactionServer.org=org1", "transaction.transactionServer.wks=wks1",
        "transaction.transactionServer.env=dev", "transaction.transactionServer.su=dxc", "transaction.transactionServer.nodeId=node1",
        "transaction.transactionServer.instanceId=dxc1", "transaction.transactionServer.txnBeginEventId=txnBegin",
        "transaction.transactionServer.txnJoinEventId=txnJoin", "transaction.transactionServer.txnEndEventId=txnEnd"})
class TransactionEventTest extends TransactionJobs {
    // Built from ports 19200 and 19201, the serverAddress and callbackPort set above.
    static final Sidecar SIDECAR = sidecar(19200, 19201);

    @Override
    String agent() {
        // Same order as the transactionServer properties: org, wks, env, su, nodeId, instanceId,
        // then the begin, join and end event ids.
        return "org1|wks1|dev|dxc|node1|dxc1|txnBegin|txnJoin|txnEnd";
    }
}

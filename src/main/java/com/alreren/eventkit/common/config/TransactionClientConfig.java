/*
 * Holds the five string settings of a transaction client (confirm and cancel event ids,
 * participant address, confirm and cancel URLs) as a mutable bean with value equality over all
 * five.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

public class TransactionClientConfig {

    private String confirmEventId;                 /*确认事件id*/
    private String cancelEventId;                  /*撤销事件id*/
    private String participantAddress;             /*参与者地址*/
    private String confirmAddressURL;              /*确认地址URL*/
    private String cancelAddressURL;               /*取消地址URL*/

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransactionClientConfig that = (TransactionClientConfig) o;
        // Each field goes through Objects.equals, so null matches null and a single differing
        // field makes the objects unequal; hashCode hashes the same five, which keeps equal
        // objects hashing alike.
        return Objects.equals(confirmEventId, that.confirmEventId) && Objects.equals(cancelEventId, that.cancelEventId) && Objects.equals(participantAddress, that.participantAddress) && Objects.equals(confirmAddressURL, that.confirmAddressURL) && Objects.equals(cancelAddressURL, that.cancelAddressURL);
    }

    @Override
    public int hashCode() {
        return Objects.hash(confirmEventId, cancelEventId, participantAddress, confirmAddressURL, cancelAddressURL);
    }

    public String getConfirmEventId() {
        return confirmEventId;
    }

    public void setConfirmEventId(String confirmEventId) {
        this.confirmEventId = confirmEventId;
    }

    public String getCancelEventId() {
        return cancelEventId;
    }

    public void setCancelEventId(String cancelEventId) {
        this.cancelEventId = cancelEventId;
    }

    public String getParticipantAddress() {
        return participantAddress;
    }

    public void setParticipantAddress(String participantAddress) {
        this.participantAddress = participantAddress;
    }

    public String getConfirmAddressURL() {
        return confirmAddressURL;
    }

    /**
     * The string is stored as given; no URL parsing or validation happens here.
     */
    public void setConfirmAddressURL(String confirmAddressURL) {
        this.confirmAddressURL = confirmAddressURL;
    }

    public String getCancelAddressURL() {
        return cancelAddressURL;
    }

    public void setCancelAddressURL(String cancelAddressURL) {
        this.cancelAddressURL = cancelAddressURL;
    }

    @Override
    public String toString() {
        // Values are wrapped in single quotes, so a null field prints as 'null' and cannot be told
        // apart from the literal text null.
        return "TransactionClientConfig{" + "confirmEventId='" + confirmEventId + '\'' + ", cancelEventId='" + cancelEventId + '\'' + ", participantAddress='" + participantAddress + '\'' + ", confirmAddressURL='" + confirmAddressURL + '\'' + ", cancelAddressURL='" + cancelAddressURL + '\'' + '}';
    }
}

/*
 * Stand-in for the Getui push SDK's pass-through message (not served on Maven Central): the
 * payload bytes that the push carries.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private byte[] m_Payload;

    public byte[] getPayload() {
        return m_Payload;
    }
}

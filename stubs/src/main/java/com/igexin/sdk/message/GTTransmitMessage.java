/*
 * Stand-in for the Getui push SDK's pass-through message (not served on Maven Central): the
 * payload bytes that the push carries. setPayload is not called by the app: tests use it to build the
 * message that the push service would hand in.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private byte[] m_Payload;

    public byte[] getPayload() {
        return m_Payload;
    }

    public void setPayload(byte[] payload) {
        m_Payload = payload;
    }
}

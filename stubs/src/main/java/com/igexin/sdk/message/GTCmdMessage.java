/*
 * Stand-in for the Getui push SDK's message type (not served on Maven Central); the app reads no
 * member of it.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
}

/*
 * Stand-in for the Xiaomi push SDK's message (the app reads nothing of it).
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}

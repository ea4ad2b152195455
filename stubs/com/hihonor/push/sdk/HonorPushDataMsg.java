/*
 * Stand-in for the Honor push SDK's data message (the app reads nothing of it).
 */
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}

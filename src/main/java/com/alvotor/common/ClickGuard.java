package com.alvotor.common;

/**
 * App-wide switch: while blocked is set, link taps in text views are ignored (set by code that must
 * not be interrupted by a link opening).
 */
public class ClickGuard {
    public static volatile boolean blocked = false;
}

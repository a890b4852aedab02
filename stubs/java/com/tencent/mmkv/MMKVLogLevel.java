/*
 * Stand-in for Tencent's MMKV (see MMKV.java): the levels of its log lines.
 */
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelInfo,
    LevelWarning,
    LevelError
}

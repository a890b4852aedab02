/*
 * Stand-in for Tencent's MMKV (see MMKV.java): what a handler asks for a store that can't be read.
 */
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard
}

/*
 * Stand-in for the component_utils module, which no registry serves: only the hash that both
 * OkHttpRequestImp use as a failure code.
 */
package com.allezo.component_utils;

import java.util.Objects;

public final class CompatUtils {

    private CompatUtils() {
    }

    /**
     * The object's hash code, 0 for null.
     */
    public static int hash(Object o) {
        return Objects.hashCode(o);
    }
}

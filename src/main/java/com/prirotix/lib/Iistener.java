/*
 * Callback through which a Zobject caller passes an id and numeric values.
 */
package com.prirotix.lib;

public interface Iistener {
    int Listen(String id, Zobject caller, double[] values);
}

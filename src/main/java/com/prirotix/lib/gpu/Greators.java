/*
 * Keeps one shared Graphix, replaced whenever a non-null version is given, and builds a new Gamera
 * on every Camera call.
 */
package com.prirotix.lib.gpu;

public class Greators {
    public static Iraphix Graphix(String Version) {
        // With a null version the cached instance is reused; one is created only on the first
        // call.
        if ((Version != null) || (Greators.gpu == null)) {
            Greators.gpu = new Graphix(Version);
        }
        return Greators.gpu;
    }

    public static Iraphix Graphix() {
        return Graphix(null);
    }

    public static Iamera Camera(String Version) {
        return new Gamera(Version);
    }

    public static Iamera Camera() {
        return Camera(null);
    }

    public static Graphix gpu = null;
}

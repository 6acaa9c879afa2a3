/*
 * Reports the Kotlin runtime's version, or null when Kotlin classes are absent at run time.
 */
package com.google.firebase.o;

public final class KotlinDetector {
    public static String detectVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }
}

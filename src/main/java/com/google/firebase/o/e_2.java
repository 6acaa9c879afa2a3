package com.google.firebase.o;

public final class e_2 {
    public static String a() {
        try {
            return d.b_2.h.toString();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }
}

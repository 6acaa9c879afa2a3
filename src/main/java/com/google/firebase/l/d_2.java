package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
    private static final ThreadFactory b = c_2.a();
    private com.google.firebase.m.b_2<g_2> a;

    @Override
    public f_2.a_2 a(String sdkName) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartBeat = this.a.get().d(sdkName, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.a.get().c(currentTimeMillis);
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? f_2.a_2.COMBINED : shouldSendGlobalHeartBeat ? f_2.a_2.GLOBAL : shouldSendSdkHeartBeat ? f_2.a_2.SDK : f_2.a_2.NONE;
    }

    public static com.google.firebase.components.d_2<f_2> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(f_2.class);
        builder.b(q.h(Context.class));
        builder.b(q.i(e_2.class));
        builder.e(b_2.b());
        return builder.c();
    }

    // Creates the instance from the component container.
    static f_2 access$2700(com.google.firebase.components.e_2 container) {
        return new d_2(container.a(Context.class), container.b(e_2.class));
    }

    static g_2 access$2800(Context context) {
        return g_2.a(context);
    }

    static Thread access$2900(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    d_2(Context context, Set<e_2> set) {
        this(new w(com.google.firebase.l.a_2.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), b));
    }

    d_2(com.google.firebase.m.b_2<g_2> provider, Set<e_2> set, Executor executor) {
        this.a = provider;
    }
}

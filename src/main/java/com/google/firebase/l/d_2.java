package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements HeartBeatInfo {
    private static final ThreadFactory b = d_2::access$2900;
    private Provider<HeartBeatInfoStorage> a;

    @Override
    public HeartBeatInfo.HeartBeat getHeartBeatCode(String sdkName) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartBeat = this.a.get().shouldSendSdkHeartBeat(sdkName, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.a.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? HeartBeatInfo.HeartBeat.COMBINED : shouldSendGlobalHeartBeat ? HeartBeatInfo.HeartBeat.GLOBAL : shouldSendSdkHeartBeat ? HeartBeatInfo.HeartBeat.SDK : HeartBeatInfo.HeartBeat.NONE;
    }

    public static Component<HeartBeatInfo> b() {
        Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(d_2::access$2700);
        return builder.build();
    }

    // Creates the instance from the component container.
    static HeartBeatInfo access$2700(ComponentContainer container) {
        return new d_2(container.get(Context.class), container.setOf(HeartBeatConsumer.class));
    }

    static HeartBeatInfoStorage access$2800(Context context) {
        return HeartBeatInfoStorage.getInstance(context);
    }

    static Thread access$2900(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    d_2(Context context, Set<HeartBeatConsumer> set) {
        this(new Lazy<>(() -> access$2800(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), b));
    }

    d_2(Provider<HeartBeatInfoStorage> provider, Set<HeartBeatConsumer> set, Executor executor) {
        this.a = provider;
    }
}

/*
 * Reports which daily heartbeats are due for an SDK name by asking HeartBeatInfoStorage twice,
 * once for that SDK and once globally, and folding both answers into one HeartBeat value.
 * component() registers the class with the Firebase component framework, whose factory
 * fromContainer passes in the app Context and the HeartBeatConsumer set. The storage is reached
 * through a Lazy provider, so the preferences file is opened on the first heartbeat query rather
 * than at construction.
 */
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

public class DefaultHeartBeatInfo implements HeartBeatInfo {
    private static final ThreadFactory THREAD_FACTORY = DefaultHeartBeatInfo::newThread;
    private Provider<HeartBeatInfoStorage> storageProvider;

    @Override
    public HeartBeatInfo.HeartBeat getHeartBeatCode(String sdkName) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both checks always run, and each notes the current time when it answers true, so a
        // second call on the same UTC day gets false from both and returns NONE.
        boolean shouldSendSdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(sdkName, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        // For example, an SDK seen first today after the global beat was already sent gives SDK,
        // and both due gives COMBINED.
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? HeartBeatInfo.HeartBeat.COMBINED : shouldSendGlobalHeartBeat ? HeartBeatInfo.HeartBeat.GLOBAL : shouldSendSdkHeartBeat ? HeartBeatInfo.HeartBeat.SDK : HeartBeatInfo.HeartBeat.NONE;
    }

    public static Component<HeartBeatInfo> component() {
        Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(DefaultHeartBeatInfo::fromContainer);
        return builder.build();
    }

    // Creates the instance from the component container.
    static HeartBeatInfo fromContainer(ComponentContainer container) {
        return new DefaultHeartBeatInfo(container.get(Context.class), container.setOf(HeartBeatConsumer.class));
    }

    static HeartBeatInfoStorage getStorage(Context context) {
        // The storage is a process-wide singleton, so every instance shares one record of times.
        return HeartBeatInfoStorage.getInstance(context);
    }

    static Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> set) {
        this(new Lazy<>(() -> getStorage(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), THREAD_FACTORY));
    }

    DefaultHeartBeatInfo(Provider<HeartBeatInfoStorage> provider, Set<HeartBeatConsumer> set, Executor executor) {
        this.storageProvider = provider;
    }
}

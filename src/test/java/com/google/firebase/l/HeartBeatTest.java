/*
 * Tests check how DefaultHeartBeatInfo turns HeartBeatInfoStorage answers into a heartbeat code.
 * They also check the storage's once-a-day rule per SDK and overall, and the component that builds
 * the info from a Context. The tests sit in the same package so they can override and call the
 * storage's package-private methods.
 */
package com.google.firebase.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    private static HeartBeatInfo.HeartBeat code(boolean sdk, boolean global) {
        // The anonymous subclass fixes both answers, so the code depends only on the two flags.
        HeartBeatInfoStorage storage = new HeartBeatInfoStorage(preferences()) {
            @Override
            boolean shouldSendSdkHeartBeat(String sdkName, long millis) {
                return sdk;
            }

            @Override
            boolean shouldSendGlobalHeartBeat(long millis) {
                return global;
            }
        };
        // The storage is supplied lazily; the info gets an empty consumer set and runs work inline
        // on the calling thread.
        return new DefaultHeartBeatInfo(() -> storage, Collections.emptySet(), Runnable::run).getHeartBeatCode("fire-test");
    }

    @Test
    public void codeIsWhatTheStorageSaysIsDue() {
        assertEquals(HeartBeatInfo.HeartBeat.COMBINED, code(true, true));
        assertEquals(HeartBeatInfo.HeartBeat.SDK, code(true, false));
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, code(false, true));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, code(false, false));
    }

    @Test
    public void storageHasAHeartBeatDueOnceADayForEachSdkAndGlobally() {
        HeartBeatInfoStorage storage = new HeartBeatInfoStorage(preferences());
        // Midday of day 100, so adding a quarter day stays within the same day.
        long noon = 100 * DAY + DAY / 2;
        assertTrue(storage.shouldSendSdkHeartBeat("a", noon));
        assertTrue(storage.shouldSendGlobalHeartBeat(noon));
        // Six hours later neither SDK "a" nor the global heartbeat is due again.
        assertFalse(storage.shouldSendSdkHeartBeat("a", noon + DAY / 4));
        assertFalse(storage.shouldSendGlobalHeartBeat(noon + DAY / 4));
        // SDK "b" is tracked separately, so its first heartbeat is due.
        assertTrue(storage.shouldSendSdkHeartBeat("b", noon + DAY / 4));
        // A full day after the first send, both heartbeats are due again.
        assertTrue(storage.shouldSendSdkHeartBeat("a", noon + DAY));
        assertTrue(storage.shouldSendGlobalHeartBeat(noon + DAY));
    }

    @Test
    public void componentMakesItFromTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class)).addComponent(DefaultHeartBeatInfo.component()).build();
        HeartBeatInfo info = runtime.get(HeartBeatInfo.class);
        assertEquals(HeartBeatInfo.HeartBeat.COMBINED, info.getHeartBeatCode("fire-test"));
        // The first call records today's heartbeats, so an immediate second call returns NONE.
        assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("fire-test"));
    }
}

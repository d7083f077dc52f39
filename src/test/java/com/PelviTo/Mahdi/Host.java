package com.PelviTo.Mahdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Plays the app's host in tests: creates a service and delivers its intent the way Android does,
 * then lets its worker and the local broadcasts run.
 */
final class Host {
    private Host() {
    }

    /** Creates the service, delivers the intent and waits until its work is done. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        deliver(service, intent);
        return service;
    }

    private static int startId;

    /** Delivers one more start intent to a created service and waits until its work is done. */
    static void deliver(Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        idle(service);
    }

    /** Runs an IntentService's queued intents, then what they posted to the main thread. */
    static void idle(Service service) {
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

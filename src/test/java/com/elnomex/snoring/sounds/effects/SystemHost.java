package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the Android system's part for the app's services under Robolectric: it creates each
 * service once, delivers started intents to it, answers bindService with the service's real
 * binder, and destroys an IntentService once it has stopped itself after its last intent.
 */
final class SystemHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    SystemHost() {
        // A new process: receivers of screens that earlier tests left running are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device plays every data source as a one-second sound, like the bundled tracks.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String prefix = "com.elnomex.snoring.sounds.effects.";
        answerBind(AudioService.class, prefix + "audio.action.START");
        answerBind(AudioService.class, prefix + "audio.action.PLAY");
        answerBind(AudioCacheService.class, prefix + "AudioCache.action.START");
    }

    private void answerBind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Delivers posted main-thread work and started intents until none is left.
     */
    void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                    lastStartIds.put(type, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
                Service service = entry.getValue().get();
                Integer last = lastStartIds.get(entry.getKey());
                if (service instanceof IntentService && last != null && shadowOf(service).getStopSelfId() == last) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    lastStartIds.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Lets worker threads and the main thread run until the condition holds.
     */
    void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

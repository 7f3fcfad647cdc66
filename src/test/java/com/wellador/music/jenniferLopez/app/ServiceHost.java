package com.wellador.music.jenniferLopez.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android that Robolectric leaves undone: creates the services that the app
 * starts, hands them their intents, lets them work and delivers what they broadcast.
 */
final class ServiceHost {
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The intents handed to the services, in order. */
    final List<Intent> started = new ArrayList<>();
    private final List<Intent> bindings = new ArrayList<>();
    private int startId;

    ServiceHost() {
        // Each test is a new process of the app: nothing that an earlier one kept in memory is
        // left, and Android points java.io.tmpdir at the app's cache folder.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        Audioplayer_1590752011_85aaeb6b67_PlaylistManager.setCurrentPlaylist(null);
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running instance of the service, created as Android creates it. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Hands the intent to the service it names, lets the service work, delivers its broadcasts. */
    void start(Intent intent) {
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        started.add(intent);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            shadowOf(worker((IntentService) service)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service's binder to those that bind it; binding it hands it no command. */
    void bind(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        bindings.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(type).onBind(intent));
    }

    /** Runs the services started so far and those that they start in turn. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (bindings.stream().noneMatch(intent::filterEquals)) {
                start(intent);
            }
        }
    }
}

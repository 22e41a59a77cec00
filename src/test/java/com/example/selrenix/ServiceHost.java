package com.example.selrenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the app's own services under Robolectric, which starts none: every service of the
 * manifest gets its binder handed to bindService beforehand, and {@link #step()} creates the services started since
 * (giving them their start commands) and destroys the stopped ones. Call it after a Dart call, before the main looper
 * runs (the looper delivers the bind).
 */
public final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Boolean> created = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) throws PackageManager.NameNotFoundException {
        this.app = app;
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            prepare(info.name);
        }
    }

    private void prepare(String name) {
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
            services.put(name, controller);
        } catch (Throwable e) {
            System.err.println("ServiceHost: " + name + " not hosted: " + e);
        }
    }

    /** The service's instance (created or not yet). */
    public <T extends Service> T get(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    public void step() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller != null) {
                if (created.put(name, true) == null) {
                    controller.create();
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (created.remove(name) != null) {
                services.get(name).destroy();
                prepare(name);
            }
        }
    }
}

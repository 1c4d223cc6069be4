package com.BrabeVel.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The part of a device that Robolectric leaves to the test: it launches the launcher activity,
 * starts the services that the app's intents (and the PendingIntents it sends) name, binds the
 * app's bound services, runs their posted and background work, and gives MediaPlayer the length
 * of a track as a device would.
 */
final class Host {
    /** What MediaPlayer reports as the length of every track. */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final AtomicInteger backgroundRunning = new AtomicInteger();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            backgroundRunning.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundRunning.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each run is a new app process: LocalBroadcastManager's singleton, with the receivers
        // that earlier runs' screens registered, does not carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the shared folders (Ringtones, Alarms, ...) lie on external storage, where the media
        // store puts its files
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        // A bound service is created when bound; IntentServices are started, never bound.
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                Class<?> type = Class.forName(info.name);
                if (!IntentService.class.isAssignableFrom(type)) {
                    bindable(type);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the service be bound through any intent that names it, with no action or with one of
     * the ACTION_ constants that it declares.
     */
    private void bindable(Class<?> type) {
        ComponentName name = new ComponentName(app, type.getName());
        IBinder binder = service(type.getName()).onBind(new Intent().setComponent(name));
        List<String> actions = new ArrayList<>();
        actions.add(null);
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                    && field.getName().startsWith("ACTION_")) {
                try {
                    field.setAccessible(true);
                    actions.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, binder);
        }
    }

    /** Launches the manifest's launcher activity, with the given extras, and settles. */
    ActivityController<Activity> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) service(type.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                controller = Robolectric.buildService(type).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Runs what is pending until nothing is: the main looper's posted work, the started services'
     * intents, the IntentServices' workers and the AsyncTasks. An IntentService whose queue has
     * run dry is destroyed, as a device does after its stopSelf.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            boolean worked = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                worked = true;
            }
            for (String name : services.keySet().toArray(new String[0])) {
                Service service = services.get(name).get();
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                    services.remove(name).destroy();
                    worked = true;
                }
            }
            while (backgroundRunning.get() > 0) {
                worked = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app's work did not settle");
    }

    /** The user's switch for this app on the system's "modify system settings" screen. */
    void setCanWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The user answers the activity's last permission request: the permissions are granted or
     * denied, and the activity gets the result as the system hands it back.
     */
    void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // As on a device, the answer comes back as the result of the request's screen, which
        // closes the request before onRequestPermissionsResult runs.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, data);
        settle();
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

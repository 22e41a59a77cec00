/*
 * Runs MainActivity under Robolectric as an interactive console. A daemon thread feeds stdin lines
 * into a queue, and the test thread, which owns the main looper, takes them one at a time. Between
 * lines it steps ServiceHost and idles the looper in 10 ms slices, so service starts and
 * native-to-Dart calls keep flowing while no input arrives. Each line is either a colon command
 * acting on the activity, its windows or its notifications, or a channel call sent through
 * DartSide whose reply is printed. End of input queues :quit, and a finishing activity is
 * destroyed before the console returns.
 */
package com.example.selrenix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import com.example.selrenix.exoplayer.ExoPlayerPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: MainActivity under Robolectric, and a console that plays the Dart side. Each line is
 * {@code CHANNEL METHOD JSON-ARGS}; the reply and every native-to-Dart call are printed. {@code :idle MS} runs the
 * main looper for a while, {@code :intent VIEW|SEND PATH} opens or shares a file with the activity, {@code :quit} ends.
 * What the system and the user do around the app: {@code :view JSON} (the player's platform view as the activity's
 * content), {@code :shot FILE} (a PNG of each window), {@code :grant overlay}, {@code :notifications},
 * {@code :tap ID N} (action N of notification ID), {@code :click NAME} (the view of that id); a finishing activity is
 * destroyed after each line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartConsole {
    /**
     * Entry point outside a JUnit runner; the exit status is 0 only when the console test passed.
     */
    public static void main(String[] args) {
        // This must be set before JUnitCore starts Robolectric.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(StartConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        // An endpoint already given as a system property is kept, and a local server starts only
        // when none is set.
        if (System.getProperty("selrenix.startup.endpoint") == null) { // the startup endpoint: the refusing stand-in here
            System.setProperty("selrenix.startup.endpoint", new RefusingStartupServer(0).startAndGetUrl());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartSide dart = new DartSide(activity.getFlutterEngine());
        ServiceHost services = new ServiceHost(activity.getApplication()); // Robolectric starts no services
        // Counts the player views created by :view; each view gets the next id, starting at 1.
        int viewId = 0;
        // Every call from native code to Dart is printed as it happens, prefixed with <-.
        dart.setListener(r -> System.out.println("<- " + r));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            // Reached on end of input or on a read failure, so the main loop always ends after the
            // input does.
            lines.add(":quit");
        });
        // The reader is a daemon, so a thread still blocked on stdin does not keep the JVM alive
        // after :quit.
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: CHANNEL METHOD JSON-ARGS");
        while (true) {
            // The short poll keeps the looper turning while the user types.
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                // Services started or stopped by background work are handled even when there is no
                // input.
                services.step();
                DartSide.idle(10);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The split makes at most three parts, so the JSON arguments may contain spaces. A
            // one-word line leaves parts[1] missing, and the resulting exception is printed below.
            String[] parts = line.split("\\s+", 3);
            try {
                if (parts[0].equals(":quit")) {
                    return;
                } else if (parts[0].equals(":intent")) {
                    // The path is the rest of the line, so it may contain spaces.
                    Uri file = Uri.fromFile(new java.io.File(parts[2]));
                    // newIntent delivers the intent to the running activity; SEND carries the file
                    // as EXTRA_STREAM, and anything else opens it with VIEW.
                    controller.newIntent(parts[1].equals("SEND")
                            ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file)
                            : new Intent(Intent.ACTION_VIEW, file));
                } else if (parts[0].equals(":view")) { // what Dart's AndroidView does for the player's view type
                    // substring(5) drops :view and keeps the JSON that follows it.
                    Object args = Values.parse(line.substring(5));
                    // The factory registered for the player's view type builds the view with the
                    // next id, and that view replaces the activity's content.
                    activity.setContentView(activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                            .getFactory(ExoPlayerPlugin.VIEW_TYPE).create(activity, ++viewId, args).getView());
                } else if (parts[0].equals(":shot")) {
                    int i = 0;
                    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                        // Windows that are not yet laid out have no size and cannot back a bitmap,
                        // so they are skipped.
                        if (root.getWidth() == 0 || root.getHeight() == 0) {
                            continue;
                        }
                        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                        bmp.eraseColor(Color.BLACK); // the screen below the window
                        root.draw(new Canvas(bmp));
                        // The first window goes to the given file, and later ones get a numbered
                        // suffix: a.png then a-1.png, or shot then shot-1.png, with .png added
                        // when the name lacks it.
                        File out = new File(i == 0 ? parts[1] : parts[1].replaceFirst("(\\.png)?$", "-" + i + ".png"));
                        i++;
                        try (OutputStream o = new FileOutputStream(out)) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
                        }
                        // Prints the file, the size and the window title, so each PNG can be
                        // matched to its window.
                        System.out.println("shot " + out + " " + root.getWidth() + "x" + root.getHeight() + " "
                                + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
                    }
                } else if (parts[0].equals(":grant") && parts[1].equals("overlay")) {
                    // Makes the app's overlay permission check pass, as if the user had granted
                    // it.
                    ShadowSettings.setCanDrawOverlays(true);
                } else if (parts[0].equals(":notifications")) {
                    for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                        Notification no = n.getNotification();
                        StringBuilder actions = new StringBuilder();
                        // Notifications without actions have a null array, which is treated as
                        // empty.
                        for (Notification.Action a : no.actions == null ? new Notification.Action[0] : no.actions) {
                            actions.append(actions.length() == 0 ? "" : ", ").append(a.title);
                        }
                        // Prints one line per notification as id, title | text [action titles];
                        // the id is what :tap expects.
                        System.out.println(n.getId() + " " + no.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                + no.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + actions + "]");
                    }
                } else if (parts[0].equals(":tap")) { // as the notification shade does
                    for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                        if (n.getId() == Integer.parseInt(parts[1])) {
                            // Sends the action's PendingIntent, and the ServiceHost step that
                            // follows lets any service started by that intent run its start
                            // command.
                            n.getNotification().actions[Integer.parseInt(parts[2])].actionIntent.send();
                        }
                    }
                    services.step();
                } else if (parts[0].equals(":click")) {
                    // getIdentifier answers 0 for an unknown name, which leaves target null.
                    int id = activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName());
                    View target = null;
                    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                        // The first window that holds the id wins.
                        if (target == null && id != 0) {
                            target = root.findViewById(id);
                        }
                    }
                    // performClick's result shows whether a click listener handled the click.
                    System.out.println(target == null ? "!! no view " + parts[1] : "clicked " + target.performClick());
                } else if (parts[0].equals(":idle")) {
                    // Idles the looper for the given number of milliseconds, in 10 ms slices.
                    long end = System.currentTimeMillis() + Long.parseLong(parts[1]);
                    while (System.currentTimeMillis() < end) {
                        DartSide.idle(10);
                    }
                } else {
                    // A line with only a channel and a method sends null arguments.
                    Object args = Values.parse(parts.length > 2 ? parts[2] : null);
                    Object reply = dart.call(parts[0], parts[1], args, 120_000);
                    // Stepping before printing lets services started by the call run first.
                    services.step();
                    if (reply instanceof io.flutter.plugin.common.MethodChannel.Reply
                            && ((io.flutter.plugin.common.MethodChannel.Reply) reply).kind.equals("success")) {
                        System.out.println("-> success " + Values.show(((io.flutter.plugin.common.MethodChannel.Reply) reply).value));
                    } else {
                        System.out.println("-> " + (reply == null ? "no handler on " + parts[0] : reply));
                    }
                }
            } catch (Throwable e) {
                System.out.println("!! " + e);
            }
            if (activity.isFinishing()) { // as the system does: its onDestroy may end the process
                // Destroying the activity runs onDestroy, and the console then returns instead of
                // reading more lines.
                controller.pause().stop().destroy();
                return;
            }
        }
    }
}

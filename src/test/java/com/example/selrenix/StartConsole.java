package com.example.selrenix;

import android.content.Intent;
import android.net.Uri;
import java.io.BufferedReader;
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

/**
 * The start: MainActivity under Robolectric, and a console that plays the Dart side. Each line is
 * {@code CHANNEL METHOD JSON-ARGS}; the reply and every native-to-Dart call are printed. {@code :idle MS} runs the
 * main looper for a while, {@code :intent VIEW|SEND PATH} opens or shares a file with the activity, {@code :quit} ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartConsole {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(StartConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        if (System.getProperty("selrenix.startup.endpoint") == null) { // the startup endpoint: the refusing stand-in here
            System.setProperty("selrenix.startup.endpoint", new RefusingStartupServer(0).startAndGetUrl());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartSide dart = new DartSide(activity.getFlutterEngine());
        ServiceHost services = new ServiceHost(activity.getApplication()); // Robolectric starts no services
        dart.setListener(r -> System.out.println("<- " + r));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(":quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: CHANNEL METHOD JSON-ARGS");
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                services.step();
                DartSide.idle(10);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            try {
                if (parts[0].equals(":quit")) {
                    return;
                } else if (parts[0].equals(":intent")) {
                    Uri file = Uri.fromFile(new java.io.File(parts[2]));
                    controller.newIntent(parts[1].equals("SEND")
                            ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file)
                            : new Intent(Intent.ACTION_VIEW, file));
                } else if (parts[0].equals(":idle")) {
                    long end = System.currentTimeMillis() + Long.parseLong(parts[1]);
                    while (System.currentTimeMillis() < end) {
                        DartSide.idle(10);
                    }
                } else {
                    Object args = Values.parse(parts.length > 2 ? parts[2] : null);
                    Object reply = dart.call(parts[0], parts[1], args, 120_000);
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
        }
    }
}

package com.studio.popmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.studio.popmusic.service.MediaPlayerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, which Android itself would do: creates MediaPlayerService and hands its binder
 * to bindService, runs onStartCommand for each startService, starts each activity of the app that
 * the app starts (pausing and stopping the one it leaves), and runs the main looper, drawing the
 * screen every 16 ms of looper time.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaPlayerService service;
    public Activity current;
    /** The last started activity that is not the app's own, such as a share chooser. */
    public Intent outside;
    private ActivityController<? extends Activity> controller;
    private int startId;
    /** Told of each activity that comes on screen. */
    public Consumer<Activity> onScreen = activity -> { };

    public AppHost() {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        if (controller != null) {
            controller.pause().stop();
            if (current.isFinishing()) {
                controller.destroy();
            }
        }
        ActivityController<T> launched = Robolectric.buildActivity(activityClass, intent).setup();
        controller = launched;
        current = launched.get();
        onScreen.accept(current);
        handOn();
        return launched.get();
    }

    /** Pauses, stops and destroys the activity on screen. */
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Runs the looper for the given looper time, drawing every 16 ms. */
    public void run(long millis) {
        for (long spent = 0; spent < millis; spent += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw();
            handOn();
        }
    }

    /** Runs the looper until the condition holds, waiting for the app's network threads (10 s). */
    public void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            handOn();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void draw() {
        if (current == null) {
            return;
        }
        View decor = current.getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @SuppressWarnings("unchecked")
    private void handOn() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, ++startId);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return;
        }
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
            outside = next;
        } else {
            try {
                launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.mitavik.testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.mitavik.mobile.uicomponents.CaptureFragment;
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A host activity showing a scenario in the capture view, and the scenes its camera looks at. */
public final class Screens {
    private Screens() {
    }

    public static CaptureFragment show(BaseCaptureScenario scenario) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CaptureFragment view = new CaptureFragment();
        view.setScenario(scenario);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        return view;
    }

    /** A white page with lines of text on a dark table, as the camera sees it. */
    public static Bitmap page(String... lines) {
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(120, 40, 520, 440, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 140, 100 + 40 * i, paint);
        return scene;
    }

    /** Runs the main looper, its clock going on, until the condition holds, for at most 60 seconds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

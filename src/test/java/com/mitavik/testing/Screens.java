/*
 * Hosts a capture scenario in a Robolectric FragmentActivity and drives it. show adds a
 * CaptureFragment to a fresh activity, screen and find look into the fragment's screen container,
 * and choose and confirm answer the latest popup menu and dialog. runUntil advances the main
 * looper until a condition holds. shown keeps only the last controller, which close ends; page
 * draws the scene tests give the camera.
 */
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

    private static org.robolectric.android.controller.ActivityController<FragmentActivity> shown;

    public static CaptureFragment show(BaseCaptureScenario scenario) {
        // setup takes the activity through create, start and resume, so the fragment is added to a
        // running activity.
        shown = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = shown.get();
        CaptureFragment view = new CaptureFragment();
        view.setScenario(scenario);
        // commitNow attaches the fragment before show returns, so callers can look up its screens
        // at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        return view;
    }

    /** Closes the host activity of the last shown scenario, if it is still there. */
    public static void close() {
        if (shown != null)
            shown.pause().stop().destroy();
        shown = null;
    }

    /** A white page with lines of text on a dark table, as the camera sees it. */
    public static Bitmap page(String... lines) {
        // A 640x480 dark table with a white sheet from (120, 40) to (520, 440); ResultTest.SHEET
        // gives its corners.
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
            // idleFor moves the looper clock 50 ms on each pass, so delayed posts run too, while
            // about 60 s of wall time bounds the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The screen shown in the capture view's container, or null on the camera screen. */
    public static android.support.v4.app.Fragment screen(CaptureFragment view) {
        return view.getChildFragmentManager().findFragmentById(com.mitavik.mobile.uicomponents.R.id.uic_screen_container);
    }

    public static android.view.View find(CaptureFragment view, int id) {
        // Needs a screen in the container: on the camera screen, screen returns null and this
        // throws NullPointerException.
        return screen(view).getView().findViewById(id);
    }

    /** Answers the last dialog shown with its positive button. */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Chooses an item of the last popup menu shown. */
    public static void choose(int itemId) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the chosen item, as a tap on that item
        // would.
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }
}

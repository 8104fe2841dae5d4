/*
 * Drives MainActivity under Robolectric and checks the static text1 view, the window flags, the
 * dialogs and the SimpleClock shared preferences. Gestures are built from raw down, move and up
 * events sent to the static layout1. Time moves by idling the main looper, which runs the posted
 * work that falls due. The clock reads wall-clock time and the full-screen timer is a
 * java.util.Timer, so tests that watch either also sleep the real thread. The activity keeps state
 * in statics that outlive one test, so the @Before and @After methods reset i_timer and stop the
 * timer.
 */
package com.welmeza.android.simpleclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Statics keep their values across tests in one run, so i_timer goes back to 0 before each
     * start.
     */
    @Before
    public void resetStatics() {
        MainActivity.i_timer = 0;
    }

    /**
     * A cancelled Timer discards its tasks and refuses new ones, so nothing from this test fires
     * into the next.
     */
    @After
    public void stopTimer() {
        MainActivity.timer.cancel();
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // layout1 has a width before any test measures or touches it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * idleFor moves the main looper's clock forward and runs the messages due in that span; run(0)
     * runs only what is already due.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("SimpleClock", Context.MODE_PRIVATE);
    }

    private static void touch(View view, int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(float dx, float dy) {
        // Under Robolectric uptimeMillis is the looper's clock, so the detector's timeouts run on
        // the same clock as run.
        long t = SystemClock.uptimeMillis();
        // swipe(200, 0) moves 200 px in 20 ms, about 10000 px/s, past both thresholds of 100;
        // swipe(50, 0) stays under the distance threshold.
        touch(MainActivity.layout1, MotionEvent.ACTION_DOWN, t, t, 160, 235);
        touch(MainActivity.layout1, MotionEvent.ACTION_MOVE, t, t + 10, 160 + dx / 2, 235 + dy / 2);
        touch(MainActivity.layout1, MotionEvent.ACTION_UP, t, t + 20, 160 + dx, 235 + dy);
        run(400);
    }

    private static void taps(int count) {
        long t = SystemClock.uptimeMillis();
        // Two presses 100 ms apart fall inside the 300 ms double-tap timeout and form a double
        // tap; run(400) passes that timeout, so a lone tap is confirmed.
        for (int i = 0; i < count; i++, t += 100) {
            touch(MainActivity.layout1, MotionEvent.ACTION_DOWN, t, t, 160, 235);
            touch(MainActivity.layout1, MotionEvent.ACTION_UP, t, t + 50, 160, 235);
        }
        run(400);
    }

    private static void longPress() {
        long t = SystemClock.uptimeMillis();
        touch(MainActivity.layout1, MotionEvent.ACTION_DOWN, t, t, 160, 235);
        // Holding 100 ms past the long-press timeout lets the detector's delayed long-press
        // message fire before the finger lifts.
        run(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MainActivity.layout1, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), 160, 235);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        run(0);
    }

    private static AlertDialog openSettings() {
        // The about dialog's negative button, labelled Settings, opens the settings list, which is
        // then the latest dialog.
        longPress();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickSetting(int item) {
        shadowOf(openSettings()).clickOnItem(item);
        run(0);
    }

    private boolean fullScreen() {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * In a 1000 px layout, any text width from 950 to 1050 px passes.
     */
    private static void assertFitted() {
        float width = MainActivity.text1.getPaint().measureText(MainActivity.text1.getText().toString());
        int layoutWidth = MainActivity.layout1.getWidth();
        // Hinting keeps a font's width from scaling quite linearly with its size.
        assertEquals(layoutWidth, width, 0.05f * layoutWidth);
    }

    private Typeface font(int index) {
        return Typeface.createFromAsset(activity.getAssets(), "fonts/" + activity.t1_fonts[index]);
    }

    // Touches the colour wheel right of its centre, a red, and closes the picker with the button.
    private static int pickColor(int button) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View wheel = shadowOf(picker).getView();
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, t, wheel.getWidth() * 0.75f, wheel.getHeight() / 2f);
        click(picker, button);
        return MainActivity.text1.getCurrentTextColor();
    }

    @Test
    public void showsTheLocalTimeFittedAndTicking() throws Exception {
        start();
        String shown = MainActivity.text1.getText().toString();
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d:\\d\\d"));
        long behind = Duration.between(LocalTime.parse(shown), LocalTime.now()).getSeconds();
        assertTrue(shown, behind >= 0 && behind <= 2);
        assertFitted();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(fullScreen());
        // The tick reads wall-clock time, so a real second must pass as well as a looper second.
        Thread.sleep(1000);
        run(1000);
        assertNotEquals(shown, MainActivity.text1.getText().toString());
        // Leaving the clock stops its tick loop and its full-screen timer.
        controller.pause().stop().destroy();
        shown = MainActivity.text1.getText().toString();
        Thread.sleep(1000);
        run(1000);
        assertEquals(shown, MainActivity.text1.getText().toString());
        // Timer.schedule throws IllegalStateException once the timer is cancelled.
        assertThrows(IllegalStateException.class, () -> MainActivity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void swipesStepTheColourAndWrapPastTheEmptySlot() {
        start();
        swipe(200, 0);
        assertEquals(Color.RED, MainActivity.text1.getCurrentTextColor());
        assertEquals(1, prefs().getInt("iColors", -1));
        // From 1 the colour goes to 0 and then wraps to 7, magenta, skipping 8, the slot for a
        // picked colour, as none was picked.
        swipe(-200, 0);
        swipe(-200, 0);
        assertEquals(Color.MAGENTA, MainActivity.text1.getCurrentTextColor());
        assertEquals(7, prefs().getInt("iColors", -1));
    }

    @Test
    public void swipesStepTheFontWrapAndRefitTheSize() {
        start();
        swipe(0, 200);
        assertEquals(font(1), MainActivity.text1.getTypeface());
        assertEquals(1, prefs().getInt("iFonts", -1));
        assertFitted();
        // From font 1 two upward swipes go to 0 and then wrap to 11.
        swipe(0, -200);
        swipe(0, -200);
        assertEquals(font(11), MainActivity.text1.getTypeface());
        assertEquals(11, prefs().getInt("iFonts", -1));
    }

    @Test
    public void shortDragIsNoSwipe() {
        start();
        Typeface typeface = MainActivity.text1.getTypeface();
        // Both drags are 50 px, under the 100 px threshold, so nothing changes and nothing is
        // saved.
        swipe(50, 0);
        swipe(0, 50);
        assertEquals(Color.WHITE, MainActivity.text1.getCurrentTextColor());
        assertEquals(typeface, MainActivity.text1.getTypeface());
        assertEquals(0, prefs().getInt("iColors", 0) + prefs().getInt("iFonts", 0));
    }

    @Test
    public void tapTogglesFullScreenAndTheTimerTurnsItOnAgain() throws Exception {
        start();
        Thread.sleep(200);
        run(0);
        taps(1);
        assertFalse(fullScreen());
        taps(1);
        assertTrue(fullScreen());
        taps(1);
        // The third tap leaves full screen; the test polls for up to 6 real seconds, running the
        // looper each 100 ms, until the timer restores it.
        long deadline = System.currentTimeMillis() + 6000;
        while (!fullScreen() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            run(0);
        }
        assertTrue(fullScreen());
    }

    @Test
    public void doubleTapTogglesTheTickOnceTheSoundLoaded() throws Exception {
        start();
        // The pool is private, so it is read by reflection to reach its shadow.
        Field field = MainActivity.class.getDeclaredField("sp");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(activity));
        // The double tap turns the sound on and, not being a tap too, leaves full screen as it
        // was.
        taps(2);
        assertEquals(1, prefs().getInt("iSound", 0));
        assertTrue(fullScreen());
        run(1000);
        assertFalse(pool.wasResourcePlayed(R.raw.sound1));
        // Once the sound is loaded, three seconds give three plays, one per tick.
        pool.notifyResourceLoaded(R.raw.sound1, true);
        run(3000);
        assertEquals(3, pool.getResourcePlaybacks(R.raw.sound1).size());
        taps(2);
        // Forgetting earlier plays makes the last check cover only the two seconds after the sound
        // was turned off.
        pool.clearPlayed();
        run(2000);
        assertEquals(0, prefs().getInt("iSound", 1));
        assertFalse(pool.wasResourcePlayed(R.raw.sound1));
    }

    @Test
    public void longPressShowsAboutAndItsButtons() {
        start();
        longPress();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Simple Clock", shadowOf(about).getTitle().toString());
        assertEquals("App Version 1.16 - 16.01.2019", shadowOf(about).getMessage().toString());
        assertEquals("Exit", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Settings", about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Ok", about.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(about, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(about.isShowing());
        assertArrayEquals(new CharSequence[]{"Pick a color", "Sound On", "Screen Landscape"},
                shadowOf(openSettings()).getItems());
    }

    @Test
    public void pickedColourIsShownAndSavedAndCancelChangesNothing() {
        start();
        clickSetting(0);
        int picked = pickColor(DialogInterface.BUTTON_POSITIVE);
        assertEquals(255, Color.red(picked));
        assertTrue(Color.green(picked) == Color.blue(picked) && Color.green(picked) < 200);
        // The colour is saved as # and six upper-case hex digits without alpha: 0xFFFF7171 gives
        // #FF7171.
        assertEquals(String.format("#%06X", picked & 0xFFFFFF), prefs().getString("sColor", ""));
        assertEquals(8, prefs().getInt("iColors", -1));
        // A right swipe from 8 wraps to 0, white, and the cancelled picker must leave both colour
        // and index there.
        swipe(200, 0);
        clickSetting(0);
        pickColor(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.WHITE, MainActivity.text1.getCurrentTextColor());
        assertEquals(0, prefs().getInt("iColors", -1));
    }

    @Test
    public void soundSettingTogglesAndNamesTheNextState() {
        start();
        clickSetting(1);
        assertEquals(1, prefs().getInt("iSound", 0));
        // The item names the state that a second click would give.
        assertEquals("Sound Off", shadowOf(openSettings()).getItems()[1].toString());
    }

    @Test
    public void screenSettingLocksLandscapeAndFreesIt() {
        start();
        clickSetting(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(1, prefs().getInt("iScreen", 0));
        clickSetting(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, prefs().getInt("iScreen", 1));
    }

    @Test
    public void choicesComeBackOnTheNextStart() {
        start();
        clickSetting(0);
        int picked = pickColor(DialogInterface.BUTTON_POSITIVE);
        swipe(0, 200);
        taps(2);
        clickSetting(2);
        // The first activity is never destroyed, so its timer is cancelled before the second
        // start.
        MainActivity.timer.cancel();
        // A new process starts with the statics at their defaults.
        MainActivity.t1_font = MainActivity.t1_color = MainActivity.i_sound = MainActivity.i_screen = 0;
        MainActivity.s_color = "";
        MainActivity.i_timer = 0;
        start();
        assertEquals(picked, MainActivity.text1.getCurrentTextColor());
        assertEquals(font(1), MainActivity.text1.getTypeface());
        assertEquals(1, MainActivity.i_sound);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}

/*
 * Shows the current local time as a single line of HH:MM:SS text, sized to fill the layout's
 * width, and lets the user restyle it with gestures. A Handler loop on the main thread ticks once
 * a second. Each tick optionally plays a click from a SoundPool, then calls setTime, which refits
 * the text size through setTextSize only when the hour or minute changes. Swipes cycle colors and
 * fonts, a tap toggles immersive mode and a double tap toggles the sound; a long press opens a
 * dialog leading to settings. Every change goes through prefSave, which prefLoad reads back in
 * onCreate, while a Timer reapplies full screen every five seconds.
 */
package com.welmeza.android.simpleclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class MainActivity extends Activity {

    static TextView text1;
    static LinearLayoutNew layout1;
    static int i_seconds;
    static int i_minutes;
    static int i_hours;
    static String s_seconds;
    static String s_minutes;
    static String s_hours;
    /**
     * Width of the text measured at size 1000; setTextSize divides the layout width l1_width by it
     * to get the fitted size.
     */
    static int t1_width;
    static int l1_width;
    static Timer timer;
    /**
     * Set to 1 while the per-second tick loop is posted on h2, so a second onCreate does not start
     * another loop.
     */
    static int i_timer;

    static int f_size;
    static MediaPlayer mp;
    private SoundPool sp;
    private int sp_sound;
    /**
     * Set by the SoundPool load-complete listener; until then playSound does nothing.
     */
    boolean sp_loaded = false;

    /**
     * 1 means the per-second click is on; 0 means it is off.
     */
    static int i_sound;
    /**
     * 1 locks the screen to landscape; 0 leaves orientation to the system.
     */
    static int i_screen;
    static int t1_color;
    static int t1_font;
    /**
     * Hex color chosen in the picker, kept in the last slot of t1_colors.
     */
    static String s_color;
    static int i_full_screen;
    static View v;

    /**
     * The empty last slot stands for a custom color that has not been picked yet; setTextColor
     * steps over it while it is empty.
     */
    String[] t1_colors = {"#FFFFFF", "#FF0000", "#FF8000", "#FFFF00", "#00FF00", "#00FFFF", "#0000FF", "#FF00FF", ""};
    /**
     * Index 0 is the empty name, which selects the default typeface.
     */
    String[] t1_fonts = {"", "DJB Get Digital.ttf", "DS-DIGI.TTF", "DS-DIGIT.TTF", "BALLSONTHERAMPAGE.ttf", "Bazaronite.ttf", "ChessType.ttf", "digital-7.ttf", "enhanced_dot_digital-7.ttf", "FFFFORWA.TTF", "HIGHSPEED.TTF", "SUBWT___.ttf"};

    Handler h2 = new Handler();

    /**
     * Plays the sound before updating the text, then reposts itself 1000 ms later on the main
     * thread; onDestroy removes it.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            playSound();
            setTime();
            h2.postDelayed(this, 1000);
        }
    };

    @SuppressLint("DefaultLocale")
    public void setTime() {

        Calendar calInitial = Calendar.getInstance();
        // Local time is the epoch milliseconds plus the zone and daylight-saving offsets, split by
        // division and remainder.
        int timeZoneOffset = calInitial.get(Calendar.ZONE_OFFSET) + calInitial.get(Calendar.DST_OFFSET);

        final long curTime = System.currentTimeMillis();
        final long curDate = curTime + timeZoneOffset;
        // For example, curDate = 45,296,000 gives 45296 s, so seconds 56, minutes 754 % 60 = 34
        // and hours 12, which shows as 12:34:56.
        int seconds = (int) (curDate / 1000) % 60;
        int minutes = (int) (curDate / (1000 * 60)) % 60;
        int hours = (int) (curDate / (1000 * 60 * 60)) % 24;
        i_seconds = seconds;

        // A new hour or minute can change the text width, so the text is refitted; otherwise only
        // the digits are rewritten at the current size.
        if (i_hours != hours | i_minutes != minutes) {

            i_hours = hours;
            i_minutes = minutes;
            setTextSize();
        } else {
            text1.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

        }

    }

    @SuppressLint("SetTextI18n")
    public void setTextSize() {

        // Pads to two digits by prefixing "0" and keeping the last two characters, so 7 becomes
        // "07" and 12 becomes "012", then "12".
        s_hours = "0" + String.valueOf(i_hours);
        s_hours = s_hours.substring((s_hours.length() - 2), s_hours.length());
        s_minutes = "0" + String.valueOf(i_minutes);
        s_minutes = s_minutes.substring((s_minutes.length() - 2), s_minutes.length());
        s_seconds = "0" + String.valueOf(i_seconds);
        s_seconds = s_seconds.substring((s_seconds.length() - 2), s_seconds.length());

        // The text is measured with "00" seconds at size 1000; measure(0, 0) asks for an
        // unconstrained natural width.
        text1.setText(s_hours + ":" + s_minutes + ":" + "00");
        text1.setTextSize(1000);
        text1.measure(0, 0);
        t1_width = text1.getMeasuredWidth();
        // Scales the size linearly: a 1080 px layout and a 5400 px measured width give
        // 1080*1000/5400 = 200. Integer division rounds down. Until onGlobalLayout stores
        // l1_width, the width is 0, so the size is 0.
        f_size = l1_width * 1000 / t1_width;

        text1.setTextSize(f_size);
        text1.setText(s_hours + ":" + s_minutes + ":" + s_seconds);
    }

    /**
     * Moves the font index by iFont (-1, 0 or +1) with wraparound; iFont 0 reapplies the saved
     * font. The loop only locates the current index, and break ends it because i is changed
     * inside.
     */
    public void setTextFont(int iFont) {

        for (int i = 0; i < t1_fonts.length; i++) {

            if (i == t1_font) {

                // Wraparound: at index 0 with -1, i becomes length, so the new index is 11; at
                // index 11 with +1, i becomes -1, so the new index is 0.
                if (i + iFont < 0) {
                    i = t1_fonts.length;
                }

                if (i + iFont == t1_fonts.length) {
                    i = -1;
                }

                t1_font = i + iFont;

                if (t1_fonts[t1_font] == "") {
                    text1.setTypeface(null);
                } else {
                    // Fonts are loaded from the assets/fonts folder by file name.
                    Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/" + t1_fonts[t1_font]);
                    text1.setTypeface(custom_font);
                }

                // Glyph widths differ between fonts, so the text is refitted.
                setTextSize();
                prefSave();
                break;
            }
        }
    }

    public void setTextColor(int iColor) {

        // Steps again whenever it lands on the empty custom slot. For example, with 9 entries, +1
        // from index 7 reaches 8, which is empty, then 9, which wraps to 0.
        do {
            t1_color += iColor;

            if (t1_color < 0) {
                t1_color = t1_colors.length - 1;
            }
            if (t1_color == t1_colors.length) {
                t1_color = 0;
            }
        } while (t1_colors[t1_color] == "" && iColor != 0);

        // Handles iColor 0 on the empty slot, for example a saved index 8 with no custom color, by
        // falling back to the first color.
        if (t1_colors[t1_color] == "") {
            t1_color = 0;
        }

        text1.setTextColor(Color.parseColor(t1_colors[t1_color]));
        prefSave();
    }

    public void prefSave() {

        // Settings live in the private "SimpleClock" preferences; commit writes them
        // synchronously.
        final SharedPreferences prefs = getSharedPreferences("SimpleClock",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("iFonts", t1_font);
        editor.putInt("iColors", t1_color);
        editor.putInt("iSound", i_sound);
        editor.putInt("iScreen", i_screen);
        // The custom color is stored as its hex string because it is not part of the fixed table.
        if (s_color != "") {
            editor.putString("sColor", s_color);
        }
        editor.commit();
    }

    public void prefLoad() {

        final SharedPreferences prefs = getSharedPreferences("SimpleClock",
                Context.MODE_PRIVATE);
        // With no saved values, every setting defaults to 0: the first color, the default font,
        // sound off and unlocked orientation.
        t1_font = prefs.getInt("iFonts", 0);
        t1_color = prefs.getInt("iColors", 0);
        i_sound = prefs.getInt("iSound", 0);
        i_screen = prefs.getInt("iScreen", 0);
        s_color = prefs.getString("sColor", "");
        if (s_color != "") {
            // Restores the custom color into the last slot so a saved index 8 resolves to it.
            t1_colors[t1_colors.length - 1] = s_color;
        }
    }

    public void FullScreenOn() {
        // Runs on the UI thread because UpdateFullScreen calls this from the Timer's thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.JELLY_BEAN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getWindow().getDecorView()
                                .setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LOW_PROFILE); // hide nav bar
                    }
                }

                // i_full_screen is set even on older versions where nothing is hidden, so a tap
                // still toggles the state.
                i_full_screen = 1;

            }
        });
    }

    public void setScreenOrientation() {

        if (i_screen == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Clears the hide flags but keeps the stable layout flags, so the system bars reappear while
     * the content keeps its layout.
     */
    public void FullScreenOff() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.JELLY_BEAN) {

                    getWindow().getDecorView()
                            .setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
                i_full_screen = 0;
            }
        });
    }

    /**
     * If a playback is still running, it is stopped, released and recreated from R.raw.sound1
     * before start; on an exception the player is released.
     */
    public void playSound2() {

        try {
            if (i_sound == 1) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.sound1);
                }
                mp.start();
            }
        } catch (Exception e) {
            mp.release();
        }
    }

    public void playSound() {

        if (i_sound == 1) {
            if (sp_loaded) {
                // Plays the loaded sample once at 90% volume on both channels, priority 1, no loop
                // and normal rate.
                sp.play(sp_sound, 0.90f, 0.90f, 1, 0, 1f);
            }
        }

    }

    public void chooseColor() {

        ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.parseColor(t1_colors[t1_color]))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                        // Drops the alpha and formats the color as #RRGGBB, so 0xFF3366CC becomes
                        // "#3366CC".
                        s_color = String.format("#%06X", (0xFFFFFF & selectedColor));
                        t1_colors[t1_colors.length - 1] = s_color;
                        t1_color = t1_colors.length - 1;
                        // Points the index at the custom slot; setTextColor(0) then applies it
                        // without stepping and saves.
                        setTextColor(0);

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView.
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //change color of navigation bar
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        }

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        v = getWindow().getDecorView();

        // Loading is asynchronous, so the listener below flips sp_loaded when the sample is ready.
        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        sp_sound = sp.load(this, R.raw.sound1, 1);

        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sp_loaded = true;
            }
        });

        FullScreenOn();

        layout1 = findViewById(R.id.layout1);
        // The layout width is known only after the first layout pass; the listener removes itself
        // so later layouts do not refit.
        layout1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                l1_width = layout1.getWidth();
                setTextSize();

                layout1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });

        text1 = findViewById(R.id.text1);
        text1.setSingleLine(true);

        // Preferences are loaded before the font, color and orientation calls so the saved indexes
        // are applied and saved back unchanged.
        prefLoad();

        // Placeholders so the string fields hold values before the first tick.
        s_hours = "0";
        s_minutes = "0";
        setTextFont(0);
        setTextColor(0);
        setTextSize();
        setScreenOrientation();

        timer = new Timer();
        // Starts at once and repeats every 5000 ms on the Timer's thread, hiding bars again after
        // the system reveals them.
        timer.schedule(new UpdateFullScreen(), 0, 5000);

        // i_timer is static and onDestroy resets it, so only one per-second tick loop runs at a
        // time.
        if (i_timer == 0) {

            h2.postDelayed(run, 0);
            i_timer = 1;
        }

        // Horizontal swipes step through colors and vertical swipes step through fonts.
        layout1.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {

            @Override
            public void onSwipeRight() {

                setTextColor(1);
            }

            @Override
            public void onSwipeLeft() {

                setTextColor(-1);
            }

            @Override
            public void onSwipeTop() {

                setTextFont(-1);
            }

            @Override
            public void onSwipeBottom() {

                setTextFont(+1);
            }

            @Override
            public void onClick() {

                // Tapping switches between immersive mode and visible bars, based on the flag the
                // two methods set.
                if (i_full_screen == 1) {

                    FullScreenOff();
                } else {
                    FullScreenOn();
                }
            }

            @Override
            public void onDoubleClick() {

                // A double tap toggles the click sound and saves the choice at once.
                if (i_sound == 0) {
                    i_sound = 1;
                } else
                    i_sound = 0;

                prefSave();

            }

            @Override
            public void onLongClick() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the dialog when the activity is already closing.
                        if (!isFinishing()) {

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Simple Clock")
                                    .setMessage("App Version 1.16 - 16.01.2019")
                                    .setCancelable(false)
                                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {


                                            // Exit ends the whole process rather than just
                                            // finishing the activity.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(1);

                                        }
                                    })
                                    .setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            showSettings();

                                        }
                                    })
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });


    }

    @Override
    protected void onDestroy() {
        // The tick loop, the full-screen timer and the sound belong to this activity; a recreated
        // activity starts its own.
        h2.removeCallbacks(run);
        i_timer = 0;
        // The Timer thread stops and the SoundPool's native resources are freed.
        timer.cancel();
        sp.release();
        super.onDestroy();
    }

    public void showSettings() {

        // Each label names the state that choosing the item switches to, for example "Sound On"
        // while the sound is off.
        String sModeSound = "Off";
        if (i_sound == 0) {
            sModeSound = "On";
        }

        String sModeScreen = "Auto";
        if (i_screen == 0) {
            sModeScreen = "Landscape";
        }

        final String[] items = {"Pick a color", "Sound " + sModeSound, "Screen " + sModeScreen};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Settings");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    chooseColor();
                } else if (which == 1) {
                    if (i_sound == 0) {
                        i_sound = 1;
                    } else
                        i_sound = 0;

                    prefSave();
                } else if (which == 2) {
                    if (i_screen == 0) {
                        i_screen = 1;
                    } else
                        i_screen = 0;

                    setScreenOrientation();
                    prefSave();
                }
            }
        });
        builder.show();

    }

    /**
     * Timer task that periodically reasserts full screen.
     */
    class UpdateFullScreen extends TimerTask {

        @Override
        public void run() {
            FullScreenOn();
        }
    }

    /**
     * Layout class for layout1, which receives the gesture listener; performClick reports the
     * click as handled.
     */
    public static class LinearLayoutNew extends LinearLayout {

        public LinearLayoutNew(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

}

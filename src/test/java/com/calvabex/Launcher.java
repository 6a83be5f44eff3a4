package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start command (not a test): plays the host app's part. Starts the screen (activity or
 * fragment) named by -Dscreen with the extras of -Dextras (key=value,...: digits give an int, and
 * section=id that section of the settings) and the media list of -Dmedia, lets it load
 * from the running stand-in server, types -Dtype into its text field, taps the views showing
 * the texts (or descriptions) of -Dclick (a;b;row>target;...; @started opens and closes the
 * activity the screen started),
 * prints the texts on screen (a * marks a text with a start icon) and the stored user choices,
 * which it keeps for the next start, and saves target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final File PREFS = new File("target/launcher-prefs.ser");

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "PaperSelectorActivity");
        Intent intent = new Intent();
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                if (key.equals("section")) {
                    // A section is given by its id in the settings.
                    for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
                        if (value.equals("" + section.mSectionId)) {
                            intent.putExtra(key, section);
                        }
                    }
                } else if (value.matches("\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (System.getProperty("media") != null) {
            // The media viewer's list: type|url|caption|thumbnail items, separated by ";".
            ArrayList<MediaViewerActivity.Media> mediaList = new ArrayList<>();
            for (String item : System.getProperty("media").split(";")) {
                String[] fields = (item + "|||").split("\\|", -1);
                MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                media.type = fields[0];
                media.url = fields[1];
                media.caption = fields[2];
                media.thumbnail = fields[3];
                mediaList.add(media);
            }
            MediaViewerActivity.setMediaList(mediaList);
        }
        Class<?> type;
        try {
            type = Class.forName("com.calvabex.activity." + screen);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.calvabex.fragments." + screen);
        }
        restorePrefs();
        Fragment fragment = null;
        Activity activity;
        if (Fragment.class.isAssignableFrom(type)) {
            // A fragment is shown in a plain library activity, as an app's screen would hold it.
            MFFragmentActivity host = Robolectric.buildActivity(MFFragmentActivity.class, intent).setup().get();
            fragment = (Fragment) type.getConstructor().newInstance();
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).show(host.getSupportFragmentManager(), screen);
            } else {
                host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            }
            activity = host;
        } else {
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        }
        settle();
        View root = fragment instanceof DialogFragment
                ? ((DialogFragment) fragment).requireDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        layout(root);

        String typed = System.getProperty("type");
        View field = typed == null ? null : root.findFocus() instanceof EditText ? root.findFocus() : findEditText(root);
        if (field != null) {
            ((EditText) field).setText(typed);
            System.out.println("type \"" + typed + "\"");
            settle();
            layout(root);
        }

        for (String click : System.getProperty("click", "").split(";")) {
            if (click.isEmpty()) {
                continue;
            }
            // The tap goes to the nearest view that handles it: the text itself, an ancestor with a
            // click listener, or the check box of the row that shows the text.
            // "row>target" taps the target inside the nearest ancestor of the row's text that holds one.
            if (click.equals("@started")) {
                openAndCloseStarted(activity);
                layout(root);
                continue;
            }
            String[] path = click.split(">");
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            View view = popup != null && popup.isShowing() ? find(popup.getContentView(), path[0]) : null;
            view = view != null ? view : find(root, path[0]);
            for (View scope = view; path.length > 1 && scope != null; ) {
                view = find(scope, path[1]);
                scope = view == null && scope.getParent() instanceof View ? (View) scope.getParent() : null;
            }
            while (view != null && !view.hasOnClickListeners() && !(view instanceof CompoundButton)) {
                View box = view instanceof ViewGroup ? findCheckBox((ViewGroup) view) : null;
                view = box != null ? box : view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                view.performClick();
            }
            System.out.println("tap \"" + click + "\": " + (view != null ? "done" : "not found"));
            settle();
            layout(root);
        }

        System.out.println("== " + screen + " shows:");
        print(root);
        System.out.println(fragment != null ? "== still shown: " + fragment.isAdded()
                : "== finishing: " + activity.isFinishing() + ", result: " + shadowOf(activity).getResultCode());
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("== started: " + (started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction())
                    + " " + (started.getExtras() != null ? started.getExtras() : started.getDataString()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("== stored: " + savePrefs());

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/" + screen + ".png");
    }

    /** Opens the activity that the screen started, as the system would, then closes it. */
    private static void openAndCloseStarted(Activity activity) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            System.out.println("@started: no activity was started");
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        settle();
        System.out.println("@started: opened " + started.getComponent().getShortClassName());
        controller.get().finish();
        controller.pause().stop().destroy();
        settle();
        System.out.println("@started: closed " + started.getComponent().getShortClassName());
    }

    /** Keeps the user's choices from one start to the next, as a device keeps the app's data. */
    @SuppressWarnings("unchecked")
    private static void restorePrefs() throws Exception {
        if (PREFS.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(PREFS))) {
                SharedPreferences.Editor editor = UserPrefs.getPrefs().edit();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) in.readObject()).entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Boolean) {
                        editor.putBoolean(entry.getKey(), (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(entry.getKey(), (Integer) value);
                    } else {
                        editor.putString(entry.getKey(), String.valueOf(value));
                    }
                }
                editor.commit();
            }
        }
    }

    /** Saves the stored choices and gives them back as text, each value cut to 200 characters. */
    private static String savePrefs() throws Exception {
        Map<String, ?> stored = new TreeMap<>(UserPrefs.getPrefs().getAll());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PREFS))) {
            out.writeObject(stored);
        }
        StringBuilder text = new StringBuilder();
        stored.forEach((key, value) -> text.append("\n  ").append(key).append(" = ")
                .append(String.valueOf(value).length() > 200 ? String.valueOf(value).substring(0, 200) + "..." : value));
        return text.toString();
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findCheckBox(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CompoundButton) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** Gives the screen's downloads three seconds, delivering what they post to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A shown view with the text, else a hidden one (such as a player control that a tap would show). */
    private static View find(View view, String text) {
        View shown = find(view, text, true);
        return shown != null ? shown : find(view, text, false);
    }

    private static View find(View view, String text, boolean shownOnly) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof PlayerView && ((PlayerView) view).getPlayer() != null) {
            System.out.println("  [video player: " + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof CompoundButton) {
            // A check box without text prints its state before the text that follows it.
            String state = ((CompoundButton) view).isChecked() ? "[x] " : "[ ] ";
            if (((TextView) view).getText().length() == 0) {
                System.out.print(state);
            } else {
                System.out.println(state + ((TextView) view).getText());
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean marked = ((TextView) view).getCompoundDrawables()[0] != null;
            System.out.println((marked ? "* " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

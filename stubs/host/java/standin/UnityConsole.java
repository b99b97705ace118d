// Stand-in for the Unity engine and the device around the app: it starts the game app under
// Robolectric as the launcher does, takes Unity's calls into the bridge classes as typed lines
// ("Class.method arg…", "stars N", "link URL", "quit") and does the system's part: activities
// started for a result or inside the app, outside links, links handed to the running app, dialogs.
// Run with `org.junit.runner.JUnitCore standin.UnityConsole` (stubs/host/console.sh).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.talviria.wxw.gp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = InstalledApplication.class)
public class UnityConsole {

    private static final Map<String, Class<?>> BRIDGES = Map.of(
            "WarriorLogin", com.talviria.wxw.gp.login.WarriorLogin.class,
            "WarriorIap", com.talviria.wxw.gp.iap.WarriorIap.class,
            "WarriorOther", com.talviria.wxw.gp.other.WarriorOther.class,
            "WarriorStat", com.talviria.wxw.gp.stat.WarriorStat.class,
            "MainActivity", MainActivity.class);
    private static final String QUIT = "quit";

    /** An activity the system started for the app; request is the intent when a result is due. */
    private record Child(ActivityController<? extends Activity> controller, Intent request) {
    }

    private ActivityController<MainActivity> main;
    private final List<Child> children = new ArrayList<>();
    private Dialog printedDialog;
    private long lastIdle;

    @Test
    public void run() throws Throwable {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID (the app's tourist id); Robolectric's settings start without one.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A real device derives ANDROID_ID per signing key, user and device. This fixed value
            // makes every run present the same device, so the game server treats each run as the
            // same tourist until its in-memory state is gone.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0c3a9b7e2468");
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[console] input: " + e);
            }
            lines.add(QUIT); // the end of input ends the app as quit does
        }, "console-input");
        reader.setDaemon(true);

        try {
            String link = System.getProperty("standin.link", "");
            Intent launch = link.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            lastIdle = System.nanoTime();
            main = Robolectric.buildActivity(MainActivity.class, launch).setup();
            System.out.println("[console] MainActivity is up; type Class.method arg…, stars N, link URL or quit");
            reader.start();
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                idle();
                if (line == null || line.isBlank()) {
                    continue;
                }
                if (line.trim().equals(QUIT)) {
                    break;
                }
                runLine(line.trim());
                idle();
            }
            (children.isEmpty() ? main.pause() : main).stop().destroy();
            System.out.println("[console] quit");
        } catch (Throwable crash) {
            System.out.println("[console] the app crashed:");
            crash.printStackTrace(System.out);
            throw crash;
        }
    }

    /** Runs the main looper's due work, with the looper's clock following real time, then the system's part. */
    private void idle() throws ClassNotFoundException {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle));
        lastIdle = now;

        // Only starts made by MainActivity are read here. An activity started by one of the
        // children is neither started nor printed, although Android would run it on top of that
        // child.
        ShadowActivity shadowMain = shadowOf(main.get());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowMain.getNextStartedActivityForResult()) != null; ) {
            shadowMain.getNextStartedActivity(); // every start is in both lists; keep them in step
            started.add(next);
        }
        Collections.reverse(started); // both lists hand out the newest first
        for (ShadowActivity.IntentForResult next : started) {
            start(next.intent, next.requestCode >= 0);
        }

        for (Child child : new ArrayList<>(children)) {
            Activity activity = child.controller().get();
            if (!activity.isFinishing()) {
                continue;
            }
            children.remove(child);
            // as Android does: the finished one pauses, its result comes back, the one below resumes
            child.controller().pause();
            if (child.request() != null) {
                ShadowActivity shadowChild = shadowOf(activity);
                System.out.println("[system] " + activity.getClass().getSimpleName() + " returns result "
                        + shadowChild.getResultCode());
                shadowMain.receiveResult(child.request(), shadowChild.getResultCode(), shadowChild.getResultIntent());
            }
            if (children.isEmpty()) {
                main.resume();
            }
            child.controller().stop().destroy();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            StringBuilder text = new StringBuilder("[system] dialog \"" + shadowOf(dialog).getTitle() + "\"");
            if (dialog instanceof AlertDialog) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                        text.append(" [").append(button.getText()).append("]");
                    }
                }
            }
            System.out.println(text);
        }
    }

    private void start(Intent intent, boolean forResult) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        String scheme = intent.getScheme();
        // Android starts an explicit intent at its named component whatever its scheme, and it
        // also starts an implicit intent that resolves to one of the app's own activities. Here an
        // intent is run only when it names this package and its scheme is none of market, http or
        // https; every other intent is only printed.
        boolean inside = component != null && component.getPackageName().equals(main.get().getPackageName())
                && !"market".equals(scheme) && !"http".equals(scheme) && !"https".equals(scheme);
        if (!inside) {
            System.out.println("[system] opens " + intent.toUri(0));
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName(), true,
                MainActivity.class.getClassLoader()).asSubclass(Activity.class);
        System.out.println("[system] starts " + type.getSimpleName() + (forResult ? " for a result" : ""));
        // Only MainActivity is ever paused. When a child is already in front, Android would pause
        // that child instead, but here it stays resumed under the new one. Likewise, when a child
        // finishes while others remain, the child below it is not resumed.
        if (children.isEmpty()) {
            main.pause(); // the started activity comes in front of MainActivity
        }
        children.add(new Child(Robolectric.buildActivity(type, intent).setup(), forResult ? intent : null));
    }

    /** One typed line; mistakes in the line are reported, exceptions from the app's code end the console. */
    private void runLine(String line) throws Throwable {
        List<String> words = words(line);
        if (words.get(0).equals("stars") && words.size() == 2 && words.get(1).matches("[0-5]")) {
            stars(Integer.parseInt(words.get(1)));
            return;
        }
        if (words.get(0).equals("link") && words.size() == 2) {
            // MainActivity is singleTask: Android hands a link for it to the running one
            System.out.println("[system] hands " + words.get(1) + " to MainActivity");
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(1))));
            return;
        }
        int dot = words.get(0).indexOf('.');
        Class<?> type = dot < 0 ? null : BRIDGES.get(words.get(0).substring(0, dot));
        if (type == null) {
            System.out.println("[console] unknown class; use " + BRIDGES.keySet() + ", stars N, link URL or quit");
            return;
        }
        String name = words.get(0).substring(dot + 1);
        List<String> args = words.subList(1, words.size());
        for (Method method : type.getDeclaredMethods()) {
            boolean reachable = Modifier.isPublic(method.getModifiers())
                    && Modifier.isStatic(method.getModifiers()) == (type != MainActivity.class);
            if (!reachable || !method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
            } catch (IllegalArgumentException e) {
                continue; // another overload may take these arguments
            }
            Object result;
            try {
                result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : main.get(), values);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getReturnType() != void.class) {
                System.out.println("→ " + result);
            }
            return;
        }
        System.out.println("[console] no public " + type.getSimpleName() + "." + name + " takes " + args);
    }

    /** Sets the RatingBar of the showing dialog and presses its positive button. */
    private void stars(int count) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar bar = dialog == null || !dialog.isShowing() ? null : ratingBar(dialog.getWindow().getDecorView());
        if (!(dialog instanceof AlertDialog) || bar == null) {
            System.out.println("[console] no rating dialog is showing");
            return;
        }
        bar.setRating(count);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static RatingBar ratingBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RatingBar found = ratingBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) return text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if ((type == boolean.class || type == Boolean.class) && (text.equals("true") || text.equals("false")))
            return Boolean.parseBoolean(text);
        throw new IllegalArgumentException("cannot pass " + text + " as " + type.getSimpleName());
    }

    /** Splits on spaces; a word in double quotes may hold spaces, with \" and \\ inside. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
            } else if (line.charAt(i) == '"') {
                StringBuilder word = new StringBuilder();
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                    }
                    word.append(line.charAt(i));
                }
                i++;
                words.add(word.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }
}

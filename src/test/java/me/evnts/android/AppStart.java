package me.evnts.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.evnts.android.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its launcher in Robolectric against the backend stand-in, follows
 * the activities it starts and prints the screen it reached with the texts it shows.
 * Run with {@code mvn -B -q test -Dtest=AppStart}: first from a clean state, then with a stored session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host.prepare();
        Activity screen = launch(SplashActivity.class, new Intent());
        System.out.println("screen: " + screen.getClass().getSimpleName() + " " + texts(screen));
    }

    /** The same start for a returning user: the seed user's session is stored first. */
    @Test
    public void startSignedIn() throws Exception {
        Host.prepare();
        Host.signIn("user@example.com", "user1234");
        start();
    }

    /** Launches the activity and follows what it starts until a screen stays. */
    public static Activity launch(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int step = 0; step < 5; step++) {
            final Activity current = activity;
            Host.await(current::isFinishing, step == 0 ? 15000 : 500);
            final Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            try {
                Class<? extends Activity> nextType = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(nextType, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Host.await(() -> false, 1000);
        return activity;
    }

    /** The texts of the visible text views on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        final List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

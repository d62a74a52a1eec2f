/*
 * Starts the app from its splash screen under Robolectric and checks where it lands. With no
 * sign-in it shows the authentication screen offering sign in and register. After Host.signIn it
 * shows the root screen with the wall fragment as its content.
 */
package me.evnts.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.evnts.android.activity.AuthActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.fragment.WallFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void withoutTokenTheAppAsksToSignIn() {
        final Activity screen = AppStart.launch(SplashActivity.class, new Intent());
        assertEquals(AuthActivity.class, screen.getClass());
        assertTrue(AppStart.texts(screen).containsAll(java.util.Arrays.asList("Sign in", "Register")));
    }

    @Test
    public void withStoredTokenTheAppOpensTheHomeWall() throws Exception {
        // Signing in before launch stores the session that the splash screen then finds.
        Host.signIn("user@example.com", "user1234");
        final Activity screen = AppStart.launch(SplashActivity.class, new Intent());
        assertEquals(RootActivity.class, screen.getClass());
        final Fragment content = ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.content);
        assertTrue(content instanceof WallFragment);
    }
}

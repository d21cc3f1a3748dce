/*
 * Runs without the shared test base under Robolectric. It checks that the manifest's application
 * is NorriZoApp. It also checks that SplashWelcomeActivity, taken through create, start, resume
 * and visible by setup(), lays out a shown window of nonzero width.
 */
package com.norrizo.client.splash;

import static org.junit.Assert.*;

import android.view.View;

import com.norrizo.client.NorriZoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashWelcomeActivityTest {
    @Test
    public void startsUnderTheAppAndDrawsItsFirstScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NorriZoApp);
        SplashWelcomeActivity activity = Robolectric.buildActivity(SplashWelcomeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(root.getWidth() > 0);
        assertTrue(root.isShown());
    }
}

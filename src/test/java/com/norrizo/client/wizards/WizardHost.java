package com.norrizo.client.wizards;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

/** A bare host for one wizard step, for the rule tests of the steps. */
public class WizardHost extends FragmentActivity implements BaseWizardFragment.OnFinishListener {
    @Override
    public void finishBaseActivity() {
        finish();
    }

    /** Shows the step in a new host and returns it once its view exists. */
    public static <T extends Fragment> T show(T step) {
        WizardHost host = Robolectric.buildActivity(WizardHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return step;
    }
}

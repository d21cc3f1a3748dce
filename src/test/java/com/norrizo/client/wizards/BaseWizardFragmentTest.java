/*
 * Tests BaseWizardFragment through a minimal step hosted in WizardHost. It checks the signal
 * wording that setQualityPanelWithSwitch writes and the back and close buttons, which end the host
 * through its finishBaseActivity callback.
 */
package com.norrizo.client.wizards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrizo.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signal wording of a wizard step: above 120 good, above 100 normal, else poor. */
@RunWith(RobolectricTestRunner.class)
public class BaseWizardFragmentTest {

    /**
     * The smallest step that can be shown: it inflates a wizard layout into rootView and calls
     * init before returning the view.
     */
    public static class SignalStep extends BaseWizardFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_new_switch_name, container, false);
            init(true, true);
            return rootView;
        }
    }

    private static String wording(SignalStep step, int rssi) {
        step.setQualityPanelWithSwitch(rssi);
        // The main looper is idled so that any update the call posted is on screen before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) step.rootView.findViewById(R.id.textViewSignal)).getText().toString();
    }

    @Test
    public void aReadingEqualToALevelGetsTheLowerWording() {
        SignalStep step = WizardHost.show(new SignalStep());
        // Each level is a strict bound, so 120 still reads Normal and 100 reads Poor.
        assertEquals("121 - Good signal", wording(step, 121));
        assertEquals("120 - Normal signal", wording(step, 120));
        assertEquals("101 - Normal signal", wording(step, 101));
        assertEquals("100 - Poor signal", wording(step, 100));
    }

    @Test
    public void closeLeavesTheWizardAndBackWithNoEarlierStepToo() {
        SignalStep step = WizardHost.show(new SignalStep());
        // On the first step, back has no earlier step to return to, so it ends the host just as
        // close does.
        step.rootView.findViewById(R.id.backButton).performClick();
        assertTrue(step.getActivity().isFinishing());
        SignalStep other = WizardHost.show(new SignalStep());
        other.rootView.findViewById(R.id.closeButton).performClick();
        assertTrue(other.getActivity().isFinishing());
    }
}

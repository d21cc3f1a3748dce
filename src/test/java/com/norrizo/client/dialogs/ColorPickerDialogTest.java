/*
 * Tests ColorPickerDialog by clicking its colour views and buttons, then reading the value it
 * writes into the unit.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;

import android.app.Activity;

import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The LED colour value the picker sends: (front digit, back digit) << 8 | 0x9D, one tick a row. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /**
     * Sets up an activity and shows the dialog over it for the given unit, with null as the third
     * argument.
     */
    private static ColorPickerDialog shown(UnitItem unit) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, unit, null);
        dialog.show();
        return dialog;
    }

    @Test
    public void theTickedColoursMakeTheValue() {
        UnitItem unit = new UnitItem();
        ColorPickerDialog dialog = shown(unit);
        dialog.findViewById(R.id.foreground_magenta).performClick();
        dialog.findViewById(R.id.background_white).performClick();
        dialog.findViewById(R.id.btn_yes).performClick();
        // Magenta in front and white behind give the digits 7 and 1, so 0x71 goes in the high byte
        // above 0x9D, giving 0x719D.
        assertEquals(0x719D, unit.value);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondTickInARowIsIgnoredUntilTheFirstIsCleared() {
        UnitItem unit = new UnitItem();
        ColorPickerDialog dialog = shown(unit);
        dialog.findViewById(R.id.foreground_red).performClick();
        dialog.findViewById(R.id.foreground_blue).performClick();
        // Blue shows no tick image while red is ticked, so the second tick in the row had no
        // effect.
        assertNull(((android.widget.ImageView) dialog.findViewById(R.id.foreground_blue)).getDrawable());
        dialog.findViewById(R.id.foreground_red).performClick();
        dialog.findViewById(R.id.foreground_blue).performClick();
        dialog.findViewById(R.id.btn_yes).performClick();
        // Clicking red again clears it and blue then takes: front digit 4, back digit 0 with no
        // background ticked, giving 0x409D.
        assertEquals(0x409D, unit.value);
    }

    @Test
    public void noLeavesTheUnitAsItWas() {
        UnitItem unit = new UnitItem();
        unit.value = 100;
        ColorPickerDialog dialog = shown(unit);
        dialog.findViewById(R.id.foreground_red).performClick();
        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals(100, unit.value);
        assertFalse(dialog.isShowing());
    }
}

/*
 * Drives one button that picks a timer's mode from three values, 0, 1 and 2, each shown with its
 * own background. The constructor takes one of two paths. When CuVersion reports no astronomical
 * timer support and CuConnectionManager is not in demo mode, it hides the whole layout and forces
 * mode 0. Otherwise it paints the current mode and makes each click advance it. Callers read the
 * result with getTimerMode and use setTimerMode to load a stored mode and repaint.
 */
package com.norrizo.client.editItem.timers;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;

public class AstronomicHandler {
    private LinearLayout astroLayout;
    private ImageButton timerTypeButton;
    private int timerMode;

    public AstronomicHandler(LinearLayout astroLayout, int timerMode) {
        this.astroLayout = astroLayout;
        this.timerMode = timerMode;
        timerTypeButton = (ImageButton) astroLayout.findViewById(R.id.timerTypeButton);

        if (!CuVersion.isCuSupportAstronomicalTimers() && !CuConnectionManager.isDemoMode()) {
            astroLayout.setVisibility(View.GONE);
            this.timerMode = 0;
        } else {
            updateTimerModeView();
            // cycles through plain timer, sunrise and sunset modes
            timerTypeButton.setOnClickListener(view -> {
                // Wraps modulo 3, so a click in mode 2 returns to mode 0.
                AstronomicHandler.this.timerMode = (AstronomicHandler.this.timerMode + 1) % 3;
                updateTimerModeView();
            });
        }
    }

    public int getTimerMode() {
        return timerMode;
    }

    public void setTimerMode(int timerMode) {
        this.timerMode = timerMode;
        updateTimerModeView();
    }

    /**
     * Values outside 0 to 2 leave the background unchanged.
     */
    public void updateTimerModeView() {
        if (timerMode == 0) {
            timerTypeButton.setBackgroundResource(R.drawable.sunset_gray);
        } else if (timerMode == 1) {
            timerTypeButton.setBackgroundResource(R.drawable.sunrize_blue);
        } else if (timerMode == 2) {
            timerTypeButton.setBackgroundResource(R.drawable.sunset_blue);
        }
    }
}

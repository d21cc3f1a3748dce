/*
 * Shows the commands of the IR device just set up, using the shared NorriZoApp.app.switchForAction
 * for the title, so that field must be set before this activity starts. The back button is hidden,
 * which leaves close as the only way out, and the commands fragment is added into
 * irCommandsContainer.
 */
package com.norrizo.client.wizards.addird;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.editItem.switches.ViewIRCommandsFragment;

/**
 * Opens after a new IR device was created, to teach it its commands. It shows the commands of
 * the device in NorriZoApp.app.switchForAction with ViewIRCommandsFragment; close returns home.
 */
public class IRActionManagerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because the window rejects
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_ir_action_manager);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(NorriZoApp.app.switchForAction.name);

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setVisibility(View.INVISIBLE);
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.irCommandsContainer, new ViewIRCommandsFragment())
                    .commit();
        }
    }
}

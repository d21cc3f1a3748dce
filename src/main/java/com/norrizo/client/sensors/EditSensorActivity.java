/*
 * Full-screen activity that reads the scenario name from its "name" extra and shows it as the
 * title. It places a SensorTabContainer fragment in its container, and that fragment holds the
 * editing screens. There is no back button; the close button finishes the activity with the same
 * fade transition used on entry.
 */
package com.norrizo.client.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.data.UnitItem;

/**
 * Hosts the sensor scenario editor. The "name" extra ("Home" or "Away") sets the title, and child
 * fragments read it through getScenarioName.
 */
public class EditSensorActivity extends NorriZoBaseActivity {

        protected UnitItem mUnitItem;

        private LinearLayout mTabsBar;
        private LinearLayout fragmentContainer;
        private int mTabSize;
        private View mSelectorView;
        protected TextView mTitleTextView;
        protected ImageButton mBackButton;
        protected ImageButton mCloseButton;
        protected View rootView;

        /**
         * Replaced in onCreate by the "name" extra, so getScenarioName returns that value from
         * then on.
         */
        private String scenarioName = "";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Hide the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            // The title-bar request above must come before setContentView, because Android rejects
            // window features once content is set.
            setContentView(R.layout.activity_edit_sensor);

            Intent intent = getIntent();
            scenarioName = intent.getExtras().getString("name");
            fragmentContainer = findViewById(R.id.fragment_container);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            SensorTabContainer sensorTabContainer = new SensorTabContainer();
            // The bundle is empty; the scenario name reaches the child through this activity's
            // getScenarioName, not through arguments.
            Bundle b = new Bundle();

            sensorTabContainer.setArguments(b);
            ft.add(R.id.fragment_container, sensorTabContainer, "SensorTabContainer");
            ft.commit();

            mTitleTextView = findViewById(R.id.titleTextView);

            mBackButton = findViewById(R.id.backButton);
            mBackButton.setVisibility(View.GONE);
            mCloseButton = findViewById(R.id.closeButton);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            // Any name other than "Home" shows the away title.
            mTitleTextView.setText(scenarioName.equals("Home") ? getResources().getString(R.string.home) : getResources().getString(R.string.away));

            // Initialize UI components
            mTabsBar = findViewById(R.id.tabsBar);
            mSelectorView = findViewById(R.id.selectorView);
        }

    @Override
    public void handleReceivedMessage(Context context, Intent intent) {

    }

    public String getScenarioName() {
            return scenarioName;
        }
    }

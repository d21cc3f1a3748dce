package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.adapters.CUListAdapter;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.menu.places.PlacesFragment;
import com.norrizo.data.CuData;

import java.util.ArrayList;

/**
 * Lists the central units found on the local network. Picking one makes it the current place,
 * adding it to the known places when its MAC is new, and restarts the app so the start screen
 * connects to it. The places screen is told whenever the dialog goes away.
 */
public class SelectCUDialog extends Dialog {

    private final Activity activity;
    private final ArrayList<CuData> foundCUs;

    public SelectCUDialog(Activity activity, final PlacesFragment fragment, ArrayList<CuData> foundCUs) {
        super(activity, R.style.switchDialog);
        this.activity = activity;
        this.foundCUs = foundCUs;
        setContentView(R.layout.dialog_select_cu);

        setOnDismissListener(dialogInterface -> fragment.onSelectCUDialogDismiss());

        ImageButton close = (ImageButton) findViewById(R.id.close);
        close.setOnClickListener(view -> dismiss());

        ListView listView = (ListView) findViewById(R.id.selectCuListView);
        CUListAdapter adapter = new CUListAdapter(activity, foundCUs);
        // The adapter keeps its own copy, so later changes to the search list do not reach it.
        adapter.updateList(foundCUs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                selectCentralUnit((CuData) parent.getItemAtPosition(position)));
    }

    private void selectCentralUnit(CuData cuData) {
        NorriZoApp.app.setCurrentPlace(new CentralUnitLocal(cuData));
        dismiss();
        Globals.restartApp(activity);
    }
}

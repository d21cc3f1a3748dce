/*
 * Lists backups in an expandable list of three groups, USB, Auto and User, built from a
 * BackupsListResponse, and passes the chosen entry's path to an OnRestoreSelect callback before
 * dismissing. The constructor sets the layout before initView, which needs its views, and initView
 * builds the group and child lists before it creates the adapter from them.
 */
package com.norrizo.client.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrizo.client.R;
import com.norrizo.client.cuInterface.protocol.BackupsListResponse;
import com.norrizo.client.dialogs.backupViewHolders.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RestoreDialog extends Dialog implements android.view.View.OnClickListener {
    TextView headerSection;
    Button cancelButton;
    ImageButton close;
    OnRestoreSelect onRestoreSelect;
    ExpandableListView backupList;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    BackupsListResponse backupsListResponse;



    public interface OnRestoreSelect{
        /**
         * Gets an empty string for the USB row, otherwise the lower-cased group name, a slash and
         * the entry.
         */
        void onSelect(String path);
    }


    public RestoreDialog(Context context, BackupsListResponse backupsListResponse, OnRestoreSelect onRestoreSelect) {
        super(context, R.style.switchDialog);
        this.onRestoreSelect = onRestoreSelect;
        setContentView(R.layout.dialog_restore);
        this.backupsListResponse = backupsListResponse;
        initView();
    }


    private void initView(){

        headerSection=findViewById(R.id.headerSectionText);
        close=findViewById(R.id.close);
        close.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        backupList = (ExpandableListView) findViewById(R.id.backups_list);
        // Must run before the adapter is built, since listDataHeader and listDataChild are null
        // until then.
        getBackupList();
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(getContext(), listDataHeader, listDataChild);
        backupList.setAdapter(listAdapter);
        backupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String result = "";
                // Group 0 (USB) yields an empty path; other groups join header and entry, e.g.
                // entry "b1" in the Auto group gives "auto/b1".
                if(groupPosition!=0)
                    result = listDataHeader.get(groupPosition).toLowerCase()+"/"+listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                onRestoreSelect.onSelect(result);
                dismiss();
                // Returning false reports the click as not handled.
                return false;
            }
        });
    }



    private void getBackupList(){
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // This order fixes the group positions; position 0 must stay USB because onChildClick
        // treats it specially.
        listDataHeader.add("USB");
        listDataHeader.add("Auto");
        listDataHeader.add("User");


        List<String> autoBackups;
        // A null array becomes an empty list, so the group still appears with no children.
        if(backupsListResponse.auto!=null){
            autoBackups= new ArrayList<>(Arrays.asList(backupsListResponse.auto));
        }
        else{
            autoBackups = new ArrayList<>();
        }
        List<String> userBackups;
        if( backupsListResponse.user!=null){
            userBackups= new ArrayList<>(Arrays.asList(backupsListResponse.user));
        }
        else{
            userBackups = new ArrayList<>();
        }

        List<String> usbBackups = new ArrayList<>();
        // One fixed child gives the USB group a single row to click.
        usbBackups.add("Restore from USB");

        listDataChild.put(listDataHeader.get(0), usbBackups); // Header, Child data
        listDataChild.put(listDataHeader.get(1), autoBackups); // Header, Child data
        listDataChild.put(listDataHeader.get(2), userBackups); // Header, Child data
    }

    /**
     * Close and cancel both only dismiss, without calling onRestoreSelect.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }
}

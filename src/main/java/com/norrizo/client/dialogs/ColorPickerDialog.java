/*
 * Dialog for picking a foreground and a background colour for a unit from two rows of eight
 * swatches, then writing the pair into the unit and saving it. A swatch counts as selected while
 * it shows the tick drawable. A counter for each row allows at most one tick, and the index of the
 * latest ticked swatch is kept. Confirming maps both indices to ColorUtils colours, packs them
 * into the unit's value and calls UnitItemService.updateUnitItem. The swatch arrays exist only
 * after onCreate, so restore must be called after the dialog has been created.
 */
package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.norrizo.client.R;
import com.norrizo.client.editItem.details.ViewItemDetailsFragment;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;
import com.norrizo.utils.ColorUtils;

import java.util.Arrays;

public class ColorPickerDialog extends Dialog implements android.view.View.OnClickListener {

    public  Activity activity;
    public  Dialog d;
    public  Button yes, no;
    /**
     * Number of ticked swatches in each row, kept at 0 or 1 by the toggle methods.
     */
    public  int frontCount ;
    public  int backCount ;
    /**
     * Index 0 to 7 of the last swatch ticked in each row; unticking a swatch leaves it unchanged.
     */
    public  int frontIndex ;
    public  int backIndex ;
    public  ImageView [] background_color ;
    public  ImageView [] foreground_color ;
    private UnitItem unitItem;
    private ViewItemDetailsFragment viewItemDetailsFragment;

    public ColorPickerDialog (Activity activity , UnitItem unitItem , ViewItemDetailsFragment viewItemDetailsFragment) {
        super(activity);
        this.activity = activity;
        this.unitItem = unitItem;
        this.viewItemDetailsFragment = viewItemDetailsFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.colordialog);
        /**initialize**/
        //one square can be selected so only Background and Foreground can be 1
        frontCount = 0 ;
        backCount = 0 ;
        backIndex = 0;
        frontIndex = 0;
        // Array positions follow the order in getColorFromIndex: 0 default, 1 white, 2 red, 3
        // green, 4 blue, 5 yellow, 6 cyan, 7 magenta.
        background_color =  new ImageView[8];
        foreground_color =  new ImageView[8];
        background_color[0] = (ImageView) findViewById(R.id.background_default);
        foreground_color[0] = (ImageView) findViewById(R.id.foreground_default);

        background_color[1]  = (ImageView) findViewById(R.id.background_white);
        foreground_color[1] = (ImageView) findViewById(R.id.foreground_white);

        background_color[2] = (ImageView) findViewById(R.id.background_red);
        foreground_color[2] = (ImageView) findViewById(R.id.foreground_red);

        background_color[3]  = (ImageView) findViewById(R.id.background_green);
        foreground_color[3] = (ImageView) findViewById(R.id.foreground_green);

        background_color[4] = (ImageView) findViewById(R.id.background_blue);
        foreground_color [4]= (ImageView) findViewById(R.id.foreground_blue);

        background_color [5] = (ImageView) findViewById(R.id.background_yellow);
        foreground_color [5] = (ImageView) findViewById(R.id.foreground_yellow);

        background_color [6] = (ImageView) findViewById(R.id.background_cyan);
        foreground_color [6] = (ImageView) findViewById(R.id.foreground_cyan);

        background_color [7] = (ImageView) findViewById(R.id.background_magenta);
        foreground_color [7] = (ImageView) findViewById(R.id.foreground_magenta);
        // Each click goes through a toggle method, which finds the swatch's position in its array.
        for (int i=0 ; i<=7;i++){
            background_color[i].setOnClickListener((View v) -> ChangeBackSrc((ImageView) v));
            foreground_color[i].setOnClickListener((View v) -> ChangeFrontSrc((ImageView) v));
        }
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        Log.d("COLOR", String.valueOf(unitItem.pv));

    }
    /**
     * Every click handled here ends in the dismiss after the switch; yes saves the colour first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                changeColor();
                break;
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }
    /**
     * Toggles a background swatch. A swatch that has a drawable counts as ticked, so clicking it
     * clears the tick. An unticked swatch is ticked only when no other swatch in the row is
     * ticked, and it then becomes backIndex.
     */
    public void ChangeBackSrc(ImageView v){
        if (v.getDrawable() != null){
            v.setImageDrawable(null);
            backCount--;
        }
        else{
            if (backCount == 1) // already one is selected
                return;
            v.setImageResource(R.drawable.tick);
            backCount++;
            backIndex = getIndex(v, background_color);
        }
    }

    /**
     * Same toggle rule as ChangeBackSrc, applied to the foreground row and frontIndex.
     */
    public void ChangeFrontSrc(ImageView v){
        if (v.getDrawable() != null){
            v.setImageDrawable(null);
            frontCount--;
        }
        else{
            if (frontCount == 1) // already one is selected
                return;
            v.setImageResource(R.drawable.tick);
            frontCount++;
            frontIndex = getIndex(v, foreground_color);

        }

    }
    /**
     * List.indexOf compares with equals, which for views is identity. It returns -1 for a view
     * that is not in the array, and getColorFromIndex maps -1 to DEFAULT.
     */
    public int getIndex(ImageView v,ImageView [] array){
        return Arrays.asList(array).indexOf(v);
    }

    /**
     * ColorUtils.getColors combines the two colours into one number. That number is shifted up by
     * one byte, and the fixed low byte 0x9D is ORed in. For example, if getColors returned 0x12,
     * the value would become 0x129D.
     */
    public void changeColor(){
        ColorUtils.colors front = getColorFromIndex(frontIndex);
        ColorUtils.colors back = getColorFromIndex(backIndex);
        int colorHex =  ColorUtils.getColors(front,back);
        unitItem.value = (colorHex <<8) |  0x9D; // 10011101

        UnitItemService.updateUnitItem(unitItem);
    }
    /**
     * Any index outside 0 to 7, such as -1, falls back to DEFAULT.
     */
    public ColorUtils.colors getColorFromIndex(int index){
        switch (index){
            case 0:
                return ColorUtils.colors.DEFAULT;
            case 1:
                return ColorUtils.colors.WHITE;
            case 2:
                return ColorUtils.colors.RED;
            case 3:
                return ColorUtils.colors.GREEN;
            case 4:
                return ColorUtils.colors.BLUE;
            case 5:
                return ColorUtils.colors.YELLOW;
            case 6:
                return ColorUtils.colors.CYAN;
            case 7:
                return ColorUtils.colors.MAGENTA;
            default:
                return ColorUtils.colors.DEFAULT;
        }
    }
    /**
     * Reads the first two hex digits of the value as the foreground index and then the background
     * index, and ticks those swatches. For example, 0x23 gives the text "23", so frontIndex is 2
     * (red) and backIndex is 3 (green). A value below 0x10 has only one digit, so both indices are
     * reset to 0 and nothing is ticked. Both leading digits must be 0 to 7 for the parse and the
     * array lookups to succeed.
     */
    public void restore(int front_back_value){
        String txt = Integer.toHexString(front_back_value);
        if ((txt.length()<2)){
            frontIndex = 0; backIndex = 0;
            return;
        }
        char front = txt.charAt(0);
        char back = txt.charAt(1);
        frontIndex = Integer.parseInt(String.valueOf(front));
        backIndex = Integer.parseInt(String.valueOf(back));

        // Ticking goes through the toggle methods. A swatch that is already ticked is therefore
        // unticked instead, and a row that already has a tick refuses a new one.
        ChangeBackSrc(background_color[backIndex]);
        ChangeFrontSrc(foreground_color[frontIndex]);
    }

}

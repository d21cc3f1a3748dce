package com.norrizo.client.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.norrizo.data.UnitItem;

/**
 * Base of the device dialogs: a final choice goes to actionListener when one is set.
 */
public class BaseDialog extends Dialog {

    public interface ActionListener {
        void onAction(UnitItem unitItem);
    }

    protected ActionListener actionListener;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}

/*
 * Holds the activity and done listener shared by the settings processes; a subclass starts its
 * work in startProcess and calls processDoneListener.onDone when that work ends.
 */
package com.norrizo.client.menu.settings;

import androidx.fragment.app.FragmentActivity;

public abstract class ProcessBase{

    protected FragmentActivity mContext;
    protected ProcessDoneListener processDoneListener;

    abstract public void startProcess();

    public ProcessBase(FragmentActivity context, ProcessDoneListener listener){
        this.mContext = context;
        this.processDoneListener = listener;
    }

}

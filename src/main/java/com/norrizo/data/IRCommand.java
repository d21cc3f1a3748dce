package com.norrizo.data;

import com.google.gson.annotations.Expose;

/**
 * One learned command of an IR device. code is the value sent to run it; n is a short text shown
 * on the button instead of the icon, or "" to show the icon.
 */
public class IRCommand {
    @Expose
    public int code;
    @Expose
    public String name;
    @Expose
    public String n = "";
    @Expose
    public int iconIndex;
}

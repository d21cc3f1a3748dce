package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;
import com.norrizo.data.IRCommand;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit with the data the general CU data leaves out: for an IR device its learned commands and
 * the physical IR unit (pdid) it sends through.
 */
public class FullUnitItem extends UnitItem {
    @Expose
    public List<IRCommand> irCmds = new ArrayList<IRCommand>();

    @Expose
    public int pdid = 0;
}

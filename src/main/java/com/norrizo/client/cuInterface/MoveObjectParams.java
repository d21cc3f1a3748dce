package com.norrizo.client.cuInterface;

import com.google.gson.annotations.Expose;

/**
 * Moves an object, such as a zone given by its id, to a new position in its list.
 */
public class MoveObjectParams {
    @Expose
    public int objectId;

    @Expose
    public int position;

    public MoveObjectParams(int objectId, int position) {
        this.objectId = objectId;
        this.position = position;
    }
}

/*
 * Holds a backup name together with that backup's content string. The constructor sets both
 * fields, and Gson reads both because they are exposed.
 */
package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;
import com.norrizo.data.GsonSerializable;

public class BackupFileData implements GsonSerializable {
    @Expose
    public String backupName = null;

    @Expose
    public String data = null;

    public BackupFileData(String backupName, String data) {
        this.backupName = backupName;
        this.data = data;
    }
}

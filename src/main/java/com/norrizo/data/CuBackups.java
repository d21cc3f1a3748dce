/*
 * Saves and reads central-unit backups as JSON files in an SBBK directory under external storage,
 * one file per backup, named after it with a ".cubk" suffix. saveBackup serialises a BackupInfo
 * holding a MAC string and a data string with Gson, getBackupList returns the stored names without
 * suffix, and getBackupData parses one back. I/O and parse errors are logged and swallowed.
 */
package com.norrizo.data;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.NorriZoApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CuBackups {
    /**
     * The trailing slash is needed because getBackupFilePath appends the backup name directly to
     * this path.
     */
    private final static String backupLocation = "SBBK/";
    private final static String backupSuffix = ".cubk";

    /**
     * Gson uses the field names as JSON keys, so renaming them stops older backup files from
     * loading.
     */
    public static class BackupInfo implements GsonSerializable {
        public String mac;
        public String data;

        public BackupInfo(String mac, String data) {
            this.mac  = mac;
            this.data = data;
        }
    }

    public static void saveBackup(String bckName, String mac, String cuData){
        String filename = getBackupFilePath(bckName);
        BackupInfo info = new BackupInfo(mac, cuData);
        String json = new Gson().toJson(info);
        Context context= NorriZoApp.app.getApplicationContext();
        FileOutputStream outputStream = null;
        try{
            // false truncates any existing backup with the same name instead of appending.
            outputStream = new FileOutputStream(new File(filename), false);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(json);
            // Closing the writer flushes its buffered characters, which are encoded with the
            // platform default charset; without it the file can stay empty.
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            OrLogger.exception(e);
        } finally {
            if(outputStream != null){
                try{
                    outputStream.close();
                } catch (Exception e){}
            }
        }
    }

    public static ArrayList<String> getBackupList(){
        ArrayList<String> ret = new ArrayList<String>();

        String dirPath = getBackupDirPath();

        File directory = new File(dirPath);
        File[] files = directory.listFiles();

        // listFiles returns null when the directory cannot be listed, which gives an empty result.
        if(files == null){
            return ret;
        }

        for(File file:files){
            String fname = file.getName();
            if(!fname.endsWith(backupSuffix)){
                continue;
            }
            // Strips from the last dot, so "home.cubk" becomes "home"; the suffix check guarantees
            // a dot exists.
            ret.add(fname.substring(0, fname.lastIndexOf(".")));
        }

        return ret;
    }

    public static BackupInfo getBackupData(String bckName){
        String filename = getBackupFilePath(bckName);

        File file = new File(filename);
        // The buffer is sized to the file length; the bytes are decoded with the platform default
        // charset, as the writer used.
        byte[] bytes = new byte[(int)file.length()];
        FileInputStream fis = null;
        BackupInfo info = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytes);
            String json = new String(bytes);
            info = new Gson().fromJson(json, BackupInfo.class);
            return info;
        } catch(Exception e) {
            OrLogger.exception(e);
        } finally {
            if(fis != null){
                try{
                    fis.close();
                } catch (Exception e){}
            }
        }
        // Reached on any failure, including a missing file, because FileInputStream then throws
        // FileNotFoundException.
        return null;
    }

    private static String getBackupDirPath(){
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = sdCardPath + "/" + backupLocation;
        File dir = new File(path);
        // Creates the directory on each call if it is absent; the result is ignored.
        dir.mkdirs();
        return path;
    }

    private static String getBackupFilePath(String bckName){
        return getBackupDirPath() + bckName + backupSuffix;
    }
}

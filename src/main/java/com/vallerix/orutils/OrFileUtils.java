/*
 * Small file helpers that read a whole file as text, empty or delete directory trees, and move
 * single files or whole trees by renaming. Failures come back as null or false instead of
 * exceptions.
 */
package com.vallerix.orutils;

import com.vallerix.logger.OrLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OrFileUtils {

    public static String readFile(String path, Charset encoding) {
        String ret = null;
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(path));
            ret = new String(encoded, encoding);
        } catch (IOException e) {
        }
        // Null when the file cannot be read.
        return ret;
    }

    public static boolean cleanDirectory(File directory) {
        try {
            // listFiles gives null when the path is not a directory or cannot be listed; the loop
            // then throws, which is caught and reported as false. The results of delete are not
            // checked, so true means the walk finished, not that every entry was removed.
            for (File file: directory.listFiles()) {
                if (file.isDirectory()) cleanDirectory(file);
                file.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteDirectoryRecursively(File directory) {
        try {
            for (File file: directory.listFiles()) {
                // Subdirectories are emptied first because File.delete removes a directory only
                // when it is empty.
                if (file.isDirectory()) cleanDirectory(file);
                file.delete();
            }
            directory.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean moveFile(File file, File toDir, boolean overwrite) {
        boolean ret;
        try {
            File newFile = new File(toDir + "/" + file.getName());
            // Without overwrite, an existing target is left in place and renameTo alone decides
            // the outcome.
            if (overwrite && newFile.exists()) {
                OrLogger.debug("" + newFile.delete());
            }
            ret = file.renameTo(newFile);
        }
        catch (Exception e) {
            OrLogger.exception(e);
            return false;
        }
        if (ret) return true;
        return false;
    }

    public static boolean moveAllFiles(File from, File to, boolean overwrite) {
        try {
            boolean ret;
            if (!from.isDirectory() || !to.isDirectory()) {
                return false;
            }

            File[] files = from.listFiles();
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (file.isDirectory()) {
                    File newDir = new File(to, file.getName());
                    if (!newDir.exists()) {
                        newDir.mkdir();
                    }
                    // Subdirectories are recreated under the target and filled recursively; the
                    // emptied source directories are kept.
                    ret = moveAllFiles(file, newDir, overwrite);
                }
                else {
                    ret = moveFile(file, to, overwrite);
                }

                // Stops at the first failure, and files already moved stay where they were moved.
                if (!ret) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            OrLogger.exception(e);
            return false;
        }
    }
}

/*
 * Resolves per-app folders for general storage, pictures and media, choosing by API level between
 * the context's external files directories and a fallback chain of shared external storage, then
 * internal storage. It also reads asset text files into lists of lines, copies streams and files
 * into those folders, and appends timestamped lines to per-name log files under the internal files
 * directory. resolveStorageDir reports its outcome through writeLog, and clearTempFiles goes
 * through getStorageDir with "temp", which also plants a .nomedia marker. writeLog and
 * readAssetLines are static synchronized, so they share the class lock.
 */
package com.belrafen.celebrate.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for resolving the app's storage folders, reading asset files,
 * copying files and appending lines to log files.
 */

public class FileStorage {

    /**
     * This variable is our log formatter.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS   ", Locale.getDefault());

    /**
     * On Android Q and newer the folder comes from the app-specific external directories; older
     * releases go through the shared-storage fallback chain in resolveStorageDir.
     */
    public static File getStorageDir(Context context, String folder) {
        File externalFilesDir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            externalFilesDir = getExternalDir(context, folder);
        } else {
            externalFilesDir = resolveStorageDir(context, folder);
        }

        // Only the "temp" folder gets a .nomedia marker so media scanners skip it; if creating it
        // fails, the stack trace is printed and the folder is still returned.
        if(folder != null && folder.equals("temp")) {
            File nomedia = new File(externalFilesDir, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return externalFilesDir;
    }

    /**
     * Tries, in order, <external storage>/Celebrate/<folder>, then <filesDir>/<folder>, then
     * filesDir itself, and finally getExternalDir; a "storage" log line is written only when the
     * first two stages fail.
     */
    private static File resolveStorageDir(Context context, String folder) {
        String path = "";
        File destDir = null;

        // try getting the external storage directory first
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            path = Environment.getExternalStorageDirectory() + "/Celebrate";
            destDir = ensureDir(path, folder);
            if (destDir == null) {
                // The same path is tried once more before falling back to internal storage.
                path = Environment.getExternalStorageDirectory() + "/Celebrate";
                destDir = ensureDir(path, folder);
            }
        }

        // try getting the internal storage if dest dir has not been resolved
        if (destDir == null) {
            path = context.getFilesDir().getPath();
            destDir = ensureDir(path, folder);
            // If the named subfolder cannot be made inside filesDir, filesDir itself is used, so
            // callers may get the parent rather than the folder they asked for.
            if (destDir == null && folder != null) {
                path = context.getFilesDir().getPath();
                destDir = ensureDir(path, null);
            }
        }

        if (destDir == null) {
            // try to get an alternative storage folder
            destDir = getExternalDir(context, folder);

            if (destDir == null) {
                // At this point path holds the internal filesDir path, the last one tried.
                writeLog(context, "storage", "failed paths: " + path);
            } else {
                writeLog(context, "storage", "alt path: " +destDir.getAbsolutePath());
            }
        }

        return destDir;
    }

    /**
     * folder is passed as the type argument, so a value such as "Pictures/party" yields that
     * nested folder under each volume's app directory; the last listed volume is preferred, and a
     * null entry for an unavailable volume falls through to the cache directories and then the
     * data directory.
     */
    private static File getExternalDir(Context context, String folder) {
        File destDir = null;
        File[] externalDirs = ContextCompat.getExternalFilesDirs(context, folder);
        if (externalDirs.length > 0) {
            destDir = externalDirs[externalDirs.length - 1];
        }
        if (destDir == null) {
            externalDirs = ContextCompat.getExternalCacheDirs(context);
            if (externalDirs.length > 0) {
                destDir = externalDirs[externalDirs.length - 1];
            }
            if (destDir == null) {
                destDir = ContextCompat.getDataDir(context);
            }
        }
        return destDir;
    }

    /**
     * From Android P the pictures folder is app-specific, e.g. folder "party" gives type
     * "Pictures/party"; before P it lives in the public Pictures directory under
     * Celebrate/<folder>.
     */
    public static File getPicturesDir(Context context, String folder) {
        File destDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String picturesName = Environment.DIRECTORY_PICTURES;
            if(folder != null){
                picturesName += "/" + folder;
            }
            destDir = getExternalDir(context, picturesName);

        } else {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String path = "/Celebrate";
            if(folder != null){
                path += "/" + folder;
            }
            destDir = new File(picturesDir, path);
            // The result of ensureDir is not checked, so the returned File is built whether or not
            // the directory could be created.
            ensureDir(destDir.getPath(), null);
        }

        return destDir;
    }

    /**
     * Returns the file's lines decoded as UTF-8; on any error it logs and returns the lines read
     * so far, possibly an empty list, never null.
     */
    public static synchronized ArrayList<String> readAssetLines(Context context, String fileName){
        ArrayList<String> result = new ArrayList<>();
        try {
            InputStream is = context.getAssets().open(fileName);
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(in);

            String line;
            while((line = reader.readLine()) != null) {
                result.add(line);
            }
            reader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("DFile", e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        }

        return result;
    }

    //- helper functions -------------------------------------------------------------------->>>

    /**
     * Ensure that a given directory exists.
     * If no child name is provided, then the directory represented by the path is created.
     * Otherwise the path folder is ensured first and then a child name folder in path is created.
     *
     * @param path is the absolute path of the parent folder
     * @param child is the name of the folder inside the absolute path. It is optional.
     * @return File the created directory. Null if the operation failed.
     */
    private static File ensureDir(String path, String child) {
        // The parent is ensured first because mkdir creates only one level; e.g. path
        // "/x/Celebrate" with child "temp" ensures "/x/Celebrate" and then makes
        // "/x/Celebrate/temp". If the parent cannot be made, the child mkdir fails and null is
        // returned.
        if(child != null){
            ensureDir(path, null);
            path += "/" + child;
        }
        File destDir = new File(path);
        // An existing entry of that name is returned without checking that it is a directory.
        if (destDir.exists() || destDir.mkdir()) {
            return destDir;
        }

        return null;
    }

    //<<<<<<-------------------------------------------------------- helper functions ---//

    static void clearTempFiles(Context context) {
        // clean the temp folder, keeping sub folders and the .nomedia marker
        try {
            // Going through getStorageDir also recreates the .nomedia marker before the listing,
            // so it survives the loop below; any exception, including a null folder, is caught and
            // only printed.
            File tempDir = getStorageDir(context, "temp");

            if (tempDir.exists()) {
                String[] tempFiles = tempDir.list();
                // list() returns null when the folder cannot be read, which is treated as empty.
                if (tempFiles == null) {
                    tempFiles = new String[0];
                }
                for(String name: tempFiles) {
                    if (!name.equals(".nomedia")) {
                        File tmp = new File(tempDir, name);
                        if (!tmp.isDirectory()) {
                            tmp.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// ---------------------------------------- copy files ---//

    public static File getMediaDir(Context context) {
        // Uses Android P as the threshold for switching to app-specific storage, unlike
        // getStorageDir, which uses Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getExternalDir(context, "media");
        } else{
            return resolveStorageDir(context, "media");
        }
    }

    /**
     * Copies the stream into the media folder under filename and returns the file's path, or null
     * on failure. An existing file of that name is kept and its path returned without comparing
     * contents. The caller's stream is closed in every case.
     */
    public static String saveToStorage(Context context, InputStream is, String filename) {
        String path = null;
        FileOutputStream out = null;
        try {
            File imgDir = getMediaDir(context);
            File imgFile = new File(imgDir, filename);

            if (!imgFile.exists()) {
                out = new FileOutputStream(imgFile);

                // Copy file contents
                byte[] buffer = new byte[1024];
                int read;
                while((read = is.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, read);
                    // Each chunk is flushed as soon as it is written, in 1024-byte reads.
                    out.flush();
                }
            }
            // path is set only after the copy loop finishes, so a copy that throws leaves it null
            // and the finally block deletes the partial file.
            path = imgFile.getPath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A copy cut short is removed, so a later save of the same name copies again.
                if (path == null) {
                    new File(getMediaDir(context), filename).delete();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Overwrites dst with the bytes of src and returns true only when the whole copy loop
     * completes; on failure a partly written dst is left in place.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean success = false;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Copy file contents
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            // Reached only when every read and write succeeded.
            success = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Appends one line to <filesDir>/logs/<name>.log, prefixed by a "yyyyMMdd HH:mm:ss.SSS" stamp
     * plus three spaces. The method is synchronized, which serializes use of the shared
     * SimpleDateFormat, a class that is not thread-safe, and keeps lines from separate calls from
     * mixing.
     */
    public static synchronized void writeLog(Context context, String name, String logText)
    {
        File logFolder = new File(context.getFilesDir() + "/logs/");
        if(!logFolder.exists()){
            logFolder.mkdir();
        }

        File logFile = new File(logFolder, name + ".log");

        FileOutputStream fos = null;
        OutputStreamWriter out = null;
        BufferedWriter buf_out = null;
        try{
            // Append mode keeps earlier entries; the file is created on first use.
            fos = new FileOutputStream(logFile, true);
            out = new OutputStreamWriter(fos, "UTF-8");
            buf_out = new BufferedWriter(out);
            String date = dateFormat.format(new Date());
            buf_out.write(date + logText);
            buf_out.newLine();
        }
        catch(FileNotFoundException fnf){
            Log.e("DFile", fnf.getMessage());
        }
        catch(UnsupportedEncodingException uee){
            Log.e("DFile", uee.getMessage());
        }
        catch(IOException ioe){
            Log.e("DFile", ioe.getMessage());
        }
        finally{

            // Closing the buffered writer closes the whole chain; the separate closes of out and
            // fos still release the file when building a later wrapper failed and buf_out stayed
            // null.
            try{
                if(buf_out != null) {
                    buf_out.flush();
                    buf_out.close();
                }
            }
            catch(IOException ioe){
                Log.e("DFile", ioe.getMessage());
            }

            try{
                if(out != null)
                    out.close();
            }
            catch(IOException ioe){
                Log.e("DFile", ioe.getMessage());
            }

            try{
                if(fos != null)
                    fos.close();
            }
            catch(IOException ioe){
                Log.e("DFile", ioe.getMessage());
            }
        }
    }
}

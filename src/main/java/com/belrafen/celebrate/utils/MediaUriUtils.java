/*
 * Classifies URI strings by prefix and deletes a gallery item given either as a content URI or as
 * a plain file path.
 */
package com.belrafen.celebrate.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class MediaUriUtils {

    public static boolean isExternalFileUri(String uriString) {
        return uriString.startsWith("content://media/external/file/");
    }

    public static boolean isMediaUri(String path) {
        return path.startsWith("content://media")
                || path.contains("content%3A%2F%2Fmedia");
    }

    public static boolean isContentUri(String path) {
        return path.startsWith("content://");
    }

    public static String toExternalImagesUri(String uriString) {
        return uriString.replace("external/file", "external/images/media");
    }

    /**
     * Content URIs are first deleted through DocumentFile; other paths are treated as file-system
     * paths. Failures in the content branch are logged, not thrown.
     */
    public static void deleteGalleryEntry(Context context, String path) {
        if (isContentUri(path)) {
            Uri uri = Uri.parse(path);
            boolean deleted = false;

            try {
                // fromSingleUri may return null, and then only the resolver delete below can
                // remove a media item.
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);

                if (documentFile != null) {
                    deleted = documentFile.delete();
                }

                // A row is deleted through the resolver only for media URIs, and only when delete() did
                // not return true.
                if (!deleted && isMediaUri(path)) {
                    context.getContentResolver().delete(uri, null, null);
                }
            } catch (Exception ex) {
                FileStorage.writeLog(context, "mediaUtils", "deleteEmptyGalleryUri: " + path + "; " + ex.getMessage());
            }
        } else {
            // Delete actual file with File

            File file = new File(path);

            if (file.exists()) {
                file.delete();
            }
        }
    }

}

/*
 * Helpers for pictures, each called on its own: naming and creating image files, decoding files or
 * content uris into an ImageResult, drawing views and drawables into bitmaps, and writing PNGs.
 * Decoding always runs in two passes: a bounds-only pass, setSampleSize choosing a power-of-two
 * sample from the dimensions, then the real decode passed to toResult for an optional width fit.
 * Files handed to other apps go through the FileProvider authority packageName + ".provider".
 * Failures are written to FileStorage's log and come back as null, an empty Bundle or a marked
 * ImageResult rather than as exceptions.
 */
package com.belrafen.celebrate.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.belrafen.celebrate.model.ImageResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture helpers: picture files and names, sampled decoding into an ImageResult, drawing views
 * and drawables to bitmaps, and writing bitmaps as PNG files shared through the FileProvider.
 */
public class BitmapUtils {

    /**
     * "IMG_20250610_142530", with ".jpg" when withExtension is set.
     */
    public static String createImageName(boolean withExtension) {
        // Locale.US keeps the digits ASCII whatever the device locale. The name changes only once
        // a second, so two calls in the same second give the same name.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return withExtension ? name + ".jpg" : name;
    }

    /**
     * Creates an empty jpg in the pictures dir for a camera app to fill. The Bundle holds "path"
     * (the file path) and "uri" (a FileProvider uri from API 24, a file uri before), or is empty
     * when the file could not be made.
     */
    public static Bundle createImageFile(Context context) {
        Bundle bundle = new Bundle();
        try {
            // createTempFile inserts a random part after the "_", so two files made in the same
            // second still differ.
            File file = File.createTempFile(createImageName(false) + "_", ".jpg",
                    FileStorage.getPicturesDir(context, null));
            bundle.putString("path", file.getPath());
            bundle.putParcelable("uri", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
                    : Uri.fromFile(file));
        } catch (IOException | IllegalArgumentException e) {
            FileStorage.writeLog(context, "bitmapUtils", "createImageFile: " + e.getMessage());
        }
        return bundle;
    }

    /**
     * The picked file's display name, with an extension from the MIME type when it has none.
     */
    public static String getFileName(ContentResolver resolver, Uri uri, String mimeType) {
        String name = null;
        try {
            // Only the display-name column is queried. A provider that throws is treated like one
            // that returns no row.
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (RuntimeException ignore) {
        }
        // Example: with no name and a MIME type of "image/png", the result is the timestamp name
        // plus ".png".
        if (name == null || name.isEmpty()) {
            name = createImageName(false);
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Any dot counts as an existing extension, so a name such as "v1.2 photo" gets nothing
        // added.
        if (!name.contains(".") && extension != null) {
            name += "." + extension;
        }
        return CalendarHelper.sanitizeFileName(name);
    }

    /**
     * Decodes a file within maxSize. A missing file is marked failed, an unreadable one locked
     * (storage permission needed).
     */
    public static ImageResult decodeImage(Context context, String path, int maxSize,
                                          boolean capSize, boolean fitWidth, boolean lowColor) {
        File file = new File(path);
        ImageResult result = new ImageResult();
        if (!file.exists()) {
            result.markFailed();
        } else if (!file.canRead()) {
            result.markLocked();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass returns no bitmap and only fills outWidth and outHeight, so the
            // sample size is chosen before any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            setSampleSize(options, maxSize, capSize, lowColor);
            try {
                result = toResult(BitmapFactory.decodeFile(path, options), maxSize, fitWidth);
            } catch (OutOfMemoryError e) {
                FileStorage.writeLog(context, "bitmapUtils", "decodeImage: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Decodes a content uri within maxSize. A uri that no longer opens is marked failed, one
     * without a granted permission locked. The result is always marked as a uri.
     */
    public static ImageResult decodeImage(Context context, Uri uri, int maxSize,
                                          boolean capSize, boolean fitWidth, boolean lowColor) {
        ImageResult result = new ImageResult();
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A stream cannot be rewound after the bounds pass, so the uri is opened twice. A null
            // stream fails at close and lands in the failed branch.
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            setSampleSize(options, maxSize, capSize, lowColor);
            in = resolver.openInputStream(uri);
            result = toResult(BitmapFactory.decodeStream(in, null, options), maxSize, fitWidth);
            in.close();
        } catch (SecurityException e) {
            result.markLocked();
        } catch (IOException | NullPointerException e) {
            result.markFailed();
        } catch (OutOfMemoryError e) {
            FileStorage.writeLog(context, "bitmapUtils", "decodeImage: " + e.getMessage());
        }
        // Runs after every branch, errors included.
        result.setUri();
        return result;
    }

    /**
     * Powers of two; a maxSize of 0 or less decodes at full size. capSize keeps both sides within
     * maxSize (the viewer's limit); otherwise the sample keeps both sides at or above maxSize, for
     * a sharp scale-down afterwards.
     */
    private static void setSampleSize(BitmapFactory.Options options, int maxSize,
                                      boolean capSize, boolean lowColor) {
        // Example, a 4000x3000 picture with maxSize 1000: capSize doubles the sample while either
        // side exceeds 1000 and stops at 4 (1000x750). Without capSize it doubles only while both
        // halved sides stay at or above 1000, giving 2 (2000x1500).
        int sample = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        if (maxSize > 0 && capSize) {
            while (width / sample > maxSize || height / sample > maxSize) sample *= 2;
        } else if (maxSize > 0) {
            while (width / (sample * 2) >= maxSize && height / (sample * 2) >= maxSize) sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha.
        options.inPreferredConfig = lowColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }

    /**
     * A null bitmap (not an image) gives a failed result. fitWidth scales a wider bitmap down to
     * maxSize wide.
     */
    private static ImageResult toResult(Bitmap bitmap, int maxSize, boolean fitWidth) {
        if (bitmap == null) {
            ImageResult result = new ImageResult();
            result.markFailed();
            return result;
        }
        if (fitWidth && maxSize > 0 && bitmap.getWidth() > maxSize) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxSize,
                    bitmap.getHeight() * maxSize / bitmap.getWidth(), true);
        }
        return new ImageResult(bitmap, 0);
    }

    public static void openImage(Context context, String path) {
        Intent intent = new Intent(context, FullscreenImageActivity.class);
        intent.putExtra("imgPath", path);
        context.startActivity(intent);
    }

    public static void openImage(Context context, Uri uri) {
        // The uri is sent as a string under the same extra as a path, so the viewer receives both
        // forms alike.
        openImage(context, uri.toString());
    }

    /**
     * Draws a laid-out view over the theme's background colour. Null when there is no memory or
     * the view has no size.
     */
    public static Bitmap captureView(Context context, View view) {
        try {
            // A view with zero width or height makes createBitmap throw IllegalArgumentException,
            // which is returned as null.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            TypedValue background = new TypedValue();
            // With resolveRefs set to true, data holds the final colour. If the theme has no such
            // attribute, nothing is painted and the view is drawn over transparent pixels.
            if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
                canvas.drawColor(background.data);
            }
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lays the view out at widthPx and its natural height, then draws it. The height is AT_MOST
     * an unreachable size, not UNSPECIFIED: a GridView measured UNSPECIFIED reports one row only.
     */
    public static Bitmap viewToBitmap(View view, int widthPx) {
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable needs an intrinsic size: ones without it report -1, and createBitmap then
        // throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds start empty, so without this line draw would paint nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes a PNG into the app's storage folder and returns its FileProvider uri, or null.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String folder, String fileName) {
        try {
            // A file already there under the same name is overwritten.
            File file = new File(FileStorage.getStorageDir(context, folder), fileName);
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (IOException | IllegalArgumentException e) {
            FileStorage.writeLog(context, "bitmapUtils", "saveBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes a PNG to a document uri (from the system file picker). Returns the uri, or null.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap, Uri uri) {
        try {
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return uri;
        } catch (IOException | SecurityException | NullPointerException e) {
            FileStorage.writeLog(context, "bitmapUtils", "saveBitmapToUri: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes back read grants on a shared temp file and deletes it through its provider.
     */
    public static void cleanUri(Context context, Uri uri) {
        try {
            // The read grants are taken back first, so no other app keeps access once the file is
            // deleted.
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.getContentResolver().delete(uri, null, null);
        } catch (RuntimeException e) {
            FileStorage.writeLog(context, "bitmapUtils", "cleanUri: " + e.getMessage());
        }
    }
}

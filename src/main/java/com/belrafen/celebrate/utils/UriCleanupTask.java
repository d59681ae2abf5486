/*
 * Background task that cleans up one URI through BitmapUtils and then clears FileStorage's
 * temporary files.
 */
package com.belrafen.celebrate.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class UriCleanupTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private Uri uri;

    public UriCleanupTask(Context context, Uri uri) {
        contextRef = new WeakReference<>(context);
        this.uri = uri;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The context is held weakly, so once it is collected the task does nothing.
        Context context = contextRef.get();

        if (context != null) {
            BitmapUtils.cleanUri(context, uri);
            FileStorage.clearTempFiles(context);
        }

        return null;
    }
}

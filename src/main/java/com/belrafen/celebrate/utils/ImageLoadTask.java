/*
 * Loads an event picture off the main thread and binds it either to a given ImageView or to
 * note_pic inside a layout, then wires taps to open it. doInBackground checks the activity and
 * target and loads only when AppSettings.imagesPurchased is set. It branches on mode: 0 is a file
 * path, 3 an online address, 10 a Uri string. The outcome is recorded in an ImageResult plus the
 * bitmap and loaded fields. onPostExecute reads these on the main thread to choose Glide, an icon
 * or the bitmap, and builds the click listener from the same flags.
 */
package com.belrafen.celebrate.utils;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.belrafen.celebrate.ActivityEditEvent;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.ThemedActivity;
import com.belrafen.celebrate.model.ImageResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageLoadTask extends AsyncTask<Void, Void, ImageResult> {

    /**
     * These references are held weakly so a pending task does not keep the activity or its views
     * alive; each one is re-read and checked when used.
     */
    private final WeakReference<ConstraintLayout> layoutRef;
    private final WeakReference<ImageView> imageViewRef;
    private final WeakReference<ThemedActivity> activityRef;
    /**
     * This field is not final because mode 10 may rewrite it to an external images Uri, which
     * onPostExecute and the click listener then use.
     */
    private String imagePath;
    private final int mode;
    private final int maxSize;
    /**
     * bitmap and loaded are written in doInBackground and read in onPostExecute; AsyncTask makes
     * those writes visible on the main thread.
     */
    private Bitmap bitmap;
    private boolean showImage;
    private boolean loaded = false;

    public ImageLoadTask(ThemedActivity activity, ConstraintLayout layout, String imgPath,
                         int mode, int maxSize, boolean showImage) {
        activityRef = new WeakReference<>(activity);
        layoutRef = new WeakReference<>(layout);
        // Each constructor sets exactly one of layoutRef and imageViewRef. The class treats a null
        // or cleared layoutRef as meaning the ImageView target.
        imageViewRef = null;
        imagePath = imgPath;
        this.mode = mode;
        this.maxSize = maxSize;
        this.showImage = showImage;
    }

    public ImageLoadTask(ThemedActivity activity, ImageView imageView, String imgPath,
                         int mode, int maxSize, boolean showImage) {
        activityRef = new WeakReference<>(activity);
        layoutRef = null;
        imageViewRef = new WeakReference<>(imageView);
        imagePath = imgPath;
        this.mode = mode;
        this.maxSize = maxSize;
        this.showImage = showImage;
    }

    @Override
    protected ImageResult doInBackground(Void... params) {
        ImageResult status = new ImageResult();
        ThemedActivity activity = activityRef.get();
        // Early exits return a fresh ImageResult with no state set.
        if (activity == null || activity.isFinishing() ||
                imagePath == null) return status;
        // Only a missing layout combined with no ImageView reference ends the task here; a cleared
        // ImageView is caught in onPostExecute.
        if (layoutRef == null || layoutRef.get() == null) {
            if (imageViewRef == null) {
                return status;
            }
        }

        // Without imagesPurchased nothing is loaded and loaded stays false, so a tap falls through
        // to the toast branch.
        if (AppSettings.imagesPurchased) {
            // Modes other than 0, 3 and 10 return the empty result with no bitmap.
            if (mode == 0) {
                // When showImage is false the result is marked locked, which later makes a tap
                // show the permission message instead of the not-found one.
                if (showImage) {
                    // GIF files are not decoded here; only the file's existence is checked, and
                    // Glide loads the file later.
                    if (imagePath.endsWith(".gif")) {
                        status = new ImageResult();
                        status.setGif();
                        File f = new File(imagePath);
                        if (f.exists()) {
                            status.markReady();
                            loaded = true;
                        }
                        else {
                            status.markFailed();
                        }
                    } else {
                        status =
                                BitmapUtils.decodeImage(activity, imagePath, maxSize,
                                        false, true, false);
                        bitmap = status.getBitmap();
                        // loaded follows the decode result's ready flag, so a failed decode leaves
                        // taps on the toast branch.
                        loaded = status.isReady();
                    }
                } else {
                    status.markLocked();
                }
            } else if (mode == 3) {
                // Online addresses are not fetched here; Glide loads them in onPostExecute.
                status.setOnline();
            } else if (mode == 10) {
                boolean isContentUri = true;
                boolean isGif = false;
                // External file Uris are rewritten to the external images form and skip the MIME
                // check, so in this branch they are always decoded as bitmaps.
                if (MediaUriUtils.isExternalFileUri(imagePath)) {
                    imagePath = MediaUriUtils.toExternalImagesUri(imagePath);
                    isContentUri = false;
                }
                Uri imgUri = Uri.parse(imagePath);

                if (isContentUri) {
                    String mime = activity.getContentResolver().getType(imgUri);
                    // GIF detection uses the ContentResolver MIME type; a null type counts as not
                    // GIF.
                    isGif = mime != null && mime.contains("gif");
                }
                if (isGif) {
                    status = new ImageResult();
                    status.setGifUri();
                    status.markReady();
                    loaded = true;
                } else {
                    status =
                            BitmapUtils.decodeImage(activity.getApplicationContext(), imgUri, maxSize,
                                    false, true, false);
                    bitmap = status.getBitmap();
                    loaded = status.isReady();
                }
            }
        } else {
            status = new ImageResult();
            loaded = false;
        }
        return status;
    }

    @Override
    protected void onPostExecute(ImageResult status) {
        super.onPostExecute(status);
        ThemedActivity activity = activityRef.get();
        // A non-positive maxSize skips binding entirely, leaving the target as it was.
        if (activity == null || activity.isFinishing() || maxSize <= 0) return;
        if (layoutRef == null || layoutRef.get() == null) {
            // A collected ImageView leaves nothing to bind.
            if (imageViewRef == null || imageViewRef.get() == null) {
                return;
            }
        }
        ImageView imageView = null;
        // The direct ImageView is used whenever the layout is absent or collected; otherwise
        // note_pic is looked up inside the layout.
        if (layoutRef == null || layoutRef.get() == null) {
            imageView = imageViewRef.get();
        } else {
            imageView = layoutRef.get().findViewById(R.id.note_pic);
        }
        // Branch order matters. Online and GIF results go to Glide with a 0.1 thumbnail and a
        // maxSize override, and a failed result gets the no-image icon. Any other result binds the
        // bitmap field, which is null when no decode ran.
        if (status.isOnline()) {
            Glide.with(activity)
                    .load(imagePath)
                    .thumbnail(0.1f)
                    .override(maxSize)
                    .placeholder(R.drawable.ic_online_photo)
                    .error(R.drawable.ic_noimg_cloud)
                    .into(imageView);
        } else if (status.isGifUri()) {
            // GIF views get AppSettings.gifMinSize as their minimum width and height before Glide
            // fills them.
            imageView.setMinimumWidth(AppSettings.gifMinSize);
            imageView.setMinimumHeight(AppSettings.gifMinSize);
            Glide.with(activity)
                    .load(Uri.parse(imagePath))
                    .thumbnail(0.1f)
                    .override(maxSize)
                    .error(R.drawable.ic_noimg)
                    .into(imageView);
        } else if (status.isGif() && status.isReady()){
            imageView.setMinimumWidth(AppSettings.gifMinSize);
            imageView.setMinimumHeight(AppSettings.gifMinSize);
            Glide.with(activity)
                    .load(imagePath)
                    .thumbnail(0.1f)
                    .override(maxSize)
                    .error(R.drawable.ic_noimg)
                    .into(imageView);
        } else if (status.isFailed()){
            imageView.setImageResource(R.drawable.ic_noimg);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        // The view is made visible in every case that reaches here, even when a null bitmap was
        // set.
        imageView.setVisibility(View.VISIBLE);
        boolean isOnline = false;
        // A remote result is treated like an online one, so tapping it also opens an ACTION_VIEW
        // intent.
        if (status.isOnline()) {
            isOnline = true;
        } else if (status.isRemote()) {
            isOnline = true;
        }
        boolean showPermitsMsg = false;
        if (status.isLocked()) {
            showPermitsMsg = true;
        }
        boolean parsedAsUri = false;
        if (status.isUri()) {
            parsedAsUri = true;
        }
        final boolean isOnlineFinal = isOnline;
        final boolean showPermitsMsgFinal = showPermitsMsg;
        final boolean parsedAsUriFinal = parsedAsUri;
        View.OnClickListener viewListener =
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (activity instanceof ActivityEditEvent)
                            ((ActivityEditEvent) activity).hideKeyboard();
                        if (isOnlineFinal) {
                            Intent browserIntent =
                                    new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(imagePath));
                            List<ResolveInfo> resInfo =
                                    activity.getPackageManager().queryIntentActivities(browserIntent, 0);
                            // The intent is started only when some activity resolves it; otherwise
                            // a toast names the address.
                            if (!resInfo.isEmpty()) {
                                activity.startActivity(browserIntent);
                            } else {
                                Toast.makeText(activity,
                                        activity.getString(R.string.no_app_for_intent,
                                                imagePath),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (loaded) {
                            // The Uri overload is chosen by the result's isUri flag, and the path
                            // overload is used otherwise.
                            if (parsedAsUriFinal) {
                                BitmapUtils.openImage(activity, Uri.parse(imagePath));
                            } else {
                                BitmapUtils.openImage(activity, imagePath);
                            }
                        } else {
                            int msg = (showPermitsMsgFinal)? R.string.permits_msg_show : R.string.img_not_found;
                            String convertedPath = imagePath;
                            // For Downloads Uris the toast shows the file's display name instead
                            // of the raw Uri string.
                            if (parsedAsUriFinal && CalendarHelper.isDownloadsUri(imagePath)) {
                                Uri imgUri = Uri.parse(imagePath);
                                convertedPath = CalendarHelper.getDisplayName(activity, imgUri);
                            }
                            Toast.makeText(activity, activity.getString(msg, convertedPath), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
        // With a live layout, the whole layout takes the tap and is made visible; otherwise only
        // the ImageView takes it.
        if (layoutRef == null || layoutRef.get() == null) {
            imageView.setOnClickListener(viewListener);
        } else {
            layoutRef.get().setOnClickListener(viewListener);
            layoutRef.get().setVisibility(View.VISIBLE);
        }
    }

}

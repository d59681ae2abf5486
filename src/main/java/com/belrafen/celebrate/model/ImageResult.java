/*
 * Tracks one image load: the bitmap, a state number, and flags for where it came from and what
 * happened to it. The state moves both ways through markPending, markCleared and markReady. Every
 * boolean flag here can only be switched on, never off, so an instance keeps them for its whole
 * life.
 */
package com.belrafen.celebrate.model;

import android.graphics.Bitmap;

/** Holds a bitmap together with its loading state flags; state 2 is pending, 0 is ready. */
public class ImageResult
{
    private Bitmap bitmap = null;
    /**
     * Any other number, as passed to the two-argument constructor, makes both isPending and
     * isReady false; state 1, for example, is neither.
     */
    private int state = 2;
    private boolean shown = false;
    private boolean dirty = false;
    private boolean failed = false;
    private boolean locked = false;
    private boolean fromCache = false;
    private boolean cleared = false;
    private boolean gif = false;
    private boolean gifUri = false;
    private boolean online = false;
    private boolean remote = false;
    private boolean uri = false;

    public ImageResult()
    {
    }

    /**
     * The bitmap may be null, and isBitmapMissing then reports it whatever the state.
     */
    public ImageResult(Bitmap image, int state)
    {
        this.bitmap = image;
        this.state = state;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void reset()
    {
    }

    public boolean isPending()
    {
        return state == 2;
    }

    public boolean isCleared()
    {
        return cleared;
    }

    /**
     * Checks only the bitmap field, not the state.
     */
    public boolean isBitmapMissing()
    {
        return bitmap == null;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isShown()
    {
        return shown;
    }

    public boolean isReady()
    {
        return state == 0;
    }

    public boolean isFailed()
    {
        return failed;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    public void markDirty()
    {
        this.dirty = true;
    }

    public void markPending()
    {
        this.state = 2;
    }

    /**
     * Goes back to pending as well as setting cleared, so a cleared result also reports isPending
     * until markReady.
     */
    public void markCleared()
    {
        this.state = 2;
        this.cleared = true;
    }

    public void markReady()
    {
        this.state = 0;
    }

    public void markFromCache()
    {
        fromCache = true;
    }

    public void markFailed()
    {
        this.failed = true;
    }

    public void markShown()
    {
        shown = true;
    }

    public void markLocked()
    {
        locked = true;
    }

    public void setGif()
    {
        gif = true;
    }

    public boolean isGif()
    {
        return gif;
    }

    public void setGifUri()
    {
        gifUri = true;
    }

    public boolean isGifUri()
    {
        return gifUri;
    }

    /**
     * Marks an online picture (mode 3), which Glide loads from its URL.
     */
    public void setOnline()
    {
        online = true;
    }

    public boolean isOnline()
    {
        return online;
    }

    public boolean isRemote()
    {
        return remote;
    }

    public void setUri()
    {
        uri = true;
    }

    public boolean isUri()
    {
        return uri;
    }
}

/*
 * The page is shared by the UI thread, which sets the bitmaps, and the GL thread, which reads them
 * and clears the change flag after uploading. Every access is synchronized on the page.
 */
package com.mirarex.pbandroid.curl;

import android.graphics.Bitmap;

/**
 * The two bitmaps of one sheet, kept for its mesh: side 1 the front, side 2 the back. The mesh
 * uploads them as textures on the GL thread the next time it draws after they change.
 */
public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    private Bitmap mTextureFront;
    private Bitmap mTextureBack;
    private boolean mTexturesChanged = false;

    public synchronized void setTexture(Bitmap texture, int side) {
        if (side == SIDE_FRONT) {
            mTextureFront = texture;
        } else if (side == SIDE_BACK) {
            mTextureBack = texture;
        }
        // Setting either side raises the flag, so the mesh uploads both textures again.
        mTexturesChanged = true;
    }

    public synchronized Bitmap getTexture(int side) {
        // Any side other than SIDE_FRONT reads the back bitmap.
        return side == SIDE_FRONT ? mTextureFront : mTextureBack;
    }

    public synchronized boolean getTexturesChanged() {
        return mTexturesChanged;
    }

    /**
     * Package-private, so only classes in the curl package, such as the mesh after an upload, can
     * clear it.
     */
    synchronized void setTexturesChanged(boolean changed) {
        mTexturesChanged = changed;
    }

    /**
     * Drops both bitmaps; the sheet draws nothing until it gets new ones.
     */
    public synchronized void reset() {
        mTextureFront = null;
        mTextureBack = null;
        mTexturesChanged = true;
    }
}

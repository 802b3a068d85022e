/*
 * Draws a page mesh that either curls as a CurlMesh does or, in shell-flip mode, turns whole about
 * one axis. In shell mode curl() stores the drag distance as a clamped angle, and each onDrawFrame
 * chooses the texture flags from that angle, rotates the GL matrix, then lets CurlMesh draw.
 */
package com.mirarex.pbandroid.curl;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

public class ShellFlipMesh extends CurlMesh {

    private float RotateAngle;// 拖动量转化成的角度

    private boolean	isShellFlip = false;

    public ShellFlipMesh(
            int maxCurlSplits, int CategoryID) {
        super(maxCurlSplits, CategoryID);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // A zero angle, as after reset(), skips the rotation and texture changes.
        if (RotateAngle != 0 && isShellFlip)
        {
            setTexture();
            // Category 2 turns about the X axis, all others about the Y axis.
            if (productCategory == 2) {
                gl.glRotatef(-RotateAngle, 1.0f, 0.0f, 0.0f);
            } else {
                gl.glRotatef(-RotateAngle, 0.0f, 1.0f, 0.0f);
            }
            setTexture();
        }
        super.onDrawFrame(gl);
    }

    public void setRotateAngle(float angle) {
        // Clamps to [-180, 180], so 250 becomes 180.
        if(angle>=180)
            angle = 180;
        else if(angle<=-180)
            angle = -180;
        RotateAngle = angle;
    }

    public void setTexture(){
        // For example, 120 or -45 sets mFlipTexture, while 45 or -120 clears it.
        if(RotateAngle > 90||(RotateAngle>-90&&RotateAngle<0))
        {
            mFlipTexture = true;
            mTextureBack = true;
        }
        else if(RotateAngle < -90||RotateAngle < 90)
        {
            mFlipTexture = false;
            mTextureBack = true;
        }
    }

    @Override
    public void reset() {
        super.reset();
        RotateAngle = 0;
    }

    public synchronized void curl(PointF curlPos, PointF curlDir, double radius, float LinearDistance) {
        if (!isShellFlip) {
            // The drag distance is used as the angle in degrees.
            super.curl(curlPos, curlDir, radius);
        } else {
            setRotateAngle(LinearDistance);
        }
    }

    public float getAngle(){
        return RotateAngle;
    }

    public void setShellFlip(boolean state)
    {
        isShellFlip = state;
    }

    public boolean getShellFlip()
    {
        return isShellFlip;
    }
}

/*
 * Turns the view size and fractional margins into an axis point and a page rectangle, which
 * CurlView reads for touch math and mesh placement. It then draws the meshes CurlView hands it,
 * back to front, each translated to the axis. The projection is orthographic in pixels with y up,
 * so meshes work in pixels relative to the axis. Setters, getters and the copy taken at the start
 * of each frame share one lock, and getters return copies.
 */
package com.mirarex.pbandroid.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A plain renderer for the page curl's OpenGL drawing: it lays out the page area inside the view's
 * margins and draws the sheets' meshes. The photo book shows two pages side by side about the spine
 * in the middle; the calendar shows two pages one above the other about the binding. A sheet's front
 * lies left of the spine (above the binding). The layout is worked out on the UI thread, drawing
 * happens on the GL thread.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

    /**
     * The calendar's binding: its height above the middle of the page area, in halves of the area's
     * height. The two pages of a sheet are the same height, so it lies in the middle.
     */
    public static float moveYDis = 0f;

    /**
     * 2 lays the pages out about a horizontal binding; any other value lays them out about a
     * vertical spine.
     */
    private int mProductCategory = 1;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private float mMarginLeft = 0;
    private float mMarginTop = 0;
    private float mMarginRight = 0;
    private float mMarginBottom = 0;
    /** The axis in view pixels, y down. */
    private PointF mAxis = new PointF();
    /** The page a sheet's front lies on, relative to the axis, y up. */
    private RectF mPageRect = new RectF();

    private CurlMesh[] mMeshes;
    /**
     * Replaced whole and never changed in place, so a frame can draw from the reference it copied
     * under the lock.
     */
    private CurlMesh[] mDrawOrder = new CurlMesh[0];

    public CurlRenderer(CurlMesh[] meshes) {
        mMeshes = meshes;
    }

    public synchronized void setProductCategory(int category) {
        mProductCategory = category;
        updatePageRect();
    }

    public synchronized void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        updatePageRect();
    }

    /**
     * Margins as fractions of the view's width (left, right) and height (top, bottom).
     */
    public synchronized void setMargins(float left, float top, float right, float bottom) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
        updatePageRect();
    }

    /**
     * Example: a 1000 by 600 view with 0.05 margins gives an area from 50 to 950 across and 30 to
     * 570 down, with halves 450 and 270 and the axis at (500, 300). The photo book's page then
     * runs from -450 to 0 across and -270 to 270 up; the calendar's runs from -450 to 450 across
     * and 0 to 270 up.
     */
    private void updatePageRect() {
        float left = mViewWidth * mMarginLeft;
        float right = mViewWidth * (1 - mMarginRight);
        float top = mViewHeight * mMarginTop;
        float bottom = mViewHeight * (1 - mMarginBottom);
        float halfWidth = (right - left) / 2;
        float halfHeight = (bottom - top) / 2;
        mAxis.set(left + halfWidth, top + halfHeight);
        if (mProductCategory == 2) {
            // Subtracting raises the binding, because y grows downward in view pixels.
            mAxis.y -= moveYDis * halfHeight;
            mPageRect.set(-halfWidth, halfHeight, halfWidth, 0);
        } else {
            mPageRect.set(-halfWidth, halfHeight, 0, -halfHeight);
        }
    }

    public synchronized RectF getPageRect() {
        return new RectF(mPageRect);
    }

    public synchronized PointF getAxis() {
        return new PointF(mAxis.x, mAxis.y);
    }

    /**
     * The meshes to draw, back to front.
     */
    public synchronized void setDrawOrder(CurlMesh[] meshes) {
        mDrawOrder = meshes;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new GL context, so every mesh drops its texture names and
        // uploads again. Depth testing is off, so overlap follows the draw order.
        gl.glClearColor(0.9f, 0.9f, 0.9f, 1f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        for (CurlMesh mesh : mMeshes) {
            mesh.resetTexture();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Origin at the bottom left, y up, one unit per pixel; the depth range only has to cover
        // the flat meshes at z = 0.
        float depth = Math.max(width, height);
        gl.glOrthof(0, width, 0, height, -depth, depth);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        CurlMesh[] drawOrder;
        float axisX;
        float axisY;
        synchronized (this) {
            drawOrder = mDrawOrder;
            axisX = mAxis.x;
            // The axis is stored with y down, so it is flipped here to the projection's y up.
            axisY = mViewHeight - mAxis.y;
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        for (CurlMesh mesh : drawOrder) {
            gl.glPushMatrix();
            gl.glTranslatef(axisX, axisY, 0);
            mesh.onDrawFrame(gl);
            gl.glPopMatrix();
        }
    }
}

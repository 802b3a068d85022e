/*
 * Keeps one sheet's textures and fold state and draws it with fixed-function OpenGL. Setters
 * called from the UI thread and onDrawFrame on the GL thread are all synchronized on the mesh.
 * Each frame uploads the textures if the CurlPage reports a change, then draws either the whole
 * quad or, when curled, the part before the fold line as it lies and the part beyond it mirrored
 * across the line. Every polygon is drawn twice, first culling back faces and then front faces, so
 * the mirrored part, whose winding is reversed, shows the back texture.
 */
package com.mirarex.pbandroid.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One sheet drawn in the plainest way: a textured quad, front texture on its front face and back
 * texture on its back face. A curl is a straight fold: the part of the sheet beyond the fold line
 * is laid over it, mirrored about the line, so it shows its back. Coordinates are pixels with y up,
 * relative to the axis the sheet turns about (the spine, or the calendar's binding).
 */
public class CurlMesh {

    protected int productCategory;
    /** The back face shows its texture turned half round (a sheet turned over the horizontal axis). */
    protected boolean mFlipTexture = false;
    /** The back face shows the back texture; otherwise the front one shows through. */
    protected boolean mTextureBack = true;

    private CurlPage mPage = new CurlPage();
    // top is the upper edge: top > bottom
    private RectF mRect = new RectF();
    /**
     * True when the last curl had a nonzero direction; a zero direction leaves the sheet drawn
     * flat.
     */
    private boolean mCurled = false;
    private PointF mCurlPos = new PointF();
    private PointF mCurlDir = new PointF();
    /**
     * Two GL texture names, front then back. Null means they must be generated on the GL thread
     * before drawing.
     */
    private int[] mTextureIds = null;
    /**
     * Whether the last upload of each side had a usable bitmap; with no front, nothing is drawn.
     */
    private boolean mHasFront = false;
    private boolean mHasBack = false;

    /**
     * maxCurlSplits is the number of strips a rounded curl would take; a straight fold needs none.
     */
    public CurlMesh(int maxCurlSplits, int categoryId) {
        productCategory = categoryId;
    }

    public CurlPage getTexturePage() {
        return mPage;
    }

    public synchronized void setRect(RectF rect) {
        mRect.set(rect);
    }

    /**
     * Lays the sheet flat again.
     */
    public synchronized void reset() {
        mCurled = false;
        mFlipTexture = false;
    }

    /**
     * Folds the sheet along the line through position perpendicular to direction; the part on
     * the side direction points to is folded over. A fold on the axis turns the whole sheet over.
     */
    public synchronized void curl(PointF position, PointF direction, double radius) {
        mCurlPos.set(position);
        mCurlDir.set(direction);
        // Position and direction are copied, so callers may reuse their PointF objects. The radius
        // plays no part in this straight fold.
        mCurled = direction.x != 0 || direction.y != 0;
    }

    /**
     * Textures are gone with their GL context: upload again on the next frame.
     */
    public synchronized void resetTexture() {
        mTextureIds = null;
    }

    public synchronized void onDrawFrame(GL10 gl) {
        // After resetTexture the names are generated again, and the change flag is forced so both
        // sides are uploaded into them.
        if (mTextureIds == null) {
            mTextureIds = new int[2];
            gl.glGenTextures(2, mTextureIds, 0);
            for (int id : mTextureIds) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }
            mPage.setTexturesChanged(true);
        }
        // Both sides are uploaded whenever either changes, which keeps the two textures in step
        // with the page.
        if (mPage.getTexturesChanged()) {
            mHasFront = upload(gl, mTextureIds[0], mPage.getTexture(CurlPage.SIDE_FRONT));
            mHasBack = upload(gl, mTextureIds[1], mPage.getTexture(CurlPage.SIDE_BACK));
            mPage.setTexturesChanged(false);
        }
        if (!mHasFront) {
            return;
        }
        // Without a back bitmap, the back face also falls back to the front texture.
        int backTexture = mTextureBack && mHasBack ? mTextureIds[1] : mTextureIds[0];

        List<float[]> quad = new ArrayList<float[]>();
        // Corners are listed counter-clockwise with y up, so the flat quad is front-facing. v is 0
        // at the top edge, matching the bitmap's first row.
        quad.add(new float[] { mRect.left, mRect.bottom, 0, 1 });
        quad.add(new float[] { mRect.right, mRect.bottom, 1, 1 });
        quad.add(new float[] { mRect.right, mRect.top, 1, 0 });
        quad.add(new float[] { mRect.left, mRect.top, 0, 0 });

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1f, 1f, 1f, 1f);
        if (!mCurled) {
            drawPolygon(gl, quad, mTextureIds[0], backTexture);
        } else {
            // The part before the line is clipped from the quad and drawn in place; the part
            // beyond is clipped separately and mirrored before it is drawn.
            drawPolygon(gl, clip(quad, false), mTextureIds[0], backTexture);
            List<float[]> folded = clip(quad, true);
            // The direction need not have unit length, because dividing by its squared length
            // makes the mirror exact for any nonzero direction.
            float len2 = mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y;
            for (float[] v : folded) {
                // Subtracting 2d times the direction over len2 reflects the vertex across the
                // line, and its texture coordinates stay unchanged. Example: fold at (-100, 0)
                // with direction (-1, 0); a vertex at x = -300 has d = 200, so x becomes -300 +
                // 400 = 100, the same distance on the other side.
                float d = (v[0] - mCurlPos.x) * mCurlDir.x + (v[1] - mCurlPos.y) * mCurlDir.y;
                v[0] -= 2 * d * mCurlDir.x / len2;
                v[1] -= 2 * d * mCurlDir.y / len2;
            }
            drawPolygon(gl, folded, mTextureIds[0], backTexture);
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * The part of a convex polygon before (folded false) or beyond (true) the fold line; each
     * vertex is x, y, u, v.
     */
    private List<float[]> clip(List<float[]> polygon, boolean folded) {
        // Keeps vertices whose side value is at most 0 and inserts a crossing point on each edge
        // whose ends lie strictly on opposite sides. All four components are interpolated, so
        // texture coordinates follow the cut. A vertex exactly on the line goes to both halves.
        List<float[]> result = new ArrayList<float[]>();
        int n = polygon.size();
        for (int i = 0; i < n; i++) {
            float[] a = polygon.get(i);
            float[] b = polygon.get((i + 1) % n);
            float da = side(a, folded);
            float db = side(b, folded);
            if (da <= 0) {
                result.add(a.clone());
            }
            if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                // t is where the signed value reaches zero along the edge: da = 3 and db = -1 give
                // t = 0.75.
                float t = da / (da - db);
                float[] p = new float[4];
                for (int k = 0; k < 4; k++) {
                    p[k] = a[k] + (b[k] - a[k]) * t;
                }
                result.add(p);
            }
        }
        return result;
    }

    private float side(float[] v, boolean folded) {
        // Dot product of the vertex's offset from the fold point with the direction; positive on
        // the side the direction points to, and negated for the folded half.
        float d = (v[0] - mCurlPos.x) * mCurlDir.x + (v[1] - mCurlPos.y) * mCurlDir.y;
        return folded ? -d : d;
    }

    private void drawPolygon(GL10 gl, List<float[]> polygon, int frontTexture, int backTexture) {
        int n = polygon.size();
        // A clip that leaves fewer than three vertices, because the line misses the sheet on that
        // side, draws nothing.
        if (n < 3) {
            return;
        }
        FloatBuffer vertices = floatBuffer(n * 3);
        FloatBuffer texCoords = floatBuffer(n * 2);
        FloatBuffer backTexCoords = floatBuffer(n * 2);
        for (float[] v : polygon) {
            vertices.put(v[0]).put(v[1]).put(0f);
            texCoords.put(v[2]).put(v[3]);
            // When flipped, (u, v) becomes (1 - u, 1 - v), which turns the back image half round.
            if (mFlipTexture) {
                backTexCoords.put(1 - v[2]).put(1 - v[3]);
            } else {
                backTexCoords.put(v[2]).put(v[3]);
            }
        }
        vertices.position(0);
        texCoords.position(0);
        backTexCoords.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);

        // Culling back faces draws only counter-clockwise polygons with the front texture; culling
        // front faces then draws only clockwise ones, such as the mirrored part, with the back
        // texture.
        gl.glCullFace(GL10.GL_BACK);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, frontTexture);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, n);

        gl.glCullFace(GL10.GL_FRONT);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, backTexture);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, backTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, n);
    }

    private static FloatBuffer floatBuffer(int size) {
        // GL pointer calls read a direct buffer in native byte order, at 4 bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }

    /**
     * Loads the bitmap into the texture, scaled to powers of two as OpenGL ES 1.0 wants.
     */
    private static boolean upload(GL10 gl, int textureId, Bitmap bitmap) {
        // A null or recycled bitmap marks that side as missing instead of being uploaded.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // Each side is rounded up to a power of two: a 300 by 200 bitmap is scaled to 512 by 256,
        // and one already 256 by 256 is used as is.
        int w = 1;
        while (w < bitmap.getWidth()) {
            w <<= 1;
        }
        int h = 1;
        while (h < bitmap.getHeight()) {
            h <<= 1;
        }
        Bitmap texture = bitmap;
        if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
            texture = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
        // Only the scaled copy is recycled; the page's own bitmap is left untouched.
        if (texture != bitmap) {
            texture.recycle();
        }
        return true;
    }
}

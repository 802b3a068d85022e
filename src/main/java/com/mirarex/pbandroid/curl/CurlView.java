/*
 * Keeps four meshes and records which sheet each one holds, asking the PageProvider to draw a
 * sheet's bitmaps only when no mesh holds it yet. Touch, size, margin and index changes all end in
 * showSheets or placeMeshes. These pick at most three sheets, give them to the renderer as the
 * draw order, and lay every mesh flat or turned over by comparing its sheet with the current
 * index. All coordinates are worked from the renderer's axis and page rectangle.
 */
package com.mirarex.pbandroid.curl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Shows the sheets of a book and turns them by drag. Photo book (category 1): the sheet shown lies
 * on the left, the one before it turned over on the right, and a drag folds a sheet over the spine.
 * Calendar (category 2): the sheet shown lies above, the one before it turned over below, and a drag
 * turns a sheet about the binding. Sheet n carries pages 2n (front) and 2n + 1 (back); the
 * current index is the sheet on the left (above), from 0 to the sheet count.
 */
public class CurlView extends GLSurfaceView {

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public interface EditCaptionTextViewClickable {
        void updateClickable(int currentIndex);
    }

    private static final int MAX_CURL_SPLITS = 10;

    /**
     * Four meshes cover the at most three distinct sheets shown at once, so a free mesh is always
     * found.
     */
    private ShellFlipMesh[] mMeshes = new ShellFlipMesh[4];
    /** The sheet each mesh holds, -1 for none. */
    private int[] mMeshSheets = new int[] { -1, -1, -1, -1 };
    private CurlRenderer mRenderer;

    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private EditCaptionTextViewClickable mEditCaptionTextViewClickable;

    private int mProductCategory = 1;
    private int mCurrentIndex = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /** The sheet being turned, -1 when no drag is under way. */
    private int mTurningSheet = -1;
    /**
     * The mesh holding mTurningSheet, looked up once at touch down so moves need no search.
     */
    private ShellFlipMesh mTurningMesh;

    public CurlView(Context context) {
        super(context);
        init();
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        createMeshes();
        mRenderer = new CurlRenderer(mMeshes);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private void createMeshes() {
        for (int i = 0; i < mMeshes.length; i++) {
            // New meshes replace the old ones inside the same array the renderer holds, so it
            // reaches them. Their sheets are cleared, so bitmaps are asked for again.
            mMeshes[i] = new ShellFlipMesh(MAX_CURL_SPLITS, mProductCategory);
            mMeshes[i].setShellFlip(mProductCategory == 2);
            mMeshSheets[i] = -1;
        }
    }

    public void setProductCategory(int category) {
        mProductCategory = category;
        createMeshes();
        mRenderer.setProductCategory(category);
        updatePages();
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        // Clearing the held sheets makes the new provider draw every sheet afresh. The index is
        // lowered to the new count if it exceeds it.
        for (int i = 0; i < mMeshSheets.length; i++) {
            mMeshSheets[i] = -1;
        }
        mCurrentIndex = Math.min(mCurrentIndex, pageProvider.getPageCount());
        updatePages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setEditCaptionTextViewClickable(EditCaptionTextViewClickable clickable) {
        mEditCaptionTextViewClickable = clickable;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {
        // With a provider, the index is clamped to 0 through the count, so with 5 sheets 7 becomes
        // 5 and -2 becomes 0. Without one, only negatives are raised to 0.
        int count = mPageProvider == null ? index : mPageProvider.getPageCount();
        mCurrentIndex = Math.max(0, Math.min(index, count));
        updatePages();
    }

    public void setMargins(float left, float top, float right, float bottom) {
        mRenderer.setMargins(left, top, right, bottom);
        placeMeshes();
    }

    /**
     * Lets go of the sheets' bitmaps; they are asked for again when next shown.
     */
    public void releaseMemory() {
        for (int i = 0; i < mMeshes.length; i++) {
            mMeshes[i].getTexturePage().reset();
            mMeshSheets[i] = -1;
        }
        // Nothing is drawn until a later update picks sheets again.
        mRenderer.setDrawOrder(new CurlMesh[0]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        mRenderer.setViewSize(w, h);
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
        // the pages are drawn for the page size: new size, new bitmaps
        for (int i = 0; i < mMeshSheets.length; i++) {
            mMeshSheets[i] = -1;
        }
        updatePages();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused until a provider exists and the view has a size, since the axis
        // depends on both.
        if (mPageProvider == null || mViewWidth == 0) {
            return false;
        }
        PointF axis = mRenderer.getAxis();
        // relative to the axis, y up
        float x = event.getX() - axis.x;
        float y = axis.y - event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            int count = mPageProvider.getPageCount();
            // A touch on the current sheet's side, left of the spine or above the binding, turns
            // it forward. A touch on the other side turns the previous sheet back. At either end,
            // with nothing to turn, the gesture is refused.
            boolean forward = mProductCategory == 2 ? y > 0 : x < 0;
            if (forward && mCurrentIndex < count) {
                mTurningSheet = mCurrentIndex;
            } else if (!forward && mCurrentIndex > 0) {
                mTurningSheet = mCurrentIndex - 1;
            } else {
                mTurningSheet = -1;
                return false;
            }
            // Shows the sheets on either side of the one being turned, so the pages it uncovers
            // are already in place, and draws the turning sheet last, on top.
            showSheets(mTurningSheet - 1, mTurningSheet + 1, mTurningSheet);
            mTurningMesh = meshOf(mTurningSheet);
            turn(mTurningMesh, x, y);
            requestRender();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mTurningSheet >= 0) {
                turn(mTurningMesh, x, y);
                requestRender();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mTurningSheet >= 0) {
                // Released on the far side of the axis, the turn completes; otherwise it falls
                // back. Example: turning sheet 3 back from index 4 and letting go left of the
                // spine leaves the index at 3.
                boolean turned = mProductCategory == 2 ? y < 0 : x > 0;
                mCurrentIndex = turned ? mTurningSheet + 1 : mTurningSheet;
                mTurningSheet = -1;
                mTurningMesh = null;
                updatePages();
                if (mEditCaptionTextViewClickable != null) {
                    mEditCaptionTextViewClickable.updateClickable(mCurrentIndex);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Lays the sheet as the drag point says: the photo book's outer edge follows the point, the
     * calendar's upper edge comes down to the point's height.
     */
    private void turn(ShellFlipMesh mesh, float x, float y) {
        RectF page = mRenderer.getPageRect();
        if (mProductCategory == 2) {
            // cos is the drag height as a fraction of the page height, clamped to -1 through 1.
            // The angle is therefore 0 with the finger at the top edge, 90 at the binding and 180
            // at the foot of the lower page.
            float height = page.top - page.bottom;
            float cos = Math.max(-1f, Math.min(1f, y / height));
            mesh.curl(null, null, 0, (float) Math.toDegrees(Math.acos(cos)));
        } else {
            // The fold sits halfway between the finger and the outer edge at page.left, so the
            // mirrored edge lands under the finger; it is kept between that edge and the spine.
            // Example: with page.left at -400 and the finger at 200, the fold is at -100; with the
            // finger at -400 the fold reaches the edge and the sheet lies flat.
            float fold = Math.max(page.left, Math.min(0f, (x + page.left) / 2));
            if (fold <= page.left) {
                mesh.reset();
            } else {
                mesh.curl(new PointF(fold, 0), new PointF(-1, 0), 0, 0);
            }
        }
    }

    private void turnOver(ShellFlipMesh mesh) {
        if (mProductCategory == 2) {
            mesh.curl(null, null, 0, 180);
        } else {
            // A fold at x = 0 with direction (-1, 0) selects the whole page, which lies from
            // page.left to 0, and mirrors it to the right of the spine.
            mesh.curl(new PointF(0, 0), new PointF(-1, 0), 0, 0);
        }
    }

    private void updatePages() {
        showSheets(mCurrentIndex - 1, mCurrentIndex, -1);
    }

    /**
     * Shows sheet turned over, sheet flat and the sheet being turned on top; -1 or a sheet past the
     * end shows nothing there. Sheets not yet held are asked of the provider.
     */
    private void showSheets(int turned, int flat, int turning) {
        // Does nothing until a provider and a size exist, since bitmaps are drawn at the page
        // size.
        if (mPageProvider == null || mViewWidth == 0 || mViewHeight == 0) {
            return;
        }
        int count = mPageProvider.getPageCount();
        int[] sheets = new int[] { turned, flat, turning };
        for (int k = 0; k < sheets.length; k++) {
            // Out-of-range sheets become -1 and are skipped. At index 0 there is no turned sheet,
            // and at an index equal to the count the flat slot stays empty.
            if (sheets[k] < 0 || sheets[k] >= count) {
                sheets[k] = -1;
            }
        }
        // free the meshes whose sheets are not shown
        for (int i = 0; i < mMeshes.length; i++) {
            boolean needed = false;
            for (int sheet : sheets) {
                // A mesh is kept only if its sheet is among those shown, which frees the rest for
                // the new sheets.
                needed |= sheet >= 0 && mMeshSheets[i] == sheet;
            }
            if (!needed) {
                mMeshSheets[i] = -1;
            }
        }
        RectF page = mRenderer.getPageRect();
        int width = Math.round(page.width());
        int height = Math.round(page.top - page.bottom);
        CurlMesh[] drawOrder = new CurlMesh[3];
        int n = 0;
        for (int sheet : sheets) {
            if (sheet < 0) {
                continue;
            }
            ShellFlipMesh mesh = meshOf(sheet);
            if (mesh == null) {
                for (int i = 0; i < mMeshes.length; i++) {
                    if (mMeshSheets[i] == -1) {
                        mesh = mMeshes[i];
                        mMeshSheets[i] = sheet;
                        break;
                    }
                }
                // A sheet new to the meshes has its bitmaps drawn now at the page size; a sheet
                // already held keeps the ones it has.
                mPageProvider.updatePage(mesh.getTexturePage(), width, height, sheet);
            }
            // Sheets come in the order turned, flat, turning, so the dragged sheet is drawn last
            // and lies on top.
            drawOrder[n++] = mesh;
        }
        CurlMesh[] order = new CurlMesh[n];
        System.arraycopy(drawOrder, 0, order, 0, n);
        mRenderer.setDrawOrder(order);
        placeMeshes();
    }

    private void placeMeshes() {
        RectF page = mRenderer.getPageRect();
        for (int i = 0; i < mMeshes.length; i++) {
            mMeshes[i].setRect(page);
            // The dragged sheet keeps the fold the touch gave it; every other held sheet is laid
            // by its place relative to the current index.
            if (mMeshSheets[i] < 0 || mMeshSheets[i] == mTurningSheet) {
                continue;
            }
            // Sheets before the current index lie turned over past the axis, and the rest lie
            // flat.
            if (mMeshSheets[i] < mCurrentIndex) {
                turnOver(mMeshes[i]);
            } else {
                mMeshes[i].reset();
            }
        }
        requestRender();
    }

    /**
     * Linear search over the four meshes; returns null when no mesh holds the sheet.
     */
    private ShellFlipMesh meshOf(int sheet) {
        for (int i = 0; i < mMeshes.length; i++) {
            if (mMeshSheets[i] == sheet) {
                return mMeshes[i];
            }
        }
        return null;
    }
}

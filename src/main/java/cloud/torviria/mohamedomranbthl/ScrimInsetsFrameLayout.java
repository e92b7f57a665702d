/*
 * Frame layout that paints a drawable over the system-window insets around its edges.
 * fitSystemWindows records the insets and enables drawing when an insetForeground drawable is set;
 * draw then paints the children first and lays that drawable over the top, bottom, left and right
 * inset strips. The drawable gets this view as its callback only while attached.
 */
package cloud.torviria.mohamedomranbthl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable statusBarBackground;
    private InsetsCallback insetsCallback;
    private Rect lastInsets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Only insetForeground is read. The drawable is null when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == a) {
            return;
        }
        statusBarBackground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until insets arrive, when fitSystemWindows turns it on if a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        // Before the first fitSystemWindows call, or with no drawable, only the children are
        // drawn.
        if (null == lastInsets || null == statusBarBackground) {
            return;
        }

        final int sc = canvas.save();
        // Offsets the scroll position so the strips stay at the view's visible edges when it is
        // scrolled.
        canvas.translate(getScrollX(), getScrollY());

        // Top.
        scrimBounds.set(0, 0, width, lastInsets.top);
        statusBarBackground.setBounds(scrimBounds);
        statusBarBackground.draw(canvas);

        // Bottom.
        scrimBounds.set(0, height - lastInsets.bottom, width, height);
        statusBarBackground.setBounds(scrimBounds);
        statusBarBackground.draw(canvas);

        // Left.
        scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
        statusBarBackground.setBounds(scrimBounds);
        statusBarBackground.draw(canvas);

        // Right.
        scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
        statusBarBackground.setBounds(scrimBounds);
        statusBarBackground.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the passed Rect do not alter the recorded insets. super is
        // not called, so no padding is applied and children extend under the strips; returning
        // true consumes the insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != statusBarBackground) {
            // Lets the drawable ask this view to redraw, for example while animating; detaching
            // clears it again.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != statusBarBackground) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {}
}

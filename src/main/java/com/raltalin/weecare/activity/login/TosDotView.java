/*
 * Draws a round consent marker whose look follows a three-valued state. init runs from every
 * constructor: it sets the state to UNDEFINED and prepares a grey outline paint, a background
 * fill, and two icons tinted with the primary and danger colours. setAcceptanceState stores a new
 * state and asks for a redraw. onDraw then paints a ring from two stacked circles and, for AGREED
 * or DISAGREED, lays the matching icon over it.
 */
package com.raltalin.weecare.activity.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.raltalin.weecare.R;

public class TosDotView extends View {

    private Paint outlinePaint;
    private Paint backgroundPaint;

    private Drawable agreeDrawable;
    private Drawable notAgreeDrawable;

    private AcceptanceState acceptanceState;

    /**
     * Kept because init resolves colours through it, and init runs during construction.
     */
    private final Context context;

    public TosDotView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TosDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public TosDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * 그릴 때 유요한 것들을 초기화합니다.
     */
    private void init() {
        acceptanceState = AcceptanceState.UNDEFINED;

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(ContextCompat.getColor(context, R.color.colorGrey));
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorWindowBackground));

        agreeDrawable = getResources().getDrawable(R.drawable.ic_check, null);
        // SRC_ATOP tints only the icon's opaque pixels, so the icon keeps its shape in the new
        // colour.
        agreeDrawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        notAgreeDrawable = getResources().getDrawable(R.drawable.ic_cancel, null);
        notAgreeDrawable.setColorFilter(ContextCompat.getColor(context, R.color.colorDanger), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * 동의 상태를 설정하고 다시 그립니다.
     *
     * @param acceptanceState 동의 상태
     * @see TosDotView#invalidate()
     */
    public void setAcceptanceState(AcceptanceState acceptanceState) {
        this.acceptanceState = acceptanceState;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        // The circle is sized from the width alone: a view 48 px wide gives radius 24 and centre
        // (24, 24).
        int radius = width / 2;
        int height = getHeight();

        switch (acceptanceState) {
            case UNDEFINED:
                // The outline circle is drawn first and the background circle at 80% radius on
                // top, which leaves a ring; radius 24 gives an inner radius of 19.2 and a ring
                // about 4.8 px wide.
                canvas.drawCircle(radius, radius, radius, outlinePaint);
                canvas.drawCircle(radius, radius, radius * .8f, backgroundPaint);
                break;

            case AGREED:
                canvas.drawCircle(radius, radius, radius, outlinePaint);
                canvas.drawCircle(radius, radius, radius * .8f, backgroundPaint);
                // The icon box is a 2×radius square anchored at the bottom-left; width 48 and
                // height 60 give (0, 12)-(48, 60), so it lines up with the circle only when height
                // equals width.
                agreeDrawable.setBounds(0, height - (radius * 2), radius * 2, height);
                agreeDrawable.draw(canvas);
                break;

            case DISAGREED:
                canvas.drawCircle(radius, radius, radius, outlinePaint);
                canvas.drawCircle(radius, radius, radius * .8f, backgroundPaint);
                notAgreeDrawable.setBounds(0, height - (radius * 2), radius * 2, height);
                notAgreeDrawable.draw(canvas);
                break;
        }

    }

    public enum AcceptanceState {
        UNDEFINED,
        AGREED,
        DISAGREED
    }
}

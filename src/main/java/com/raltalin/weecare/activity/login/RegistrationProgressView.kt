package com.raltalin.weecare.activity.login

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.commons.components.Fonts

/**
 * Size of one density-independent pixel in pixels, set when the view is initialised.
 */
private var ONE_DIP = 0F

/**
 * View showing the four steps of the registration process.
 * Each step has a label underneath it.
 */
class RegistrationProgressView: View {
    constructor(context: Context?): super(context) {
        init()
    }

    constructor(context: Context?, attributeSet: AttributeSet?): super(context, attributeSet) {
        init()
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int): super(context, attributeSet, defStyleAttr) {
        init()
    }

    private val backgroundPaintDone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaintUndone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaintDone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaintUndone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val centers = ArrayList<Int>()
    private val texts = ArrayList<String>()
    private var registrationStep = 0
    private var circleRadius = 0
    private lateinit var checkDrawable: Drawable
    private lateinit var text1: String
    private lateinit var text2: String
    private lateinit var text3: String
    private lateinit var text4: String
    private lateinit var textLayout: StaticLayout

    /**
     * Initialisation method.
     * Prepares all the attributes with their default values.
     */
    private fun init() {
        // Top-level, so every instance shares and overwrites it. Kept fractional: a density of
        // 2.75 gives 2.75, so the 5-dip lines are 13.75 px wide.
        ONE_DIP = WEUtils.getPixelsFromDIP(1F)
        circleRadius = resources.getDimension(R.dimen.progress_view_circle_radius).toInt()
        backgroundPaintDone.color = ContextCompat.getColor(context, R.color.colorPrimary)
        backgroundPaintUndone.color = ContextCompat.getColor(context, R.color.colorGrey)
        linePaintDone.color = ContextCompat.getColor(context, R.color.colorPrimary)
        linePaintUndone.color = ContextCompat.getColor(context, R.color.colorGrey)
        whitePaint.color = ContextCompat.getColor(context, R.color.colorWhite)
        textPaint.color = ContextCompat.getColor(context, R.color.colorText)
        linePaintDone.strokeWidth = ONE_DIP * 5F
        linePaintUndone.strokeWidth = ONE_DIP * 5F
        textPaint.textSize = resources.getDimension(R.dimen.text_size_small)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Fonts.regularFont
        text1 = resources.getString(R.string.registration_progress_1)
        text2 = resources.getString(R.string.registration_progress_2)
        text3 = resources.getString(R.string.generic_password)
        text4 = resources.getString(R.string.registration_progress_3)
        texts.add(text1)
        texts.add(text2)
        texts.add(text3)
        texts.add(text4)
        // Tinted white so the check stands out on a filled circle.
        checkDrawable = resources.getDrawable(R.drawable.ic_check, null)
        checkDrawable
            .setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * On draw method, draws dots and text on the canvas.
     *
     * @param canvas to be drawn.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Centres are worked out on the first draw after each change of size (onSizeChanged
        // clears them).
        if (centers.isEmpty()) {
            // Span between the first and last dot. Example: width 1000, usable-width dimension 200
            // gives a span of 800 and centres at 100, 366, 633 and 900.
            val span = width - resources.getDimension(R.dimen.progress_view_usable_width)
            for (i in 0..3) {
                centers.add(((width - span) / 2F).toInt() + (span / 3F * i).toInt())
            }
        }
        drawDots(canvas)
        drawText(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centers.clear()
    }

    /**
     * Draws the dots.
     *
     * @param canvas to draw the dots on.
     */
    private fun drawDots(canvas: Canvas?) {
        // Dot centre is one radius above the bottom edge, so circles touch the bottom of the view.
        val centerY = (height - circleRadius).toFloat()
        for (i in centers.indices) {
            val center = centers[i]
            // The current step and all earlier ones are filled. A connecting line counts as done
            // only once the step it starts from is passed.
            val backgroundPaint = if (i <= registrationStep) backgroundPaintDone else backgroundPaintUndone
            val linePaint = if (i < registrationStep) linePaintDone else linePaintUndone
            if (i < centers.size - 1) {
                // Drawn before the circle so each circle covers the line ends.
                canvas?.drawLine(center.toFloat(), centerY, centers[i + 1].toFloat(), centerY, linePaint)
            }
            canvas?.drawCircle(center.toFloat(), centerY, circleRadius.toFloat(), backgroundPaint)
            if (i < registrationStep) {
                // The check is inset by a quarter of the radius on each side: a radius of 20 gives
                // a 30 px square.
                val gap = (circleRadius * 0.25F).toInt()
                checkDrawable.setBounds(center - circleRadius + gap, height - circleRadius * 2 + gap, center + circleRadius - gap, (centerY + circleRadius).toInt() - gap)
                checkDrawable.draw(canvas!!)
            }
        }
    }

    /**
     * Draws the text under the dots.
     *
     * @param canvas to draw the text on.
     */
    private fun drawText(canvas: Canvas?) {
        for (i in centers.indices) {
            val center = centers[i]
            // Needs at least as many texts as centres (four), including after setTexts.
            val text = texts[i]
            val maxTextWidth = resources.getDimension(R.dimen.progress_view_max_text_width).toInt()
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxTextWidth).build()
            canvas?.save()
            // Labels start 15 dip from the top of the view, while the dots sit at the bottom.
            canvas?.translate(center.toFloat(), ONE_DIP * 15F)
            textLayout.draw(canvas)
            canvas?.restore()
        }
    }

    /**
     * Sets a new list of texts.
     *
     * @param list a list of strings that represent new texts.
     */
    fun setTexts(list: List<String>) {
        texts.clear()
        texts.addAll(list)
        invalidate()
    }

    /**
     * Moves the progress bar forward to the next step in the registration.
     */
    fun goForward() {
        // registrationStep counts completed steps. Dots with a lower index show a check.
        registrationStep += 1
        invalidate()
    }

    /**
     * Moves the progress bar back to the previous step in the registration.
     */
    fun goBack() {
        registrationStep -= 1
        invalidate()
    }

}

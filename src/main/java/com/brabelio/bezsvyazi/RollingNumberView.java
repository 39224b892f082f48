/*
 * Draws a string character by character, and when the text changes it slides each changed
 * character upward while its replacement comes into place. setTextAnimated moves currentText into
 * previousText and fills digitProgress with one value per character, where 0 means just started
 * and 1 means settled. A ValueAnimator, whose update listener receives this view and the character
 * count, runs the roll. onDraw reads the progress to place old and new glyphs inside a clipped
 * band. Digits are measured at the width of the widest digit so changing numbers keep their
 * positions, and onMeasure and onDraw share that width.
 */
package com.brabelio.bezsvyazi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.MathOps;
import unnamed.RollUpdateListener;
import unnamed.UiUtils;

/** Text view that rolls changed characters vertically into place. */
public final class RollingNumberView extends View {
    public final Paint textPaint;
    public String currentText = "";
    public String previousText = "";
    /**
     * One entry per character of currentText; onDraw treats an index past the end as 1 (settled).
     */
    public float[] digitProgress = new float[0];
    public ValueAnimator rollAnimator;
    public ValueAnimator resetAnimator;
    /**
     * When set, the next setTextAnimated cancels resetAnimator and snaps every character to rest
     * before it handles the new text.
     */
    public boolean resetPending;

    public RollingNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font;
        try {
            // If the font fails to load, the typeface stays null and the paint uses the default
            // typeface.
            font = ResourcesCompat.getFont(context, R.font.unbounded);
        } catch (Exception ignored) {
            font = null;
        }
        textPaint.setTypeface(font);
        // 58 sp is the default size; an XML textSize below replaces it.
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 58f, getResources().getDisplayMetrics()));
        textPaint.setLetterSpacing(-0.03f);

        if (attrs != null) {
            // Indices follow this array, with 0 for textSize and 1 for textColor; a missing colour
            // falls back to the fixed ARGB constant.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.textSize, android.R.attr.textColor});
            if (a.hasValue(0)) {
                textPaint.setTextSize(a.getDimension(0, textPaint.getTextSize()));
            }
            textPaint.setColor(a.getColor(1, 0xFFF4F1EA));
            a.recycle();
        }
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSizeSp(float sp) {
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        // Layout is requested because the measured width and height both come from the text size.
        requestLayout();
        invalidate();
    }

    public void setTextAnimated(String newText, boolean rollDigits) {
        if (resetPending) {
            resetPending = false;
            if (resetAnimator != null) resetAnimator.cancel();
            resetAnimator = null;
            digitProgress = new float[currentText.length()];
            for (int i = 0; i < digitProgress.length; i++) digitProgress[i] = 1.0f;
            invalidate();
        }

        // Returns early only when the text is unchanged and nothing is moving. The same text sent
        // mid-roll continues below, but because old and new characters then match, everything is
        // drawn settled.
        if (newText.equals(currentText) && allDigitsAtRest()) {
            return;
        }

        previousText = currentText;
        currentText = newText;

        if (rollAnimator != null) rollAnimator.cancel();

        // A roll runs only when requested, after layout, and when there was previous text; the
        // first text set always appears without motion.
        if (rollDigits && isLaidOut() && previousText.length() != 0) {
            int len = newText.length();
            digitProgress = new float[len];
            for (int i = 0; i < len; i++) {
                digitProgress[i] = 0.0f;
            }

            int totalDigits = newText.length();
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            // The duration grows with length, so "1234" takes 520 + 4 × 70 = 800 ms.
            anim.setDuration(520L + totalDigits * 70L);
            anim.setInterpolator(UiUtils.motionInterpolator);
            anim.addUpdateListener(
                    new RollUpdateListener(totalDigits, this));
            anim.start();
            rollAnimator = anim;
            // Layout is requested because the width follows the new character count.
            requestLayout();
        } else {
            int len = newText.length();
            digitProgress = new float[len];
            for (int i = 0; i < len; i++) {
                digitProgress[i] = 1.0f;
            }
            requestLayout();
            invalidate();
        }
    }

    public String getText() {
        return currentText;
    }

    /** Width of a character; digits all take the width of the widest digit. */
    public float measureChar(char c) {
        // Measures "0" through "9" and keeps the widest, so a narrow "1" takes the same slot width
        // as the widest digit. Other characters use their own width.
        if (Character.isDigit(c)) {
            IntIterator iter = new IntRange(0, 9).iterator();
            if (!iter.hasNext()) throw new NoSuchElementException();
            int next = iter.nextInt();
            float maxW = textPaint.measureText(String.valueOf(next));
            while (iter.hasNext()) {
                int dig = iter.nextInt();
                float w = textPaint.measureText(String.valueOf(dig));
                maxW = Math.max(maxW, w);
            }
            return maxW;
        }
        return textPaint.measureText(String.valueOf(c));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Height is the font's ascent-to-descent span, independent of which characters are shown.
        float textHeight = fm.descent - fm.ascent;

        double totalWidth = 0.0;
        for (int i = 0; i < currentText.length(); i++) {
            totalWidth += measureChar(currentText.charAt(i));
        }

        float scaleW = (float) totalWidth + getPaddingLeft() + getPaddingRight();
        float scaleH = textHeight + getPaddingTop() + getPaddingBottom();

        // Width is at least 1 px, so an empty string still measures non-zero, and resolveSize then
        // applies the parent's constraints.
        int w = (int) Math.max(scaleW, 1.0f);
        int h = (int) scaleH;
        setMeasuredDimension(
                resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float renderHeight = fm.descent - fm.ascent;
        // Ascent is negative, so subtracting it puts the top of the tallest glyph at the top
        // padding.
        float baseline = (float) getPaddingTop() - fm.ascent;
        float x = (float) getPaddingLeft();

        canvas.save();
        // Clipping to the text band hides the parts of glyphs that slide above or below it during
        // a roll.
        canvas.clipRect(0.0f, (float) getPaddingTop(),
                (float) getWidth(),
                (float) getPaddingTop() + renderHeight);

        for (int i = 0; i < currentText.length(); i++) {
            char c = currentText.charAt(i);
            float charW = measureChar(c);

            float p = i >= 0 && i < digitProgress.length ? digitProgress[i] : 1.0f;
            // The previous character is taken at the same index, or null when the old text was
            // shorter, so newly added trailing characters appear without rolling.
            Character prevCharObj = i >= 0 && i < previousText.length()
                    ? previousText.charAt(i) : null;

            // A glyph narrower than its slot is centred in it.
            float centeredX = x + (charW - textPaint.measureText(String.valueOf(c))) / 2.0f;

            // Only a character that is still in progress and differs from the old one at its index
            // is drawn twice.
            boolean shouldAnimate = !(p >= 1.0f) && prevCharObj != null && prevCharObj != c;

            if (!shouldAnimate) {
                canvas.drawText(String.valueOf(c), centeredX, baseline, textPaint);
            } else {
                float prevCenteredX = x + (charW - textPaint.measureText(prevCharObj.toString())) / 2.0f;
                // The old glyph rises by renderHeight × p, so at p = 0.5 with an 80 px band it
                // sits 40 px above the baseline. The new glyph's baseline comes from
                // MathOps.scaledOffset with the same progress.
                canvas.drawText(prevCharObj.toString(), prevCenteredX, baseline - renderHeight * p, textPaint);
                canvas.drawText(String.valueOf(c), centeredX, MathOps.scaledOffset(1.0f, p, renderHeight, baseline), textPaint);
            }
            x += charW;
        }
        canvas.restore();
    }

    @Override
    public void onDetachedFromWindow() {
        // A roll jumps to its end, so the characters are settled when the view is shown again.
        if (rollAnimator != null) rollAnimator.end();
        if (resetAnimator != null) resetAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * An empty progress array counts as at rest.
     */
    private boolean allDigitsAtRest() {
        for (float p : digitProgress) {
            if (!(p >= 1.0f)) return false;
        }
        return true;
    }
}

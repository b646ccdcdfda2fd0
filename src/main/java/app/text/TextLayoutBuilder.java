/*
 * Builds a StaticLayout from public fields that callers set between construction and build().
 * build() clamps width and end, pre-ellipsizes single-line text, then takes one of two paths:
 * StaticLayout.Builder from API 23, or a hidden constructor found by reflection and cached in
 * static fields shared by every instance. build() writes back into the text, end and alignment
 * fields, so those changes carry into any later build on the same instance.
 */
package app.text;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

/**
 * Builds a {@link StaticLayout}. On API 23 and later it uses {@link StaticLayout.Builder}.
 * Earlier versions use the hidden {@link StaticLayout} constructor, which is looked up by
 * reflection once.
 * <p></p>
 * Builder is NOT thread-safe.
 */
public final class TextLayoutBuilder {
    public CharSequence text;
    public final TextPaint paint;
    public final int width;
    public Layout.Alignment alignment;
    public TextUtils.TruncateAt ellipsize;
    public int end, maxLines;
    public float spacingAdd, spacingMult;
    public int hyphenationFrequency;
    public boolean includePad, rtl;
    /**
     * Read only on the API 23+ path, and passed to the builder only when maxLines is above 1.
     */
    public static final int defaultHyphenationFrequency = Build.VERSION.SDK_INT >= 23? 1 : 0;
    public TextLayoutBuilder(CharSequence text, TextPaint paint, int width) {
        this.text = text;
        this.paint = paint;
        this.width = width;
        // end defaults to the full length, so the text passed here must be non-null even though
        // build() tolerates a null text field set later.
        end = text.length();
        alignment = Layout.Alignment.ALIGN_NORMAL;
        // MAX_VALUE means no line limit; only a value of exactly 1 triggers the ellipsize pre-pass
        // in build().
        maxLines = Integer.MAX_VALUE;
        spacingAdd = 0.0f;
        spacingMult = 1.0f;
        hyphenationFrequency = defaultHyphenationFrequency;
        includePad = true;
        ellipsize = null;
    }

    /**
     * Static cache shared by all builders; reflectionReady becomes true only after the lookup
     * succeeds, so a failed lookup is retried on the next build.
     */
    public static boolean reflectionReady;
    public static Constructor layoutConstructor;
    public static TextDirectionHeuristic textDirection;

    /**
     * Builds the layout. Reflection failures are wrapped in a {@link LayoutException}.
     */
    public final StaticLayout build() throws LayoutException  {
        final TextPaint paint = this.paint;
        if (text == null)
            text = "";
        final int width = Math.max(0, this.width);
        CharSequence text = this.text;
        // The ellipsized copy is local; the text field keeps the full string.
        if (maxLines == 1)
            text = TextUtils.ellipsize(text, paint, width, ellipsize);
        // Clamps end to the possibly shorter ellipsized text and stores it. Example: an 11-char
        // text shortened to 6 chars makes end 6, and that field stays 6 for later builds.
        final int end = this.end = Math.min(text.length(), this.end);
        if (Build.VERSION.SDK_INT >= 23) {
            // The flip is stored in the alignment field, so it persists on this instance.
            if (rtl && maxLines == 1)
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            final TextDirectionHeuristic textDir = rtl? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            final StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, end, paint, width);
            builder.setAlignment(alignment);
            builder.setIncludePad(includePad);
            builder.setTextDirection(textDir);
            if (ellipsize != null)
                builder.setEllipsize(ellipsize);
            builder.setMaxLines(maxLines);
            final float spacingAdd = this.spacingAdd, spacingMult = this.spacingMult;
            // Skipped at the defaults 0 and 1, so the builder keeps its own line spacing.
            if (spacingAdd != 0.0f || spacingMult != 1.0f)
                builder.setLineSpacing(spacingAdd, spacingMult);
            if (maxLines > 1)
                builder.setHyphenationFrequency(hyphenationFrequency);
            return builder.build();
        }
        if (!reflectionReady) {
            try {
                // This branch runs only below API 23, so the condition yields LTR each time.
                textDirection = rtl && Build.VERSION.SDK_INT >= 23? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
                layoutConstructor = StaticLayout.class.getDeclaredConstructor(
                        CharSequence.class, int.class, int.class, TextPaint.class, int.class,
                        Layout.Alignment.class, TextDirectionHeuristic.class, Float.TYPE, Float.TYPE,
                        Boolean.TYPE, TextUtils.TruncateAt.class, int.class, int.class);
                layoutConstructor.setAccessible(true);
                reflectionReady = true;
            }
            catch (Exception ex) {
                throw new LayoutException(ex);
            }
        }
        try {
            // This path passes fixed spacing (1.0, 0.0) and a null ellipsize, so spacingAdd,
            // spacingMult and ellipsize matter here only through the single-line pre-ellipsis;
            // width is also passed as the ellipsize width.
            return (StaticLayout)layoutConstructor.newInstance(
                    text, 0, end, paint, width, alignment, textDirection, 1.0f, 0.0f,
                    includePad, null, width, maxLines);
        }
        catch (Exception ex) {
            // Also catches exceptions thrown inside the constructor, which reflection wraps.
            throw new LayoutException(ex);
        }
    }
}

/*
 * Draws one of a fixed set of line icons, chosen by a string key, on a 24-by-24 unit grid that is
 * scaled to the smaller side of the view and centered. Callers create it with a key and a color
 * and may later change either through the setters, which request a redraw. onDraw prepares the one
 * shared Paint as a rounded stroke, and the switch then calls small shape helpers that all draw
 * with that Paint; a few cases change it to fill first. A key that matches no case draws a plain
 * circle.
 */
package it.vela.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class CinemaIcon extends View {
    /**
     * Shared by every helper. onDraw resets color, stroke width, caps and style on each pass
     * because some cases leave it in FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Matched against the case labels in onDraw; an unmatched key falls through to the default
     * circle.
     */
    private String glyph;
    private int color;

    CinemaIcon(Context context, String glyph, int color) {
        super(context);
        this.glyph = glyph;
        this.color = color;
        // The icon has no text of its own, so accessibility services skip this view and the glyph
        // is not announced.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setGlyph(String glyph) {
        this.glyph = glyph;
        // Without invalidate the view keeps showing the old glyph until something else makes it
        // redraw.
        invalidate();
    }

    void setIconColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side keeps the square icon inside the view. For example, a 48 by 32 view
        // gives size 32, a shift of 8 px right and 0 down, and a scale of 32/24 ≈ 1.33.
        float size = Math.min(getWidth(), getHeight());
        // Paired with the restore at the end of onDraw, so the translate and scale do not carry
        // over to later drawing on the canvas.
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // Every coordinate in the cases below is in 0..24 units, so the 1.8 stroke width becomes
        // 1.8 × scale pixels on screen.
        float scale = size / 24f;
        canvas.scale(scale, scale);
        paint.setColor(color);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke is the starting style on every pass; it has to be set here because the fill cases
        // change it on the shared Paint.
        paint.setStyle(Paint.Style.STROKE);
        switch (glyph) {
            case "search":
                circle(canvas, 10.5f, 10.5f, 6.5f);
                line(canvas, 15.5f, 15.5f, 21f, 21f);
                break;
            case "series":
                round(canvas, 4f, 3f, 20f, 21f, 2f);
                line(canvas, 8f, 8f, 16f, 8f);
                line(canvas, 8f, 12f, 16f, 12f);
                line(canvas, 8f, 16f, 14f, 16f);
                break;
            case "diagnostics":
                line(canvas, 4f, 19f, 4f, 14f);
                line(canvas, 9f, 19f, 9f, 9f);
                line(canvas, 14f, 19f, 14f, 12f);
                line(canvas, 19f, 19f, 19f, 5f);
                line(canvas, 3f, 19f, 21f, 19f);
                break;
            case "cast":
                round(canvas, 4f, 4f, 20f, 18f, 2f);
                // Two quarter arcs centered on the bottom-left corner sweep clockwise from
                // straight up (-90°) to the right. Together with the small dot they form the cast
                // waves.
                arc(canvas, 4f, 20f, 4f, -90f, 90f);
                arc(canvas, 4f, 20f, 8f, -90f, 90f);
                circle(canvas, 4f, 20f, 0.8f);
                break;
            case "audio":
                path(canvas, "M4 9 L8 9 L13 5 L13 19 L8 15 L4 15 Z");
                // This arc spans -55° to +55° around the speaker's front edge and draws the sound
                // wave.
                arc(canvas, 13f, 12f, 5f, -55f, 110f);
                break;
            case "format":
                round(canvas, 3f, 5f, 21f, 19f, 2f);
                line(canvas, 7f, 15f, 17f, 9f);
                break;
            case "lists":
                line(canvas, 9f, 6f, 21f, 6f);
                line(canvas, 9f, 12f, 21f, 12f);
                line(canvas, 9f, 18f, 21f, 18f);
                circle(canvas, 4f, 6f, 0.7f);
                circle(canvas, 4f, 12f, 0.7f);
                circle(canvas, 4f, 18f, 0.7f);
                break;
            case "options":
                line(canvas, 4f, 6f, 20f, 6f);
                line(canvas, 4f, 12f, 20f, 12f);
                line(canvas, 4f, 18f, 20f, 18f);
                circle(canvas, 9f, 6f, 2f);
                circle(canvas, 16f, 12f, 2f);
                circle(canvas, 11f, 18f, 2f);
                break;
            case "home":
                path(canvas, "M3 11 L12 3 L21 11 L21 21 L3 21 Z");
                path(canvas, "M9 21 L9 14 L15 14 L15 21");
                break;
            case "categories":
                round(canvas, 3f, 3f, 9f, 9f, 1.2f);
                round(canvas, 15f, 3f, 21f, 9f, 1.2f);
                round(canvas, 3f, 15f, 9f, 21f, 1.2f);
                round(canvas, 15f, 15f, 21f, 21f, 1.2f);
                break;
            case "live":
                round(canvas, 3f, 5f, 21f, 19f, 2f);
                line(canvas, 8f, 22f, 16f, 22f);
                line(canvas, 12f, 19f, 12f, 22f);
                circle(canvas, 12f, 12f, 3f);
                break;
            case "play":
                // Filled cases switch to FILL before drawing, and the next onDraw sets STROKE
                // again.
                paint.setStyle(Paint.Style.FILL);
                path(canvas, "M7 4 L20 12 L7 20 Z");
                break;
            case "pause":
                paint.setStyle(Paint.Style.FILL);
                round(canvas, 6f, 4f, 10f, 20f, 1f);
                round(canvas, 14f, 4f, 18f, 20f, 1f);
                break;
            case "back10":
                // The arc draws 300° of the circle and leaves a 60° gap for the arrowhead path
                // drawn next.
                arc(canvas, 12f, 12f, 8f, -50f, 300f);
                path(canvas, "M4 5 L4 11 L10 10");
                // number switches to fill for the label and back to stroke once it is drawn.
                number(canvas, "10");
                break;
            case "forward10":
                arc(canvas, 12f, 12f, 8f, -130f, 300f);
                path(canvas, "M20 5 L20 11 L14 10");
                number(canvas, "10");
                break;
            case "retry":
                arc(canvas, 12f, 12f, 8f, -80f, 300f);
                path(canvas, "M17 3 L20 7 L15 8");
                break;
            case "mini":
                round(canvas, 3f, 4f, 21f, 20f, 2f);
                round(canvas, 12f, 12f, 20f, 19f, 1f);
                break;
            case "close":
                line(canvas, 5f, 5f, 19f, 19f);
                line(canvas, 19f, 5f, 5f, 19f);
                break;
            case "star":
                // The ten vertices alternate between outer points and inner corners. starFilled
                // draws the same path with FILL.
                path(canvas, "M12 2 L15 8.4 L22 9.3 L17 14.2 L18.2 21 L12 17.7 L5.8 21 L7 14.2 L2 9.3 L9 8.4 Z");
                break;
            case "starFilled":
                paint.setStyle(Paint.Style.FILL);
                path(canvas, "M12 2 L15 8.4 L22 9.3 L17 14.2 L18.2 21 L12 17.7 L5.8 21 L7 14.2 L2 9.3 L9 8.4 Z");
                break;
            case "film":
                round(canvas, 3f, 7f, 21f, 21f, 2f);
                line(canvas, 3f, 11f, 21f, 11f);
                line(canvas, 7f, 7f, 10f, 11f);
                line(canvas, 14f, 7f, 17f, 11f);
                line(canvas, 3f, 7f, 21f, 7f);
                break;
            case "fullscreen":
                line(canvas, 4f, 10f, 4f, 4f);
                line(canvas, 4f, 4f, 10f, 4f);
                line(canvas, 14f, 4f, 20f, 4f);
                line(canvas, 20f, 4f, 20f, 10f);
                line(canvas, 20f, 14f, 20f, 20f);
                line(canvas, 20f, 20f, 14f, 20f);
                line(canvas, 10f, 20f, 4f, 20f);
                line(canvas, 4f, 20f, 4f, 14f);
                break;
            case "minimize":
                // A single path with four M commands draws four separate corner brackets that are
                // not joined to each other.
                path(canvas, "M9 4 L9 9 L4 9 M15 4 L15 9 L20 9 M20 15 L15 15 L15 20 M4 15 L9 15 L9 20");
                break;
            default:
                circle(canvas, 12f, 12f, 7f);
        }
        canvas.restore();
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void round(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    private void circle(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, paint);
    }

    // Minimal SVG-like path parser: supports M, L and Z commands with absolute coordinates.
    private void path(Canvas canvas, String data) {
        Path path = new Path();
        // Padding each command letter with spaces lets one whitespace split give clean tokens. For
        // example, "M7 4 L20 12 Z" becomes [M, 7, 4, L, 20, 12, Z].
        String[] parts = data.replace("M", " M ").replace("L", " L ").replace("Z", " Z ").trim().split("\\s+");
        // The index moves forward inside the body: M and L each consume the two numbers after the
        // letter, Z consumes none, and any other token is skipped.
        for (int i = 0; i < parts.length;) {
            String command = parts[i++];
            if ("M".equals(command)) {
                path.moveTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]));
            } else if ("L".equals(command)) {
                path.lineTo(Float.parseFloat(parts[i++]), Float.parseFloat(parts[i++]));
            } else if ("Z".equals(command)) {
                path.close();
            }
        }
        canvas.drawPath(path, paint);
    }

    private void arc(Canvas canvas, float cx, float cy, float radius, float start, float sweep) {
        // Turns a center and radius into the bounding box that drawArc expects. Passing false for
        // useCenter draws only the curve, not a pie wedge.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, start, sweep, false, paint);
    }

    private void number(Canvas canvas, String value) {
        // Text needs FILL to render as solid glyphs. At 6.5 units and centered, the label sits at
        // x = 12 inside the arc with its baseline at 14.4. Size, alignment and typeface stay set
        // on the Paint afterwards.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(6.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(value, 12f, 14.4f, paint);
        paint.setStyle(Paint.Style.STROKE);
    }
}

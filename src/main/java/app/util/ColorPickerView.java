/*
 * Draws a square colour picker: a hue and saturation disc in the middle, a left half-ring filled
 * with the current colour, and a right half-ring for picking value. That ring shades from black at
 * the top to the full-brightness colour at the bottom. Drawing and touch handling read and write
 * one HSV array, which starts as white; touches change it and request a redraw, and getColor
 * converts it back to an opaque colour. onSizeChanged must run before the first draw, because it
 * derives every radius from the width and builds the wheel bitmap, rotation matrix and both ring
 * paths that onDraw uses.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private final int borderStrokeWidth;
    private int borderWidth;
    private int circleRadius;
    private Paint colorPaint;
    private Paint borderPaint;
    private Paint indicatorPaint;
    private Paint trianglePaint;
    private Path trianglePath;
    private int markerSize;
    private Paint wheelPaint;
    private final int shadowOffset;
    private Bitmap wheelBitmap;
    private Paint saturationPaint;
    /**
     * Hue in degrees, saturation and value in 0..1, shared by drawing, touch handling, getColor,
     * setColor and saved state.
     */
    private float[] hsvColor;
    private final int touchPadding;
    private Path hueRingPath;
    private Path saturationPath;
    private int outerRadius;
    private RectF outerRect;
    private int innerRadius;
    private RectF innerRect;
    private int ringWidth;
    private Matrix rotationMatrix;

    private RectF handleRect;
    private int outerMargin;
    private final int indicatorStrokeWidth;

    public ColorPickerView(Context context) {
        super(context);
        this.borderStrokeWidth = 2;
        this.indicatorStrokeWidth = 5;
        this.touchPadding = 10;
        this.shadowOffset = 4;
        this.hsvColor = new float[]{0.0f, 0.0f, 1.0f};
        initPaints();
    }

    /**
     * Sweeps thirteen hues clockwise around the centre, starting with hue 180 at the right edge.
     * The last stop repeats the first so the seam matches. A radial gradient that starts white at
     * the centre is layered on top, and onTouchEvent inverts this angle and radius layout.
     */
    private Bitmap createWheelBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] colors = new int[13];
        float[] hsv = {0.0f, 1.0f, 1.0f};
        for (int i = 0; i < 13; i++) {
            // Stop i gets hue (i*30+180) mod 360: i=0 gives 180 at the right, i=3 gives 270 at the
            // bottom and i=6 gives 0 at the left.
            hsv[0] = (i * 30 + 180) % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        colors[12] = colors[0];
        float centerX = width / 2;
        float centerY = height / 2;
        ComposeShader composeShader = new ComposeShader(new SweepGradient(centerX, centerY, colors, null), new RadialGradient(centerX, centerY, this.circleRadius, Color.WHITE, 16777215, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_OVER);
        this.wheelPaint.setShader(composeShader);
        new Canvas(bitmap).drawCircle(centerX, centerY, this.circleRadius, this.wheelPaint);
        return bitmap;
    }

    /**
     * Builds a triangle whose tip sits on the outer radius at the value angle and whose base lies
     * markerSize further out, spread by a small fixed angle on each side. The same paint fills it
     * with the current colour and then outlines it in black.
     */
    private void drawValueMarker(Canvas canvas) {
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        // Value 0 maps to -pi/2 (straight up), 0.5 to 0 (right) and 1 to pi/2 (down), because
        // screen y grows downward.
        double angle = (this.hsvColor[2] - 0.5f) * Math.PI;
        double angleAfter = angle + 0.032724923474893676d;
        double cos = Math.cos(angle) * this.outerRadius;
        double sin = Math.sin(angle) * this.outerRadius;
        double cos2 = Math.cos(angleAfter) * (this.outerRadius + this.markerSize);
        double sin2 = Math.sin(angleAfter) * (this.outerRadius + this.markerSize);
        double angleBefore = angle - 0.032724923474893676d;
        double cos3 = (this.outerRadius + this.markerSize) * Math.cos(angleBefore);
        double sin3 = (this.outerRadius + this.markerSize) * Math.sin(angleBefore);
        float centerX = width;
        float centerY = height;
        float tipX = (float) cos + centerX;
        float tipY = (float) sin + centerY;
        this.trianglePath.reset();
        this.trianglePath.moveTo(tipX, tipY);
        this.trianglePath.lineTo((float) cos2 + centerX, (float) sin2 + centerY);
        this.trianglePath.lineTo((float) cos3 + centerX, (float) sin3 + centerY);
        this.trianglePath.lineTo(tipX, tipY);
        this.trianglePaint.setColor(Color.HSVToColor(this.hsvColor));
        this.trianglePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.trianglePath, this.trianglePaint);
        this.trianglePaint.setStyle(Paint.Style.STROKE);
        this.trianglePaint.setStrokeJoin(Paint.Join.ROUND);
        this.trianglePaint.setColor(Color.BLACK);
        canvas.drawPath(this.trianglePath, this.trianglePaint);
    }

    private void initPaints() {
        this.borderPaint = new Paint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(2.0f);
        this.borderPaint.setARGB(128, 0, 0, 0);
        this.indicatorPaint = new Paint();
        this.indicatorPaint.setStyle(Paint.Style.STROKE);
        this.indicatorPaint.setStrokeWidth(2.0f);
        this.trianglePaint = new Paint();
        this.wheelPaint = new Paint();
        this.wheelPaint.setAntiAlias(true);
        this.wheelPaint.setDither(true);
        this.saturationPaint = new Paint();
        this.saturationPaint.setAntiAlias(true);
        this.saturationPaint.setDither(true);
        this.colorPaint = new Paint();
        this.colorPaint.setAntiAlias(true);
        this.hueRingPath = new Path();
        this.saturationPath = new Path();
        this.trianglePath = new Path();
        this.outerRect = new RectF();
        this.innerRect = new RectF();
        this.handleRect = new RectF();
    }

    public int getColor() {
        return Color.HSVToColor(this.hsvColor);
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        // The bitmap is 2*circleRadius square, so offsetting it by circleRadius centres it in the
        // view.
        canvas.drawBitmap(this.wheelBitmap, width - this.circleRadius, height - this.circleRadius, null);
        this.colorPaint.setColor(Color.HSVToColor(this.hsvColor));
        canvas.drawPath(this.hueRingPath, this.colorPaint);
        float[] hsv = this.hsvColor;
        // Rebuilt on every draw because its middle stop depends on the current hue and saturation.
        // With the 270-degree local rotation, it runs from black at the top to that colour at the
        // bottom along the right half-ring.
        Shader sweepGradient = new SweepGradient(width, height, new int[]{Color.BLACK, Color.HSVToColor(new float[]{hsv[0], hsv[1], 1.0f}), Color.WHITE}, (float[]) null);
        sweepGradient.setLocalMatrix(this.rotationMatrix);
        this.saturationPaint.setShader(sweepGradient);
        canvas.drawPath(this.saturationPath, this.saturationPaint);
        double radians = (float) Math.toRadians(this.hsvColor[0]);
        // Inverse of the touch mapping: hue 180 with saturation 0.5 and circleRadius 116 puts the
        // handle centre 58 px right of centre, since -cos(180 degrees) is 1.
        int cos = ((int) (-Math.cos(radians) * this.hsvColor[1] * this.circleRadius)) + width;
        double sin = -Math.sin(radians) * this.hsvColor[1];
        float handleSize = this.circleRadius * 0.075f;
        float handleRadius = handleSize / 2.0f;
        float left = (int) (cos - handleRadius);
        float top = (int) (((int) (sin * this.circleRadius)) + height - handleRadius);
        this.handleRect.set(left, top, left + handleSize, handleSize + top);
        canvas.drawOval(this.handleRect, this.borderPaint);
        // The indicator line is grey with brightness 1 - value, so it is black at value 1 and
        // white at value 0, contrasting with the ring beneath it.
        this.indicatorPaint.setColor(Color.HSVToColor(new float[]{0.0f, 0.0f, 1.0f - this.hsvColor[2]}));
        double angle = (this.hsvColor[2] - 0.5f) * Math.PI;
        float cos2 = (float) Math.cos(angle);
        float sin2 = (float) Math.sin(angle);
        float centerX = width;
        float centerY = height;
        canvas.drawLine(this.innerRadius * cos2 + centerX, this.innerRadius * sin2 + centerY, cos2 * this.outerRadius + centerX, sin2 * this.outerRadius + centerY, this.indicatorPaint);
        // markerSize is 4% of the width rounded down, so views narrower than 25 px draw no marker.
        if (this.markerSize > 0) {
            drawValueMarker(canvas);
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two offered sizes so the view is square, since every radius is
        // derived from the width alone.
        int min = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(min, min);
    }

    @Override // android.view.View
    protected void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            // Replaces the array reference with the saved one; the outer Bundle carries the
            // superclass state under "super".
            this.hsvColor = bundle.getFloatArray("color");
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            return;
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override // android.view.View
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putFloatArray("color", this.hsvColor);
        bundle.putParcelable("super", super.onSaveInstanceState());
        return bundle;
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For w = 400: margin 20, border 8, marker 16 and ring 40. That gives outerRadius 176,
        // innerRadius 136 and circleRadius 116, leaving a 20 px gap between the disc and the ring.
        int centerX = w / 2;
        int centerY = h / 2;
        this.outerMargin = (w * 5) / 100;
        this.borderWidth = (w * 2) / 100;
        this.markerSize = (w * 4) / 100;
        this.ringWidth = (w * 10) / 100;
        this.outerRadius = (centerX - this.borderWidth) - this.markerSize;
        this.innerRadius = this.outerRadius - this.ringWidth;
        this.circleRadius = this.innerRadius - this.outerMargin;
        this.outerRect.set(centerX - this.outerRadius, centerY - this.outerRadius, centerX + this.outerRadius, this.outerRadius + centerY);
        this.innerRect.set(centerX - this.innerRadius, centerY - this.innerRadius, centerX + this.innerRadius, this.innerRadius + centerY);
        this.wheelBitmap = createWheelBitmap(this.circleRadius * 2, this.circleRadius * 2);
        this.rotationMatrix = new Matrix();
        // Turns the sweep gradient's start from the right edge to the top, where both half-rings
        // begin.
        this.rotationMatrix.preRotate(270.0f, centerX, centerY);
        // Paths are rebuilt for the new size
        this.hueRingPath.reset();
        // Outer arc runs from the top counter-clockwise to the bottom, then the inner arc runs
        // back up on the left, enclosing the left half-ring.
        this.hueRingPath.arcTo(this.outerRect, 270.0f, -180.0f);
        this.hueRingPath.arcTo(this.innerRect, 90.0f, 180.0f);
        this.saturationPath.reset();
        // Mirror image: the outer arc runs clockwise through the right side and the inner arc
        // comes back, giving the right half-ring used for value.
        this.saturationPath.arcTo(this.outerRect, 270.0f, 180.0f);
        this.saturationPath.arcTo(this.innerRect, 90.0f, -180.0f);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Dragging updates the colour continuously.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            int dx = x - (getWidth() / 2);
            int dy = y - (getHeight() / 2);
            double distance = Math.sqrt((dx * dx) + (dy * dy));
            if (distance <= this.circleRadius) {
                // atan2 spans -180..180 degrees, so adding 180 gives 0..360; a touch directly
                // right of centre yields hue 180, matching the wheel bitmap.
                this.hsvColor[0] = (float) (Math.toDegrees(Math.atan2(dy, dx)) + 180.0d);
                this.hsvColor[1] = Math.max(0.0f, Math.min(1.0f, (float) (distance / this.circleRadius)));
                invalidate();
            } else if (x >= getWidth() / 2 && distance >= this.innerRadius) {
                // A touch straight above centre gives atan2 -pi/2 and so value 0; straight right
                // gives 0.5.
                this.hsvColor[2] = (float) Math.max(0.0d, Math.min(1.0d, (Math.atan2(dy, dx) / Math.PI) + 0.5d));
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Overwrites the shared HSV array in place; the next draw shows it.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, this.hsvColor);
    }
}

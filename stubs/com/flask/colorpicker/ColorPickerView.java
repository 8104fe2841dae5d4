// Stand-in for the colour-picker library (com.flask.colorpicker), which Maven Central does not serve.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the hue goes round the centre and the saturation grows out from it, in density
 * rings of dots. A touch selects the colour under the finger and tells the listener.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        FLOWER
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setInitialColor(int color) {
        selectedColor = color;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private float ringStep() {
        return Math.min(getWidth(), getHeight()) / 2f / density;
    }

    // The outermost ring of dots, where the saturation reaches 1.
    private float outerRing() {
        return (density - 1) * ringStep();
    }

    private static int colorAt(float dx, float dy, float radius) {
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        return Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, saturation, 1f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = ringStep();
        for (int ring = 0; ring < density; ring++) {
            int dots = Math.max(1, ring * 6);
            for (int dot = 0; dot < dots; dot++) {
                double angle = 2 * Math.PI * dot / dots;
                float dx = (float) (ring * step * Math.cos(angle));
                float dy = (float) (ring * step * Math.sin(angle));
                paint.setColor(colorAt(dx, dy, outerRing()));
                canvas.drawCircle(getWidth() / 2f + dx, getHeight() / 2f + dy, step / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        selectedColor = colorAt(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f, outerRing());
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}

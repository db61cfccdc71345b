/*
 * Shows a button whose right-hand compound drawable holds a circle whose fill color can be changed
 * at runtime. Each constructor calls initCircleDrawable after super so the drawable from the
 * layout attributes already exists, and setDrawableColor then recolors the stored circle layer.
 * The right drawable must be a LayerDrawable with a GradientDrawable layer under
 * R.id.circle_shape_background.
 */
package tma.contactwidgetresizable2.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import tma.contactwidgetresizable2.R;

/**
 * A Button class that can change the color of the circle icon in its right-hand compound drawable.
 */
public class ColorButton extends AppCompatButton {

    private GradientDrawable circleDrawable;


    public ColorButton(Context context) {
        super(context);
        initCircleDrawable();
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCircleDrawable();
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCircleDrawable();
    }

    private void initCircleDrawable() {
        // Index 2 is the right drawable (order: left, top, right, bottom); mutate gives this
        // button its own drawable state so recoloring does not reach other views sharing it.
        LayerDrawable layerDrawable = (LayerDrawable) getCompoundDrawables()[2].mutate();
        circleDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circle_shape_background);
    }

    public void setDrawableColor(int color) {
        circleDrawable.setColor(color);
    }

}

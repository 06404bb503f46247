/*
 * Exposes a view's layout-params height as an Integer animation property. get reads
 * LayoutParams.height, and set writes it and calls requestLayout so that the new height takes
 * effect.
 */
package com.obvizo.obvizo.animation;

import android.util.Property;
import android.view.View;

/**
 * 以布局参数中的高度作为动画属性
 */
public class LayoutHeightProperty extends Property {
    public LayoutHeightProperty(String name) {
        super(Integer.class, name);
    }

    public Integer getHeight(View view) {
        return view.getLayoutParams().height;
    }

    public void setHeight(View view, Integer h) {
        view.getLayoutParams().height = h;
        view.requestLayout();
    }

    @Override
    public void set(Object object, Object value) {
        setHeight((View) object, (Integer) value);
    }

    @Override
    public Object get(Object object) {
        return getHeight((View) object);
    }
}

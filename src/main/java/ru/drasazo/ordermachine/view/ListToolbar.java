/*
 * A toolbar whose contents come from the list_toolbar layout, inflated into itself whenever the
 * toolbar is built from XML attributes, with or without a default style attribute.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.Toolbar;

import ru.drasazo.ordermachine.R;

public class ListToolbar extends Toolbar {

    public ListToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ListToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passing true attaches the inflated children directly under this toolbar, so each
        // constructed instance gets exactly one copy of the layout's contents.
        LayoutInflater.from(context).inflate(
                R.layout.list_toolbar, this, true);
    }
}

/*
 * Wraps an existing ImageButton and drives its look from a stored enabled flag: setButtonEnabled
 * records the flag, tints the wrapped button's icon and sets its background colour, and
 * isButtonEnabled reads the flag back.
 */
package com.lorvirio.asm.ui.button;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;

import com.lorvirio.asm.R;
import com.lorvirio.asm.volume.ImageButtonUtils;

public abstract class TintedButton extends ImageButton {

    private ImageButton button;
    private boolean enabled;

    /**
     * The wrapped button is stored before setButtonEnabled(false) runs, so a subclass override
     * called from here already sees it through getButton().
     */
    public TintedButton(Context context, ImageButton button){
        super(context);
        this.button = button;
        setButtonEnabled(false);
    }

    public ImageButton getButton(){
        return button;
    }

    /**
     * Only stores the flag; super is not called, so this view's own enabled state stays unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setButtonEnabled(boolean enabled){
        setEnabled(enabled);
        int attr = enabled ? R.attr.white : R.attr.button_fg_color;
        ImageButtonUtils.tintButton(getContext(), button, attr);
        int color = enabled ? R.color.colorAccent : R.color.bg_color;
        button.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    public boolean isButtonEnabled(){
        return enabled;
    }
}

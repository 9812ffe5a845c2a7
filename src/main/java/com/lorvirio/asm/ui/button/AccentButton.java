/*
 * Variant of TintedButton whose enabled state swaps only the wrapped button's icon tint, accent
 * when enabled and foreground otherwise; its background is never set here, not even during
 * construction.
 */
package com.lorvirio.asm.ui.button;

import android.content.Context;
import android.widget.ImageButton;

import com.lorvirio.asm.R;
import com.lorvirio.asm.volume.ImageButtonUtils;

public class AccentButton extends TintedButton {

    public AccentButton(Context context, ImageButton button) {
        super(context, button);
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        setEnabled(enabled);
        int attr = enabled ? R.attr.colorAccent : R.attr.button_fg_color;
        ImageButtonUtils.tintButton(getContext(), getButton(), attr);
    }
}

// Stand-in for the maker's pt.gisgeo.core library (not available): a navigation drawer button that can be shown as selected.
package pt.gisgeo.core.ggstyles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class NavDrawerButton extends AppCompatButton {
    private static final int SELECTED_BACKGROUND = Color.argb(0x33, 0x00, 0x00, 0x00);

    private Drawable normalBackground;
    private boolean highlighted;

    public NavDrawerButton(Context context) {
        super(context);
    }

    public NavDrawerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Marks the button selected, shown in bold over a highlight background; false restores it. */
    public void setSelected2(boolean selected) {
        setSelected(selected);
        setTypeface(Typeface.create(getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
        if (selected && !highlighted) {
            normalBackground = getBackground();
            setBackgroundColor(SELECTED_BACKGROUND);
        } else if (!selected && highlighted) {
            setBackground(normalBackground);
        }
        highlighted = selected;
    }
}

package unnamed;

import com.dalnonia.nxz.R;

/** The base module's styleables. */
public final class StyleableIds {
    public static final int[] MultipleCheckBox = R.styleable.MultipleCheckBox;

    private StyleableIds() {
    }
}

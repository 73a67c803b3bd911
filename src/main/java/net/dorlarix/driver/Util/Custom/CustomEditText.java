/*
 * Edit field that uses the bundled regular face, set once by each constructor. It has no setText
 * override, so typed or set digits stay ASCII.
 */
package net.dorlarix.driver.Util.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        setCustomFont();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont();
    }

    /**
     * All three constructors call this, so the face is set however the view is built.
     */
    private void setCustomFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IRANYekanMobileRegular.ttf"));
    }

}

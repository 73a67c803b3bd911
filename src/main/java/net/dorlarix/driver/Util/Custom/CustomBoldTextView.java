/*
 * Text view that shows text in the bundled bold face, with ASCII digits turned into Persian
 * digits. The face is set by the two-argument constructor and again on every setText call, so text
 * set later always appears bold.
 */
package net.dorlarix.driver.Util.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomBoldTextView extends AppCompatTextView {

    public CustomBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(attrs);
    }

    /**
     * Applies no face; the bold face comes only from a later setText call.
     */
    public CustomBoldTextView(Context context) {
        super(context);
    }

    /**
     * The asset path is fixed; createFromAsset builds a new Typeface each time and throws if the
     * file is absent.
     */
    private void setCustomFont(AttributeSet attrs) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IRANYekanMobileBold.ttf"));
    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Reapplied on every text change, so a face set directly on the view lasts only until the
        // next setText.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IRANYekanMobileBold.ttf"));
        // Each ASCII digit maps to its Persian form, e.g. "2024" becomes "۲۰۲۴". Order is free
        // since no replacement yields an ASCII digit. toString() drops any spans; null becomes "".
        super.setText((text == null ? "" : text.toString())
                .replaceAll("[1]", "۱")
                .replaceAll("[2]", "۲")
                .replaceAll("[3]", "۳")
                .replaceAll("[4]", "۴")
                .replaceAll("[5]", "۵")
                .replaceAll("[6]", "۶")
                .replaceAll("[7]", "۷")
                .replaceAll("[8]", "۸")
                .replaceAll("[9]", "۹")
                .replaceAll("[0]", "۰")
                , type);
    }

}

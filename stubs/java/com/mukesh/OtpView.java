// Stand-in for the OtpView 2.x library (not served by any registry here): a one-line field for a
// 4-digit code.
package com.mukesh;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

    public void setItemBackgroundResources(int resId) {
        setBackgroundResource(resId);
    }
}

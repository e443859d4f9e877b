package com.lgProLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the vendor's drawing view (not served): a plain View.
public class lxDrawView extends View {
    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

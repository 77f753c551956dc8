// Stand-in for the FlagKit library's FlagImageView, which no registry reachable here serves: an
// ImageView that layouts inflate and the app sets flag_xx drawables on. The drawables beside it
// (stubs/app/res/drawable) are plain placeholders, one solid colour per country.
package com.haipq.android.flagkit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FlagImageView extends AppCompatImageView {

    public FlagImageView(Context context) {
        super(context);
    }

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

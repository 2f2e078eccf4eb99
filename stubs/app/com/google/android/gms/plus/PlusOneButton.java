package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for the sign-in service's +1 button, which is not rebuilt: a "+1" button that opens the
 * page it was initialized with.
 */
public class PlusOneButton extends Button {

    private String url;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url != null) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
    }

    /**
     * requestCode is ignored here; the real button starts its +1 activity for a result with it.
     */
    public void initialize(String url, int requestCode) {
        this.url = url;
    }
}

/*
 * Full-screen dialog that shows the sleep mode popup over a dimmed backdrop. Its close button
 * dismisses it. Any caller can create and show it with just a Context.
 */
package com.torleza.sprintr.sprinternet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.torleza.sprintr.R;

public class SleepmodeDialog extends Dialog {
    public SleepmodeDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.sleepmode_popup);
        // Matching the parent on both axes lets the translucent window background cover the whole
        // screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // An alpha of 175 out of 255 makes the black backdrop mostly opaque while leaving the
        // screen behind visible.
        colorDrawable.setAlpha(175);
        getWindow().setBackgroundDrawable(colorDrawable);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }
}

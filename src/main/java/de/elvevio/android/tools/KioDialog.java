/*
 * Dialog that, once its layout is set, applies the app's tag-based typefaces and view scaling to
 * the view with id layout_root. On builds where the amazon flag is true, tapping the root
 * dismisses the dialog while the content view takes taps without dismissing. show() swallows any
 * exception from showing.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;

public class KioDialog extends Dialog {
    public KioDialog(Context context) {
        super(context);
    }

    public KioDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // A layout without a layout_root view gets no typefaces, scaling or tap handling.
        View layout = findViewById(R.id.layout_root);
        if (layout != null) {
            GUITools.setTypefaceByTag(layout);
            GUITools.scaleViewAndChildren(layout);
            if(KickItOutApplication.getInstance().getResources().getBoolean(R.bool.amazon)) {
                // on amazon builds, tapping the root layout dismisses the dialog
                layout.setOnClickListener(view -> dismiss());
            }
            // The content listener consumes taps so they do not reach the root's dismiss listener.
            layout = findViewById(R.id.content);
            if(layout!=null && KickItOutApplication.getInstance().getResources().getBoolean(R.bool.amazon)) {
                // dummy for marking content clickable (so pressing won't dismiss the dialog)
                layout.setOnClickListener(view -> {});
            }
        }
    }

    /**
     * If showing fails, the exception is dropped and the dialog simply does not appear.
     */
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            //window null etc.
        }
    }

}

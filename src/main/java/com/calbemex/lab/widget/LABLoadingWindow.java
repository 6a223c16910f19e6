/*
 * Shows a popup that fills the window over the activity's decor view, with a message text. The
 * popup takes focus and touches, so it blocks input to the activity while it is up. setMessage
 * returns the instance, so it can be chained with show.
 */
package com.calbemex.lab.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbemex.lab.R;

public class LABLoadingWindow {

    private PopupWindow popupWindow;
    private TextView msgView;
    private Activity context;

    public LABLoadingWindow(Activity context) {
        this.context = context;
        // Inflated with no parent, so the layout's own root params are dropped; the PopupWindow
        // below sets the size to MATCH_PARENT both ways.
        View view = LayoutInflater.from(context).inflate(R.layout.window_lab_loading, null);
        msgView = (TextView) view.findViewById(R.id.msg);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so key input goes to the popup rather than to the activity beneath it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
    }

    public void show() {
        // Anchored to the decor view at offset 0,0; with MATCH_PARENT size it covers the whole
        // window.
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public LABLoadingWindow setMessage(String msg) {
        msgView.setText(msg);
        return this;
    }
}

/*
 * Gives the screens common behaviour: portrait-only orientation, a title bar whose back icon
 * finishes the activity, and a lazily built waiting dialog that subclasses show around slow work.
 * Subclasses that override onClick pass unhandled ids to super so the back icon keeps working.
 */
package cn.dorralor.customer;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    protected Dialog waitingDialog;

    /**
     * Call after setContentView with a layout containing tv_bar_title and iv_back; otherwise
     * findViewById returns null and this throws.
     */
    protected void setTitleText(String title) {
        ((TextView) findViewById(R.id.tv_bar_title)).setText(title);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    public void showWaiting(boolean show) {
        if (show) {
            // Built once and reused, so repeated show(true) calls never stack dialogs.
            if (waitingDialog == null) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_waiting);
                // The Back key may cancel the dialog, but touches outside it are ignored.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                waitingDialog = dialog;
            }
            waitingDialog.show();
        } else {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        // Dropping the reference after dismissing keeps no dialog tied to the destroyed activity.
        waitingDialog = null;
    }
}

/*
 * Shows the balance label layout and closes the screen when the view with id imb_back is clicked;
 * clicks on any other view are ignored.
 */
package com.valbetor.lps_asi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The screen that MyAlert opens after next_activity(true).
 */
public class BalanceLabel_Activity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_label);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imb_back:
                // finish() closes only this screen, so control goes back to whatever screen
                // started it.
                finish();
                break;
        }
    }
}

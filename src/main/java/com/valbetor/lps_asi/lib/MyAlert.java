/*
 * Shows a modal error dialog with a message and an OK button, and can move to
 * BalanceLabel_Activity when OK is pressed. Build it with a context, call setMessage and
 * next_activity as needed, then call show; onClick handles the button.
 */
package com.valbetor.lps_asi.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valbetor.lps_asi.BalanceLabel_Activity;
import com.valbetor.lps_asi.R;

public class MyAlert implements View.OnClickListener{
    private Context context;
    private Dialog dialog = null;
    private Button button = null;
    private TextView txt_Message = null;
    private boolean Activity;
    public MyAlert(Context c){
        context = c;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_error);
        // Back presses and touches outside cannot dismiss the dialog, so the OK button is the only
        // way to close it.
        dialog.setCancelable(false);
        button = dialog.findViewById(R.id.btn_ok);
        button.setOnClickListener(this);
        txt_Message = dialog.findViewById(R.id.txt_message);
    }
    public void setTypeAlert(Boolean TypeAlert){

    }

    public void setMessage(CharSequence message) {
        txt_Message.setText(message);
    }
    public void next_activity(boolean activity){
        Activity = activity;
    }
    public void show(){
        dialog.show();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:{
                dialog.dismiss();

                // When next_activity(true) was called, the new screen starts and the context is
                // cast to Activity and finished, so the context must be an Activity.
                if(Activity){
                    Intent intent = new Intent(context, BalanceLabel_Activity.class);
                    context.startActivity(intent);
                    ((Activity)context).finish();

                }

                break;
            }

        }
    }
}

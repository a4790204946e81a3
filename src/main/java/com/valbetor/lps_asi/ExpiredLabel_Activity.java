/*
 * Issues a replacement label for an expired taping lot by sending a lot lookup, a label-generation
 * request and label print commands to servers. A scanned six-character code sets the leader. A
 * scanned 16- or 19-character code is looked up on the web API to fill the product fields. Print,
 * from the button or the P2 key, checks the input and computes the work-day window. It then posts
 * the generate request, takes the new lot number from the reply and starts a thread that sends one
 * TCP print command per label. The flags b_print, error_print and stopThread are shared between
 * the UI, the network callbacks and the print thread, and they decide which of these steps may
 * run.
 */
package com.valbetor.lps_asi;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.MyAlert;
import com.valbetor.lps_asi.lib.Settings;
import com.valbetor.lps_asi.lib.common.AsyncHttpClient;
import com.valbetor.lps_asi.lib.common.AsyncTcpClient;
import com.valbetor.lps_asi.lib.common.Scanner;
import com.valbetor.lps_asi.lib.common.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredLabel_Activity extends Scanner implements View.OnClickListener {
    TextView txt_date, txt_user, txt_machine, txt_lot_no, txt_name, txt_rank, txt_message;
    EditText edt_label_qty;
    Button btn_print;
    ConstraintLayout layout_alert;
    /**
     * Written by the UI side and by the TCP callbacks, and read in the print thread's loop, hence
     * volatile. True means no print loop should be running.
     */
    private volatile boolean stopThread = true;
    Thread print_thread;
    /**
     * b_print is true while the Print button is blocked, and both Print paths ignore a press while
     * it is set. error_print is set after a failed print, so the next Print resends the same label
     * instead of generating a new one.
     */
    boolean b_print = false, error_print;
    /**
     * start_dt and end_dt bound the work day sent to the server, dt_taping is the work date as
     * yyyyMMdd, and dt_to_server is the shared create_dt timestamp.
     */
    String str_date, str_role, dt_taping, start_dt, end_dt, dt_to_server;
    SimpleDateFormat date_fm, date_taping_fm, date_time_fm;
    Calendar calendar, start_calendar, end_calendar;
    /**
     * Filled by Check_TapingLot from the lot lookup, except GEN_LOT_TAPING, which comes from the
     * generate reply. Generate_Label and the print steps read them later, so they keep the last
     * scanned lot until the next lookup replaces them.
     */
    String old_Taping_lot_no, ICS_Code, Name, Rank, Type, Customer, Machine_no, Taping_qty, GEN_LOT_TAPING, Machine_Job_No;
    /**
     * LABEL_QTY is the number of labels wanted and PRINT_TIMES counts labels sent. Both are set in
     * Command_Print and advanced in Print_Label.
     */
    int LABEL_QTY, PRINT_TIMES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expired_label);
        // default_view is inherited from Scanner; processData passes it to Utils.hideKeyboardFrom
        // after each scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        calendar = Calendar.getInstance();
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date_fm = new SimpleDateFormat("yyyy-MM-dd");
        date_taping_fm = new SimpleDateFormat("yyyyMMdd");

        b_print = false;
        stopThread = true;
        error_print = false;

        layout_alert = findViewById(R.id.layout_alert);

        txt_date = findViewById(R.id.txt_date);
        txt_user = findViewById(R.id.txt_user);
        txt_machine = findViewById(R.id.txt_machine);
        txt_lot_no = findViewById(R.id.txt_lot_no);
        txt_name = findViewById(R.id.txt_name);
        txt_rank = findViewById(R.id.txt_rank);

        txt_message = findViewById(R.id.txt_message);

        btn_print = findViewById(R.id.btn_print);

        edt_label_qty = findViewById(R.id.edt_label_qty);
        edt_label_qty.requestFocus();
        // Keeps the on-screen keyboard from opening when the quantity field takes focus.
        edt_label_qty.setShowSoftInputOnFocus(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the shown work date follows the clock when the screen comes back
        // into view.
        Check_Time();
    }

    /**
     * Shows the work date in txt_date. A work day runs from 08:00 to 08:00, so at 07:30 the
     * previous calendar day is shown, while at 08:00 exactly "before" is false and today is shown.
     */
    private void Check_Time() {
        calendar = Calendar.getInstance();
        try
        {
            Date date = new Date();
            // Formatting and reparsing drops the date part, so "before" compares clock times only.
            // The markers of "08:00 AM" are English whatever the device's language.
            SimpleDateFormat time_fm = new SimpleDateFormat("hh:mm aa", Locale.US);
            String cur_time = time_fm.format(date);
            Date compareDate = time_fm.parse("08:00 AM");
            Date currentDate = time_fm.parse(cur_time);

            // before 08:00 the work day still belongs to yesterday
            if(currentDate.before(compareDate)){
                calendar.add(Calendar.DATE,-1);
            }
            str_date = date_fm.format(calendar.getTime());
            txt_date.setText(str_date);

        }
        catch (ParseException e) { }
    }

    @Override
    public void onClick(View view) {
        // The P2 and P3 keys in onKeyUp repeat this same branching, so a change to one path must
        // be made in the other as well.
        switch (view.getId()) {
            case R.id.btn_print:
                if (!b_print) {
                    if(error_print){
                        // Resends the label already generated, with no second generate call, so
                        // the server records the label only once.
                        Command_Print();
                    } else {
                        // The button is blocked before the checks. Each failing check in
                        // Check_DataInput must therefore unblock it again.
                        Block_button();
                        Check_DataInput();
                    }
                }
                break;
            case R.id.btn_clear:
                // Clear is refused while a failed print is pending, so the generated lot data
                // can't be dropped before it is resent.
                if(!error_print)
                    Clear_Layout();
                break;
            case R.id.imb_back:
                this.finish();
                break;
        }
    }

    /**
     * Checks that a leader and a lot have been scanned, then hands over to Generate_Label, which
     * keeps the button blocked until the server or printer replies.
     */
    private void Check_DataInput(){
        // Only an empty field or the exact text "0" is replaced by the default quantity of 3.
        if (edt_label_qty.getText().toString().equals("") || edt_label_qty.getText().toString().equals("0")){
            edt_label_qty.setText("3");
        }
        if (txt_user.getText().toString().trim().equals("")){
            Unblock_button();
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("แจ้งเตือน")
                    .setContentText("กรุณาสแกนรหัสพนักงาน!")
                    .show();
        } else if (txt_lot_no.getText().toString().trim().equals("")){
            Unblock_button();
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("แจ้งเตือน")
                    .setContentText("กรุณาสแกน Taping label!")
                    .show();
        } else {
            Generate_Label();
        }
    }

    /**
     * Ends any running print loop, because the print thread stops at its next check of stopThread.
     * It also resets the lot fields and the quantity to 3. txt_user is kept, so the same leader
     * can issue another label without scanning again.
     */
    private void Clear_Layout(){
        Unblock_button();
        stopThread = true;
        error_print = false;
        txt_machine.setText("");
        txt_lot_no.setText("");
        txt_name.setText("");
        txt_rank.setText("");
        edt_label_qty.setText("3");
    }

    /**
     * Sets the flag and the disabled look together, so b_print always matches the button's state.
     */
    private void Block_button(){
        b_print = true;
        btn_print.setEnabled(false);
        btn_print.setBackgroundResource(R.drawable.button_backgroup_gray);
    }

    private void Unblock_button(){
        b_print = false;
        btn_print.setEnabled(true);
        btn_print.setBackgroundResource(R.drawable.button_backgroup_green);
    }

    @Override
    public void processData(String scan_data, DecodeResult.Result status, String data){

        if(scan_data.trim().equals(""))
            return;

        // Scans are ignored while a failed print is pending, so the lot fields that a resend will
        // use can't be replaced.
        if(error_print)
            return;

        try {
            Log.d(getString(R.string.tag), "scan data : " + scan_data);
            if(scan_data.length() == 6) {
                Log.d(getString(R.string.tag), "user : " + scan_data);

                // The ID is checked against the user map held in Settings, so no server call is
                // made. Only the LEADER role is accepted, and any other role or an unknown ID
                // clears txt_user.
                if(Settings.getMap_user().containsKey(scan_data)) {
                    str_role = Settings.getMap_user().get(scan_data).getRole();
                    Log.d(getString(R.string.tag), "role user : " + str_role);
                    if (str_role.trim().equals("LEADER")) {
                        txt_user.setText(scan_data);
                    } else {
                        txt_user.setText("");
                        MyAlert alert = new MyAlert(this);
                        alert.setMessage("รหัสพนักงานนี้ไม่ใช่ leader!");
                        alert.show();
                    }
                } else {
                    txt_user.setText("");
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("แจ้งเตือน")
                            .setContentText("ไม่พบรหัสพนักงาน!")
                            .show();
                }
            } else if (!(scan_data.length() == 16 || scan_data.length() == 19)) {
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("แจ้งเตือน")
                        .setContentText("QR Code ไม่ถูกต้อง!")
                        .show();
            } else {
                old_Taping_lot_no = scan_data;
                Log.d(getString(R.string.tag), "Taping_lot_no: " + old_Taping_lot_no);
                // The lot code is kept in old_Taping_lot_no before the lookup, because
                // Generate_Label sends it as lot_no in the rank card row.
                Check_TapingLot(old_Taping_lot_no);
            }

            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Computes the work-day window and sends one generate_label request. On success it goes
     * straight to Command_Print. Every failure path unblocks the button and hides the wait overlay
     * so the user can try again.
     */
    private void Generate_Label() {
        start_calendar = Calendar.getInstance();
        end_calendar = Calendar.getInstance();

        calendar = Calendar.getInstance();

        try
        {
            Date date = new Date();
            // Both times are formatted and parsed with the same 12-hour pattern, so only the time
            // of day is compared against 08:00 AM. Its markers are English whatever the device's
            // language.
            SimpleDateFormat time_fm = new SimpleDateFormat("hh:mm aa", Locale.US);
            String cur_time = time_fm.format(date);
            Date compareDate = time_fm.parse("08:00 AM");
            Date currentDate = time_fm.parse(cur_time);

            // Before 08:00 the window is yesterday 08:00:00 to today 07:59:59, and the taping date
            // is yesterday. From 08:00 on it is today 08:00:00 to tomorrow 07:59:59, and the
            // taping date is today. At 14:00 on day D, for example, start is D and end is D+1.
            if(currentDate.before(compareDate)){
                Log.d("get_start_dt", "before");

                start_calendar.add(Calendar.DATE,-1);
                start_dt = date_fm.format(start_calendar.getTime());

                calendar.add(Calendar.DATE,-1); // minus day now
                dt_taping = date_taping_fm.format(calendar.getTime());//get old day

                end_dt = date_fm.format(end_calendar.getTime());

            } else {
                Log.d("get_start_dt", "after");

                end_calendar.add(Calendar.DATE,1);
                end_dt = date_fm.format(end_calendar.getTime());

                start_dt = date_fm.format(start_calendar.getTime());

                dt_taping = date_taping_fm.format(calendar.getTime());//get new day
            }
        }
        catch (ParseException e) {
            Unblock_button();
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR get_date")
                    .setContentText(e.getMessage())
                    .show();
            return;
        }

        // The time parts are added only after both branches have set the bare dates.
        start_dt = start_dt +" 08:00:00";
        end_dt = end_dt +" 07:59:59";
        Log.d(getString(R.string.tag), "start_dt: " + start_dt);
        Log.d(getString(R.string.tag), "end_dt: " + end_dt);
        Log.d(getString(R.string.tag), "dt_taping: " + dt_taping);

        String dt_yyyy, dt_mm, dt_dd;

        // Only the fourth character of the yyyyMMdd string is taken, which is the last digit of
        // the year. Month and day keep two digits, so a taping date in a year ending in 5 sends
        // year "5".
        dt_yyyy = dt_taping.substring(3, 4);
        dt_mm = dt_taping.substring(4, 6);
        dt_dd = dt_taping.substring(6, 8);

        calendar = Calendar.getInstance();
        // One timestamp is taken for the request and used as create_dt in all three rows, so the
        // rows carry the same time.
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);

        try {
            layout_alert.setVisibility(View.VISIBLE);
            txt_message.setText("Please wait, Insert data...");

            // Each array holds a single row, for the tap master, the label details and the rank
            // card use respectively.
            JSONArray master_InsertRow_array = new JSONArray();
            JSONArray details_InsertRow_array = new JSONArray();
            JSONArray lot_use_InsertRow_array = new JSONArray();

            Map<String,String> master_Map = new HashMap<>();
            // The machine code is the lot's machine number with "TP" in front.
            master_Map.put("machine_code", "TP"+Machine_no);
            master_Map.put("machine_no", Machine_no);
            master_Map.put("taping_lot", "");
            master_Map.put("type", Type);
            master_Map.put("create_user_id", txt_user.getText().toString().trim());
            master_Map.put("create_dt", dt_to_server);
            master_InsertRow_array.put(new JSONObject(master_Map));

            Map<String,String> details_Map = new HashMap<>();
            details_Map.put("taping_lot_no", "");
            details_Map.put("ics_code", ICS_Code);
            details_Map.put("product_name", Name);
            details_Map.put("rank", Rank);
            details_Map.put("type", Type);
            details_Map.put("cust_ref", Customer);
            details_Map.put("machine_no", Machine_no);
            details_Map.put("taping_qty", Taping_qty);
            // The quantity is sent as typed, after Check_DataInput has replaced an empty or "0"
            // value with 3.
            details_Map.put("label_qty", edt_label_qty.getText().toString().trim());
            details_Map.put("label_type", Settings.getLabelType());
            details_Map.put("remark", "");
            details_Map.put("create_dt", dt_to_server);
            details_Map.put("create_user_id", txt_user.getText().toString().trim());
            details_Map.put("ref_id", "");
            details_InsertRow_array.put(new JSONObject(details_Map));

            Map<String,String> lot_use_Map = new HashMap<>();
            lot_use_Map.put("rank_card", Settings.getLabelType());
            lot_use_Map.put("lot_no", old_Taping_lot_no);
            lot_use_Map.put("ics_code", ICS_Code);
            lot_use_Map.put("product_name", Name);
            lot_use_Map.put("rank", Rank);
            // qty, qty_used and balance are all set to the lot's full taping quantity.
            lot_use_Map.put("qty", Taping_qty);
            lot_use_Map.put("qty_used", Taping_qty);
            lot_use_Map.put("balance", Taping_qty);
            lot_use_Map.put("taping_lot_no", "");
            lot_use_Map.put("create_dt", dt_to_server);
            lot_use_Map.put("ref_id", "");
            lot_use_InsertRow_array.put(new JSONObject(lot_use_Map));

            JSONObject request = new JSONObject();
            request.put("cmd", "generate_label");
            request.put("label_type", Settings.getLabelType());
            request.put("machine_no", Machine_no);
            request.put("rank", Rank);
            request.put("start_dt", start_dt);
            request.put("end_dt", end_dt);
            request.put("Ready_dt", "");
            request.put("year", dt_yyyy);
            request.put("month", dt_mm);
            request.put("date", dt_dd);
            request.put("tap_datas", master_InsertRow_array);
            request.put("label_datas", details_InsertRow_array);
            request.put("rank_card_datas", lot_use_InsertRow_array);

            // The endpoint is the web_api entry of the Settings management list with
            // /generate_label.php appended.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/generate_label.php", request.toString()) {
                @Override
                protected void onFinished(String result_str, int status) {
                    Log.d(getString(R.string.tag), "response: " + result_str);

                    try {
                        JSONObject result = new JSONObject(result_str);

                        // Success needs status "success" and at least one affected row. If either
                        // key is missing, getString or getInt throws, and the catch below reports
                        // it.
                        String response = result.getString("status");
                        int affected_rows = result.getInt("affected_rows");
                        if(response.equals("success") && affected_rows > 0){
                            // the generated lot number is returned in the "error" field
                            GEN_LOT_TAPING = result.getString("error");
                            Log.d(getString(R.string.tag), "GEN_LOT_TAPING : " + GEN_LOT_TAPING);
                            // The button stays blocked from here until the print thread's
                            // callbacks finish or report a failure.
                            Command_Print();
                        } else {
                            Unblock_button();
                            layout_alert.setVisibility(View.GONE);
                            new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("ERROR")
                                    .setContentText(result.getString("error"))
                                    .show();
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            Unblock_button();
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Starts printing the current generated lot. It is reached after a successful generate call
     * or, with error_print set, straight from the Print button or key as a resend.
     */
    private void Command_Print(){
        // Empty product data, a quantity of "0" or a missing generated lot number aborts the job.
        // The user is alerted and the screen is cleared.
        if (ICS_Code.trim().equals("") || Name.trim().equals("") || Taping_qty.trim().equals("0") || GEN_LOT_TAPING.trim().equals("")){
            MyAlert alert = new MyAlert(this);
            alert.setMessage("การสั่งพิมพ์เกิดข้อผิดพลาด +\n+ กรุณาทำรายการใหม่");
            alert.show();
            Clear_Layout();
        }
        else {
            // A resend after a print error comes here directly, so the button is blocked here too.
            Block_button();
            layout_alert.setVisibility(View.VISIBLE);
            txt_message.setText("Printing label....");

            // The count is read from the field again on each call, and PRINT_TIMES restarts at 0.
            // A resend therefore sends the whole quantity again, not only the labels that were
            // left.
            LABEL_QTY = Integer.parseInt(edt_label_qty.getText().toString().trim());
            PRINT_TIMES = 0;
            // Must be cleared before the thread starts, or the loop would end at once without
            // sending anything.
            stopThread = false;
            Log.d("Thread.sleep", "stopThread: " + stopThread + ":" + PRINT_TIMES);

            PrintRunnable runnable = new PrintRunnable();
            print_thread = new Thread(runnable);
            print_thread.start();
        }
    }
    /**
     * Runs the print loop off the UI thread so the 4-second waits don't freeze the screen. With
     * LABEL_QTY 3, labels go out at about 0, 4 and 8 seconds, and the loop ends after the third
     * wait.
     */
    class PrintRunnable implements Runnable {
        @Override
        public void run() {
            // sends one label every 4 seconds until LABEL_QTY is reached
            while(!stopThread)
            {
                try {
                    Print_Label();
                    Thread.sleep(4000);
                    Log.d("Thread.sleep2", "stopThread: " + stopThread);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current wait short. The loop then checks
                    // stopThread again, which the TCP failure path has already set.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the print thread and sends one label per call. The count goes up before sending, so
     * the call that reaches LABEL_QTY sets stopThread and becomes the last label.
     */
    private void Print_Label() {
        Log.d(getString(R.string.tag), "PRINT_TIMES1: " + PRINT_TIMES + "=" + LABEL_QTY);
        PRINT_TIMES++;
        Log.d(getString(R.string.tag), "PRINT_TIMES2: " + PRINT_TIMES + "=" + LABEL_QTY);
        if(PRINT_TIMES == LABEL_QTY){
            stopThread = true;
            Log.d("Thread.sleep if", "stopThread: " + stopThread);
        }

        try {
            // Pipe-separated fields: ICS code, product name, taping quantity, generated lot
            // number, customer reference and an empty last field.
            String payload = String.format("%s|%s|%s|%s|%s|%s", ICS_Code, Name, Taping_qty, GEN_LOT_TAPING, Customer, "");
            // A "PST" header line, then CRLF, then the payload. The empty third argument adds
            // nothing.
            String command = String.format("%s %s\r\n%s%s", "PST", "192.168.1.2-CHANGE-LABEL", "", payload);
            Log.d(getString(R.string.tag), "payload: " + payload);

            // The printer host and port come from the Settings management list, and the port text
            // must parse as an integer.
            new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("printer_server_ip"), Integer.parseInt(Settings.getMgmtList().get("printer_server_port")), command) {
                @Override
                protected void onFinished(String result) {
                    // A reply that arrives after the activity is destroyed is dropped, so no
                    // dialog is shown on a dead screen.
                    if (isDestroyed())
                        return;
                    Log.d(getString(R.string.tag), "TCP response: " + result);
                    if(result.equals("OK")){
                        // Only the reply that arrives once the loop has stopped shows success and
                        // resets the screen. OK replies for earlier labels change nothing on
                        // screen.
                        if (stopThread) {
                            Clear_Layout();
                            // After a finished job the leader is cleared too, so the next job
                            // needs a new leader scan.
                            txt_user.setText("");
                            layout_alert.setVisibility(View.GONE);
                            Toast.makeText(ExpiredLabel_Activity.this,"Print : OK", Toast.LENGTH_SHORT).show();
                            new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("SUCCESS")
                                    .setContentText("Print : "+ result)
                                    .show();
                        }
                    } else {
                        // A failed label ends the loop at once, so no later label is sent.
                        // error_print makes the next Print press resend instead of generating a
                        // new label. It also blocks scans and Clear until Clear_Layout resets it.
                        stopThread = true;
                        print_thread.interrupt();
                        error_print=true;
                        layout_alert.setVisibility(View.GONE);
                        Unblock_button();
                        new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText("Can't connect to print server")
                                .show();
                    }
                }
            }.execute();

            throw new JSONException("Server connection failed!\nPlease contact leader.");
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Looks up a scanned lot on the web API's taping_label.php with a search command. An empty
     * reply clears the screen and warns. Otherwise the product fields are filled and shown.
     */
    private void Check_TapingLot(String _taping_lot_no) {
        try {
            txt_message.setText("Please wait, searching data...");
            layout_alert.setVisibility(View.VISIBLE);

            JSONObject request = new JSONObject();
            request.put("cmd", "search");
            request.put("taping_lot_no", _taping_lot_no);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/taping_label.php", request.toString()) {
                @Override
                protected void onFinished(String result_str, int status) {
                    Log.d(getString(R.string.tag), "response: " + result_str);

                    try {
                        JSONArray result = new JSONArray(result_str);

                        if (result.length() == 0){
                            layout_alert.setVisibility(View.GONE);
                            old_Taping_lot_no ="";
                            new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("แจ้งเตือน")
                                    .setContentText("ไม่พบ Taping Label นี้!")
                                    .show();
                            Clear_Layout();
                        } else {
                            // Every row overwrites the same fields, so with several rows the
                            // values of the last row are used.
                            for(int j=0; j<result.length(); j++) {
                                ICS_Code = result.getJSONObject(j).getString("ics_code").trim();
                                Name = result.getJSONObject(j).getString("product_name").trim();
                                Rank = result.getJSONObject(j).getString("rank").trim();
                                Type = result.getJSONObject(j).getString("type").trim();
                                Customer = result.getJSONObject(j).getString("cust_ref").trim();
                                Machine_no = result.getJSONObject(j).getString("machine_no").trim();
                                Taping_qty = result.getJSONObject(j).getString("taping_qty").trim();
                            }
                            txt_lot_no.setText(_taping_lot_no);
                            txt_name.setText(Name);
                            txt_rank.setText(Rank);
                            txt_machine.setText(Machine_no);

                            layout_alert.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Checks a user on the web API's users.php instead of the local map. The Role of the last
     * returned row decides, and only LEADER is kept in txt_user.
     */
    private void Check_User(String _user) {
        Log.d(getString(R.string.tag), "Check_User: "+_user);

        try {
            txt_message.setText("Please wait, searching data...");
            layout_alert.setVisibility(View.VISIBLE);

            JSONObject request = new JSONObject();
            request.put("cmd", "search");
            request.put("user_id", _user);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/users.php", request.toString()) {
                @Override
                protected void onFinished(String result_str, int status) {
                    Log.d(getString(R.string.tag), "response: " + result_str);

                    try {
                        JSONArray result = new JSONArray(result_str);

                        if (result.length() == 0) {
                            layout_alert.setVisibility(View.GONE);
                            txt_user.setText("");
                            new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("แจ้งเตือน")
                                    .setContentText("ไม่พบรหัสพนักงาน!")
                                    .show();
                        } else {
                            for (int j = 0; j < result.length(); j++) {
                                str_role = result.getJSONObject(j).getString("Role").trim();
                            }
                            if (str_role.trim().equals("LEADER")) {
                                txt_user.setText(_user);
                                layout_alert.setVisibility(View.GONE);
                            } else {
                                layout_alert.setVisibility(View.GONE);
                                txt_user.setText("");
                                MyAlert alert = new MyAlert(ExpiredLabel_Activity.this);
                                alert.setMessage("รหัสพนักงานนี้ไม่ใช่ leader!");
                                alert.show();
                                layout_alert.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ExpiredLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }


    @Override
    protected void onDestroy() {
        // Makes the print thread's loop end at its next check, so it doesn't keep sending labels
        // after the screen is closed.
        stopThread = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key codes between the P1 and P4 ids are mapped. P1 closes the screen, P2 acts as
        // Print, P3 acts as Clear, and other keys in the range do nothing. Every key still reaches
        // the superclass handler.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            KeyMapping keyMapping = KeyMapping.fromId(keyCode);
            switch (keyMapping){
                case P1:
                    this.finish();
                    break;
                case P2:
                    if (!b_print) {
                        if(error_print){
                            Command_Print();
                        } else {
                            Block_button();
                            Check_DataInput();
                        }
                    }
                    break;
                case P3:
                    if(!error_print)
                        Clear_Layout();
                    break;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

}

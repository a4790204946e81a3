/*
 * Lets a leader relabel a scanned taping lot as another model and print the new labels. Scans
 * reach processData, where a six-character ID picks the leader and a 16- or 19-character code
 * starts a lot lookup. That lookup stores the old lot's fields and then fills the spinner with
 * candidate models. Printing runs Check_DataInput, then Generate_Label, which posts old and new
 * data to the web API and gets a new lot number, then Command_Print, which starts a background
 * loop sending one TCP print job per label. The shared flags b_print, error_print and stopThread
 * decide which actions may run.
 */
package com.valbetor.lps_asi;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.Model_Name;
import com.valbetor.lps_asi.lib.MyAlert;
import com.valbetor.lps_asi.lib.Settings;
import com.valbetor.lps_asi.lib.SpinAdapterModel;
import com.valbetor.lps_asi.lib.common.AsyncHttpClient;
import com.valbetor.lps_asi.lib.common.AsyncTcpClient;
import com.valbetor.lps_asi.lib.common.Scanner;
import com.valbetor.lps_asi.lib.common.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan results arrive through the overridden processData, clicks through onClick and hardware keys
 * through onKeyUp, which routes P2 and P3 to the same actions as the print and clear buttons.
 */
public class ChangeModel_Activity extends Scanner implements View.OnClickListener{

    /**
     * Wait overlay shown while a request or the print loop is running; every failure path hides it
     * again.
     */
    ConstraintLayout layout_alert;
    Calendar calendar,start_calendar,end_calendar;
    SimpleDateFormat date_fm,date_time_fm,date_taping_fm;
    TextView txt_date,txt_user,txt_machine,txt_lot_no,txt_message;
    Spinner spinner_model;
    Button btn_print;
    SpinAdapterModel spinAdapterModel;
    /**
     * The old_ fields hold the lot found by Check_TapingLot and are read by Generate_Label;
     * GEN_LOT_TAPING holds the lot number returned by the server and is printed on every label.
     */
    String str_role,str_date,dt_to_server,start_dt,end_dt,dt_taping,old_Taping_lot_no,GEN_LOT_TAPING,Machine_Job_No,
            old_Model_name,old_Ics_Code,old_Customer,old_Machine_no,old_Taping_qty,old_Rank,old_Type,Sub_name;
    /**
     * Candidate models keyed by ICS code; the linked map keeps the order of the server's rows, and
     * a repeated code replaces the earlier model but keeps its place.
     */
    HashMap<String, Model_Name> HM_ModelName;
    List<Model_Name> list_model_names;
    /**
     * True while a print request is in progress; set by Block_button and cleared by
     * Unblock_button, it makes repeated print button or P2 presses do nothing.
     */
    boolean b_print;
    /**
     * Read by the print thread and written on the main thread and in callbacks, hence volatile;
     * true means no print loop should keep running.
     */
    private volatile boolean stopThread = true;
    Thread print_thread;
    EditText edt_label_qty;
    /**
     * LABEL_QTY is the number of labels requested and PRINT_TIMES counts jobs sent; Command_Print
     * resets both and the print thread advances PRINT_TIMES.
     */
    int PRINT_TIMES,LABEL_QTY;
    /**
     * Set after the print server answers anything but OK; while set, scans and clearing are
     * ignored and the next print press retries with the same generated lot number instead of
     * generating a new one.
     */
    boolean error_print;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_model_label);

        default_view = findViewById(R.id.txt_label_issue_tmp);

        calendar = Calendar.getInstance();
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date_fm = new SimpleDateFormat("yyyy-MM-dd");
        date_taping_fm = new SimpleDateFormat("yyyyMMdd");
        // str_date is only today's date for display; the production dates sent to the server are
        // worked out again at print time.
        str_date = date_fm.format(calendar.getTime());
        HM_ModelName = new LinkedHashMap<>();
        list_model_names = new ArrayList<>();
        b_print = false;
        stopThread = true;
        error_print = false;

        layout_alert = findViewById(R.id.layout_alert);
        btn_print = findViewById(R.id.btn_print);

        txt_date = findViewById(R.id.txt_date);
        txt_date.setText(str_date);
        txt_user = findViewById(R.id.txt_user);
        txt_machine = findViewById(R.id.txt_machine);
        txt_lot_no = findViewById(R.id.txt_lot_no);
        spinner_model = findViewById(R.id.spinner_model);
        txt_message = findViewById(R.id.txt_message);
        edt_label_qty = findViewById(R.id.edt_label_qty);
        edt_label_qty.requestFocus();
        // The quantity field takes focus without opening the soft keyboard.
        edt_label_qty.setShowSoftInputOnFocus(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_clear:
                // Clearing is refused after a print failure so the generated lot number and chosen
                // model stay available for the retry.
                if (!error_print) {
                    Clear_Layout();
                }
                break;
            case R.id.btn_print:
                if (!b_print) {
                    // After a failed print only the print step is repeated; no new lot is
                    // generated on the server.
                    if(error_print){
                        Command_Print();
                    }else {
                        // The button is blocked first because the HTTP request completes later;
                        // each failure path in the chain unblocks it again.
                        Block_button();
                        Check_DataInput();
                    }
                }
                break;
        }
    }

    private void Check_DataInput(){
        // An empty or "0" quantity becomes the default of 3 labels; any other text is passed on
        // and parsed as an integer in Command_Print.
        if (edt_label_qty.getText().toString().equals("") || edt_label_qty.getText().toString().equals("0")) {
            edt_label_qty.setText("3");
        }
        if (txt_user.getText().toString().equals("")) {
            // onClick already blocked the button, so each early exit here must unblock it.
            Unblock_button();
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("แจ้งเตือน")
                    .setContentText("กรุณาสแกนรหัสพนักงาน!")
                    .show();
        } else if (txt_lot_no.getText().toString().equals("")) {
            Unblock_button();
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("แจ้งเตือน")
                    .setContentText("กรุณาสแกน Taping label!")
                    .show();
        } else {
            // The spinner's selected model becomes the new model that Generate_Label and the print
            // jobs read back from Settings.
            Settings.setNewModel((Model_Name) spinAdapterModel.getItem(spinner_model.getSelectedItemPosition()));
            Generate_Label();
        }
    }

    private void Block_button(){
        // onClick and onKeyUp test only b_print, so the flag and the disabled look are always
        // changed together.
        b_print = true;
        btn_print.setEnabled(false);
        btn_print.setBackgroundResource(R.drawable.button_backgroup_gray);
    }

    private void Unblock_button(){
        b_print = false;
        btn_print.setEnabled(true);
        btn_print.setBackgroundResource(R.drawable.button_backgroup_green);
    }

    private void Clear_Layout(){
        // Resets the form for a new lot: it ends any running print loop, clears the error state,
        // machine and lot, and sets the quantity back to 3. The user field is kept; the success
        // path clears it separately.
        Unblock_button();
        stopThread = true;
        error_print = false;
        txt_machine.setText("");
        txt_lot_no.setText("");
        edt_label_qty.setText("3");
        list_model_names.clear();
        // A new adapter over the emptied list leaves the spinner with no models until another lot
        // is scanned.
        spinAdapterModel = new SpinAdapterModel(getApplicationContext(), R.layout.spinner_model, list_model_names.toArray(new Model_Name[list_model_names.size()]));
        spinner_model.setAdapter(spinAdapterModel);
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String s1) {
        // Whitespace-only scans are dropped, and so are all scans while a failed print waits for
        // its retry.
        if(data.trim().equals("")){
            return;
        }
        if(error_print){
            return;
        }
        try {
            Log.d(getString(R.string.tag),"scan data : "+data);
            // The scan's length alone decides its kind: 6 characters is an employee ID, 16 or 19
            // is a taping lot, anything else is rejected as an invalid code.
            if (data.length() == 6) {
                Log.d(getString(R.string.tag),"user : "+data);
                // The ID is checked against the user map held in Settings with no server call;
                // only a role of exactly LEADER, after trimming, is accepted and shown.
                if(Settings.getMap_user().containsKey(data)) {
                    str_role = Settings.getMap_user().get(data).getRole();
                    Log.d(getString(R.string.tag),"role user : "+str_role);
                    if (str_role.trim().equals("LEADER")) {
                        txt_user.setText(data);
                    } else {
                        txt_user.setText("");
                        MyAlert dialog = new MyAlert(this);
                        dialog.setMessage("รหัสพนักงานนี้ไม่ใช่ leader!");
                        dialog.show();
                    }
                }else{
                    txt_user.setText("");
                    new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("แจ้งเตือน")
                            .setContentText("ไม่พบรหัสพนักงาน!")
                            .show();
                }
            }
            else if (data.length() == 16 || data.length() == 19) {
                // The lot is stored before the lookup; Check_TapingLot clears it again if the
                // server finds nothing.
                old_Taping_lot_no = data;
                Log.d(getString(R.string.tag),"Taping_lot_no: "+old_Taping_lot_no);
                Check_TapingLot(old_Taping_lot_no);
            }
            else {
                new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("แจ้งเตือน")
                        .setContentText("QR Code ไม่ถูกต้อง!")
                        .show();
            }
            Utils.hideKeyboardFrom(getApplicationContext(),default_view);
        } catch (Exception ex) {
            // Any exception while handling a scan is only logged; no dialog is shown.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
    }

    /**
     * Works out the production-day range, builds one request holding tap, label and rank card
     * records, and posts it to generate_label.php; a successful reply supplies the new lot number
     * and starts printing.
     */
    private void Generate_Label() {
        start_calendar = Calendar.getInstance();
        end_calendar = Calendar.getInstance();

        calendar = Calendar.getInstance();

        Date d = new Date();
        // Both times are parsed with this same "hh:mm aa" pattern, so the comparison uses only the
        // time of day. The markers of "08:00 AM" are English whatever the device's language.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
        String currentTime = sdf.format(d);
        try {
            Date compareDate = sdf.parse("08:00 AM");
            // The production day runs from 08:00 to 07:59:59 of the next day
            if (sdf.parse(currentTime).before(compareDate)) {
                // Before 08:00 the current production day began yesterday: at 07:30 the range is
                // yesterday 08:00:00 to today 07:59:59 and dt_taping is yesterday.
                Log.d("get_start_dt", "before");
                start_calendar.add(Calendar.DATE, -1);
                start_dt = date_fm.format(start_calendar.getTime());
                calendar.add(Calendar.DATE, -1);
                dt_taping = date_taping_fm.format(calendar.getTime());
                end_dt = date_fm.format(end_calendar.getTime());
            } else {
                // From 08:00 on the day began today: at 09:00 the range is today 08:00:00 to
                // tomorrow 07:59:59 and dt_taping is today.
                Log.d("get_start_dt", "after");
                end_calendar.add(Calendar.DATE, 1);
                end_dt = date_fm.format(end_calendar.getTime());
                start_dt = date_fm.format(start_calendar.getTime());
                dt_taping = date_taping_fm.format(calendar.getTime());
            }
        } catch (ParseException e) {
            // A parse failure aborts before any request is sent, so the button is unlocked and the
            // overlay hidden.
            Unblock_button();
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR get_date")
                    .setContentText(e.getMessage())
                    .show();
            return;
        }
        start_dt += " 08:00:00";
        end_dt += " 07:59:59";
        Log.d(getString(R.string.tag), "start_dt: " + start_dt);
        Log.d(getString(R.string.tag), "end_dt: " + end_dt);
        Log.d(getString(R.string.tag), "dt_taping: " + dt_taping);
        // dt_taping is in yyyyMMdd form, so index 3 is the last digit of the year, indexes 4 and 5
        // the month and 6 and 7 the day.
        String year = dt_taping.substring(3, 4);
        String month = dt_taping.substring(4, 6);
        String date = dt_taping.substring(6, 8);

        calendar = Calendar.getInstance();
        // dt_to_server is the actual current time and is sent as create_dt in all three records.
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag),"dt_to_server : "+dt_to_server);
        try {
            layout_alert.setVisibility(View.VISIBLE);
            txt_message.setText("Please wait, Insert data...");
            JSONArray tap_array = new JSONArray();
            Map tap_map = new HashMap<>();
            // The tap record carries the old machine, prefixed with TP for its code, the old type
            // and an empty taping lot.
            tap_map.put("machine_code", "TP" + old_Machine_no);
            tap_map.put("machine_no", old_Machine_no);
            tap_map.put("taping_lot", "");
            tap_map.put("type", old_Type);
            tap_map.put("create_user_id", txt_user.getText().toString().trim());
            tap_map.put("create_dt", dt_to_server);
            JSONObject jsonObject_tap = new JSONObject(tap_map);
            tap_array.put(jsonObject_tap);

            JSONArray label_array = new JSONArray();
            Map label_map = new HashMap<>();
            // The label record joins the newly chosen model with the old lot's machine and taping
            // quantity, plus the requested label count.
            label_map.put("taping_lot_no", "");
            label_map.put("ics_code", Settings.getNewModel().getICS_Code());
            label_map.put("product_name", Settings.getNewModel().getName());
            label_map.put("rank", Settings.getNewModel().getRank());
            label_map.put("type", Settings.getNewModel().getType());
            label_map.put("cust_ref", Settings.getNewModel().getCustomer());
            label_map.put("machine_no", old_Machine_no);
            label_map.put("taping_qty", old_Taping_qty);
            label_map.put("label_qty", edt_label_qty.getText().toString().trim());
            label_map.put("label_type", Settings.getLabelType());
            label_map.put("remark", "");
            label_map.put("create_dt", dt_to_server);
            label_map.put("create_user_id", txt_user.getText().toString().trim());
            label_map.put("ref_id", "");
            JSONObject jsonObject_label = new JSONObject(label_map);
            label_array.put(jsonObject_label);

            JSONArray rankcard_array = new JSONArray();
            // The rank card record describes the old lot, with qty, qty_used and balance all set
            // to its taping quantity.
            Map rankcard_map = new HashMap<>();
            rankcard_map.put("rank_card", Settings.getLabelType());
            rankcard_map.put("lot_no", old_Taping_lot_no);
            rankcard_map.put("ics_code", old_Ics_Code);
            rankcard_map.put("product_name", old_Model_name);
            rankcard_map.put("rank", old_Rank);
            rankcard_map.put("qty", old_Taping_qty);
            rankcard_map.put("qty_used", old_Taping_qty);
            rankcard_map.put("balance", old_Taping_qty);
            rankcard_map.put("taping_lot_no", "");
            rankcard_map.put("create_dt", dt_to_server);
            rankcard_map.put("ref_id", "");
            JSONObject jsonObject_rankcard = new JSONObject(rankcard_map);
            rankcard_array.put(jsonObject_rankcard);


            JSONObject jsonObject_gen = new JSONObject();
            // The top-level request adds the command, label type, production-day range and the
            // split parts of dt_taping around the three record arrays.
            jsonObject_gen.put("cmd", "generate_label");
            jsonObject_gen.put("label_type", Settings.getLabelType());
            jsonObject_gen.put("machine_no", old_Machine_no);
            jsonObject_gen.put("rank", old_Rank);
            jsonObject_gen.put("start_dt", start_dt);
            jsonObject_gen.put("end_dt", end_dt);
            jsonObject_gen.put("Ready_dt", "");
            jsonObject_gen.put("year", year);
            jsonObject_gen.put("month", month);
            jsonObject_gen.put("date", date);
            jsonObject_gen.put("tap_datas", tap_array);
            jsonObject_gen.put("label_datas", label_array);
            jsonObject_gen.put("rank_card_datas", rankcard_array);

            // The URL is the web_api base from the management settings plus the script name; the
            // reply is handled in onFinished.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/generate_label.php", jsonObject_gen.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status_response = jsonObject.getString("status");
                        // A missing status or affected_rows field throws and lands in the catch
                        // below as an error.
                        int affected_rows = jsonObject.getInt("affected_rows");

                        // Only a success status with at least one affected row counts; otherwise
                        // the server's error text is shown and the button unlocked.
                        if (!status_response.equals("success") || affected_rows <= 0) {
                            Unblock_button();
                            layout_alert.setVisibility(View.GONE);
                            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("ERROR")
                                    .setContentText(jsonObject.getString("error"))
                                    .show();
                        }else {
                            // On success the generated lot number comes back in the "error" field
                            GEN_LOT_TAPING = jsonObject.getString("error");
                            Log.d(getString(R.string.tag), "GEN_LOT_TAPING : " + GEN_LOT_TAPING);
                            Command_Print();
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            // Reached only while building the request, so nothing has been sent yet.
            Unblock_button();
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Starts or restarts the print loop for the chosen model and generated lot. If the ICS code,
     * name or lot is blank, or the reel quantity is "0", it shows an error and clears the form,
     * which also ends the error state.
     */
    private void Command_Print() {
        if(Settings.getNewModel().getICS_Code().trim().equals("") || Settings.getNewModel().getName().trim().equals("")
                || Settings.getNewModel().getQty_Reel().trim().equals("0") || GEN_LOT_TAPING.trim().equals("")){
            MyAlert dialog = new MyAlert(ChangeModel_Activity.this);
            dialog.setMessage("การสั่งพิมพ์เกิดข้อผิดพลาด +\n+ กรุณาทำรายการใหม่");
            dialog.show();
            Clear_Layout();
        }else{
            // A retry after a print error comes here directly, so the button is blocked here too.
            Block_button();
            layout_alert.setVisibility(View.VISIBLE);
            txt_message.setText("Printing label....");
            LABEL_QTY = Integer.parseInt(edt_label_qty.getText().toString().trim());
            // PRINT_TIMES restarts at 0 on every call, so a retry after an error sends the full
            // LABEL_QTY again.
            PRINT_TIMES = 0;
            // stopThread must be false before the thread starts, or its loop would end at once.
            stopThread = false;
            Log.d("Thread.sleep", "stopThread: " + stopThread + ":" + PRINT_TIMES);
            Runnable runnable = new PrintRunnable();
            print_thread = new Thread(runnable);
            print_thread.start();
        }
    }

    // Sends one print job every 4 seconds until LABEL_QTY labels have been sent
    class PrintRunnable implements Runnable {
        @Override
        public void run() {
            // The flag is checked only between rounds: with LABEL_QTY 3, jobs go out at about 0, 4
            // and 8 seconds, the third sets stopThread, and the loop ends after its last 4-second
            // sleep.
            while (!stopThread) {
                try {
                    Print_Label();
                    Thread.sleep(4000);
                    Log.d("Thread.sleep2", "stopThread: " + stopThread);
                } catch (InterruptedException e) {
                    // An interrupt from the failure callback cuts the sleep short; the loop then
                    // sees stopThread set and ends.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts one label and sends one print job over TCP. The count is checked before sending, so
     * the job that reaches LABEL_QTY is still sent and the loop stops after it.
     */
    private void Print_Label(){
        Log.d(getString(R.string.tag), "PRINT_TIMES1: " + PRINT_TIMES + "=" + LABEL_QTY);
        PRINT_TIMES++;
        Log.d(getString(R.string.tag), "PRINT_TIMES2: " + PRINT_TIMES + "=" + LABEL_QTY);
        if (PRINT_TIMES == LABEL_QTY) {
            stopThread = true;
            Log.d("Thread.sleep if", "stopThread: " + stopThread);
        }
        try {
            // Label fields are joined with | in this order: ICS code, name, reel quantity,
            // generated lot, customer, then an empty last field, so the text ends with |.
            String command_param = String.format("%s|%s|%s|%s|%s|%s", Settings.getNewModel().getICS_Code(), Settings.getNewModel().getName(), Settings.getNewModel().getQty_Reel(), GEN_LOT_TAPING, Settings.getNewModel().getCustomer(), "");
            // The job is a PST header line with a fixed target name, then CRLF, then the field
            // list.
            final String command = String.format("%s %s\r\n%s%s", "PST", "192.168.1.2-CHANGE-LABEL", "", command_param);
            Log.d(getString(R.string.tag), "payload: " + command_param);

            // Printer server address and port come from the management settings; the port text is
            // parsed as an integer.
            new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("printer_server_ip"), Integer.parseInt(Settings.getMgmtList().get("printer_server_port")), command) {
                @Override
                protected void onFinished(String result) {
                    // A reply that arrives after the screen is gone is ignored, since the view
                    // updates below would target a destroyed activity.
                    if (isDestroyed()) {
                        return;
                    }
                    Log.d(getString(R.string.tag),"TCP response: "+result);
                    // Any reply other than "OK" counts as a print failure. It ends the print loop at
                    // once, turns on error_print and unlocks the button so the print can be retried.
                    if(result.equals("OK")){
                        // Only an OK that arrives once stopThread is set ends the run here,
                        // clearing the form and user and reporting success.
                        if (stopThread) {
                            Clear_Layout();
                            txt_user.setText("");
                            layout_alert.setVisibility(View.GONE);
                            Toast.makeText(ChangeModel_Activity.this, "Print : OK", Toast.LENGTH_SHORT).show();
                            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("SUCCESS")
                                    .setContentText("Print : OK")
                                    .show();
                        }
                    }else{
                        stopThread = true;
                        print_thread.interrupt();
                        error_print = true;
                        layout_alert.setVisibility(View.GONE);
                        Unblock_button();
                        new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText("Can't connect to print server")
                                .show();
                    }
                }
            }.execute();
            throw new JSONException("Server connection failed!\n" + "Please contact leader.");
        } catch (JSONException ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
    }

    /**
     * Looks up the scanned lot through taping_label.php. An empty result clears the stored lot and
     * the form; otherwise the old_ fields are filled and Query_new_model runs with the product's
     * base name and rank.
     */
    private void Check_TapingLot(String data_lot) {
        try {
            txt_message.setText("Please wait, searching data...");
            layout_alert.setVisibility(View.VISIBLE);
            JSONObject jsonObject_search = new JSONObject();
            jsonObject_search.put("cmd", "search");
            jsonObject_search.put("taping_lot_no", data_lot);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/taping_label.php", jsonObject_search.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONArray jsonarray = new JSONArray(result);
                        if (jsonarray.length() == 0) {
                            old_Taping_lot_no = "";
                            layout_alert.setVisibility(View.GONE);
                            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("แจ้งเตือน")
                                    .setContentText("ไม่พบ Label!")
                                    .show();
                            Clear_Layout();
                        } else {
                            // Each row overwrites the same fields, so with several rows the last
                            // one's values are kept.
                            for (int i = 0; i < jsonarray.length(); i++) {
                                old_Ics_Code = jsonarray.getJSONObject(i).getString("ics_code").trim();
                                old_Model_name = jsonarray.getJSONObject(i).getString("product_name").trim();
                                old_Rank = jsonarray.getJSONObject(i).getString("rank").trim();
                                old_Type = jsonarray.getJSONObject(i).getString("type").trim();
                                old_Customer = jsonarray.getJSONObject(i).getString("cust_ref").trim();
                                old_Machine_no = jsonarray.getJSONObject(i).getString("machine_no").trim();
                                old_Taping_qty = jsonarray.getJSONObject(i).getString("taping_qty").trim();
                            }
                            txt_lot_no.setText(data_lot);
                            txt_machine.setText(old_Machine_no);
                            // Splitting with limit -1 keeps empty parts, and parts[0] is the text
                            // before the first dash: "ABC-12" gives "ABC", and a name without a
                            // dash is used whole.
                            String[] parts = old_Model_name.split("-", -1);
                            Log.d(getString(R.string.tag), Arrays.deepToString(parts));
                            Sub_name = parts[0];
                            Log.d(getString(R.string.tag), old_Model_name + "|" + Sub_name);
                            Query_new_model(Sub_name, old_Rank);
                        }
                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Asks item_master.php for the models the lot may change to, by base name, rank and old ICS
     * code, and rebuilds the spinner from the reply; an empty reply shows a warning and clears the
     * form.
     */
    private void Query_new_model(String sub_name, String old_rank) {
        // Both collections are emptied before the request so an empty or failed reply leaves no
        // stale models behind.
        list_model_names.clear();
        HM_ModelName.clear();
        try {
            txt_message.setText("Please wait, searching data...");
            layout_alert.setVisibility(View.VISIBLE);
            JSONObject jsonObject_search = new JSONObject();
            jsonObject_search.put("cmd", "new_model");
            jsonObject_search.put("name", sub_name);
            jsonObject_search.put("rank", old_rank);
            jsonObject_search.put("ics_code", old_Ics_Code);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/item_master.php", jsonObject_search.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONArray jsonarray = new JSONArray(result);
                        if (jsonarray.length() == 0) {
                            layout_alert.setVisibility(View.GONE);
                            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("แจ้งเตือน")
                                    .setContentText("ไม่มีรุ่นที่สามารถเปลี่ยนได้!")
                                    .show();
                            Clear_Layout();
                        } else {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                String ICS_Code = jsonarray.getJSONObject(i).getString("ICS_Code").trim();
                                String Product_Name = jsonarray.getJSONObject(i).getString("Product_Name").trim();
                                String Rank = jsonarray.getJSONObject(i).getString("Rank").trim();
                                String Customer_Reference = jsonarray.getJSONObject(i).getString("Customer_Reference").trim();
                                // A JSON null comes back from getString as the text "null", so it
                                // is turned into an empty customer reference.
                                if (Customer_Reference.equals("null")) {
                                    Customer_Reference = "";
                                }else {
                                    Customer_Reference = jsonarray.getJSONObject(i).getString("Customer_Reference").trim();
                                }
                                String Qty_Reel = jsonarray.getJSONObject(i).getString("Qty_Reel").trim();
                                String Type = jsonarray.getJSONObject(i).getString("Type").trim();
                                HM_ModelName.put(ICS_Code, new Model_Name(ICS_Code, Product_Name, Rank, Customer_Reference, Qty_Reel, Type));
                            }
                            // The list is rebuilt from the map so each ICS code appears once, in
                            // the map's order.
                            list_model_names = new ArrayList<>();
                            for (String key : HM_ModelName.keySet()) {
                                list_model_names.add(HM_ModelName.get(key));
                            }
                            Log.d(getString(R.string.tag), "HM_ModelName: " + HM_ModelName.size());
                            spinAdapterModel = new SpinAdapterModel(getApplicationContext(), R.layout.spinner_model, list_model_names.toArray(new Model_Name[list_model_names.size()]));
                            spinner_model.setAdapter(spinAdapterModel);
                            layout_alert.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    private void Check_User(String data_user) {
        Log.d(getString(R.string.tag), "Check_User: " + data_user);
        try {
            txt_message.setText("Please wait, searching data...");
            layout_alert.setVisibility(View.VISIBLE);
            JSONObject jsonObject_search = new JSONObject();
            jsonObject_search.put("cmd", "search");
            jsonObject_search.put("user_id", data_user);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/users.php", jsonObject_search.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONArray jsonarray = new JSONArray(result);
                        if (jsonarray.length() == 0) {
                            layout_alert.setVisibility(View.GONE);
                            txt_user.setText("");
                            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("แจ้งเตือน")
                                    .setContentText("ไม่พบรหัสพนักงาน!")
                                    .show();
                        } else {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                str_role = jsonarray.getJSONObject(i).getString("Role").trim();
                            }
                            if (str_role.trim().equals("LEADER")) {
                                txt_user.setText(data_user);
                                layout_alert.setVisibility(View.GONE);
                            } else {
                                layout_alert.setVisibility(View.GONE);
                                txt_user.setText("");
                                MyAlert dialog = new MyAlert(ChangeModel_Activity.this);
                                dialog.setMessage("รหัสพนักงานนี้ไม่ใช่ leader!");
                                dialog.show();
                                layout_alert.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            new SweetAlertDialog(ChangeModel_Activity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the print loop after its current sleep; a TCP reply that arrives later is dropped
        // by the isDestroyed check.
        stopThread = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only keys from P1 to P4 are handled; P1 leaves the screen, P2 mirrors the print button
        // and P3 the clear button, with the same guards.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    finish();
                    break;
                case P2:
                    if (!b_print) {
                        if(error_print){
                            Command_Print();
                        }else {
                            Block_button();
                            Check_DataInput();
                        }
                    }
                    break;
                case P3:
                    if (!error_print) {
                        Clear_Layout();
                    }
                    break;
                default:
                    break;
            }
        }
        // The event is passed on to the superclass whether or not it was handled here.
        return super.onKeyUp(keyCode, event);
    }
}

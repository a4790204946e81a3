/*
 * Runs a screen where an operator builds and prints defect labels for a reel, either from a
 * scanned taping lot or from a typed machine number and ICS code. Scans arrive through
 * processData, while text watchers on the machine and ICS fields start server lookups that fill
 * the model, reel quantity and rank list. A print press (button or key P2) validates the form,
 * asks the web API to generate a taping lot, has the operator take a photo and uploads it; a
 * background thread then sends one label per cycle to a TCP print server. The flags b_print,
 * error_print, stopThread and scan_taping_label are shared by all these steps and decide which
 * branch each press or reply takes.
 */
package com.valbetor.lps_asi;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.valbetor.lps_asi.ListData.Machine_Lists;
import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.MyAlert;
import com.valbetor.lps_asi.lib.Settings;
import com.valbetor.lps_asi.lib.common.AsyncHttpClient;
import com.valbetor.lps_asi.lib.common.AsyncHttpClientMultipart;
import com.valbetor.lps_asi.lib.common.AsyncTcpClient;
import com.valbetor.lps_asi.lib.common.MyAlertDialog;
import com.valbetor.lps_asi.lib.common.Scanner;
import com.valbetor.lps_asi.lib.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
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
 * Scanner supplies the processData callback for decoded barcodes, and the activity is its own
 * click listener for the print, clear and back views.
 */
public class DefectiveLabel_Activity extends Scanner implements View.OnClickListener  {
	/**
	 * b_print is true while a print request is in progress, and further print presses do nothing.
	 * error_print is set after the print server rejects a label, and it turns the next print press
	 * into a retry of Command_Print with the same lot.
	 */
	boolean b_print, error_print;
	/**
	 * Read by the print thread and written by the UI thread and the network callbacks, hence
	 * volatile. True means no print loop should keep running.
	 */
	private volatile boolean stopThread = true;
	Thread print_thread;
	public static final int SIGN_INVOICE_ACTIVITY = 100;
	public static final int SIGN_DO_ACTIVITY = 101;
	Spinner spinner_rank;
	TextView txt_date, txt_user, txt_model_name, txt_message;
	Button btn_print;
	EditText edt_label_qty, edt_remark, edt_machine, edt_old_lot, edt_reel_qty, edt_ics_code;
	Calendar calendar, start_calendar, end_calendar;
	SimpleDateFormat date_fm, date_taping_fm, date_time_fm, fm_dt_photo;
	ConstraintLayout layout_alert;
	List<String> list_rank;
	Map<String, Machine_Lists> map_machine;
	/**
	 * LABEL_QTY is the number of labels one print run sends, and PRINT_TIMES counts those already
	 * sent.
	 */
	int LABEL_QTY, PRINT_TIMES;
	/**
	 * Values from the most recent server lookup, reused when the label data is built and printed.
	 * GEN_LOT_TAPING holds the lot the server generated, and both the photo name and the label
	 * payload need it.
	 */
	String start_dt, end_dt, Rank, NAME, CUSTOMER, Model_name, QTY_REEL, Machine_no, ICS_Code, Type, Product_Type,
			Machine_Job_No,GEN_LOT_TAPING, dt_taping, str_role, str_date, mc_product_type, dt_to_server, dt_to_photo;
	/**
	 * True once a taping label has filled the form. It stops the text watchers from starting their
	 * own lookups and sends a print press straight to Generate_Label.
	 */
	boolean scan_taping_label = false;
	private static final int REQUEST_IMAGE_CAPTURE = 200;
	/**
	 * Absolute path of the file the camera writes to. createImageFile sets it, and it is read
	 * again when the photo comes back.
	 */
	String currentPhotoPath ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_defective_label);

		default_view = findViewById(R.id.txt_label_issue_tmp);
		calendar = Calendar.getInstance();

		// date_fm is used for the shown date and the range bounds, date_taping_fm for the compact
		// date whose parts go to the server, date_time_fm for create_dt and fm_dt_photo for the
		// photo file name.
		date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date_fm = new SimpleDateFormat("yyyy-MM-dd");
		date_taping_fm = new SimpleDateFormat("yyyyMMdd");
		fm_dt_photo = new SimpleDateFormat("yyyyMMdd_HHmmss");

		list_rank = new ArrayList<String>();
		map_machine = new LinkedHashMap<>();
		b_print = false;
		error_print = false;
		stopThread = true;
		scan_taping_label = false;

		layout_alert = findViewById(R.id.layout_alert);
		txt_date = findViewById(R.id.txt_date);
		txt_user = findViewById(R.id.txt_user);
		txt_model_name = findViewById(R.id.txt_name);
		txt_message = findViewById(R.id.txt_message);
		spinner_rank = findViewById(R.id.spinner_rank);
		btn_print = findViewById(R.id.btn_print);
		edt_machine = findViewById(R.id.edt_machine);
		edt_remark = findViewById(R.id.edt_remark);

		edt_label_qty   = findViewById(R.id.edt_label_qty);
		// Each of these fields takes focus without raising the soft keyboard. The last
		// requestFocus call, on edt_ics_code, decides which field ends up holding focus.
		edt_label_qty.requestFocus();
		edt_label_qty.setShowSoftInputOnFocus(false);

		edt_old_lot     = findViewById(R.id.edt_old_lot);
		// The old lot is only filled from a scan and is never typed.
		edt_old_lot.setEnabled(false);

		edt_reel_qty    = findViewById(R.id.edt_reel_qty);
		edt_reel_qty.requestFocus();
		edt_reel_qty.setShowSoftInputOnFocus(false);
		
		edt_ics_code    = findViewById(R.id.edt_ics_code);
		edt_ics_code.requestFocus();
		edt_ics_code.setShowSoftInputOnFocus(false);

		edt_ics_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String ics_code = s.toString();

				// A lookup starts only when the code is exactly 10 characters long and the form
				// was not filled by a taping label. Without a machine number the code is erased,
				// because Query_Rank checks the item's type against the machine types loaded by
				// Check_Machine.
				if (ics_code.length()==10 && !scan_taping_label) {
					if (edt_machine.getText().toString().trim().equals("")) {
						edt_ics_code.setText("");
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("แจ้งเตือน")
								.setContentText("กรุณาใส่หมายเลขเครื่องจักร")
								.show();
					}
					else{
						Query_Rank(ics_code);
					}
				}
			}
		});

		edt_machine.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String machine_no = s.toString();

				// Exactly two characters start a machine check. The flag also stops
				// Check_TapingLot's setText of the machine number from starting one.
				if (machine_no.length()==2 && !scan_taping_label) {
					Check_Machine(machine_no);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshes the work date each time the screen becomes visible, so a screen resumed after
		// the 08:00 changeover shows the new day.
		Check_Time();
	}

	/**
	 * Shows the work date, whose day starts at 08:00. At 07:30 the previous day's date is shown;
	 * at 08:00 or later today's date is shown. A ParseException leaves the shown date unchanged.
	 */
	private void Check_Time(){
		calendar = Calendar.getInstance();
		try {
			Date now = new Date();
			// Both times are parsed with the same time-only pattern, so the comparison uses time
			// of day only, with no date part. The markers of "08:00 AM" are English whatever the
			// device's language.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
			String current_time = sdf.format(now);

			Date compareDate = sdf.parse("08:00 AM");
			Date currentDate = sdf.parse(current_time);

			if (currentDate.before(compareDate))
				calendar.add(Calendar.DATE, -1);

			str_date = date_fm.format(calendar.getTime());
			txt_date.setText(str_date);
		} catch (ParseException e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Print presses are ignored while b_print is set. After a print error, a press goes
		// straight to Command_Print and reuses the lot already generated, and clear does nothing
		// while error_print stays set.
		switch (v.getId()) {
			case R.id.btn_print:
				if (!b_print) {
					if (error_print==true) Command_Print();
					else {
						// Blocking before validation stops a second press from starting another
						// request. Every failed check below unblocks the button again.
						Block_button();
						Check_DataInput();
					}
				}
				break;
			case R.id.btn_clear:
				if (!error_print) Clear_Layout();
				break;
			case R.id.imb_back:
				finish();
				break;
		}
	}


	private void Check_DataInput() {
		// An empty or "0" label count becomes 3, so a cleared field prints three copies.
		if (edt_label_qty.getText().toString().equals("") || edt_label_qty.getText().toString().equals("0")){
			edt_label_qty.setText("3");
		}
		if (edt_reel_qty.getText().toString().trim().equals("") || edt_reel_qty.getText().toString().trim().equals("0")){
			Unblock_button();
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("แจ้งเตือน")
					.setContentText("กรุณาใส่จำนวนให้ถูกต้อง")
					.show();
		}
		else if(txt_user.getText().toString().trim().equals("")) {
			Unblock_button();
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("แจ้งเตือน")
					.setContentText("กรุณาสแกนรหัสพนักงาน")
					.show();
		}
		else if(edt_machine.getText().toString().trim().equals("")){
			Unblock_button();
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("แจ้งเตือน")
					.setContentText("กรุณากรอกหมายเลขเครื่องจักร.!")
					.show();
		}
		// A code that no rank lookup answered leaves the rank spinner empty, and Check_Item needs
		// its selected rank.
		else if(edt_ics_code.getText().toString().equals("") || spinner_rank.getSelectedItem()==null){
			Unblock_button();
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("แจ้งเตือน")
					.setContentText("กรุณากรอก ICS Code!")
					.show();
		}
		else if(edt_remark.getText().toString().trim().equals("")){
			Unblock_button();
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("แจ้งเตือน")
					.setContentText("กรุณากรอก Remark!")
					.show();
		}
		else{
			// A taping scan has already supplied the name, type and customer, so it skips the item
			// lookup. Typed input is first confirmed by Check_Item.
			if (scan_taping_label){
				Generate_Label();
			}
			else{
				Check_Item();
			}
		}
	}

	/**
	 * Resets the form for a new label: fields are emptied, the label count goes back to 3, inputs
	 * are re-enabled, the rank spinner gets the now empty list and the print flags are cleared.
	 * The employee in txt_user is kept. Emptying the machine and ICS fields fires their watchers
	 * with zero-length text, which starts no lookup.
	 */
	private void Clear_Layout() {
		Unblock_button();
		edt_machine.setText("");
		edt_ics_code.setText("");
		edt_old_lot.setText("");
		txt_model_name.setText("");
		edt_label_qty.setText("3");
		edt_remark.setText("");
		edt_reel_qty.setText("");
		list_rank.clear();

		// Setting stopThread to true ends any running print loop after its current sleep.
		stopThread = true;
		error_print = false;
		scan_taping_label = false;
		edt_machine.setEnabled(true);
		edt_ics_code.setEnabled(true);
		edt_remark.setEnabled(true);
		spinner_rank.setEnabled(true);
		edt_reel_qty.setEnabled(true);
		ArrayAdapter<String> adapter_rank = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model, list_rank);
		adapter_rank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_rank.setAdapter(adapter_rank);
	}

	/**
	 * Block_button and Unblock_button keep b_print in step with the button's enabled state and
	 * color. Other code tests b_print, so the button should only be changed through these two
	 * methods.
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
	public void processData(String decode_value, DecodeResult.Result result, String code_name) {
		// Blank scans are ignored, and so is any scan after a print error, so the failed label
		// cannot be replaced by new data before a retry or clear.
		if (decode_value.trim().equals(""))
			return;

		if (error_print==true) return;

		try {
			Log.d(getString(R.string.tag), "scan data : " + decode_value);
			// A scan starting with "NG" is appended to the remark after a space, so several defect
			// codes can be collected; remark "A" plus scan "NG01" gives "A NG01". A one-character
			// scan makes substring throw, and the catch at the end only logs it.
			if(decode_value.substring(0,2).equals("NG")){
				String str_remark = edt_remark.getText().toString().trim();
				edt_remark.setText(str_remark + " " + decode_value);
			}
			else if(decode_value.length()==6) {
				Log.d(getString(R.string.tag), "user : " + decode_value);
				if (Settings.getMap_user().containsKey(decode_value)) {
					str_role = Settings.getMap_user().get(decode_value).getRole();
					Log.d(getString(R.string.tag), "role user : " + str_role);
					txt_user.setText(decode_value);
				} else {
					txt_user.setText("");
					new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("แจ้งเตือน")
							.setContentText("ไม่พบรหัสพนักงาน!")
							.show();
				}
			}
			else if (decode_value.length()==16 || decode_value.length()==19){
				edt_old_lot.setText(decode_value);
				Check_TapingLot(decode_value);
			}
			else{
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("แจ้งเตือน")
						.setContentText("QR Code ไม่ถูกต้อง!")
						.show();
			}

			Utils.hideKeyboardFrom(getApplicationContext(), default_view);
		} catch (Exception e) {
			Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
		}
	}

	/**
	 * Fetches a taping label by its lot number and fills the form from it, locking the ICS,
	 * machine and rank inputs so the label is made for the same item. If several rows come back,
	 * the last row's values win. An empty reply leaves the form as it was and resets
	 * scan_taping_label.
	 */
	private void Check_TapingLot(String taping_lot_no) {
		list_rank.clear();
		try {
			txt_message.setText("Please wait, searching data...");
			layout_alert.setVisibility(View.VISIBLE);

			JSONObject json = new JSONObject();
			json.put("cmd", "search");
			json.put("taping_lot_no", taping_lot_no);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/taping_label.php", json.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONArray json_arr = new JSONArray(result);
						if (json_arr.length() == 0) {
							layout_alert.setVisibility(View.GONE);
							Toast.makeText(DefectiveLabel_Activity.this,"ไม่พบ Taping Label นี้!",Toast.LENGTH_SHORT).show();
							scan_taping_label = false;
						} else {
							for (int i = 0; i < json_arr.length(); i++) {
								ICS_Code = json_arr.getJSONObject(i).getString("ics_code").trim();
								NAME = json_arr.getJSONObject(i).getString("product_name").trim();
								Rank = json_arr.getJSONObject(i).getString("rank").trim();
								Type = json_arr.getJSONObject(i).getString("type").trim();
								CUSTOMER = json_arr.getJSONObject(i).getString("cust_ref").trim();
								Machine_no = json_arr.getJSONObject(i).getString("machine_no").trim();
								QTY_REEL = json_arr.getJSONObject(i).getString("taping_qty").trim();
							}
							// scan_taping_label is set before the fields are filled, so the
							// watchers on the ICS and machine fields skip their own lookups when
							// setText fires them.
							scan_taping_label = true;
							edt_ics_code.setEnabled(false);
							edt_machine.setEnabled(false);
							edt_ics_code.setText(ICS_Code);
							edt_machine.setText(Machine_no);
							edt_reel_qty.setText(QTY_REEL);
							txt_model_name.setText(NAME);
							mc_product_type = Type;
							// The spinner gets exactly one entry, the lot's rank, and that entry
							// is selected, so Check_DataInput finds a rank.
							list_rank.add(Rank);
							ArrayAdapter<String> adapter_rank = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model, list_rank);
							adapter_rank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner_rank.setAdapter(adapter_rank);
							spinner_rank.setSelection(0);
							spinner_rank.setEnabled(false);

							layout_alert.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						layout_alert.setVisibility(View.GONE);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (JSONException ex) {
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(ex.getMessage())
					.show();
		}
	}

	/**
	 * Loads every rank of an ICS code into the spinner, along with the model name and reel
	 * quantity. The item is accepted only if its type is a key of map_machine, which holds the
	 * types of the machine checked by Check_Machine; otherwise the form is cleared. Name, type and
	 * quantity come from the last row returned.
	 */
	private void Query_Rank(String ics_code) {
		Log.e(getString(R.string.tag), "Search_item: " + ics_code);
		// list_rank backs the spinner. It is emptied here and refilled from the reply.
		list_rank.clear();
		try {
			txt_message.setText("Please wait, searching data...");
			layout_alert.setVisibility(View.VISIBLE);

			JSONObject json = new JSONObject();
			json.put("cmd", "search_rank");
			json.put("ics_code", ics_code);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/item_master.php", json.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONArray json_arr = new JSONArray(result);
						if (json_arr.length() == 0) {
							layout_alert.setVisibility(View.GONE);
							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("แจ้งเตือน")
									.setContentText("ไม่พบ ICS Code!")
									.show();

							// An unknown code clears the whole form, including the machine number.
							Clear_Layout();

						} else {
							for (int i = 0; i < json_arr.length(); i++) {
								list_rank.add(json_arr.getJSONObject(i).getString("Rank").trim());
								Model_name = json_arr.getJSONObject(i).getString("Product_Name").trim();
								Product_Type = json_arr.getJSONObject(i).getString("Type").trim();
								QTY_REEL = json_arr.getJSONObject(i).getString("Qty_Reel").trim();
							}
							// For example, a machine with types "A" and "B" accepts an item of
							// type "B", while an item of type "C" clears the form.
							if (map_machine.containsKey(Product_Type)) {
								edt_reel_qty.setText(QTY_REEL);
								txt_model_name.setText(Model_name);

								ArrayAdapter<String> adapter_rank = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model, list_rank);
								adapter_rank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner_rank.setAdapter(adapter_rank);

								layout_alert.setVisibility(View.GONE);
								Log.d(getString(R.string.tag),String.valueOf(list_rank.size()));
							}
							else{
								Clear_Layout();
								layout_alert.setVisibility(View.GONE);
								new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
										.setTitleText("แจ้งเตือน")
										.setContentText("Type ไม่ตรงกัน!")
										.show();
							}
						}
					} catch (JSONException e) {
						layout_alert.setVisibility(View.GONE);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (JSONException ex) {
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(ex.getMessage())
					.show();
		}
	}

	/**
	 * Confirms that the ICS code and the selected rank exist on the server, and loads the product
	 * name, customer, reel quantity and type before Generate_Label runs. An unknown combination or
	 * an unreadable reply unblocks the button and clears the form.
	 */
	private void Check_Item() {
		ICS_Code = edt_ics_code.getText().toString().trim();
		// Check_DataInput has made sure that a rank is selected.
		Rank = spinner_rank.getSelectedItem().toString().trim();
		try {
			txt_message.setText("Please wait, searching data...");
			layout_alert.setVisibility(View.VISIBLE);

			JSONObject json = new JSONObject();
			json.put("cmd", "search");
			json.put("ics_code", ICS_Code);
			json.put("rank", Rank);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/item_master.php", json.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONArray json_arr = new JSONArray(result);
						if (json_arr.length() == 0) {
							layout_alert.setVisibility(View.GONE);
							Unblock_button();
							Clear_Layout();
							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("แจ้งเตือน")
									.setContentText("ไม่พบ ICS_Code และ Rank นี้!")
									.show();
						} else {
							for (int i = 0; i < json_arr.length(); i++) {
								NAME = json_arr.getJSONObject(i).getString("Product_Name").trim();
								// getString turns a JSON null into the text "null", and that text
								// is replaced by an empty customer.
								CUSTOMER = json_arr.getJSONObject(i).getString("Customer_Reference").trim().equals("null")?"":json_arr.getJSONObject(i).getString("Customer_Reference").trim();
								QTY_REEL = json_arr.getJSONObject(i).getString("Qty_Reel").trim();
								Type = json_arr.getJSONObject(i).getString("Type").trim();
							}
							Log.e(getString(R.string.tag), "Type: " + Type);

							Generate_Label();
						}
					} catch (JSONException e) {
						layout_alert.setVisibility(View.GONE);
						Unblock_button();
						Clear_Layout();
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (JSONException ex) {
			layout_alert.setVisibility(View.GONE);
			Unblock_button();
			Clear_Layout();
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(ex.getMessage())
					.show();
		}
	}

	/**
	 * Asks the server to generate a taping lot and insert the taping, label and rank-card rows for
	 * this label. The production day runs from 08:00 to 07:59:59 the next day. At 07:30, start_dt
	 * is yesterday 08:00:00 and end_dt is today 07:59:59; at 09:00, start_dt is today 08:00:00 and
	 * end_dt is tomorrow 07:59:59. dt_taping is the work date in yyyyMMdd form.
	 */
	private void Generate_Label() {
		start_calendar = Calendar.getInstance();
		end_calendar = Calendar.getInstance();
		calendar = Calendar.getInstance();

		try {
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
			String current_time = sdf.format(now);

			Date compareDate = sdf.parse("08:00 AM");
			Date currentDate = sdf.parse(current_time);

			if (currentDate.before(compareDate)) {
				Log.d("get_start_dt", "before");
				start_calendar.add(Calendar.DATE, -1);
				start_dt = date_fm.format(start_calendar.getTime());
				calendar.add(Calendar.DATE, -1);
				dt_taping = date_taping_fm.format(calendar.getTime());
				end_dt = date_fm.format(end_calendar.getTime());
			} else {
				Log.d("get_start_dt", "after");
				end_calendar.add(Calendar.DATE, 1);
				end_dt = date_fm.format(end_calendar.getTime());
				start_dt = date_fm.format(start_calendar.getTime());
				dt_taping = date_taping_fm.format(calendar.getTime());
			}
		} catch (ParseException e) {
			Unblock_button();
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR get_date")
					.setContentText(e.getMessage())
					.show();
			return;
		}

		start_dt = start_dt + " " + "08:00:00";
		end_dt = end_dt + " " + "07:59:59";

		Log.d(getString(R.string.tag), "start_dt: " + start_dt);
		Log.d(getString(R.string.tag), "end_dt: " + end_dt);
		Log.d(getString(R.string.tag), "dt_taping: " + dt_taping);

		// Only the year's last digit, the two-digit month and the two-digit day of dt_taping are
		// sent, taken from positions 3, 4 to 5 and 6 to 7. A year ending in 6 with month 04 and
		// day 09 sends "6", "04" and "09".
		String year = dt_taping.substring(3,4);
		String month = dt_taping.substring(4,6);
		String date = dt_taping.substring(6,8);

		calendar = Calendar.getInstance();
		dt_to_server = date_time_fm.format(calendar.getTime());
		Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);

		//INSERT TAPING_LABEL_DATA
		try {
			layout_alert.setVisibility(View.VISIBLE);
			txt_message.setText("Please wait, Insert data...");

			// The remark is URL-encoded as UTF-8 before it goes into the JSON, so spaces become
			// "+" and non-ASCII text becomes percent escapes.
			String remark = URLEncoder.encode(edt_remark.getText().toString().trim(), "UTF-8");

			// Three arrays of one element each are sent: the taping row, the label row and the
			// rank-card row. Lot fields are left empty because the server generates the lot. The
			// rank card's qty, qty_used and balance all carry the reel quantity.
			JSONArray json_arr_taping = new JSONArray();
			Map<String, String> taping_label_map = new HashMap<>();
			// machine_code is "TP" followed by the machine number, for example "TP05" for machine
			// "05".
			taping_label_map.put("machine_code", "TP" + Machine_no);
			taping_label_map.put("machine_no", Machine_no);
			taping_label_map.put("taping_lot", "");
			taping_label_map.put("type", Type);
			taping_label_map.put("create_user_id", txt_user.getText().toString().trim());
			taping_label_map.put("create_dt", dt_to_server);
			json_arr_taping.put(new JSONObject(taping_label_map));

			JSONArray json_arr_label = new JSONArray();
			Map<String, String> label_map = new HashMap<>();
			label_map.put("taping_lot_no", "");
			label_map.put("ics_code", ICS_Code);
			label_map.put("product_name", NAME);
			label_map.put("rank", Rank);
			label_map.put("type", Type);
			label_map.put("cust_ref", CUSTOMER);
			label_map.put("machine_no", Machine_no);
			label_map.put("taping_qty", edt_reel_qty.getText().toString().trim());
			label_map.put("label_qty", edt_label_qty.getText().toString().trim());
			label_map.put("label_type", Settings.getLabelType());
			label_map.put("remark", remark);
			label_map.put("create_dt", dt_to_server);
			label_map.put("create_user_id", txt_user.getText().toString().trim());
			label_map.put("ref_id", "");
			json_arr_label.put(new JSONObject(label_map));

			JSONArray json_arr_rank_card = new JSONArray();
			Map<String, String> rank_card_map = new HashMap<>();
			rank_card_map.put("rank_card", Settings.getLabelType());
			rank_card_map.put("lot_no", edt_old_lot.getText().toString().trim());
			rank_card_map.put("ics_code", ICS_Code);
			rank_card_map.put("product_name", NAME);
			rank_card_map.put("rank", Rank);
			rank_card_map.put("qty", edt_reel_qty.getText().toString().trim());
			rank_card_map.put("qty_used", edt_reel_qty.getText().toString().trim());
			rank_card_map.put("balance", edt_reel_qty.getText().toString().trim());
			rank_card_map.put("taping_lot_no", "");
			rank_card_map.put("create_dt", dt_to_server);
			rank_card_map.put("ref_id", "");
			json_arr_rank_card.put(new JSONObject(rank_card_map));

			JSONObject JObject_data = new JSONObject();
			JObject_data.put("cmd", "generate_label");
			JObject_data.put("label_type",Settings.getLabelType());
			JObject_data.put("machine_no", Machine_no);
			JObject_data.put("rank", Rank);
			JObject_data.put("start_dt", start_dt);
			JObject_data.put("end_dt", end_dt);
			JObject_data.put("year", year);
			JObject_data.put("month", month);
			JObject_data.put("date", date);
			JObject_data.put("Ready_dt", "");
			JObject_data.put("tap_datas",json_arr_taping);
			JObject_data.put("label_datas",json_arr_label);
			JObject_data.put("rank_card_datas",json_arr_rank_card);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/generate_label.php", JObject_data.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONObject JObject = new JSONObject(result);
						String status = JObject.getString("status");
						int affected_rows = JObject.getInt("affected_rows");
						// Success needs both the status "success" and at least one affected row.
						// The photo step comes next, and printing follows its upload.
						if (status.equals("success") && affected_rows>0) {
							// the generated taping lot number is returned in the "error" field
							GEN_LOT_TAPING = JObject.getString("error");
							Log.d(getString(R.string.tag), "GEN_LOT_TAPING : " + GEN_LOT_TAPING);
							dispatchTakePictureIntent();
						}
						else{
							Unblock_button();
							layout_alert.setVisibility(View.GONE);
							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
									.setTitleText("ERROR")
									.setContentText(JObject.getString("error"))
									.show();
						}
					} catch (JSONException e) {
						Unblock_button();
						layout_alert.setVisibility(View.GONE);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (Exception e) {
			Unblock_button();
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(e.getMessage())
					.show();
		}
	}

	private void Command_Print() {
		// Starts a print run once the ICS code, name, reel quantity and generated lot are all
		// present. Otherwise it warns and clears the form, which also drops a pending print error.
		// A run resets PRINT_TIMES and lets PrintRunnable send LABEL_QTY labels from its own
		// thread.
		if (ICS_Code.trim().equals("") || NAME.trim().equals("") || edt_reel_qty.getText().toString().trim().equals("0") || GEN_LOT_TAPING.trim().equals("")){
			MyAlert alert = new MyAlert(this);
			alert.setMessage("การสั่งพิมพ์เกิดข้อผิดพลาด +\n" + "+ กรุณาทำรายการใหม่");
			alert.show();

			Clear_Layout();
		}
		else {
			// A retry after a print error comes here directly, so the button is blocked here too.
			Block_button();
			layout_alert.setVisibility(View.VISIBLE);
			txt_message.setText("Printing label....");

			LABEL_QTY = Integer.parseInt(edt_label_qty.getText().toString().trim());
			PRINT_TIMES = 0;
			stopThread = false;
			Log.d("Thread.sleep", "stopThread: " + stopThread + ":" + PRINT_TIMES);

			Runnable r = new PrintRunnable();
			print_thread = new Thread(r);
			print_thread.start();
		}
	}

	/**
	 * Calls Print_Label and then waits 4 seconds, repeating until stopThread is set by the count
	 * reaching LABEL_QTY, a print error, Clear_Layout or onDestroy. An interrupt during the wait
	 * is logged, and the loop checks stopThread again.
	 */
	class PrintRunnable implements Runnable {
		@Override
		public void run() {
			while (!stopThread) {
				try {
					Print_Label();
					Thread.sleep(4000);
					Log.d("Thread.sleep2", "stopThread: " + stopThread);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts the label before sending it and sets stopThread on the last one. With LABEL_QTY 3 the
	 * count goes 1, 2, 3, so three sends happen and the third ends the loop. Each send is an
	 * asynchronous TCP request whose reply is handled in the client's callback.
	 */
	private void Print_Label() {
		Log.d(getString(R.string.tag), "PRINT_TIMES1: " + PRINT_TIMES + "=" + LABEL_QTY);
		PRINT_TIMES += 1;
		Log.d(getString(R.string.tag), "PRINT_TIMES2: " + PRINT_TIMES + "=" + LABEL_QTY);
		if (PRINT_TIMES==LABEL_QTY){
			stopThread = true;
			Log.d("Thread.sleep if", "stopThread: " + stopThread);
		}
		try {
			// Payload fields are separated by "|": ICS code, product name, reel quantity, lot,
			// customer and a trailing empty field, for example "X|Y|5000|L|C|".
			String payload = String.format("%s|%s|%s|%s|%s|%s",ICS_Code,NAME,edt_reel_qty.getText().toString().trim(),GEN_LOT_TAPING,CUSTOMER,"");
			// The message is a header line holding a command word and a target, then CRLF, then
			// the payload.
			String message = String.format("%s %s\r\n%s%s",
					"PST",
					"192.168.1.2-CHANGE-LABEL",
					"",
					payload
			);
			Log.d(getString(R.string.tag), "payload: " + payload);

			new AsyncTcpClient(getApplicationContext(),Settings.getMgmtList().get("printer_server_ip"), Integer.parseInt(Settings.getMgmtList().get("printer_server_port")), message) {
				@Override
				protected void onFinished(String result) {
					// A reply that arrives after the activity is destroyed is dropped, so no views
					// are touched.
					if (isDestroyed()) return;
					Log.d(getString(R.string.tag), "TCP response: " + result);

					if (result.equals("OK")) {
						// Only an OK reply that arrives after stopThread is set finishes the run:
						// the form and the user are cleared and success is shown. OK replies to
						// earlier labels change nothing.
						if (stopThread)
						{
							txt_user.setText("");
							Clear_Layout();
							layout_alert.setVisibility(View.GONE);
							Toast.makeText(DefectiveLabel_Activity.this, "Print : OK", Toast.LENGTH_SHORT).show();
							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.SUCCESS_TYPE)
									.setTitleText("SUCCESS")
									.setContentText("Print : OK")
									.show();
						}
					} else {
						// Any non-OK reply ends the loop at once, locks the inputs and sets
						// error_print, so the next print press retries with the same lot.
						stopThread = true;
						print_thread.interrupt();
						error_print = true;
						Unblock_button();
						layout_alert.setVisibility(View.GONE);
						edt_machine.setEnabled(false);
						edt_ics_code.setEnabled(false);
						edt_remark.setEnabled(false);
						spinner_rank.setEnabled(false);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText("Can't connect to print server")
								.show();
					}
				}
			}.execute();

			throw new JSONException("Server connection failed!\nPlease contact leader.");
		} catch (JSONException ex) {
			Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
		}
	}

	private void Check_User(String user_id) {
		Log.d(getString(R.string.tag), "Check_User: " + user_id);
		try {
			txt_message.setText("Please wait, searching data...");
			layout_alert.setVisibility(View.VISIBLE);

			JSONObject json = new JSONObject();
			json.put("cmd", "search");
			json.put("user_id", user_id);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/users.php", json.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONArray json_arr = new JSONArray(result);
						if (json_arr.length() == 0) {
							layout_alert.setVisibility(View.GONE);
							txt_user.setText("");
							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("แจ้งเตือน")
									.setContentText("ไม่พบรหัสพนักงาน!")
									.show();
						} else {
							for (int i = 0; i < json_arr.length(); i++) {
								str_role = json_arr.getJSONObject(i).getString("Role").trim();
							}
							if (str_role.trim().equals("LEADER")) {
								txt_user.setText(user_id);
								layout_alert.setVisibility(View.GONE);
							} else {
								layout_alert.setVisibility(View.GONE);
								txt_user.setText("");
								MyAlert alert = new MyAlert(DefectiveLabel_Activity.this);
								alert.setMessage("รหัสพนักงานนี้ไม่ใช่ leader!!");
								alert.show();
								layout_alert.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						layout_alert.setVisibility(View.GONE);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (JSONException ex) {
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(ex.getMessage())
					.show();
		}
	}

	private void Check_Machine(String machine_no) {
		map_machine.clear();
		try {
			txt_message.setText("Please wait, searching data...");
			layout_alert.setVisibility(View.VISIBLE);

			JSONObject json = new JSONObject();
			json.put("cmd", "check_machine_no");
			json.put("machine_no", machine_no);
			new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/machine_master.php", json.toString()) {
				@Override
				protected void onFinished(String result, final int resultCode) {
					Log.d(getString(R.string.tag), "response: " + result);
					try {
						JSONArray json_arr = new JSONArray(result);
						if (json_arr.length() == 0) {
							layout_alert.setVisibility(View.GONE);
							edt_machine.setText("");

							new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("แจ้งเตือน")
									.setContentText("ไม่พบเครื่องจักร!")
									.show();
						} else {
							for (int i = 0; i < json_arr.length(); i++) {
								map_machine.put(json_arr.getJSONObject(i).getString("Type").trim(),
										new Machine_Lists(json_arr.getJSONObject(i).getString("Machine_No").trim(),
												json_arr.getJSONObject(i).getString("Machine_Code").trim(),
												json_arr.getJSONObject(i).getString("Type").trim(),
												json_arr.getJSONObject(i).getString("Delay_min").trim(),
												"",
												json_arr.getJSONObject(i).getString("Printer_IP").trim()));
								Machine_no = json_arr.getJSONObject(i).getString("Machine_No").trim();
							}

							layout_alert.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						layout_alert.setVisibility(View.GONE);
						new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("ERROR")
								.setContentText(e.getMessage())
								.show();
					}
				}
			}.execute();
		} catch (JSONException ex) {
			layout_alert.setVisibility(View.GONE);
			new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("ERROR")
					.setContentText(ex.getMessage())
					.show();
		}
	}

	//CAMERA
	private void dispatchTakePictureIntent() {
		// Opens the camera with an output URI for a new file in the app's pictures folder, and the
		// result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE. If no file can be
		// made, the button is unblocked and nothing is sent.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Boolean bo = true;
		if (takePictureIntent.resolveActivity(getPackageManager()) != null || bo) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (photoFile != null) {
				// The authority must match a FileProvider declared for the app, or getUriForFile
				// throws IllegalArgumentException.
				Uri photoURI = FileProvider.getUriForFile( this, "com.valbetor.lps_asi.fileprovider",photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
				startActivityForResult(takePictureIntent,REQUEST_IMAGE_CAPTURE);
			}
			else {
				Toast.makeText(getApplicationContext(), "Photo file cannot be created!!", Toast.LENGTH_LONG).show();
				Unblock_button();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Camera activity not found!!", Toast.LENGTH_LONG).show();
			Unblock_button();
		}
		// Once the camera is launched, the print button stays blocked until the photo is
		// cancelled, its upload fails or the labels are printed.
	}

	/**
	 * Reads the captured photo at full size. The first decode, with inJustDecodeBounds, only fills
	 * in the width and height without allocating pixels; the second, with inSampleSize 1, decodes
	 * every pixel.
	 */
	private Bitmap getPic() {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(currentPhotoPath, bmpFactoryOptions);
		int photoWidth = bmpFactoryOptions.outWidth;
		int photoHeight = bmpFactoryOptions.outHeight;

		bmpFactoryOptions.inJustDecodeBounds = false;
		bmpFactoryOptions.inSampleSize = 1;
		bmpFactoryOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmpFactoryOptions);
		return bitmap;
	}

	/**
	 * Makes an empty file in the app's external pictures directory, named "JPEG_" plus a
	 * yyyyMMdd_HHmmss stamp, an underscore, the digits createTempFile adds and ".jpg". Its path
	 * goes into currentPhotoPath for later reading and deletion.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * For the photo request with RESULT_OK, the photo is decoded, compressed to JPEG at quality
	 * 100, Base64-encoded and uploaded under the name "<lot>_<yyyyMMdd_HHmmss>.jpeg". Only a
	 * "success" status deletes the local file and starts Command_Print; other replies unblock the
	 * button and report an error. The two sign request codes finish the activity on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case SIGN_INVOICE_ACTIVITY:
			case SIGN_DO_ACTIVITY:
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			case REQUEST_IMAGE_CAPTURE:
				if (resultCode == RESULT_OK) {
					layout_alert.setVisibility(View.VISIBLE);
					txt_message.setText("Please wait, saving photo...");
					Bitmap bitmap = getPic();
					calendar = Calendar.getInstance();
					dt_to_photo = fm_dt_photo.format(calendar.getTime());
					Log.d(getString(R.string.tag), "datetime_to_server: " + dt_to_photo);

					try {
						Map<String, Object> multipart_data = new HashMap<>();
						String filename = GEN_LOT_TAPING + "_" + dt_to_photo + ".jpeg";
						Log.d(getString(R.string.tag), "filename: " + filename);

						String save_image_api = Settings.getMgmtList().get("web_api") + "/save_image.php";

						JSONObject json = new JSONObject();
						json.put("image_file", filename);
						multipart_data.put("json", json.toString());

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						// The Base64 bytes are stored with the file name as their key, beside the
						// "json" part that carries the same name.
						multipart_data.put(filename, Base64.getEncoder().encode(stream.toByteArray()));

						new AsyncHttpClientMultipart(getApplicationContext(), save_image_api, multipart_data) {
							@Override
							public void onFinished(String result, final int resultCode) {
								Log.d(getString(R.string.tag), "response: " + result);
								try {
									JSONObject JObject = new JSONObject(result);
									Log.d(getString(R.string.tag), "response : " + JObject.getString("status"));

									if (JObject.getString("status").equals("success")) {
										Toast.makeText(getApplicationContext(), "Photo saved.", Toast.LENGTH_LONG).show();

										boolean delete = new File(currentPhotoPath).delete();
										Log.d(getString(R.string.tag), "file currentPhotoPath: " + currentPhotoPath);
										Log.d(getString(R.string.tag), "file deleted: " + delete);
										deleteImage(currentPhotoPath);
										// This is reached only after the upload reports success,
										// so each print run follows a stored photo of its lot.
										Command_Print();
									}
									else {
										Unblock_button();
										layout_alert.setVisibility(View.GONE);
										DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										};
										new MyAlertDialog(DefectiveLabel_Activity.this, "Error",
												"Please report the problems to Northwind Systems.", listener);
									}
								} catch (JSONException e) {
									Unblock_button();
									layout_alert.setVisibility(View.GONE);
									e.printStackTrace();
									Log.d(getString(R.string.tag), "catch:1 ");
									new SweetAlertDialog(DefectiveLabel_Activity.this, SweetAlertDialog.ERROR_TYPE)
											.setTitleText("ERROR")
											.setContentText(e.getMessage())
											.show();
								}
							}
						}.execute();

					} catch (JSONException e) {
						Unblock_button();
						layout_alert.setVisibility(View.GONE);
						e.printStackTrace();
						Log.d(getString(R.string.tag), "catch:2 ");
					}
				}
				break;
			default:
				break;
		}
		// A photo being uploaded keeps the print button blocked.
		if (resultCode != RESULT_OK) Unblock_button();
	}

	public void deleteImage(String file) {

		String file_dj_path = Environment.getExternalStorageDirectory() + file;
		File fdelete = new File(file_dj_path);

		if (fdelete.exists()) {
			if (fdelete.delete()) {
				Log.e("-->", "file Deleted :" + file_dj_path);
				callBroadCast();
			} else {
				Log.e("-->", "file not Deleted :" + file_dj_path);
			}
		}
	}

	/**
	 * Asks the media scanner to rescan the external storage root after a deletion. The listener
	 * only logs the path and URI it gets back.
	 */
	public void callBroadCast() {
		Log.e("-->", " >= 14");
		MediaScannerConnection.scanFile(this, new String[]{
						Environment.getExternalStorageDirectory().toString()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.e("ExternalStorage", "Scanned " + path + ":");
						Log.e("ExternalStorage", "-> uri=" + uri);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Setting stopThread ends the print loop after its current sleep, so it does not keep
		// sending labels for a closed screen.
		stopThread = true;
		super.onDestroy();
	}

	/**
	 * Hardware keys P1 to P4 mirror the screen. P1 goes back, P2 acts like the print button with
	 * the same b_print and error_print checks, and P3 clears unless a print error is pending.
	 * Codes outside the P1 to P4 id range are ignored here, P4 has no action, and every key is
	 * still passed on to the superclass.
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
			final KeyMapping keyMapping = KeyMapping.fromId(keyCode);
			switch (keyMapping){
				case P1:
					finish();
					break;
				case P2:
					if (!b_print) {
						if (error_print) Command_Print();
						else {
							Block_button();
							Check_DataInput();
						}
					}
					break;
				case P3:
					if (!error_print) Clear_Layout();
					break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}

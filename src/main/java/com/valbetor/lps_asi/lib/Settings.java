/*
 * Keeps process-wide configuration in static fields: three string maps filled from CSV files whose
 * lines give a key in the first column and a value in the second, plus the logged-in user, a model
 * selection and a label type. init must run first, because it stores the Context that every read
 * method and updateSettingsFile use for their log tag. init loads Settings.csv from the app's
 * files directory, then the management and user files. When either local read throws, init
 * downloads that file over HTTP or FTP as an asynchronous task, choosing the protocol by the
 * server_mode setting. The settings setters change only the map; updateSettingsFile is what writes
 * it back.
 */
package com.valbetor.lps_asi.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.valbetor.lps_asi.ListData.User_Lists;
import com.valbetor.lps_asi.R;
import com.valbetor.lps_asi.lib.common.AsyncFtpClient;
import com.valbetor.lps_asi.lib.common.AsyncHttpClient;
import com.valbetor.lps_asi.lib.common.FileUtil;
import com.valbetor.lps_asi.lib.common.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class Settings{
	////////////////////////////////
	// Constants
	////////////////////////////////
	private static final String MANAGEMENT_INFO= "MngInfo.csv";
	private static final String SETTING_INFO= "Settings.csv";
	private static final String USER_INFO= "UserInfo.csv";
	private static final String LOG_PATH= "log";
	private static final String SETTING_PATH= "skt";

	////////////////////////////////
	// Member variables
	////////////////////////////////
	private static Map <String, String> mgmtList= new HashMap<>();
	private static Map <String, String> settingList= new HashMap<>();
	private static Map <String, String> usrList= new HashMap<>();
	private static Map <String, User_Lists> map_user= new HashMap<>();
	private static User loginUser;
	/**
	 * Set by init; the read methods and updateSettingsFile call getString on it, so they need init
	 * to have run.
	 */
	private static Context context;
	private static Model_Name NewModel;
	private static String LabelType;

	////////////////////////////////
	// Methods
	////////////////////////////////
	public static void readManagementFile(File folder) throws IOException{
		try {
			mgmtList.clear();
			String data= FileUtil.readFile(getManagementInfo(), folder.getAbsolutePath());
			String[] list= data.split(System.getProperty("line.separator"));
			int line_cnt= 0;
			for(String line : list){
				Log.d(context.getString(R.string.tag), "read line:" + line);
				String[] item= line.split(",");
				try{
					mgmtList.put(item[0], item[1]);
					line_cnt++;
				}catch(Exception e){
					Log.d(context.getString(R.string.tag), "line format error!");
				}
			}

			// A file holding only newlines splits into zero elements, and a non-empty file whose
			// lines all lack a comma gives line_cnt 0; both count as unreadable.
			if(list.length==0 || line_cnt==0){
				throw new IOException("file format error");
			}
		}catch(IOException e){
			Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
			// The format error above also passes through this catch, so it is logged and then
			// rethrown to the caller.
			throw e;
		}
	}

	/**
	 * Storage Access Framework variant that finds the file in a picked folder and reads it through
	 * the ContentResolver. It does not clear mgmtList, so keys from the file are added to the
	 * current entries or overwrite them. Lines with fewer than two columns are skipped by the
	 * length check, and failures are only logged, never thrown.
	 */
	public static void readManagementFile(DocumentFile folder, ContentResolver contentResolver){
		Log.d(context.getString(R.string.tag), "open file:" + getManagementInfo());

		DocumentFile managementInfo= folder.findFile(getManagementInfo());
		if(managementInfo!=null && managementInfo.exists() && managementInfo.canRead()){
			// Get Uri from Storage Access Framework
			try{
				String data= FileUtil.readTextFromUri(managementInfo.getUri(), contentResolver);
				Log.d(context.getString(R.string.tag), "file content:" + data);
				String[] list= data.split(System.getProperty("line.separator"));

				for(String line : list){
					String[] item= line.split(",");
					if(item.length>1) mgmtList.put(item[0], item[1]);
				}
			}catch(IOException e){
				Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
			}
		}else{
			Log.i("SKT", "file not found![" + getManagementInfo() + "]");
		}
	}

	/**
	 * Same parsing as readManagementFile, but every IOException, including the format error, is
	 * only logged, so init carries on with whatever settingList holds.
	 */
	public static void readSettingFile(File folder){
		try{
			// Cleared before reading, so a missing or empty file leaves no server settings at all.
			settingList.clear();
			String data= FileUtil.readFile(getSettingInfo(), folder.getAbsolutePath());
			String[] list= data.split(System.getProperty("line.separator"));
			int line_cnt= 0;
			for(String line : list){
				String[] item= line.split(",");
				// only the key is logged, values may hold credentials
				Log.d(context.getString(R.string.tag), "read line key:" + item[0]);
				try{
					settingList.put(item[0], item[1]);
					line_cnt++;
				}catch(Exception e){
					Log.d(context.getString(R.string.tag), "line format error!");
				}
			}

			if(list.length==0 || line_cnt==0){
				throw new IOException("file format error");
			}
		}catch(IOException e){
			Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
		}
	}

	/**
	 * Like the management SAF variant, entries merge into settingList and errors are only logged.
	 */
	public static void readSettingFile(DocumentFile folder, ContentResolver contentResolver){
		Log.d(context.getString(R.string.tag), "open file:" + getSettingInfo());

		DocumentFile setting_info= folder.findFile(getSettingInfo());
		if(setting_info!=null && setting_info.exists() && setting_info.canRead()){
			// Get Uri from Storage Access Framework
			try{
				String data= FileUtil.readTextFromUri(setting_info.getUri(), contentResolver);
				Log.d(context.getString(R.string.tag), "file read:" + getSettingInfo());
				String[] list= data.split(System.getProperty("line.separator"));

				for(String line : list){
					String[] item= line.split(",");
					if(item.length>1) settingList.put(item[0], item[1]);
				}
			}catch(IOException e){
				Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
			}
		}else{
			Log.i("SKT", "file not found![" + getSettingInfo() + "]");
		}
	}

	/**
	 * Same contract as readManagementFile(File), applied to UserInfo.csv and usrList.
	 */
	public static void readUserInfoFile(File folder) throws IOException{
		try{
			usrList.clear();
			String data= FileUtil.readFile(getUserInfo(), folder.getAbsolutePath());
			String[] list= data.split(System.getProperty("line.separator"));
			int line_cnt= 0;
			for(String line : list){
				Log.d(context.getString(R.string.tag), "read line:" + line);
				String[] item= line.split(",");
				try{
					usrList.put(item[0], item[1]);
					line_cnt++;
				}catch(Exception e){
					Log.d(context.getString(R.string.tag), "line format error!");
				}
			}

			if(list.length==0 || line_cnt==0){
				throw new IOException("file format error");
			}
		}catch(IOException e){
			Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Merges into usrList without clearing it; a missing file and read errors are only logged.
	 */
	public static void readUserInfoFile(DocumentFile folder, ContentResolver contentResolver){
		Log.d(context.getString(R.string.tag), "open file:" + getUserInfo());

		DocumentFile userInfo= folder.findFile(getUserInfo());
		if(userInfo!=null && userInfo.exists() && userInfo.canRead()){
			// Get Uri from Storage Access Framework
			try{
				String data= FileUtil.readTextFromUri(userInfo.getUri(), contentResolver);
				Log.d(context.getString(R.string.tag), "file content:" + data);
				String[] list= data.split(System.getProperty("line.separator"));

				for(String line : list){
					String[] item= line.split(",");
					if(item.length>1) usrList.put(item[0], item[1]);
				}
			}catch(IOException e){
				Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
			}
		}else{
			Log.i("SKT", "file not found![" + getUserInfo() + "]");
		}
	}

	/**
	 * Stores the caller's map object itself, so later changes to that map show through
	 * getSettingList, then writes it as CSV to Settings.csv under path. The map is replaced even
	 * when the write fails.
	 */
	public static void updateSettingsFile(Map<String, String> settings, String path){
		settingList= settings;
		try{
			FileUtil.writeFile(getSettingInfo(), path, Utils.mapToCsv(settings));
		}catch(IOException e){
			Log.d(context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
		}
	}

	/**
	 * Any download started here is asynchronous, so the management and user maps can still be
	 * empty when init returns.
	 */
	public static void init(Context context){
		Settings.context= context;

		// read setting-file
		readSettingFile(context.getFilesDir());

		// get file path
		String path= context.getFilesDir().getAbsolutePath();

		// read management-list
		try{
			// Any exception here, whether a missing file or one with no valid line, starts the
			// download below.
			readManagementFile(context.getFilesDir());
		}catch(Exception ex){
			// download management file
			try{
				// If server_mode is absent, getServerMode returns null and this call throws; the
				// catch at the end then logs "download file failed". Any value other than "http"
				// takes the FTP branch.
				if(getServerMode().equalsIgnoreCase("http")){
					String url= "http://" + getServer() + "/" + getPath() + "/" + getManagementInfo();
					new AsyncHttpClient(context, url, ""){
						@Override
						public void onFinished(String response, int response_code){
							Log.d(Settings.context.getString(R.string.tag), "response: " + response);
							Log.d(Settings.context.getString(R.string.tag), "write management info file...");
							try{
								// an error reply is not the file
								if(response_code!=HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + response_code);
								FileUtil.writeFile(getManagementInfo(), context.getFilesDir().getAbsolutePath(), response);
								// Reloading after the write fills mgmtList once the download
								// finishes.
								Settings.readManagementFile(context.getFilesDir());
							}catch(IOException e){
								Log.d(Settings.context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
							}
						}
					}.execute();
				}else{
					// The arguments are the server, user, password, the operation, the local
					// target and the remote file under the configured path. The callback rereads
					// the local file whatever the response text is.
					new AsyncFtpClient(new AsyncFtpClient.TaskListener(){
						@Override
						public void onFinished(String response){
							try{
								Settings.readManagementFile(context.getFilesDir());
							}catch(IOException e){
								Log.d(Settings.context.getString(R.string.tag), "read Manager file error");
							}
						}
					}).execute(getServer(), getUser(), getPassword(), "download", path + "/" + getManagementInfo(), Settings.getSettingList().get("path") + "/" + getManagementInfo());
				}
			}catch(Exception e){
				Log.d(Settings.context.getString(R.string.tag), "download file failed");
			}
		}

		// read userInfo-list
		try{
			readUserInfoFile(context.getFilesDir());
		}catch(Exception e){
			try{
				if(getServerMode().equalsIgnoreCase("http")){
					String url= "http://" + getServer() + "/" + getPath() + "/" + getUserInfo();
					new AsyncHttpClient(context, url, ""){
						@Override
						public void onFinished(String response, int response_code){
							Log.d(Settings.context.getString(R.string.tag), "response: " + response);
							Log.d(Settings.context.getString(R.string.tag), "write user info file...");
							try{
								// Same status check as the management download, but here the file
								// is only written and usrList is not reloaded, so the data takes
								// effect on the next readUserInfoFile call.
								if(response_code!=HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + response_code);
								FileUtil.writeFile(getUserInfo(), context.getFilesDir().getAbsolutePath(), response);
							}catch(IOException e){
								Log.d(Settings.context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
							}
						}
					}.execute();
				}else{
					new AsyncFtpClient(new AsyncFtpClient.TaskListener(){
						@Override
						public void onFinished(String response){
							try{
								// The toast is shown before the reread, and it is shown even when
								// the reread then fails.
								Toast.makeText(context, "Config files updated. Restart required!", Toast.LENGTH_LONG).show();
								Settings.readUserInfoFile(context.getFilesDir());
							}catch(IOException e){
								Log.d(Settings.context.getString(R.string.tag), "read User info file error");
							}
						}
					}).execute(getServer(), getUser(), getPassword(), "download", path + "/" + getUserInfo(), Settings.getSettingList().get("path") + "/" + getUserInfo());
				}
			}catch(Exception ex){
				Log.d(Settings.context.getString(R.string.tag), "download file failed");
			}
		}
	}

	public static String getLabelType(){
		return LabelType;
	}

	public static void setLabelType(String labelType){
		LabelType= labelType;
	}

	/**
	 * Each settings getter returns null when its key is absent; each setter changes settingList in
	 * memory only.
	 */
	public static String getDeviceNo(){
		return settingList.get("device_no");
	}

	public static void setDeviceNo(String device_no){
		settingList.put("device_no", device_no);
	}

	public static String getServerMode(){
		return settingList.get("server_mode");
	}

	public static void setServerMode(String serverMode){
		settingList.put("server_mode", serverMode);
	}

	public static String getServer(){
		return settingList.get("server");
	}

	public static void setServer(String server){
		settingList.put("server", server);
	}

	public static String getUser(){
		return settingList.get("user");
	}

	public static void setUser(String user){
		settingList.put("user", user);
	}

	public static String getPassword(){
		return settingList.get("password");
	}

	public static void setPassword(String password){
		settingList.put("password", password);
	}

	public static String getPath(){
		return settingList.get("path");
	}

	public static void setPath(String path){
		settingList.put("path", path);
	}

	/**
	 * Returns the live map, so changes made by callers alter the shared state.
	 */
	public static Map <String, String> getMgmtList(){
		return mgmtList;
	}

	public static Map <String, String> getSettingList(){
		return settingList;
	}

	/**
	 * Replaces the map without writing Settings.csv.
	 */
	public static void setSettingList(Map <String, String> settingList){
		Settings.settingList= settingList;
	}

	public static Map <String, String> getUsrList(){
		return usrList;
	}

	public static Map <String, User_Lists> getMap_user(){
		return map_user;
	}

	public static void setMap_user(Map map_user){
		Settings.map_user= map_user;
	}

	public static User getLoginUser(){
		return loginUser;
	}

	public static void setLoginUser(User loginUser){
		Settings.loginUser= loginUser;
	}

	public static Model_Name getNewModel(){
		return NewModel;
	}

	public static void setNewModel(Model_Name NewModel){
		Settings.NewModel= NewModel;
	}

	/**
	 * Deletes the three CSV files from directory, skipping any that are absent and only logging a
	 * failed delete; the in-memory maps are left as they are.
	 */
	public static void removeAllFile(File directory){
		String[] file_list= {getUserInfo(), getManagementInfo(), getSettingInfo()};

		for(String filename : file_list){
			File file= new File(directory, filename);
			if(file.exists()){
				if(file.delete()){
					Log.i("SKT", "file removed :" + filename);
				}else{
					Log.i("SKT", "remove failed :" + filename);
				}
			}
		}
	}

	/**
	 * Keeps Settings.csv, so the server settings stay available for a later download of the other
	 * two files.
	 */
	public static void removeAllFileExceptSettings(File directory){
		String[] file_list= {getUserInfo(), getManagementInfo()};

		for(String filename : file_list){
			File file= new File(directory, filename);
			if(file.exists()){
				if(file.delete()){
					Log.i("SKT", "file removed :" + filename);
				}else{
					Log.i("SKT", "remove failed :" + filename);
				}
			}
		}
	}

	public static String getLogPath(){
		return LOG_PATH;
	}

	public static String getManagementInfo(){
		return MANAGEMENT_INFO;
	}

	public static String getSettingInfo(){
		return SETTING_INFO;
	}

	public static String getSettingPath(){
		return SETTING_PATH;
	}

	public static String getUserInfo(){
		return USER_INFO;
	}
}

/*
 * Starts the app. onCreate loads the configuration through Settings.init and turns the user list
 * into User_Lists records stored in Settings. Each of the three buttons stores a label type in
 * Settings and then starts the matching label screen, so Settings ends up holding the type of the
 * screen opened last.
 */
package com.valbetor.lps_asi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valbetor.lps_asi.ListData.User_Lists;
import com.valbetor.lps_asi.lib.LabelType;
import com.valbetor.lps_asi.lib.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: loads the config files and the users, then opens a label screen with its label type.
 */
public class Menu_Activity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // init runs first so that the user list read on the next lines is the one it loaded.
        Settings.init(this);
        // UserInfo.csv lines are "code,role"
        Map<String, User_Lists> map_user = new HashMap<>();
        // Each user becomes a record keyed by its code, with only the code and role set and the
        // other three fields as empty strings.
        for (Map.Entry<String, String> user : Settings.getUsrList().entrySet()) {
            map_user.put(user.getKey(), new User_Lists(user.getKey(), "", "", user.getValue(), ""));
        }
        // The map is rebuilt on every onCreate, so a recreated menu hands Settings a fresh map.
        Settings.setMap_user(map_user);
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view id fall through and do nothing.
        switch (view.getId()) {
            case R.id.btn_expired:
                Open_Label(LabelType.TYPE.Expired_Label, ExpiredLabel_Activity.class);
                break;
            case R.id.btn_change_model:
                Open_Label(LabelType.TYPE.ChangeModel_Label, ChangeModel_Activity.class);
                break;
            case R.id.btn_defective:
                Open_Label(LabelType.TYPE.Defective_Label, DefectiveLabel_Activity.class);
                break;
        }
    }

    /**
     * Stores the enum constant's name, for example "Expired_Label" for TYPE.Expired_Label, before
     * starting the screen; onClick passes each type together with its screen class so the two stay
     * matched.
     */
    private void Open_Label(LabelType.TYPE label_type, Class<?> screen) {
        Settings.setLabelType(label_type.name());
        startActivity(new Intent(this, screen));
    }
}

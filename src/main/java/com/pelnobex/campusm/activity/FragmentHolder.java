/*
 * Builds the home list from the profile's "menu" array and turns each tap or launch destination
 * into a fragment screen. A tap picks a destination from the item's code and passes the code and
 * url on as arguments. navigate maps the number to a fragment class and pushes it onto the back
 * stack of flContainer. onBackStackChanged hides the list while any screen is stacked and resets
 * the title once the stack is empty. Fragments call back into the activity for permission prompts,
 * holding one pending listener until the result arrives, and for the system settings page.
 */
package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarDetailsFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.fragment.beacons.BeaconBatteryInformationFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconCheckinHistroyFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterDetailsFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterRoomFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconWelcomeFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one activity. Its home screen lists the profile's menu items; every other screen is a
 * fragment, opened by destination number on the back stack of the container below the action bar.
 */
public class FragmentHolder extends AppCompatActivity implements AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener {

    public static final String EXTRA_DESTINATION = "destination";
    /**
     * Destination numbers that navigate accepts; its switch also takes other destinations written
     * there as bare numbers.
     */
    public static final int CALENDAR_SELECT = 1, ATTENDANCE = 60, ATTENDANCE_WELCOME = 61, WEB_PAGE = 62;

    /**
     * Kept in the same sorted order as the adapter's labels, so a tapped list position indexes
     * straight into this list.
     */
    private final ArrayList<JSONObject> menuItems = new ArrayList<JSONObject>();
    private ListView menuList;
    /**
     * The one caller waiting for a permission result; set by requestPermissions and cleared once
     * the result is delivered.
     */
    private OnPermissionRequestListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // The profile's menu items, by their "order".
        JSONArray menu = ((cmApp) getApplication()).profile.optJSONArray("menu");
        ArrayList<String> labels = new ArrayList<String>();
        // An empty menu array leaves the home list empty.
        for (int i = 0; i < menu.length(); i++) {
            menuItems.add(menu.optJSONObject(i));
        }
        // optInt counts a missing "order" as 0, so such items sort first; Collections.sort is
        // stable, so items with equal orders keep their profile order. Example: orders 3, none, 1
        // give none, 1, 3.
        Collections.sort(menuItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("order"), b.optInt("order"));
            }
        });
        for (JSONObject item : menuItems) {
            labels.add(DataHelper.getDatabaseString(item.optString("desc")));
        }
        menuList = (ListView) findViewById(R.id.lvMenu);
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        menuList.setOnItemClickListener(this);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Called once directly so the list's visibility is right from the start: on a fresh start
        // the stack is empty and the list shows, and after re-creation with a restored back stack
        // it stays hidden.
        onBackStackChanged();
        // A launch intent with a destination opens that screen, its extras as the arguments.
        if (savedInstanceState == null && getIntent().hasExtra(EXTRA_DESTINATION)) {
            // The savedInstanceState check stops a re-created activity from pushing the screen a
            // second time on top of its restored stack. The whole extras bundle, destination key
            // included, becomes the fragment's arguments, and a destination with no case in
            // navigate, such as the default 0, opens nothing.
            navigate(getIntent().getIntExtra(EXTRA_DESTINATION, 0), getIntent().getExtras());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = menuItems.get(position);
        // optString returns "" for a missing code, which matches neither case and so opens the web
        // page screen.
        String code = item.optString("code");
        Bundle args = new Bundle();
        // Code and url go into the arguments for every destination, so each screen reads what it
        // needs.
        args.putString("code", code);
        args.putString("url", item.optString("url"));
        if (code.equals("CAL")) {
            navigate(CALENDAR_SELECT, args);
        } else if (code.equals("AM")) {
            // Until hasShowAttendanceWelcomePage is true, the attendance item opens the welcome
            // screen instead of the register screen.
            navigate(((cmApp) getApplication()).hasShowAttendanceWelcomePage ? ATTENDANCE : ATTENDANCE_WELCOME, args);
        } else {
            navigate(WEB_PAGE, args);
        }
    }

    /**
     * The home list shows only while no screen is on the back stack.
     */
    @Override
    public void onBackStackChanged() {
        boolean home = getSupportFragmentManager().getBackStackEntryCount() == 0;
        menuList.setVisibility(home ? View.VISIBLE : View.GONE);
        // The title is reset only on returning home; while a screen shows, this method leaves the
        // action bar title as it is.
        if (home) {
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    /**
     * Creates a new fragment for each call; a number with no case returns without changing the
     * screen.
     */
    public void navigate(int destination, Bundle args) {
        Fragment fragment;
        switch (destination) {
            case CALENDAR_SELECT: fragment = new CalendarSelect(); break;
            case 2: fragment = new CalendarDates(); break;
            case 32: fragment = new SSOAuthoriseWebFragment(); break;
            case 39: fragment = new BeaconRegisterDetailsFragment(); break;
            case 40: fragment = new BeaconRegisterRoomFragment(); break;
            case 44: fragment = new BeaconBatteryInformationFragment(); break;
            case 47: fragment = new CombiCalendarFragment(); break;
            case 48: fragment = new CombiCalendarDetailsFragment(); break;
            case 50: fragment = new BeaconCheckinHistroyFragment(); break;
            case 51: fragment = new AttendanceReportIntroFragment(); break;
            case 55: fragment = new CMAUTHAuthoriseWebFragment(); break;
            case ATTENDANCE: fragment = new BeaconRegisterFragment(); break;
            case ATTENDANCE_WELCOME: fragment = new BeaconWelcomeFragment(); break;
            case WEB_PAGE: fragment = new WebApp(); break;
            default: return;
        }
        navigate(destination, fragment, args);
    }

    public void navigate(int destination, Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace swaps out whatever is in flContainer, and addToBackStack makes each call one
        // entry, so Back returns to the previous screen and from the first screen to the home
        // list. commit is scheduled rather than run at once, so getCurrentFragment called right
        // after may still return the old fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).addToBackStack(null).commit();
    }

    public Fragment getCurrentFragment() {
        // Returns the fragment in flContainer, or null on the home screen where the container is
        // empty.
        return getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    public void launchAppSettingsIntent() {
        // Opens the system details page for this package, where the user can change its
        // permissions.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * The calendar turns the recent-items menu on and off; this action bar has no such menu.
     */
    public void setRecentMenuActive(boolean active) {
    }

    /**
     * Nothing signs in while the app starts, so this is always true.
     */
    public static boolean isNotAuthorisingOnStartUp() {
        return true;
    }

    /**
     * Asks for runtime permissions; the result goes to the listener.
     */
    public void requestPermissions(String[] permissions, OnPermissionRequestListener listener) {
        // Only one request is tracked: a second call before the first result replaces the
        // listener, and the earlier caller never hears back.
        permissionListener = listener;
        // The request code is always 1, and onRequestPermissionsResult passes on the result
        // without checking it.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener != null) {
            permissionListener.onRequestPermissionsResult(permissions, grantResults);
            // Cleared after one delivery, so a later result from a request not made through this
            // method reaches no listener.
            permissionListener = null;
        }
    }

    /**
     * Marks the pause, so the calendar refreshes once when it resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // apply writes to disk in the background, but readers of the same preferences in this
        // process see the flag at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CombiCalendarHelper.PREF_COMBI_ACTIVITY_PAUSED, true).apply();
    }
}

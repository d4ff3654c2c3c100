/*
 * Shows one text line per beacon with the battery level BeaconBatteryManager has collected. The
 * scan and the app's beacon range listener run only between onResume and onPause. Each ranged
 * batch posts a redraw to the UI thread. The redraw reads the manager's current data rather than
 * the batch it was given.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Collection;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * The battery level of each beacon ranged while the page shows, redrawn on every ranged batch.
 */
public class BeaconBatteryInformationFragment extends Fragment {
    /**
     * Created in onCreateView. Its scan starts in onResume and stops in onPause.
     */
    private BeaconBatteryManager batteryManager;
    private TextView batteryText;
    /**
     * Created on the UI thread, so the range callback can post redraws to it.
     */
    private Handler handler;

    /**
     * The ranged beacons and region are ignored. The callback only triggers a redraw from the
     * manager's data.
     */
    private final OnBeaconInRangeListener rangeListener = new OnBeaconInRangeListener() {
        @Override
        public void onBeaconInRange(Collection<Beacon> beacons, Region region) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A redraw that arrives after the fragment is removed is skipped, because
                    // getString needs an attached fragment.
                    if (isAdded()) {
                        showBatteryData();
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_battery_information, container, false);
        batteryText = (TextView) view.findViewById(R.id.tvBatteryInformation);
        handler = new Handler();
        batteryManager = new BeaconBatteryManager(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning and the listener are added here and removed in onPause, so they run only while
        // the page is in front.
        batteryManager.startScan();
        ((cmApp) getActivity().getApplication()).addOnBeaconInRangeListener(rangeListener);
        // Draws the data already known at once, without waiting for the next ranged batch.
        showBatteryData();
    }

    @Override
    public void onPause() {
        super.onPause();
        batteryManager.stopScan();
        ((cmApp) getActivity().getApplication()).removeOnBeaconInRangeListener(rangeListener);
    }

    private void showBatteryData() {
        StringBuilder text = new StringBuilder();
        // Each entry becomes one line from the key and its battery value, using the
        // attendance_battery_level format.
        for (Map.Entry<String, BeaconBatteryData> entry : batteryManager.getBatteryData().entrySet()) {
            text.append(getString(R.string.attendance_battery_level, entry.getKey(), entry.getValue().getBatteryValue())).append("\n");
        }
        // When no beacon has been seen, the localized "no beacons" text is shown instead of an
        // empty view.
        batteryText.setText(text.length() > 0 ? text : DataHelper.getDatabaseString(getString(R.string.attendance_battery_no_beacons)));
    }
}

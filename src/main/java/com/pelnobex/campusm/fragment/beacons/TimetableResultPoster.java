/*
 * Runs on the fragment's handler to deliver a TimetableBeaconTask result. Each row goes to addItem
 * without replacing duplicates, while an empty result instead starts MobileBeaconCheckRunnable on
 * a new thread for the task's beacon.
 */
package com.pelnobex.campusm.fragment.beacons;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

class TimetableResultPoster implements Runnable {
    final TimetableBeaconTask task;
    final ArrayList results;

    TimetableResultPoster(TimetableBeaconTask task, ArrayList results){
        this.task = task;
        this.results = results;
    }

    @Override
    public void run(){
        if(results.size() > 0){
            for(BeaconRegisterFragment.AttendanceItem item : (ArrayList<BeaconRegisterFragment.AttendanceItem>)results){
                task.fragment.addItem(item, false);
            }
        }else{
            BeaconRegisterFragment fragment = task.fragment;
            Beacon beacon = task.beacon;
            if(beacon != null){
                new Thread(new MobileBeaconCheckRunnable(fragment, beacon)).start();
            }
        }
    }
}

/*
 * Hands each CalendarItemTask, in list order, to CombiCalendarHelper.runCalendarTask on the
 * AsyncTask's worker thread. Two wrappers carry results back: a TaskForwardingListener built
 * around this task for service callbacks, and an OnUpdateListener that posts every call to
 * updateListener through the main-thread handler. The final completion call comes from
 * onPostExecute.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;

/**
 * Runs the calendar tasks one after another off the main thread. Service callbacks reach listener
 * on the main thread through a TaskForwardingListener; updateListener hears the tasks' own calls and
 * onUpdateComplete when every task has run, also on the main thread. A cancel (a sign-in page is
 * needed) skips the remaining tasks.
 */
class RetrieveCalendarBackgroundTask extends AsyncTask<Void, Void, Void> {

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final TTWebServiceListener listener;
    private final Activity activity;
    private final ArrayList<CalendarItemTask> tasks;
    private final TTService.ProfileType type;
    private final OnUpdateListener updateListener;

    RetrieveCalendarBackgroundTask(Activity activity, ArrayList<CalendarItemTask> tasks, TTService.ProfileType type,
            TTWebServiceListener listener, OnUpdateListener updateListener) {
        this.activity = activity;
        this.tasks = tasks;
        this.type = type;
        this.listener = listener;
        this.updateListener = updateListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TaskForwardingListener forwardingListener = new TaskForwardingListener(this);
        // The tasks' own updateListener calls (a password prompt, an error) go to the main thread too.
        OnUpdateListener mainThreadListener = new OnUpdateListener() {
            public void onUpdateComplete() {
                handler.post(new Runnable() {
                    public void run() {
                        updateListener.onUpdateComplete();
                    }
                });
            }

            // calType and error are final so the posted runnables can capture them.
            public void onPasswordRequired(final String calType) {
                handler.post(new Runnable() {
                    public void run() {
                        updateListener.onPasswordRequired(calType);
                    }
                });
            }

            public void onError(final String error) {
                handler.post(new Runnable() {
                    public void run() {
                        updateListener.onError(error);
                    }
                });
            }
        };
        // Tasks run strictly one after another, and cancel is checked only between tasks, so a
        // task that is already running finishes before the loop stops.
        for (CalendarItemTask task : tasks) {
            if (isCancelled()) {
                break;
            }
            CombiCalendarHelper.runCalendarTask(activity, task, type, forwardingListener, mainThreadListener);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask runs this on the main thread only when the run was not cancelled; after a
        // cancel, onCancelled runs instead, so updateListener gets no final completion call from
        // here.
        updateListener.onUpdateComplete();
    }
}

/*
 * Forwards web-service callbacks raised for a RetrieveCalendarBackgroundTask to that task's own
 * listener. Each call is posted to the task's handler, so the listener runs on the handler's
 * thread rather than the calling one. Arguments are final so the posted Runnables can use them
 * later. The two callbacks that ask for an authentication or SSO page to load first cancel the
 * task if it is still running, then forward as well.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.os.Bundle;

import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.HashMap;

class TaskForwardingListener extends TTWebServiceListener {


    final RetrieveCalendarBackgroundTask task;

    TaskForwardingListener(RetrieveCalendarBackgroundTask task) {
        this.task = task;
    }

    @Override
    public void CMAUTHWebViewLoadURL(final String cmauthURL, final Bundle state) {
        // The task is cancelled with interruption allowed before the page load is handed on; the
        // isCancelled check skips a repeated cancel.
        if(!task.isCancelled()){
            task.cancel(true);
        }
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.CMAUTHWebViewLoadURL(cmauthURL,state);
            }
        });
    }

    @Override
    public void finishedParsingData(final HashMap<String, Object> resultMap, final Bundle state) {
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.finishedParsingData(resultMap,state);
            }
        });
    }

    @Override
    public void finishedWebPageAuthorising() {


        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.finishedWebPageAuthorising();
            }
        });
    }

    @Override
    public void handleError(final String code, final String message) {
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.handleError(code,message);
            }
        });
    }

    @Override
    public void handleNoToken(final String URL){
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.handleNoToken(URL);
            }
        });
    }

    @Override
    public void setSSOURL(final String URL){
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.setSSOURL(URL);
            }
        });
    }

    @Override
    public void ssoWebViewLoadURL(final String URL){

        // Same cancel-then-forward order as the CMAUTH page callback.
        if(!task.isCancelled()){
            task.cancel(true);
        }

        task.handler.post(new Runnable() {
            @Override
            public void run() {
                task.listener.ssoWebViewLoadURL(URL);
            }
        });

    }
}

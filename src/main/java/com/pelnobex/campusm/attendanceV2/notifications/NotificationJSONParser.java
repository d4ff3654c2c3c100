/*
 * Parses the stored attendance config JSON into reminder settings. The two extract methods walk
 * from the root through lecturerCheckin or studentCheckin and notificationSettings to the
 * notificationTemplates array. Each element becomes a NotificationDataModel through
 * parseNotificationConfigItems, and only those that parse are kept. Failures are logged and turned
 * into null or false instead of being thrown, so callers check the result.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import outlined.text.helper.util.LogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJSONParser {


    /**
     * Returns null for a null string, a missing lecturerCheckin or notificationSettings object, a
     * missing or empty template array, or when no template parses. Otherwise it returns the parsed
     * templates in array order, and each one's index becomes its reminder type.
     */
    public ArrayList<NotificationDataModel> extractNotificationSettingsForLecturer(String jsonString){

        ArrayList<NotificationDataModel> notificationSettings = null;
        NotificationDataModel notificationData = null;
        if(jsonString != null){

            try{
                // Malformed JSON throws here, and the catch returns null.
                JSONObject rootObject = new JSONObject(jsonString);

                JSONObject checkinObject = rootObject.getJSONObject("lecturerCheckin");

                JSONObject notificationObject = checkinObject.getJSONObject("notificationSettings");

                // A missing template list is not an error; it only leaves the result null.
                if(notificationObject != null && notificationObject.has("notificationTemplates")){

                    JSONArray notificationArray = notificationObject.getJSONArray("notificationTemplates");

                    if(notificationArray != null){

                        for(int i=0; i < notificationArray.length() ; i++){
                            // A non-object element throws here and ends the loop, so the templates
                            // gathered before it are returned.
                            JSONObject object = notificationArray.getJSONObject(i);

                            //parse notification template
                            notificationData = parseNotificationConfigItems(object);

                            // Templates that fail to parse are skipped. The indexes of the ones
                            // after them shift down, so the reminder types follow the kept
                            // templates and not the array positions.
                            if(notificationData != null){
                                if(notificationSettings != null){
                                    notificationSettings.add(notificationData);
                                } else {
                                    // The list is created only for the first valid template, so
                                    // callers never receive an empty list.
                                    notificationSettings = new ArrayList<>();
                                    notificationSettings.add(notificationData);
                                }
                            }
                        }
                    }


                }

            } catch (Exception e){

                LogHelper.logException(e, new StringBuilder(), "NotificationJSONParser : extractNotificationSettingsForLecturer : ");
            }
        }

        return notificationSettings;
    }

    /**
     * Same walk and null rules as the lecturer method, under studentCheckin.
     */
    public ArrayList<NotificationDataModel> extractNotificationSettingsForStudent(String jsonString){
        ArrayList<NotificationDataModel> notificationSettings = null;
        NotificationDataModel notificationData = null;
        if(jsonString != null) {

            try {
                JSONObject rootObject = new JSONObject(jsonString);

                JSONObject studentObject = rootObject.getJSONObject("studentCheckin");

                JSONObject notificationObject = studentObject.getJSONObject("notificationSettings");

                if(notificationObject != null && notificationObject.has("notificationTemplates")){

                    JSONArray notificationArray = notificationObject.getJSONArray("notificationTemplates");

                    if(notificationArray != null){

                        for(int i=0; i < notificationArray.length() ; i++){
                            JSONObject object = notificationArray.getJSONObject(i);

                            //parse notification template
                            notificationData = parseNotificationConfigItems(object);

                            if(notificationData != null){
                                if(notificationSettings != null){
                                    notificationSettings.add(notificationData);
                                } else {
                                    notificationSettings = new ArrayList<>();
                                    notificationSettings.add(notificationData);
                                }
                            }

                        }
                    }
                }

            } catch (Exception e){
                LogHelper.logException(e, new StringBuilder(), "NotificationJSONParser : extractNotificationSettingsForStudent : ");
            }
        }

        return notificationSettings;
    }

    /**
     * Reads studentCheckin.notificationSettings.canDisable. The result is false when the string is
     * null, any level is missing, or the value cannot be read as a boolean.
     */
    public boolean getStudentDisableSettings(String jsonString){
        boolean canDisable = false;

        if(jsonString != null) {
            try {
                JSONObject rootObject = new JSONObject(jsonString);
                JSONObject studentObject = rootObject.getJSONObject("studentCheckin");
                JSONObject notificationObject = studentObject.getJSONObject("notificationSettings");
                canDisable = notificationObject.getBoolean("canDisable");
            }catch (Exception e){
                LogHelper.logException(e, new StringBuilder(), "NotificationJSONParser : getStudentDisableSettings : ");
            }
        }
        return canDisable;
    }
    /***************************************************
     * extract a notification template with its title, message and time padding
     *
     * @param notificationObject
     * @return NotificationDataModel object instance
     * with all feilds filled up, or null if title or message is empty
     *
     ***************************************************/
    public NotificationDataModel parseNotificationConfigItems(JSONObject notificationObject){

        // Starts as null, so a null object, an empty title or message, or a parse error all return
        // null.
        NotificationDataModel notificationData = null;
        if(notificationObject!=null){
            try {

                // getString and getInt throw when the key is missing, and that JSONException is
                // swallowed without logging, so a template lacking a title, message or numeric
                // padding yields null and is skipped by the caller.
                if(notificationObject.getString("notificationTitle") != null
                        && !notificationObject.getString("notificationTitle").isEmpty()
                        && notificationObject.getString("notificationMessage") != null
                        && !notificationObject.getString("notificationMessage").isEmpty()){

                    //creating empty object
                    notificationData =  new NotificationDataModel();

                    //assigning the template fields
                    notificationData.setNotificationPadding(notificationObject.getInt("notificationPadding"));
                    notificationData.setNotificationTitle(notificationObject.getString("notificationTitle"));
                    notificationData.setNotificationMessage(notificationObject.getString("notificationMessage"));

                }
            }catch (JSONException json){
                // Discards any partly filled object, so the caller never receives a template
                // without its padding.
                notificationData = null;
            } catch (Exception e){
                // Other exceptions are logged under a separate tag.
                LogHelper.logException(e, new StringBuilder(), "NotificationJSONParser : parseNotificationJson : ");
            }
        }
        return notificationData;
    }
}

/*
 * A pointer entry of the upload queue. BeaconHelper.saveAttendance creates it with the stored
 * record's row id as refId, and UploadQueueService.uploadQueue loads the record by refId and
 * deletes the entry by its own id.
 */
package com.pelnobex.campusm.object.queue;

/**
 * An entry of the upload queue: its type (1 is an attendance record), the row id of the record it
 * points at and the time it was queued.
 */
public class QueueItem {
    /**
     * Stays -1 until setId gives it the row id that removeQueueItem later needs.
     */
    private int id = -1;
    private int type;
    private int refId;
    private long time;

    public QueueItem(int type, int refId, long time) {
        this.type = type;
        this.refId = refId;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getRefId() {
        return refId;
    }

    public long getTime() {
        return time;
    }

    public void setId(int id) {
        this.id = id;
    }
}

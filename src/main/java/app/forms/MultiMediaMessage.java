/*
 * Records one captured media item for upload: its path, size, dimensions, MIME type, owning form
 * field and submission time, plus the chunking state used to send it in pieces. The constructor
 * fixes the chunk size and packet count from the media file and, when GPS stitching is on, stores
 * and inserts a GpsStitchData whose id later lets getMediaGps, getApproxGps, getLastValidGps and
 * isReadyToSend reload the stitched record. MEDIA_GPS therefore holds either a stitch record or a
 * plain GpsFix, and the readers handle both. deleteWithGps removes the stitch record together with
 * the message.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.comm.GpsStitchData;
import app.config.AppConfig;
import app.di.ServiceManager;
import app.gps.GpsFix;
import app.util.Logger;
import app.util.UserSettings;
import java.util.Date;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class MultiMediaMessage extends Record {

    private static final EnumerableMap schemaMap;
    /**
     * Shared "Persistence" logger, used only by getMediaGps.
     */
    private static final Logger logger;

    public MultiMediaMessage() {
        super(MultiMediaMessage.descriptor);
    }

    public MultiMediaMessage(String mediaPath, Date createdAt) {
        
        super(MultiMediaMessage.descriptor);
        
        // A configured size below 1 falls back to the user setting, whose default is 200.
        int chunk_size = AppConfig.mediaChunkSize;
        if (chunk_size < 1) {
            chunk_size = UserSettings.getInt("device.max.media.chunk.size", 200);
        }
        // convert to bytes...
        chunk_size *= 1024;
        // round down to a multiple of 3
        chunk_size = chunk_size - chunk_size % 3;

        // With the default 200 the size becomes 204800 bytes and then 204798, the largest multiple
        // of 3 not above it; that byte count is both stored and used to count the chunks.
        this.setObject("MEDIA_PATH", mediaPath);
        this.setInt("CHUNK_SIZE", chunk_size);
        // The packet count comes from the storage service splitting the file at this chunk size,
        // so the two values must stay in step if either is changed.
        this.setInt("PACKET_COUNT", ServiceManager.getInstance().getStorageService().countChunks(mediaPath, chunk_size));
        this.setObject("MULTIMEDIA_TIME", createdAt);
        // A new message starts as not ready to send.
        this.setObject("READY_TO_SEND", Boolean.FALSE);
        
        // With stitching on, a stitch record for the capture time is stored in MEDIA_GPS, inserted
        // at once, and the stitch service is woken; the GPS readers later look that record up
        // again by its id.
        if(ServiceManager.getInstance().getGpsPollingService().isStitchingEnabled()) {
            GpsStitchData mediaGps = new GpsStitchData(false, createdAt);
            this.setObject("MEDIA_GPS", mediaGps);
            ServiceManager.getInstance().getPollingService().insertRecord(mediaGps);
            ServiceManager.getInstance().getGpsStitchService().wakeUp();
        }
    }
    
    public void deleteWithGps() {
        // The stitch record is deleted first, then the message; a plain GpsFix needs no separate
        // delete.
        Object a = this.getObject("MEDIA_GPS");
        if(a != null && a instanceof GpsStitchData) {
            ServiceManager.getInstance().getPollingService().delete((GpsStitchData) a);
        }
        ServiceManager.getInstance().getPollingService().delete(this);
    }
    
    public GpsFix getApproxGps() {
        Object a = this.getObject("MEDIA_GPS");
        if(a != null && a instanceof GpsStitchData) {
            // The embedded copy is only used for its id; the stored record is reloaded so its
            // current stored values are read rather than the copy held in this message.
            Record record = ServiceManager.getInstance().getPollingService().findByKey(GpsStitchData.descriptor, new Long(((GpsStitchData)a).getId()));
            if(record != null) {
                return ((GpsStitchData)record).getApproxGps();
            }
        }
        return null;
    }

    public int getChunkSent() {
        // An unset CHUNK_SENT reads as 0.
        return this.getIntOr("CHUNK_SENT", 0);
    }

    public int getChunkSize() {
        return this.getInt("CHUNK_SIZE");
    }

    public int getFieldId() {
        return this.getInt("FIELD_ID");
    }

    public Date getFormSubmissionTime() {
        return this.getDate("FORM_SUBMISSION_TIME");
    }

    public int getFormVersionId() {
        return this.getInt("FORM_VERSION_ID");
    }

    /**
     * @return GpsFix
     */
    public GpsFix getLastValidGps() {
        Object a = this.getObject("MEDIA_GPS");
        if(a != null && a instanceof GpsStitchData) {
            Record record = ServiceManager.getInstance().getPollingService().findByKey(GpsStitchData.descriptor, new Long(((GpsStitchData)a).getId()));
            if(record != null) {
                return ((GpsStitchData)record).getLastValidGps();
            }
        }
        
        return null;
    }

    /**
     * @return Media log type.
     */
    public String getLogType() {
        return this.getString("LOG_TYPE");
    }

    /**
     * @return GpsFix
     */
    public GpsFix getMediaGps() {
        Object a = this.getObject("MEDIA_GPS");
        if(a != null && a instanceof GpsStitchData) {
            GpsStitchData stitchData = (GpsStitchData) a;
            // The capture time is turned into a Date only to label the log lines.
            String mediaDateText = ""+new Date(new Long(stitchData.getEventExecutionTime()).longValue());
            logger.debug("MultiMediaMessage", "Get mediaGPS for media id : "+mediaDateText);
            
            Record record = ServiceManager.getInstance().getPollingService().findByKey(GpsStitchData.descriptor, new Long(stitchData.getId()));
            if(record != null) {
                logger.debug("MultiMediaMessage", "GPS stitch data received for media id : "+mediaDateText);
                return ((GpsStitchData)record).getEventGps();
            } else {
                logger.debug("MultiMediaMessage", "GPS stitch data missing for media id : "+mediaDateText);
                return null;
            }
        }
        else {
            // Without stitch data the stored value is returned as a GpsFix, and an absent value
            // gives null.
            return ((GpsFix)a);
        }
    }

    public int getMediaHeight() {
        return this.getInt("MEDIA_HEIGHT");
    }

    public String getMediaNotes() {
        return this.getString("MEDIA_NOTES");
    }

    public String getMediaPath() {
        return this.getString("MEDIA_PATH");
    }

    public long getMediaSize() {
        return this.getLong("MEDIA_SIZE");
    }

    public int getMediaWidth() {
        return this.getInt("MEDIA_WIDTH");
    }

    public String getMimeType() {
        return this.getString("MIME_TYPE");
    }

    public Date getMultimediaTime() {
        return this.getDate("MULTIMEDIA_TIME");
    }

    public int getPacketCount() {
        return this.getInt("PACKET_COUNT");
    }

    public int getSequence() {
        return this.getInt("SEQUENCE");
    }

    public int[] getWorkerIds() {

        SortableList workerIds = (SortableList) this.getObject("WORKER_IDS");
        // A missing or empty list gives null rather than an empty array.
        if ((workerIds == null) || (workerIds.size() == 0)) {
            return null;
        }

        int[] intArray = new int[workerIds.size()];
        for (int i = 0; i < workerIds.size(); i++) {
            // Ids are stored as strings and parsed here; a non-numeric entry throws
            // NumberFormatException.
            intArray[i] = Integer.parseInt((String) workerIds.get(i));
        }

        return intArray;
    }

    public boolean isReadyToSend(){
        Object a = this.getObject("MEDIA_GPS");
        // With a stitch record present, both it and this message's own flag must be ready; if that
        // record is gone, only the message's own flag counts.
        if(a != null && a instanceof GpsStitchData) {
            Record record = ServiceManager.getInstance().getPollingService().findByKey(GpsStitchData.descriptor, new Long(((GpsStitchData)a).getId()));
            if(record != null) {
                return (((GpsStitchData)record).isReadyToSend() && this.getBoolean("READY_TO_SEND"));
            }
        }
        
        return this.getBoolean("READY_TO_SEND");
    }

    public void setChunkSent(int value) {
        this.setInt("CHUNK_SENT", value);
    }

    public void setFieldId(int value) {
        this.setInt("FIELD_ID", value);
    }

    public void setFormSubmissionTime(Date value) {
        this.setObject("FORM_SUBMISSION_TIME", value);
    }

    public void setFormVersionId(int value) {
        this.setInt("FORM_VERSION_ID", value);
    }
    
    public void setLogType(String type) {
        this.setObject("LOG_TYPE", type);
    }

    public void setMediaHeight(int value) {
        this.setInt("MEDIA_HEIGHT", value);
    }

    public void setMediaNotes(String value) {
        this.setObject("MEDIA_NOTES", value);
    }

    public void setMediaSize(long value) {
        this.setLong("MEDIA_SIZE", value);
    }

    public void setMediaWidth(int value) {
        this.setInt("MEDIA_WIDTH", value);
    }

    public void setMimeType(String value) {
        this.setObject("MIME_TYPE", value);
    }

    public void setPacketCount(int value) {
        this.setInt("PACKET_COUNT", value);
    }

    @Override
    public String toString() {

        // Multi-line dump of the main columns, one name and value per line.
        StringBuffer buff = new StringBuffer("MultiMedia Message :- ");
        buff.append("\n");
        buff.append("FORM_VERSION_ID : ");
        buff.append(this.getInt("FORM_VERSION_ID"));
        buff.append("\n");
        buff.append("FIELD_ID : ");
        buff.append(this.getInt("FIELD_ID"));
        buff.append("\n");
        buff.append("FORM_SUBMISSION_TIME : ");
        buff.append(this.getDate("FORM_SUBMISSION_TIME"));
        buff.append("\n");
        buff.append("MULTIMEDIA_TIME : ");
        buff.append(this.getDate("MULTIMEDIA_TIME"));
        buff.append("\n");
        buff.append("SEQUENCE : ");
        buff.append(this.getInt("SEQUENCE"));
        buff.append("\n");
        buff.append("MEDIA_PATH : ");
        buff.append(this.getString("MEDIA_PATH"));
        buff.append("\n");
        buff.append("MEDIA_NOTES : ");
        buff.append(this.getString("MEDIA_NOTES"));
        buff.append("\n");
        buff.append("CHUNK_SENT : ");
        buff.append(this.getInt("CHUNK_SENT"));
        buff.append("\n");
        buff.append("LOG_TYPE : ");
        buff.append(this.getString("LOG_TYPE"));
        buff.append("\n");
        buff.append("WORKER_IDS : ");
        buff.append(this.getObject("WORKER_IDS"));
        buff.append("\n");
        buff.append("READY_TO_SEND : ");
        buff.append(this.getBoolean("READY_TO_SEND"));
        buff.append("\n");
        buff.append("CHUNK_SIZE : ");
        buff.append(this.getInt("CHUNK_SIZE"));
        buff.append("\n");
        buff.append("MEDIA_SIZE : ");
        buff.append(this.getInt("MEDIA_SIZE"));
        buff.append("\n");
        return buff.toString();
    }

    public void setSequence(int value) {
        this.setInt("SEQUENCE", value);
    }

    public void setWorkerIds(SortableList value) {
        this.setObject("WORKER_IDS", value);
    }

    static {
        schemaMap = new EnumerableMap();
        logger = Logger.getLogger("Persistence");

        Column[] columns = new Column[18];
        // MULTIMEDIA_TIME, set from the capture time in the constructor, is the only column given
        // the extra argument 1.
        columns[0] = new Column("MULTIMEDIA_TIME", ((byte) 5), 1);
        columns[1] = new Column("FORM_VERSION_ID", ((byte) 2));
        columns[2] = new Column("FIELD_ID", ((byte) 2));
        columns[3] = new Column("FORM_SUBMISSION_TIME", ((byte) 5));
        columns[((byte) 4)] = new Column("SEQUENCE", ((byte) 2));
        columns[5] = new Column("MEDIA_PATH", ((byte) 7));
        columns[6] = new Column("MEDIA_HEIGHT", ((byte) 2));
        columns[7] = new Column("MEDIA_WIDTH", ((byte) 2));
        columns[8] = new Column("MEDIA_SIZE", ((byte) 1));
        columns[9] = new Column("MIME_TYPE", ((byte) 7));
        // MEDIA_GPS holds either a GpsStitchData or a GpsFix object.
        columns[10] = new Column("MEDIA_GPS", ((byte) 11));
        columns[11] = new Column("MEDIA_NOTES", ((byte) 7));
        columns[12] = new Column("CHUNK_SENT", ((byte) 2));
        columns[13] = new Column("LOG_TYPE", ((byte) 7));
        columns[14] = new Column("PACKET_COUNT", ((byte) 2));
        // WORKER_IDS holds a SortableList of id strings that getWorkerIds parses.
        columns[15] = new Column("WORKER_IDS", ((byte) 9));
        columns[16] = new Column("READY_TO_SEND", ((byte) 6));
        columns[17] = new Column("CHUNK_SIZE", ((byte) 2));
        MultiMediaMessage.schemaMap.put(Integer.toString(0), columns);

        // The descriptor is built after all columns are filled, and every constructor passes it to
        // Record.
        descriptor = new ObjectType("MultiMediaMessage",MultiMediaMessage.schemaMap,MultiMediaMessage.class);
    }

    public static final ObjectType descriptor;
}

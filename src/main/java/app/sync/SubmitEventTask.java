/*
 * Queues a worker event and sends it to the server as a persistable comm task: a timecard action,
 * a job or plain form submission, a mileage trip event, or a bare event type. Several constructors
 * attach a new GpsStitchData record when GPS collection is allowed, but skip it when the form
 * submits synchronously; others take a given record or none. writeFields and readFields store the
 * task in one fixed field order, and readFields gates the later fields on the stored version.
 * execute picks the worker id, writeBody builds the request, and readBody acts on the reply: it
 * raises notifications, releases queued media, saves the trip's server id and stores the GPS
 * record. onStarted and onSuccess switch GPS polling on and off around the send.
 */
package app.sync;

import app.comm.DispatchMessage;
import app.comm.GpsStitchData;
import app.collect.SortComparator;
import app.collect.SortableList;
import app.forms.Form;
import app.forms.FormField;
import app.forms.FormFieldList;
import app.forms.MultiMediaMessage;
import app.gps.GpsCollector;
import app.gps.GpsUploadTask;
import app.job.DeviceJobMetaData;
import app.job.JobAction;
import xml.ContentWriter;
import xml.MessageWriter;
import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;
import app.di.ServiceManager;
import app.timecard.ManagedWorker;
import app.timecard.TimecardAction;
import app.trip.TripMetaData;
import app.trip.TripSession;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.device.ApplicationController;
import persistence.Condition;
import persistence.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Enumeration;

public class SubmitEventTask extends PersistableCommTask {
    private static final Logger LOG;
    /**
     * Sent as PID. execute sets it to the session's worker id, or to -1 when the event covers a
     * list of managed workers.
     */
    long actualWorkerId;
    /**
     * This field, the counters and the session start time below are filled only by
     * loadDeviceStats. They are persisted with the task and added to the request only when
     * submitType is 5.
     */
    private String shutdownType;
    private long appDuration;
    private int commFailedCount;
    private int commSuccessCount;
    private int gpsFailedCount;
    private int gpsSuccessCount;
    private String sessionStartTime;
    /**
     * -1 means no job. Otherwise it holds a client job id, which is replaced by the server job id
     * once a DeviceJobMetaData row has one, and is sent as WIID.
     */
    int jobId;
    /**
     * Managed workers covered by the event. Empty means the event is for the session worker, as
     * execute decides.
     */
    int[] workerIds;
    /**
     * Set from the timecard action id and left at -1 for other events. The value 5 makes the
     * constructors snapshot device stats and makes writeBody send them.
     */
    int submitType;
    /**
     * Sent as EID when not blank. For job forms it holds the action's email ids.
     */
    String eventId;
    /**
     * The job action's customer email id, sent as PFEID when not blank.
     */
    String parentEventId;
    /**
     * Set only through setNetworkId and sent as NID when not blank.
     */
    private String networkId;
    int eventType;
    /**
     * Sent as TCV, 1 or 0, and only for the two GpsCollector request events that writeBody checks.
     */
    private boolean trafficFlag;
    /**
     * Trip whose event this task reports. writeBody builds a TRP child from it, and readBody
     * records the trip's server id and releases its media.
     */
    MileageTrip mileageRecord;
    /**
     * Receives the reply's M text in readBody. It may be null, in which case the text is dropped.
     */
    StatusListener listener;
    /**
     * Its field values become the WA content through FormValuesWriter, and readBody uses its
     * version to find media waiting on this submission.
     */
    Form form;

    /**
     * Takes only the dispatch message. The event type, form and other event fields keep their
     * defaults here and are filled only if readFields runs.
     */
    public SubmitEventTask(final DispatchMessage dispatchMessage) {
        super("Submitting Event", "MDM1013", "MDM17", dispatchMessage);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
    }

    /**
     * Always tries to attach a GPS record. The title becomes the task's label.
     */
    public SubmitEventTask(final String title, final Date date, final int eventType, final boolean trafficFlag) {
        super(title, "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.eventType = eventType;
        this.trafficFlag = trafficFlag;
        this.createRecord(false, date);
    }

    /**
     * Reuses a passed GPS record, so an earlier capture goes out with the event. A new record is
     * created only when none is given.
     */
    public SubmitEventTask(final Date date, final int eventType, final MileageTrip mileageRecord, final StatusListener listener, final GpsStitchData dbRecord) {
        super("Sending Event", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.eventType = eventType;
        this.mileageRecord = mileageRecord;
        this.listener = listener;
        if (dbRecord == null) {
            this.createRecord(false, date);
        }
        else {
            this.dbRecord = dbRecord;
        }
    }

    public SubmitEventTask(final Date date, final int eventType, final StatusListener listener) {
        this(date, eventType, listener, false);
    }

    /**
     * withRecord alone decides whether a GPS record is attempted. The three-argument form passes
     * false.
     */
    public SubmitEventTask(final Date date, final int eventType, final StatusListener listener, final boolean withRecord) {
        super("Sending Event", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.eventType = eventType;
        this.listener = listener;
        if (withRecord) {
            this.createRecord(false, date);
        }
    }

    /**
     * Timesheet for several managed workers. Every list entry must be a ManagedWorker, and their
     * ids fill workerIds in list order. The action id serves as both eventType and submitType.
     */
    public SubmitEventTask(final Form form, final Date date, final TimecardAction action, final SortableList list, final StatusListener listener) {
        super("Sending Managed Workers Timesheets", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.form = form;
        this.eventType = action.getId();
        this.submitType = action.getId();
        this.workerIds = new int[list.size()];
        for (int i = 0; i < this.workerIds.length; ++i) {
            this.workerIds[i] = ((ManagedWorker) list.get(i)).getId();
        }
        this.listener = listener;
        // A null form counts as asynchronous, so a GPS record is still attempted.
        if (form == null || !form.isSynchronousSubmit()) {
            this.createRecord(false, date);
        }
        // Device stats are read when the task is built, not when it is sent. The stored shutdown
        // type is consumed at that moment.
        if (this.submitType == 5) {
            this.loadDeviceStats();
        }
    }

    /**
     * Same as the list variant, but workerIds holds the single worker's id.
     */
    public SubmitEventTask(final Form form, final Date date, final TimecardAction action, final ManagedWorker managedWorker, final StatusListener listener) {
        super("Sending Managed Worker Timesheet", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.form = form;
        this.eventType = action.getId();
        this.submitType = action.getId();
        this.workerIds = new int[] { managedWorker.getId() };
        this.listener = listener;
        if (form == null || !form.isSynchronousSubmit()) {
            this.createRecord(false, date);
        }
        if (this.submitType == 5) {
            this.loadDeviceStats();
        }
    }

    /**
     * Leaves workerIds empty, so execute sends the session worker as PID.
     */
    public SubmitEventTask(final Form form, final Date date, final TimecardAction action, final StatusListener listener) {
        super("Submitting Timesheet Form", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.form = form;
        this.eventType = action.getId();
        this.submitType = action.getId();
        this.listener = listener;
        if (form == null || !form.isSynchronousSubmit()) {
            this.createRecord(false, date);
        }
        if (this.submitType == 5) {
            this.loadDeviceStats();
        }
    }

    /**
     * Takes the given GPS record as it is, even when null, and never calls createRecord.
     */
    public SubmitEventTask(final Form form, final Date date, final TimecardAction action, final StatusListener listener, final GpsStitchData dbRecord) {
        super("Submitting Timesheet Form", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.form = form;
        this.eventType = action.getId();
        this.submitType = action.getId();
        this.listener = listener;
        this.dbRecord = dbRecord;
        if (this.submitType == 5) {
            this.loadDeviceStats();
        }
    }

    /**
     * The form's own id becomes the event type. The form must not be null here, because its id and
     * isSynchronousSubmit are read directly.
     */
    public SubmitEventTask(final Form form, final Date date, final StatusListener listener) {
        super("Submitting Form", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.eventType = form.getId();
        this.form = form;
        this.listener = listener;
        if (!form.isSynchronousSubmit()) {
            this.createRecord(false, date);
        }
    }

    /**
     * jobId starts as the action's client job id. A DeviceJobMetaData row for it with a server id
     * above 0 replaces it at once. Example: client job 12 whose row holds server id 340 stores
     * 340, while a row with server id 0, or no row at all, keeps 12.
     */
    public SubmitEventTask(final Form form, final Date date, final JobAction action, final StatusListener listener) {
        super("Submitting Job Form", "MDM1013", "MDM17", date);
        this.jobId = -1;
        this.workerIds = new int[0];
        this.submitType = -1;
        this.eventId = null;
        this.parentEventId = null;
        this.networkId = null;
        this.eventType = action.getId();
        this.form = form;
        this.jobId = action.getJobId();
        this.eventId = action.getEmailIds();
        this.parentEventId = action.getCustomerEmailId();
        final Condition condition = new Condition("CLIENT_JOB_ID", 1, new Integer(this.jobId));
        final SortableList queryAll = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR, condition);
        if (queryAll.size() > 0) {
            final DeviceJobMetaData deviceJobMetaData = (DeviceJobMetaData) queryAll.get(0);
            if (deviceJobMetaData.getServerJobId() > 0) {
                this.jobId = deviceJobMetaData.getServerJobId();
            }
        }
        this.listener = listener;
        if (form == null || !form.isSynchronousSubmit()) {
            this.createRecord(false, date);
        }
    }

    /**
     * Reports the GPS state change only when the device.gpspolling setting is false, which is the
     * default. When the setting is true, polling is left as it is.
     */
    private void setGpsPolling(final boolean enabled) {
        if (!UserSettings.getBoolean("device.gpspolling", false)) {
            ServiceManager.getInstance().onGpsStateChanged(enabled);
        }
    }

    /**
     * Mirrors writeForm: a field list follows the form only when a non-null form was written,
     * which keeps the remaining reads aligned.
     */
    private void readForm(final DataInputStream dataInputStream, final int version) throws IOException {
        this.form = (Form)Record.readObject(dataInputStream, version);
        if (this.form != null) {
            this.form.setFields((FormFieldList)Record.readObject(dataInputStream, version));
        }
    }

    /**
     * The field list is written only for a non-null form, because readForm reads it only in that
     * case.
     */
    private void writeForm(final DataOutputStream dataOutputStream) throws IOException {
        Record.writeObject(this.form, dataOutputStream);
        if (this.form != null) {
            Record.writeObject(this.form.getFields(), dataOutputStream);
        }
    }

    /**
     * recordSessionDuration is called before the counters are read. Every counter that is not set
     * reads as -1. The shutdown type is removed after it is copied, so a later call sees null
     * unless the type is stored again.
     */
    private void loadDeviceStats() {
        ApplicationController.getInstance().recordSessionDuration();
        this.shutdownType = UserSettings.getStringOrDefault("device.shutdown.type", null);
        UserSettings.removeSetting("device.shutdown.type");
        this.appDuration = UserSettings.getInt("device.app.duration", -1);
        this.commFailedCount = UserSettings.getInt("device.comm.failed", -1);
        this.commSuccessCount = UserSettings.getInt("device.comm.success", -1);
        this.gpsFailedCount = UserSettings.getInt("device.gps.failed", -1);
        this.gpsSuccessCount = UserSettings.getInt("device.gps.success", -1);
        this.sessionStartTime = UserSettings.getString("device.session.start.time");
    }

    /**
     * Reads in the order writeFields writes and gates later parts on the version. Above 6 it adds
     * the GPS record id and the network id; above 7, the trip and shutdown type; above 9, the
     * counters; above 13, the event id; above 23, the traffic flag. Older streams leave those
     * fields at their defaults.
     */
    @Override
    protected void readFields(final DataInputStream dataInputStream, final int version) throws IOException {
        this.eventType = dataInputStream.readInt();
        this.readForm(dataInputStream, version);
        this.jobId = dataInputStream.readInt();
        this.submitType = dataInputStream.readInt();
        // The date was stored as compact GMT text by writeFields.
        this.date = DateUtil.parseDate(dataInputStream.readUTF());
        this.workerIds = new int[dataInputStream.readInt()];
        for (int i = 0; i < this.workerIds.length; ++i) {
            this.workerIds[i] = dataInputStream.readInt();
        }
        if (version > 6) {
            final long dbRecordId = dataInputStream.readLong();
            // -1 means no GPS record was stored. Otherwise the record is loaded by its id from the
            // polling store.
            if (dbRecordId != -1L) {
                this.dbRecord = (GpsStitchData)ServiceManager.getInstance().getPollingService().findByKeyPaged(GpsStitchData.descriptor, new Long(dbRecordId), version);
            }
            final String storedNetworkId = dataInputStream.readUTF();
            // writeFields stores a blank network id as NULL_OBJECT, so that marker turns back into
            // null here.
            this.networkId = ((storedNetworkId == null || "NULL_OBJECT".equals(storedNetworkId)) ? null : storedNetworkId);
            Object record;
            if (version > 7) {
                // For versions 8 to 11 the trip is a row id looked up in the trip table. From 12
                // on, the whole trip is read inline, matching what writeFields writes now.
                if (version <= 11) {
                    final long mileageRecordId = dataInputStream.readLong();
                    if (mileageRecordId != -1L) {
                        record = ServiceManager.getInstance().getPollingService().findByKeyPaged(MileageTrip.tripTable, new Long(mileageRecordId), version);
                        this.mileageRecord = (MileageTrip)record;
                    }
                }
                else {
                    record = Record.readObject(dataInputStream, version);
                    this.mileageRecord = (MileageTrip)record;
                }
                // A blank shutdown type is stored as "NULL_OBJECT" and mapped back to null here,
                // the same way networkId is.
                final String storedShutdownType = dataInputStream.readUTF();
                this.shutdownType = ("NULL_OBJECT".equals(storedShutdownType) ? null : storedShutdownType);
            }
        }
        if (version > 9) {
            this.appDuration = dataInputStream.readLong();
            this.commFailedCount = dataInputStream.readInt();
            this.commSuccessCount = dataInputStream.readInt();
            this.gpsFailedCount = dataInputStream.readInt();
            this.gpsSuccessCount = dataInputStream.readInt();
            this.sessionStartTime = dataInputStream.readUTF();
        }
        if (version > 13) {
            this.eventId = dataInputStream.readUTF();
        }
        if (version > 23) {
            this.trafficFlag = dataInputStream.readBoolean();
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Always writes the newest layout, in the order readFields follows. Blank network id and
     * shutdown type are written as NULL_OBJECT, and blank session start and event id as empty
     * strings, because writeUTF cannot take null.
     */
    @Override
    protected void writeFields(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.eventType);
        this.writeForm(dataOutputStream);
        dataOutputStream.writeInt(this.jobId);
        dataOutputStream.writeInt(this.submitType);
        // Written as compact GMT text and parsed back with DateUtil.parseDate, so the event time
        // does not depend on the device time zone.
        dataOutputStream.writeUTF(DateUtil.formatCompactGmt(this.date));
        dataOutputStream.writeInt(this.workerIds.length);
        for (int i = 0; i < this.workerIds.length; ++i) {
            dataOutputStream.writeInt(this.workerIds[i]);
        }
        // Only the GPS record's id goes in the stream, with -1 when there is none. readFields
        // loads the record back by this id.
        dataOutputStream.writeLong((this.dbRecord != null) ? this.dbRecord.getId() : -1L);
        if (StringUtil.isBlank(this.networkId)) {
            dataOutputStream.writeUTF("NULL_OBJECT");
        }
        else {
            dataOutputStream.writeUTF(this.networkId);
        }
        // Written inline, matching the read path for version 12 and later.
        Record.writeObject(this.mileageRecord, dataOutputStream);
        if (StringUtil.isBlank(this.shutdownType)) {
            dataOutputStream.writeUTF("NULL_OBJECT");
        }
        else {
            dataOutputStream.writeUTF(this.shutdownType);
        }
        dataOutputStream.writeLong(this.appDuration);
        dataOutputStream.writeInt(this.commFailedCount);
        dataOutputStream.writeInt(this.commSuccessCount);
        dataOutputStream.writeInt(this.gpsFailedCount);
        dataOutputStream.writeInt(this.gpsSuccessCount);
        // An empty string comes back from readFields as the session start. writeBody then skips
        // SSDTM because the value is blank.
        if (!StringUtil.isBlank(this.sessionStartTime)) {
            dataOutputStream.writeUTF(this.sessionStartTime);
        }
        else {
            dataOutputStream.writeUTF("");
        }
        if (!StringUtil.isBlank(this.eventId)) {
            dataOutputStream.writeUTF(this.eventId);
        }
        else {
            dataOutputStream.writeUTF("");
        }
        dataOutputStream.writeBoolean(this.trafficFlag);
    }

    /**
     * A blank value is treated as absent both when sending and when saving.
     */
    public void setNetworkId(final String networkId) {
        this.networkId = networkId;
    }

    /**
     * Creates a GPS record only when the polling service allows collection. Otherwise dbRecord
     * keeps its current value. The flag is passed unchanged to GpsStitchData.
     */
    void createRecord(final boolean flag, final Date date) {
        if (ServiceManager.getInstance().getGpsPollingService().isCollectionAllowed()) {
            this.dbRecord = new GpsStitchData(flag, date);
        }
    }

    /**
     * Pairs with onStarted. Polling is turned back off unless a trip is running, so an active trip
     * keeps collecting.
     */
    @Override
    protected void onSuccess() {
        SubmitEventTask.LOG.debug("SubmitEventTask", "onPostExecute called" + this.eventType);
        if (!TripSession.isTripStarted()) {
            this.setGpsPolling(false);
        }
    }

    /**
     * Turns GPS polling on before the send; setGpsPolling skips the change when the device setting
     * keeps polling on.
     */
    @Override
    protected void onStarted() {
        SubmitEventTask.LOG.debug("SubmitEventTask", "onPreExecute called" + this.eventType);
        this.setGpsPolling(true);
    }

    /**
     * Chooses PID before the base run. With no worker ids, the session's worker id is used. With a
     * list, PID is -1 and the workers go in WIL.
     */
    @Override
    public void execute() throws IOException {
        if (this.workerIds == null || this.workerIds.length <= 0) {
            this.actualWorkerId = ApplicationController.getInstance().getSession().getWorkId();
        }
        else {
            this.actualWorkerId = -1L;
            SubmitEventTask.LOG.debug("SubmitEventTask", "Processing for Supervisor set actualWorkerId to -1");
        }
        super.execute();
    }

    /**
     * Builds a timed request with SMP and NEG set to 1 and optional EID and PFEID. The event goes
     * in a WA child. Then status info, the network id and, for submitType 5, the device stats are
     * added to the request itself before writing. A write failure is only logged, so nothing is
     * thrown to the caller.
     */
    @Override
    public void writeBody(final OutputStream outputStream) {
        final MessageWriter buildTimedRequest = this.buildTimedRequest();
        buildTimedRequest.addInt("SMP", 1);
        buildTimedRequest.addInt("NEG", 1);
        if (!StringUtil.isBlank(this.eventId)) {
            buildTimedRequest.addAttribute("EID", this.eventId);
        }
        if (!StringUtil.isBlank(this.parentEventId)) {
            buildTimedRequest.addAttribute("PFEID", this.parentEventId);
        }
        final MessageWriter messageWriter = new MessageWriter("WA");
        messageWriter.addLong("PID", this.actualWorkerId);
        if (this.workerIds != null && this.workerIds.length > 0) {
            messageWriter.addAttribute("WIL", joinInts(this.workerIds));
        }
        messageWriter.addInt("WATID", this.eventType);
        // The event, last-valid and approximate GPS fixes are each added only when present. The
        // last two are named LGPS and AGPS.
        if (this.dbRecord != null) {
            final GpsStitchData gpsStitchData = this.dbRecord;
            if (gpsStitchData.getEventGps() != null) {
                messageWriter.addChild(GpsUploadTask.buildGps(gpsStitchData.getEventGps()));
            }
            if (gpsStitchData.getLastValidGps() != null) {
                messageWriter.addChild(GpsUploadTask.buildNamedGps(gpsStitchData.getLastValidGps(), "LGPS"));
            }
            if (gpsStitchData.getApproxGps() != null) {
                messageWriter.addChild(GpsUploadTask.buildNamedGps(gpsStitchData.getApproxGps(), "AGPS"));
            }
        }
        if (this.eventType == GpsCollector.EventId.OOH_START_REQUEST_EVENT_ID.getEventId() || this.eventType == GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId()) {
            messageWriter.addAttribute("TCV", this.trafficFlag ? "1" : "0");
        }
        // The server job id is looked up again at send time, so a job that got its server id after
        // queuing goes out with that id. A found id also replaces jobId in this task.
        if (this.jobId != -1) {
            final Condition condition = new Condition("CLIENT_JOB_ID", 1, new Integer(this.jobId));
            final SortableList queryAll = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR, condition);
            if (queryAll.size() > 0) {
                final DeviceJobMetaData deviceJobMetaData = (DeviceJobMetaData) queryAll.get(0);
                if (deviceJobMetaData.getServerJobId() > 0) {
                    this.jobId = deviceJobMetaData.getServerJobId();
                }
            }
            messageWriter.addInt("WIID", this.jobId);
        }
        // Uses the same compact GMT form as the persisted date, so a restored task sends the
        // original event time.
        messageWriter.addAttribute("DTM", DateUtil.formatCompactGmt(this.date));
        if (this.form != null) {
            messageWriter.setContent(new FormValuesWriter(this.form));
        }
        if (this.mileageRecord != null) {
            final MessageWriter messageWriter2 = new MessageWriter("TRP");
            // TSID comes from the trip's metadata row, found by the trip's client id.
            final TripMetaData tripMetaData = (TripMetaData)ServiceManager.getInstance().getPollingService().findByKey(TripMetaData.schema, new Integer(this.mileageRecord.getClientId()));
            messageWriter2.addInt("TCID", this.mileageRecord.getClientId());
            messageWriter2.addInt("TSID", tripMetaData.getServerId());
            // For event type 50 the TRP child carries the start time, start odometer, notes,
            // vehicle, source and job. Category and purpose are added only when their ids are
            // above -1.
            if (this.eventType == 50) {
                if (this.mileageRecord.getCategoryId() > -1) {
                    messageWriter2.addInt("CI", this.mileageRecord.getCategoryId());
                    messageWriter2.addAttribute("CN", this.mileageRecord.getCategoryName());
                    messageWriter2.addDouble("CV", this.mileageRecord.getCategoryValue());
                }
                if (this.mileageRecord.getPurposeId() > -1) {
                    messageWriter2.addInt("PI", this.mileageRecord.getPurposeId());
                    messageWriter2.addAttribute("PN", this.mileageRecord.getPurposeName());
                }
                messageWriter2.addAttribute("SDTM", DateUtil.formatCompactGmt(this.mileageRecord.getStartTime()));
                messageWriter2.addDouble("SO", this.mileageRecord.getStartOdometer());
                messageWriter2.addAttribute("TN", this.mileageRecord.getTripNotes());
                messageWriter2.addAttribute("VID", this.mileageRecord.getVehicleId());
                // JI maps the trip's client job id. A row with a server id above 0 gives that id,
                // a row without one gives 0, and no row sends the client id unchanged. Example:
                // client job 7 with no row sends 7, while a row holding server id 0 sends 0.
                if (this.mileageRecord.getJobId() != -1) {
                    int jobId = 0;
                    final Condition condition2 = new Condition("CLIENT_JOB_ID", 1, new Integer(this.mileageRecord.getJobId()));
                    final SortableList queryAll2 = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR, condition2);
                    if (queryAll2.size() > 0) {
                        final DeviceJobMetaData deviceJobMetaData2 = (DeviceJobMetaData) queryAll2.get(0);
                        if (deviceJobMetaData2.getServerJobId() > 0) {
                            jobId = deviceJobMetaData2.getServerJobId();
                        }
                    }
                    else {
                        jobId = this.mileageRecord.getJobId();
                    }
                    messageWriter2.addInt("JI", jobId);
                }
                messageWriter2.addInt("TES", this.mileageRecord.getEventSource());
            }
            else if (this.eventType == 51) {
                messageWriter2.addAttribute("EDTM", DateUtil.formatCompactGmt(this.mileageRecord.getEndTime()));
                messageWriter2.addDouble("EO", this.mileageRecord.getEndOdometer());
                messageWriter2.addDouble("GD", this.mileageRecord.getGpsMiles());
                messageWriter2.addDouble("PTC", this.mileageRecord.getExtraExpenses());
                messageWriter2.addAttribute("TN", this.mileageRecord.getTripNotes());
                if (this.mileageRecord.getCommuterDistance() >= 0.0) {
                    messageWriter2.addAttribute("CD", Double.toString(this.mileageRecord.getCommuterDistance()));
                }
            }
            messageWriter.addChild(messageWriter2);
        }
        buildTimedRequest.addChild(messageWriter);
        // Status info is attached unless the device.upload.additional.info setting is turned off;
        // it defaults to true.
        if (UserSettings.getBoolean("device.upload.additional.info", true)) {
            buildTimedRequest.addChild(this.buildStatusRequest());
        }
        if (!StringUtil.isBlank(this.networkId)) {
            buildTimedRequest.addAttribute("NID", this.networkId);
        }
        // Device stats are sent only for submitType 5, the same case in which the constructors
        // loaded them.
        if (this.submitType == 5) {
            buildTimedRequest.addLong("UP_T", this.appDuration);
            buildTimedRequest.addInt("COMM_F", this.commFailedCount);
            buildTimedRequest.addInt("COMM_S", this.commSuccessCount);
            buildTimedRequest.addInt("GPS_F", this.gpsFailedCount);
            buildTimedRequest.addInt("GPS_S", this.gpsSuccessCount);
            if (!StringUtil.isBlank(this.sessionStartTime)) {
                buildTimedRequest.addAttribute("SSDTM", this.sessionStartTime);
            }
            if (!StringUtil.isBlank(this.shutdownType)) {
                buildTimedRequest.addAttribute("EXIT_T", this.shutdownType);
            }
        }
        try {
            buildTimedRequest.write(outputStream);
        }
        catch (IOException ex) {
            SubmitEventTask.LOG.error("SubmitEventTask", "SubmitEventRequest: caught IOException when writing to output stream: " + ex.getMessage());
        }
    }

    /**
     * Acts on the reply in a fixed order: notifications, status message, form media, trip id and
     * trip media, and then the GPS record is saved. The base readBody runs last on the same
     * stream.
     */
    @Override
    protected void readBody(final InputStream inputStream) throws IOException {
        final AbstractMap values = this.parseResponse(inputStream).getAttributes();
        // When FGPS is set, a header is parsed from FGPSNI, or a new one at protocol version 1 is
        // used when parsing gives null. It gets the gps payload and goes to the network service if
        // one exists. FSS below does the same with FSSNI and sync.
        if (this.isTrue((String)values.get("FGPS"))) {
            NotificationProtocol parseHeader = NotificationService.parseHeader((String)values.get("FGPSNI"));
            if (parseHeader == null) {
                (parseHeader = new NotificationProtocol()).setProtocolVersion(1);
            }
            parseHeader.setPayload("gps");
            if (ServiceManager.getInstance().getNetworkService() != null) {
                ServiceManager.getInstance().getNetworkService().matches(parseHeader);
            }
        }
        if (this.isTrue((String)values.get("FSS"))) {
            NotificationProtocol parseHeader2 = NotificationService.parseHeader((String)values.get("FSSNI"));
            if (parseHeader2 == null) {
                (parseHeader2 = new NotificationProtocol()).setProtocolVersion(1);
            }
            parseHeader2.setPayload("sync");
            if (ServiceManager.getInstance().getNetworkService() != null) {
                ServiceManager.getInstance().getNetworkService().matches(parseHeader2);
            }
        }
        final String message = (String) values.get("M");
        if (message != null && this.listener != null) {
            this.listener.setStatus(message);
        }
        // Media rows for this submission are queried on form version, a submission time equal to
        // this task's date, and READY_TO_SEND false. They are then released in capture-time order:
        // each is marked ready, saved and queued as a MultiMediaCommTask.
        if (this.form != null) {
            final Condition condition = new Condition("FORM_VERSION_ID", 1, new Integer(this.form.getInt("VERSION")));
            final Condition condition2 = new Condition("FORM_SUBMISSION_TIME", 1, this.date);
            final Condition condition3 = new Condition("READY_TO_SEND", 1, Boolean.FALSE);
            final SortableList queryAll = ServiceManager.getInstance().getPollingService().queryAll(MultiMediaMessage.descriptor, new Condition(condition3, 7, new Condition(condition, 7, condition2)));
            // Returns only the sign of the millisecond difference. Casting the long difference to
            // int could overflow for gaps above about 24.8 days and invert the order.
            final SortableList sortedCopy = queryAll.sortedCopy(new SortComparator() {
                @Override
                public int compare(final Object o, final Object o2) {
                    final long diff = ((MultiMediaMessage)o).getMultimediaTime().getTime() - ((MultiMediaMessage)o2).getMultimediaTime().getTime();
                    int result;
                    if (diff < 0L) {
                        result = -1;
                    }
                    else if (diff > 0L) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                    return result;
                }
            });
            for (int i = 0; i < sortedCopy.size(); ++i) {
                final MultiMediaMessage multiMediaMessage = (MultiMediaMessage)sortedCopy.get(i);
                multiMediaMessage.setBoolean("READY_TO_SEND", true);
                ServiceManager.getInstance().getPollingService().insertRecord(multiMediaMessage);
                ServiceManager.getInstance().getGpsService().addMediaTask(MultiMediaCommTask.create(multiMediaMessage));
            }
        }
        // A TSID that passes the blank and decimal checks is saved as the trip's server id. Later
        // trip events then send it as TSID.
        if (this.mileageRecord != null) {
            final String serverTripId = (String) values.get("TSID");
            if (!StringUtil.isBlank(serverTripId) && StringUtil.isDecimal(serverTripId)) {
                final TripMetaData tripMetaData = (TripMetaData)ServiceManager.getInstance().getPollingService().findByKey(TripMetaData.schema, new Integer(this.mileageRecord.getClientId()));
                tripMetaData.setServerId(Integer.parseInt(serverTripId));
                ServiceManager.getInstance().getPollingService().insertRecord(tripMetaData);
            }
            // For event 50 the media keyed by the trip's start media time is picked, and for event
            // 51 the one keyed by its end media time. The chosen message is marked ready, tagged
            // with the trip's report id as FIELD_ID, saved and queued.
            MultiMediaMessage multiMediaMessage2 = null;
            if (this.eventType == 50 && this.mileageRecord.getStartTripMediaTime() != null) {
                multiMediaMessage2 = (MultiMediaMessage)ServiceManager.getInstance().getPollingService().findByKey(MultiMediaMessage.descriptor, new Long(this.mileageRecord.getStartTripMediaTime().getTime()));
            }
            else if (this.eventType == 51 && this.mileageRecord.getEndTripMediaTime() != null) {
                multiMediaMessage2 = (MultiMediaMessage)ServiceManager.getInstance().getPollingService().findByKey(MultiMediaMessage.descriptor, new Long(this.mileageRecord.getEndTripMediaTime().getTime()));
            }
            if (multiMediaMessage2 != null) {
                multiMediaMessage2.setBoolean("READY_TO_SEND", true);
                multiMediaMessage2.setInt("FIELD_ID", this.mileageRecord.getReportId());
                ServiceManager.getInstance().getPollingService().insertRecord(multiMediaMessage2);
                ServiceManager.getInstance().getGpsService().addMediaTask(MultiMediaCommTask.create(multiMediaMessage2));
            }
        }
        // The GPS record is saved only once readBody runs, that is, after the server has replied.
        if (this.dbRecord != null) {
            ServiceManager.getInstance().getPollingService().insertRecord(this.dbRecord);
        }
        super.readBody(inputStream);
    }

    static {
        LOG = Logger.getLogger("NetworkIO");
    }

    /**
     * Receives the reply's M attribute text.
     */
    public interface StatusListener
    {
        void setStatus(final String p0);
    }

    public static class FormValuesWriter implements ContentWriter
    {
        Form form;

        public FormValuesWriter(final Form form) {
            this.form = form;
        }

        @Override
        public void writeContent(final OutputStream outputStream) throws IOException {
            if (this.form != null) {
                outputStream.write("VID=".getBytes());
                outputStream.write(this.form.getString("VERSION").getBytes());
                outputStream.write("\u007f".getBytes());
                if (!StringUtil.isBlank(this.form.getEmailFormIds())) {
                    outputStream.write("EID=".getBytes());
                    outputStream.write(this.form.getEmailFormIds().getBytes());
                    outputStream.write("\u007f".getBytes());
                }
                final Enumeration fields = this.form.enumerateItems();
                while (fields.hasMoreElements()) {
                    final FormField formField = (FormField) fields.nextElement();
                    outputStream.write(formField.getString("ID").getBytes());
                    outputStream.write("=".getBytes());
                    if (formField.isSecret()) {
                        outputStream.write("<SECRET>".getBytes());
                    }
                    final String value = formField.getString("VALUE");
                    if (value == null) {
                        outputStream.write("".getBytes());
                    }
                    else {
                        outputStream.write(value.getBytes());
                    }
                    if (formField.isSecret()) {
                        outputStream.write("</SECRET>".getBytes());
                    }
                    outputStream.write("\u007f".getBytes());
                }
            }
        }
    }
}

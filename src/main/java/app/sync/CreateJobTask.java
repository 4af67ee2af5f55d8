/*
 * Sends a job created on the device to the server as an MDM2012 request and applies the MDM2013
 * reply. The public constructor copies the job type and the optional location into plain fields.
 * writeFields stores the job together with its actions, attributes and location record, and
 * readFields reads them back in the same order, looking up the metadata entry again by job id.
 * writeBody builds the request from the job, its contact and address, and a JT element holding the
 * type, attributes and actions. readBody stores the server job id and reference numbers on the
 * metadata entry, and renames the job when the server gave it a new reference number.
 */
package app.sync;

import app.comm.DispatchMessage;
import app.di.ServiceManager;
import app.job.DeviceJobMetaData;
import app.job.Job;
import app.job.JobType;
import app.job.JobAction;
import app.job.JobActionsRequest;
import app.job.JobAttribute;
import app.job.JobAttributesRequest;
import app.job.JobLocation;
import app.location.Location;
import xml.MessageReader;
import xml.MessageWriter;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import com.brasatix.device.ApplicationController;
import persistence.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Enumeration;

public class CreateJobTask extends PersistableCommTask {
    private static final Logger log = Logger.getLogger("NetworkIO");
    
    /**
     * The job being sent. readBody replaces it with the stored copy it reloads.
     */
    Job job;
    /**
     * Metadata row that readBody fills with the server's ids and inserts. It is not persisted with
     * the task.
     */
    DeviceJobMetaData jobEntry;
    /**
     * When true, LN, LREFN and LGUID are left out even if a location name is known.
     */
    boolean skipLocation;
    
    // Job type and location details sent with the request
    int jobId;
    String jobName;
    /**
     * Holds "1" or "0" from the type's COMPLEXITY flag and is sent as MJC.
     */
    String complexity;
    String locationName; 
    String locationRefNumber;
    String locationGuid;
    
    /**
     * Sets none of this class's fields, so readFields must restore them before writeBody or
     * readBody can use job and jobEntry.
     */
    public CreateJobTask(DispatchMessage inMessage) {
        super("CreateJobTask", "MDM2012", "MDM2013", inMessage);
    }
    
    /**
     * The job type and optional location are copied into plain fields here. A replay after restart
     * then needs only these values, not the original JobType or Location objects.
     */
    public CreateJobTask(Job inntJob, JobType type, DeviceJobMetaData entry, Date gmtDate, Location location, boolean skipLocation) {
        super("CreateJobTask", "MDM2012", "MDM2013", gmtDate);
        job = inntJob;
        this.jobEntry = entry;
        this.skipLocation = skipLocation;

        // type must not be null. location may be null, which leaves the three location fields
        // null.
        jobId = type.getId();
        jobName = type.getString("NAME");
        complexity = type.getBoolean("COMPLEXITY") ? "1" : "0";
        if (location != null) {
            locationName = location.getLocationName();
            locationRefNumber = location.getReferenceNumber();
            locationGuid = location.getGuid();
        }
    }

    /**
     * Adds one AC child per job execution to the given writer, which appendJob passes as the JT
     * element. Every numeric property is sent with addInt.
     */
    private void appendActions(MessageWriter o) {
        Enumeration executions = job.getExecutions();
        if (executions.hasMoreElements()) {
            while (executions.hasMoreElements()) {
                JobAction act = (JobAction) executions.nextElement();
                MessageWriter w = new MessageWriter("AC");
                w.addInt("ID", act.getInt("ID"));
                w.addAttribute("N", act.getString("NAME"));
                w.addAttribute("AS", act.getString("ACTION_STRING"));
                w.addInt("SN", act.getInt("SEQUENCE_NUMBER"));
                w.addInt("RP", act.getInt("REPEATABLE"));
                w.addInt("RQ", act.getInt("REQUIRED"));
                w.addInt("TO", act.getInt("TIMER_OPTIONS_ID"));
                w.addInt("C", act.getInt("COMPLETED"));
                o.addChild(w);
            }
        }
    }

    /**
     * Writes contact attributes N and P straight onto the request root. Without a JobLocation on
     * the job nothing is written here, not even LN, LREFN and LGUID when locationName is set.
     */
    private void appendContact(MessageWriter mw) {
        JobLocation info = job.getLocation();
        if (info != null) {
            mw.addAttribute("N", info.getString("CONTACT_NAME"));
            mw.addAttribute("P", info.getString("CONTACT_PHONE"));

            // After a restore, locationName comes from the JobLocation record, while the reference
            // number and guid come from the persisted values.
            if (!StringUtil.isBlank(locationName) && !skipLocation) {
                mw.addAttribute("LN", locationName);
                mw.addAttribute("LREFN", locationRefNumber);
                mw.addAttribute("LGUID", locationGuid);
            }
            
            // The address goes out as a JADR child only when the location has an address record.
            Record address = info.getAddress();
            if (address != null) {
                MessageWriter w = new MessageWriter("JADR");
                w.addAttribute("L", address.getString("STREET"));
                w.addAttribute("APT", address.getString("SUITE"));
                w.addAttribute("C", address.getString("CITY"));
                w.addAttribute("S", address.getString("STATE"));
                w.addAttribute("Z", address.getString("ZIP"));
                mw.addChild(w);
            }
        }
    }

    /**
     * Adds one AT child per job detail. MS carries the HIDDEN_FLAG value as a string.
     */
    private void appendJobAttributes(MessageWriter writer) {
        Enumeration details = job.getDetails();
        if (details.hasMoreElements()) {
            while (details.hasMoreElements()) {
                JobAttribute attr = (JobAttribute) details.nextElement();
                MessageWriter w = new MessageWriter("AT");
                w.addInt("ID", attr.getInt("ID"));
                w.addInt("JAID", attr.getInt("JOB_ATTRIBUTE_ID"));
                w.addAttribute("N", attr.getString("NAME"));
                w.addAttribute("V", attr.getString("VALUE"));
                w.addInt("AT", attr.getInt("DATA_TYPE"));
                w.addInt("SN", attr.getInt("SEQUENCE_NUMBER"));
                w.addAttribute("MS", attr.getString("HIDDEN_FLAG"));
                writer.addChild(w);
            }
        }
    }

    /**
     * Type data comes from the copied fields rather than a JobType object, so this also works
     * after a restore. Attribute children are added before action children.
     */
    private void appendJob(MessageWriter writer) {
        MessageWriter w = new MessageWriter("JT");
        w.addInt("ID", jobId);
        w.addAttribute("N", jobName);
        w.addAttribute("MJC", complexity);

        w.addAttribute("EF", job.getBoolean("EMAIL_FLAG")?"1":"0");

        appendJobAttributes(w);
        appendActions(w);
        writer.addChild(w);
    }

    @Override
    protected void readFields(DataInputStream in, int version) throws IOException {
        // Reads must follow writeFields exactly: job, then actions, attributes and location only
        // when the job is present, then the five plain values.
        job = (Job) Record.readObject(in, version);
        if (job != null) {
            // jobId is taken from the job's JOB_TYPE_ID because the JobType type is not persisted.
            jobId = job.getInt("JOB_TYPE_ID");
            
            // Actions, attributes and location are read as separate records and attached to the
            // job again through addExecution, addDetail and setJobPart.
            JobActionsRequest actions = (JobActionsRequest) Record.readObject(in, version);
            if (actions != null) {
                Enumeration enumerateAttributes = actions.enumerateAttributes();
                while (enumerateAttributes.hasMoreElements()) {
                    JobAction attr = (JobAction) enumerateAttributes.nextElement();
                    job.addExecution(attr);
                }
            }
            
            JobAttributesRequest details = (JobAttributesRequest) Record.readObject(in, version);
            if (details != null) {
                Enumeration enumerateAttributes = details.enumerateAttributes();
                while (enumerateAttributes.hasMoreElements()) {
                    JobAttribute attr = (JobAttribute) enumerateAttributes.nextElement();
                    job.addDetail(attr);
                }
            }
            
            JobLocation info = (JobLocation) Record.readObject(in, version);
            if (info != null) {
                job.setJobPart(info);
                locationName = info.getLocationName();
            }
            
            // The metadata entry is not stored with the task, so it is fetched from the polling
            // service by the job's id.
            DeviceJobMetaData jobEntry = (DeviceJobMetaData) ServiceManager.getInstance().getPollingService().findByKey(DeviceJobMetaData.DESCRIPTOR, new Integer(job.getId()));
            this.jobEntry = jobEntry;
        }
        
        // These five values are read whether or not the job was null, because writeFields always
        // writes them.
        jobName = (String) Record.readValue(in, version);
        complexity = (String) Record.readValue(in, version);
        locationRefNumber = (String) Record.readValue(in, version);
        locationGuid = (String) Record.readValue(in, version);
        skipLocation = ((Boolean) Record.readValue(in, version)).booleanValue();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // A null job writes only its own entry. The execution list, attributes and location follow
        // only for a present job, which readFields mirrors.
        Record.writeObject(job, out);
        if (job != null) {
            Record.writeObject(job.getExecutionList(), out);
            Record.writeObject(job.getAttributes(), out);
            Record.writeObject(job.getLocation(), out);
        }
        Record.writeValue(jobName, out);
        Record.writeValue(complexity, out);
        Record.writeValue(locationRefNumber, out);
        Record.writeValue(locationGuid, out);
        // The flag is boxed because writeValue stores objects.
        Record.writeValue(new Boolean(skipLocation), out);
    }

    @Override
    protected void writeBody(OutputStream os) {
        ApplicationController con = ApplicationController.getInstance();
        MessageWriter w = new MessageWriter("MDM2012");
        // The root carries the session work id, device id, task date in compact GMT, device serial
        // number, and the job's id, name and reference number.
        w.addInt("U", con.getSession().getWorkId());
        w.addInt("DID", con.getDataStore().getDeviceId());
        w.addAttribute("DTM", DateUtil.formatCompactGmt(this.date));
        w.addAttribute("S", con.getDataStore().getSerialNumber());
        w.addInt("JCID", job.getId());
        w.addAttribute("JNAME", job.getString("NAME"));
        w.addAttribute("JREFN", job.getString("REFERENCE_NUMBER"));
        Date d = job.getDate("SCHEDULED_START");
        // SST is sent only when a scheduled start exists, and PRI only when the priority id is
        // above zero. An id of 0 sends no priority.
        if (d != null) {
            w.addAttribute("SST", DateUtil.formatCompactGmt(d));
        }
        int priorityID = job.getInt("PRIORITY_ID");
        if (priorityID > 0) {
            w.addInt("PRI", priorityID);
        }
        // Contact attributes go on the root before the JT child is added.
        appendContact(w);
        
        appendJob(w);
        try {
            w.write(os);
        }
        catch (IOException io) {
            // A write failure is logged and not rethrown, so the caller sees the method return
            // normally.
            log.error("CreateJobTask", "caught IOException when writing to output stream: " + io.getMessage());
        }
    }

    @Override
    protected void readBody(InputStream is) throws IOException {
        MessageReader reader = parseResponse(is);
        AbstractMap header = reader.getAttributes();
        // Integer.parseInt throws NumberFormatException if JSID is missing or not a number, before
        // anything is stored.
        int serverJobId = Integer.parseInt((String) header.get("JSID"));
        String clientRefNumber = (String) header.get("JREFN"); 
        String serverRefNumber = (String) header.get("NJREFN"); 
        
        jobEntry.setInt("SERVER_JOB_ID", serverJobId);
        jobEntry.setObject("CLIENT_REFERENCE_NUMBER", clientRefNumber);
        jobEntry.setObject("SERVER_REFERENCE_NUMBER", serverRefNumber);
        ServiceManager.getInstance().getPollingService().insertRecord(jobEntry);
        
        // get the latest version of the job, then update its reference number
        job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(job.getId()));
        // The job is renamed only when the server's number differs. For example, JREFN "A1" with
        // NJREFN "A1" leaves the job untouched, while NJREFN "B7" sets REFERENCE_NUMBER to "B7"
        // and saves.
        if (job != null && !clientRefNumber.equals(serverRefNumber)) {
            job.setObject("REFERENCE_NUMBER", serverRefNumber);
            job.save();
        }
        super.readBody(is);
    }
}

/*
 * Runs one synchronization exchange between the device and the server. writeBody builds the
 * request from the device's stored IDs, last-sync timestamps and settings. readBody parses the
 * reply's header attributes and its stream of tags into the instance's pending lists and fields.
 * onSuccess then calls runSync, which applies those lists to local storage in a fixed order:
 * settings first, then deletions, then saves. runSync also builds the user notices and ends by
 * handing a SyncResult to the listener. Because the lists and counters are filled in the read
 * phase and consumed in the apply phase, an instance is meant for a single exchange: nothing
 * clears them between runs.
 */
package app.sync;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.CascadeDataLog;
import app.forms.Form;
import app.forms.FormField;
import app.gps.GpsCollector;
import app.invoice.InvoiceLabour;
import app.invoice.InvoicePart;
import app.invoice.Part;
import app.invoice.PartCategory;
import app.job.DeviceJobMetaData;
import app.job.Job;
import app.job.JobType;
import app.job.JobAction;
import app.job.JobAttribute;
import app.job.JobLocation;
import app.location.Address;
import app.location.Location;
import app.message.Message;
import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;
import xml.MessageReader;
import xml.MessageWriter;
import app.resources.DeviceProperties;
import app.resources.TextResources;
import app.resources.Terminology;
import app.timecard.ManagedTimecardTask;
import app.timecard.ManagedWorker;
import app.timecard.TimecardAction;
import app.timecard.TimecardActionManager;
import app.timecard.TimecardActionTask;
import app.trip.TripCategory;
import app.trip.TripMetaData;
import app.trip.TripPurpose;
import app.trip.TripSession;
import app.activation.UserSetting;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.device.ApplicationController;
import persistence.Condition;
import persistence.Record;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Date;

/**
 * Holds the state shared by the read and apply phases. readBody only appends to the lists and
 * overwrites the fields. runSync only reads them, apart from the form-ID and counter bookkeeping.
 */
public class SyncTask extends CommTask
{
  /**
   * The logger is named "NetworkIO", but every call below tags its entries with "SyncTask".
   */
  private static final Logger LOG5 = Logger.getLogger("NetworkIO");

  /**
   * Set from the reply in readBody and written to UserSettings by runSync. writeBody sends the
   * stored values back on the next exchange and uses "20010101000000000" for any key that has
   * never been set.
   */
  protected String lastSyncDatetime;
  protected String lastJobSyncDatetime;
  protected String lastMessageSyncDatetime;
  protected String lastPreferenceSyncDatetime;
  protected String lastFormSyncDatetime;
  protected String lastJobTypeSyncDatetime;
  /**
   * Saved only when the reply carried PEDTM; otherwise the stored expiry date stays as it was.
   */
  protected String passwordExpiryDate;
  /**
   * Filled from a UC tag, so the last UC tag in the reply wins. sendSyncNotifications shows the
   * dialog only when both the ID and the message are non-blank.
   */
  protected String alertId;
  protected String alertMessage;
  protected long timeOffset;
  /**
   * These three counts come from the reply's RJI, RLI and RMI attributes, which must be numeric.
   * They only feed listener.reportCounts, and only when at least one of them is positive.
   */
  protected int receivedJobCount;
  protected int receivedLocationCount;
  protected int receivedMessageCount;
  /**
   * Left at 0 when the reply's RJTI attribute is empty or missing.
   */
  protected int receivedJobTypeCount;
  protected String lastTripSyncDatetime;
  protected String licensePlateNumber;
  /**
   * Null when the reply had no A attribute. runSync skips the whole time-card update in that case,
   * so timeCardUpdated is only read when this is set.
   */
  protected Integer timeCardStatus;
  /**
   * A snapshot of TimecardActionManager.isWithinOperation() taken in readBody. runSync compares it
   * with the value at apply time to decide whether GPS consent must be reset.
   */
  private boolean consentGiven;
  // time of the time card status update sent by the server
  protected Date timeCardUpdated;
  /**
   * Set in readBody when the server's status differs from the local one and the user acted after
   * the last local time card. When set, runSync saves the server's time card even if the local one
   * is newer.
   */
  protected boolean timeCardChanged = false;
  /**
   * The pending collections below are filled by readBody and drained by runSync. jobsToDelete
   * holds Integer server job IDs; runSync maps them to client IDs where device metadata exists.
   */
  protected SortableList jobsToDelete = new SortableList();
  protected SortableList messages = new SortableList();
  protected SortableList jobs = new SortableList();
  protected SortableList locations = new SortableList();
  /**
   * Holds Integer form IDs from FM tags flagged DL. It is used by deleteForms, by updateFormIds to
   * clear time card form links, and by CascadeListSyncTask at the end of runSync.
   */
  protected SortableList formsToDelete = new SortableList();
  protected SortableList formsToSave = new SortableList();
  protected SortableList jobTypes = new SortableList();
  protected SortableList jobTypesToDelete = new SortableList();
  /**
   * Holds the raw String keys from DLID, because addParsedIds is called with intValue false. They
   * are passed unchanged to deleteByKey.
   */
  protected SortableList locationsToDelete = new SortableList();
  protected SortableList partCategories = new SortableList();
  protected SortableList partCatalogs = new SortableList();
  protected SortableList invoicesToDelete = new SortableList();
  protected SortableList partCategoriesToDelete = new SortableList();
  /**
   * Holds the Integer service organization IDs from DSOID. clearPartCategories removes every part
   * category belonging to them.
   */
  protected SortableList serviceOrganizations = new SortableList();
  /**
   * Filled only by reportFormChanges, with ad hoc forms that already existed locally.
   * updateFormIds reads it, so reportFormChanges must run first.
   */
  protected SortableList updatedFormIds = new SortableList();
  protected SortableList workCodes = new SortableList();
  /**
   * Holds the UserSetting records from P tags. runSync saves them before anything else, so every
   * later UserSettings read in runSync sees the new values.
   */
  protected SortableList settingParams = new SortableList();
  /**
   * notificationText gathers the job, location, message, form, supervisor and time card notices
   * shown through listener.showNotification. invoiceNotificationText gathers only part and invoice
   * notices, which travel as the SyncResult message.
   */
  protected StringBuffer notificationText = new StringBuffer();
  protected StringBuffer invoiceNotificationText = new StringBuffer();
  protected SortableList tripIdsToDelete = new SortableList();
  protected SortableList tripCategoryIdsToDelete = new SortableList();
  protected SortableList tripPurposeIdsToDelete = new SortableList();
  protected SortableList trips = new SortableList();
  protected SortableList tripCategories = new SortableList();
  protected SortableList tripPurposes = new SortableList();
  /**
   * Holds CascadeDataLog entries for fields whose DTI is 119, built while the field factory is
   * enabled. runSync stores them only if the factory is still enabled at apply time.
   */
  protected SortableList pendingFieldUpdates = new SortableList();
  /**
   * Counts only forms flagged for deletion that exist locally and are ad hoc. Deleting non-ad-hoc
   * forms therefore produces no notice.
   */
  protected int deletedFormCount = 0;
  /**
   * Six slots, one per time card action index, each holding the form ID the reply assigned to that
   * action. Zero means "no new form", and updateFormIds walks all six.
   */
  int[] formIdsByIndex = new int[] {0,0,0,0,0,0,};
  /**
   * Set from the FDSS attribute. When true, runSync queues a DownloadConfigTask after everything
   * else has been applied.
   */
  boolean forceFullSync = false;

  /**
   * Set when a parsed trip has no end time and cleared by the next trip in the same reply that
   * carries a JI. That job ID is then saved as the open trip's job.
   */
  private boolean tripJobPending = false;
  /**
   * Both values are read from UserSettings in readBody, before the reply's P settings are saved.
   * restrictedFlag therefore holds the pre-sync value of setting "100075", which runSync compares
   * against the post-save value.
   */
  public int sessionExpiryPeriod=0;
  boolean restrictedFlag=false;
  /**
   * Receives alerts, notifications, the language and consent callbacks, and the final SyncResult.
   */
  SyncListener listener;
  /**
   * Sent as the NID attribute only when non-blank.
   */
  private String networkId;

  public SyncTask(SyncListener listener, String networkId)
  {
    // The second header string is the same root name that writeBody gives its MessageWriter.
    super("Synchronizing Data", "MDM2005","MDM57" );
    this.listener = listener;
    this.networkId = networkId;
  }

  /**
   * Stores each MileageTrip parsed from TRP tags with insertRecord. A null list is skipped.
   */
  private void deleteMileageTrips(SortableList pMileageTrips)
  {
    if (pMileageTrips != null)
    {
      for (int i = 0; i < pMileageTrips.size(); i++)
      {
        ServiceManager.getInstance().getPollingService().insertRecord((MileageTrip)pMileageTrips.get(i));
      }

    }

  }



  /**
   * Builds a Form from an FM tag. ID and VID must be numeric, or the NumberFormatException aborts
   * readBody. A blank EF gives an email flag of 0, and a missing DESC gives an empty description.
   */
  private Form parseFormJob(EnumerableMap map)
  {
    Form f;
    int formID = Integer.parseInt((String)map.get("ID"));
    int formVersionID = Integer.parseInt((String)map.get("VID"));
    String formTitle = (String)map.get("T");
    boolean deleteFormData = isTrue((String)map.get("DF"));
    boolean templateUpdated = isTrue((String)map.get("SYNC"));
    String desc = (map.get("DESC") != null? (String)map.get("DESC") : "");
    f = new Form(formID,formVersionID,formTitle,deleteFormData,templateUpdated,desc);
    String emailFlag = (String)map.get("EF");
    if (!StringUtil.isBlank(emailFlag))
      f.setEmailFormFlag(Integer.parseInt(emailFlag));
    else
      f.setEmailFormFlag(0);
    LOG5.trace("SyncTask", "Parsing form : ID = " + f.getId() + ", Title = "
        + f.getTitle());

    // TS is a comma-separated list of time card action indexes. For example, TS "1,4" on form 37
    // sets slots 1 and 4 to 37. Indexes outside 0..5 are ignored, and a later form naming the same
    // index overwrites the slot.
    String tsString = (String) map.get("TS");
    if (tsString != null)
    {
      SortableList tsList = StringUtil.splitByChar(tsString, ',');
      for (int i = 0; i < tsList.size(); i++)
      {
        int index = Integer.parseInt((String)tsList.get(i));
        if ((index >= 0) && (index < formIdsByIndex.length))
        {
          formIdsByIndex[index] = f.getId();
        }
      }
    }
    return f;

  }


  /**
   * Saves each UserSetting that was received as a P tag.
   */
  private void deleteSettings(SortableList settings)
  {
    if (settings != null)
    {
      for (int i = 0; i < settings.size(); i++)
      {
        UserSetting setting = (UserSetting)settings.get(i);
        UserSettings.saveSetting(setting);
      }
    }
  }

  /**
   * The D attribute holds eight fields split on the (char)127 delimiter: server job ID, reference,
   * name, priority ID, priority description, scheduled start millis, scheduled end millis and
   * duration. The job is found by its ID, then through DeviceJobMetaData mapping the server ID to
   * a client ID. Only if both fail is a new Job created, so a job created on the device is updated
   * in place rather than duplicated.
   */
  private Job parseJob(EnumerableMap fields)
  {
    String driverString = (String)fields.get("D");
    String[] driverFields = splitFields(driverString);
    Integer jobID = Integer.valueOf(driverFields[0]);
    // The first lookup treats the server ID as a local key and finds jobs the server created.
    Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, jobID);
    if (job == null)
    {
      Condition condition = new Condition("SERVER_JOB_ID", 1, jobID);
      SortableList deviceJobs = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR,condition);
      if ( deviceJobs != null && deviceJobs.size() > 0 )
      {
        DeviceJobMetaData metaData = (DeviceJobMetaData)deviceJobs.get(0);
        // A device-created job is stored under its client ID, so the server ID from D must be
        // translated through the metadata row.
        job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE,new Integer(metaData.getClientJobId()));
        LOG5.debug("SyncTask","Reading Job with ClientJobId = " + metaData.getClientJobId() + ", ServerJobId = " + metaData.getServerJobId());
      }

    }

    // CREATED_DATE is stamped only on jobs that are new to the device; existing jobs keep their
    // original date.
    if (job == null)
    {
      job = new Job(jobID);
      job.setObject("CREATED_DATE", new Date());
    }
    job.setObject("REFERENCE_NUMBER", driverFields[1]);
    job.setObject("NAME", driverFields[2]);
    job.setObject("PRIORITY_ID", Integer.valueOf(driverFields[3]));
    job.setObject("PRIORITY_DESCRIPTION", driverFields[4]);
    job.setObject("DURATION", Integer.valueOf(driverFields[7]));

    String startTime = driverFields[5];
    // An empty start or end field leaves any scheduled time already on the job unchanged.
    // Otherwise the value is epoch milliseconds.
    if (!"".equals(startTime))
      job.setObject("SCHEDULED_START", new Date(Long.parseLong(startTime)));

    String endTime = driverFields[6];
    if (!"".equals(endTime))
      job.setObject("SCHEDULED_END", new Date(Long.parseLong(endTime)));

    String actionField = (String)fields.get("A");
    // Only action "U" marks the job as needing a sync; any other or missing A clears the flag.
    boolean needsSync = "U".equals(actionField);

    job.setBoolean("EMAIL_FLAG",isTrue((String)fields.get("EF")));

    // A missing SOID is stored as the string "-1", the same value getServiceOrgIds skips when
    // listing organizations.
    job.setObject("SERVICE_ORGANIZATION_ID" , (fields.get("SOID") != null ? fields.get("SOID") : "-1"));
    if (fields.get("JDESC") != null)
      job.setObject("JOB_DESCRIPTION" , fields.get("JDESC") );
     else
      job.setObject("JOB_DESCRIPTION" , "");

    job.setNeedsSync(needsSync);
    job.setBoolean("IS_JOB_ATTACH_TO_INVOICE", isTrue((String)fields.get("IP")));
    job.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", isTrue((String) fields.get("FA")));
    job.setBoolean("CAN_UPDATE_CUST_EMAIL", isTrue((String)fields.get("UCE")));
    LOG5.trace("SyncTask", "Parsing Job : ID = " + job.getInt("ID") + ", REFERENCE_NUMBER = "
        + job.getString("REFERENCE_NUMBER") + ", NAME = " + job.getString("NAME"));
    return job;

  }

  /**
   * Returns the messages whose subject is exactly "$RESET$". Any such message makes runSync take
   * its reset path instead of applying the reply.
   */
  private SortableList selectResetMessages(SortableList messages)
  {
    SortableList newMessages = new SortableList();
    for (int i = 0; i < messages.size(); i++)
    {
      Message msg = (Message)messages.get(i);
      String subject = msg.getSubject();
      if (subject.equals("$RESET$"))
        newMessages.add(messages.get(i));
    }
    return newMessages;
  }


  /**
   * Removes the cached trip screen settings. The image file is deleted only when a path is stored,
   * and before its setting is removed, because the path is read from that setting.
   */
  private void clearTripScreenData()
  {
    UserSettings.removeSetting("trip.screen.data.saved");
    UserSettings.removeSetting("trip.screen.data.odo");
    if (!StringUtil.isBlank(UserSettings.getString("trip.screen.data.imagepath")))
    {
      ServiceManager.getInstance().getStorageService().deleteFile(UserSettings.getString("trip.screen.data.imagepath"));
      UserSettings.removeSetting("trip.screen.data.imagepath");
    }
    UserSettings.removeSetting("trip.screen.data.expense");
    UserSettings.removeSetting("trip.screen.data.notes");
  }

  /**
   * Deletes each listed form by ID. The notice uses deletedFormCount rather than the list size, so
   * only existing ad hoc forms are reported.
   */
  private void deleteForms(SortableList formsToDelete)
  {
    if (!formsToDelete.isEmpty())
    {
      for (int i = 0; i < formsToDelete.size(); i++)
      {
        Integer value = (Integer) formsToDelete.get(i);
        Form.deleteById(value);
      }

      if (deletedFormCount > 0)
      {
        String notification = deletedFormCount + " " + TextResources.getInstance().getText("forms.deleted");
        notificationText.append(notification).append("\n");
        if (listener != null)
            listener.showAlertMessage("forms.deleted", ""
                + deletedFormCount);
      }
    }
  }

  /**
   * Evicts each listed job type by its Integer ID; nothing is reported to the user.
   */
  private void deleteJobTypes(SortableList jobTypesToDelete)
  {
    if (!jobTypesToDelete.isEmpty())
    {
      for (int i = 0; i < jobTypesToDelete.size(); i++)
      {
        Integer value = (Integer)jobTypesToDelete.get(i);
        JobType.evictJob(value);
      }

    }
  }

  /**
   * For each server job ID, swaps in the client ID when DeviceJobMetaData maps one and evicts that
   * job. If it is the job stored as the invoice trip job, this also removes its first
   * InvoiceLabour and that labour's InvoiceParts. The notice counts every requested ID, including
   * IDs with no local job.
   */
  private void deleteJobs(SortableList jobsToDelete)
  {
    if (!jobsToDelete.isEmpty())
    {
      for (int i = 0; i < jobsToDelete.size(); i++)
      {
        Integer jobID = (Integer)jobsToDelete.get(i);
        Condition condition = new Condition("SERVER_JOB_ID", 1, jobID);
        SortableList deviceJobs = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR,condition);
        if ( deviceJobs != null && deviceJobs.size() > 0 )
        {
          DeviceJobMetaData metaData = (DeviceJobMetaData)deviceJobs.get(0);
          jobID = new Integer(metaData.getClientJobId());
          LOG5.debug("SyncTask","Deleting Job with ClientJobId = " + metaData.getClientJobId() + ", ServerJobId = " + metaData.getServerJobId());
        }
        Job.evictFromCaches(jobID);

        // -1 is the default when no invoice trip job is stored. The setting is removed only when a
        // labour record for the job is found.
        int tripJobId = UserSettings.getInt("invoice.trip.job.id", -1);
        if(tripJobId == jobID.intValue())
        {
          SortableList laborParts = InvoiceLabour.findInvoices(jobID.intValue());
          if (laborParts.size() > 0)
          {
            InvoiceLabour labor = (InvoiceLabour)laborParts.get(0);
            SortableList invoiceParts = ServiceManager.getInstance().getPollingService().queryAll(InvoicePart.DESCRIPTOR, new Condition("INVOICE_ID", 1, new Integer(labor.getId())));
            if (invoiceParts != null)
            {
              // The parts are removed before their labour record, so no InvoicePart is left
              // pointing at a deleted invoice ID.
              for (int j =0; j < invoiceParts.size(); j++)
              {
                InvoicePart part = (InvoicePart)invoiceParts.get(j);
                ServiceManager.getInstance().getPollingService().delete(part);
              }
            }
            ServiceManager.getInstance().getPollingService().delete(labor);
            UserSettings.removeSetting("invoice.trip.job.id");
          }
        }

      }

      String notification = jobsToDelete.size() + " " + TextResources.getInstance().getText("jobs.deleted");
      notificationText.append(notification).append("\n");
      if (listener != null)
        listener.showAlertMessage("jobs.deleted", ""
            + jobsToDelete.size());
    }
  }
  /**
   * Deletes by the raw String keys from DLID and reports the number of requested keys, whether or
   * not a row existed.
   */
  private void deleteLocations(SortableList locationsToDelete)
  {
    if (!locationsToDelete.isEmpty())
    {
      for (int i = 0; i < locationsToDelete.size(); i++)
        ServiceManager.getInstance().getPollingService().deleteByKey(
            Location.schema,locationsToDelete.get(i));

       String notification = locationsToDelete.size() + " "+ TextResources.getInstance().getText("locations.deleted");
       notificationText.append(notification).append("\n");
       if (listener != null)
        listener.showAlertMessage("locations.deleted",""
            + locationsToDelete.size());
    }
  }
  /**
   * Deletes each Part by ID and then calls InvoicePart.deleteAlertsByIds with the same list. The
   * notice appends the count directly after the resource text, with no space.
   */
  private void deleteInvoiceAlerts(SortableList invoicesToDelete)
  {
    if (!invoicesToDelete.isEmpty())
    {
      for (int i = 0; i < invoicesToDelete.size(); i++)
      {
        Integer value = (Integer) invoicesToDelete.get(i);
        Part.deleteById(value);
      }
      invoiceNotificationText.append(TextResources.getInstance().getText("invoice.alert.deleted.message")).append(invoicesToDelete.size()).append("\n");
      InvoicePart.deleteAlertsByIds(invoicesToDelete);
    }
  }

  /**
   * Deletes each part category by ID, then calls InvoicePart.deleteInvoicesByIds with the same ID
   * list.
   */
  private void deletePartCategories(SortableList partCategoriesToDelete)
  {
    if (!partCategoriesToDelete.isEmpty())
    {
      for (int i = 0; i < partCategoriesToDelete.size(); i++)
      {
        Integer value = (Integer) partCategoriesToDelete.get(i);
        PartCategory.deleteById(value);
      }
      InvoicePart.deleteInvoicesByIds(partCategoriesToDelete);
    }
  }

  /**
   * Removes, in one call, all part categories linked to the service organizations listed in DSOID.
   */
  private void clearPartCategories(SortableList serviceOrganizations)
  {
    if (!serviceOrganizations.isEmpty())
    {
      PartCategory.deleteByIds(serviceOrganizations);
    }
  }

  /**
   * Each ID is looked up first, and only a category that is found is deleted, so unknown IDs are
   * skipped silently.
   */
  private void deleteTripCategories(SortableList tripCategoriesToDelete)
  {
    if (!tripCategoriesToDelete.isEmpty())
    {
      for (int i = 0; i < tripCategoriesToDelete.size(); i++)
      {
        Integer categoryID = (Integer)tripCategoriesToDelete.get(i);
        Condition condition = new Condition("ID", 1, categoryID);
        SortableList tripCategories = ServiceManager.getInstance().getPollingService().queryAll(TripCategory.schema,condition);
        if ( tripCategories != null && tripCategories.size() > 0 )
        {
          TripCategory tripCategory = (TripCategory)tripCategories.get(0);
          categoryID = new Integer(tripCategory.getId());
          ServiceManager.getInstance().getPollingService().deleteByKey(TripCategory.schema, categoryID);
        }
      }
    }
  }

  /**
   * This works the same way as deleteTripCategories: only trip purposes found by ID are deleted.
   */
  private void deleteTripPurposes(SortableList tripPurposesToDelete)
  {
    if (!tripPurposesToDelete.isEmpty())
    {
      for (int i = 0; i < tripPurposesToDelete.size(); i++)
      {
        Integer purposeID = (Integer)tripPurposesToDelete.get(i);
        Condition condition = new Condition("ID", 1, purposeID);
        SortableList tripPurposes = ServiceManager.getInstance().getPollingService().queryAll(TripPurpose.schema,condition);
        if ( tripPurposes != null && tripPurposes.size() > 0 )
        {
          TripPurpose tripPurpose = (TripPurpose)tripPurposes.get(0);
          purposeID = new Integer(tripPurpose.getId());
          ServiceManager.getInstance().getPollingService().deleteByKey(TripPurpose.schema, purposeID);
        }
      }
    }
  }

  /**
   * Maps each server trip ID to its client ID through TripMetaData; IDs without metadata are
   * skipped. If the trip being deleted is the first open trip (no END_TIME), the trip job setting,
   * the started-trip flag and any saved trip screen data are cleared before the row is removed.
   */
  private void deleteTrips(SortableList tripsToDelete)
  {
    if (!tripsToDelete.isEmpty())
    {
      for (int i = 0; i < tripsToDelete.size(); i++)
      {
        Integer tripID = (Integer)tripsToDelete.get(i);
        Condition condition = new Condition("SERVER_ID", 1, tripID);
        SortableList deviceTrips = ServiceManager.getInstance().getPollingService().queryAll(TripMetaData.schema,condition);
        if ( deviceTrips != null && deviceTrips.size() > 0 )
        {
          TripMetaData metaData = (TripMetaData)deviceTrips.get(0);
          tripID = new Integer(metaData.getClientId());
          SortableList openTrips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, new Condition("END_TIME",1,Condition.MISSING));
          // Only the first open trip returned is compared. The session state is reset only when
          // the deleted trip is that one.
          if (openTrips.size() > 0 && (((MileageTrip) openTrips.get(0)).getClientId() == metaData.getClientId()))
          {
            LOG5.debug("SyncTask","Open Trip deleted, now delete all trip related temporary settings");
            UserSettings.removeSetting("mileage.trip.job.id");
            TripSession.clearTripStarted();
            if(UserSettings.getBoolean("trip.screen.data.saved",false)){
              clearTripScreenData();
            }
          }
          LOG5.debug("SyncTask","Deleting Trip with ClientTripId = " + metaData.getClientId() + ", ServerTripId = " + metaData.getServerId());
          ServiceManager.getInstance().getPollingService().deleteByKey(MileageTrip.tripTable, tripID);
        }
      }
    }
  }

  /**
   * Returns true when a form with this ID is already stored.
   */
  private boolean hasForm(int formID)
  {
    Form existingForm = (Form) ServiceManager.getInstance().getPollingService().findByKey(Form.formSchema, new Integer(formID));
    return (existingForm != null);
  }

  /**
   * Returns the IDs of all stored forms, which writeBody sends as FIL. The array length equals the
   * query result size, and an empty table gives an empty array.
   */
  private int[] getFormIds()
  {
    SortableList forms = ServiceManager.getInstance().getPollingService().queryAll(Form.formSchema);
    int[] ids = new int[forms.size()];
    for (int i = 0; i < forms.size(); i++)
    {
      Form form = (Form) forms.get(i);
      ids[i] = form.getInt("ID");
    }
    return ids;
  }

  /**
   * Returns the IDs of all stored jobs. For a job whose timer is running, the server job ID from
   * DeviceJobMetaData replaces the local ID when it is positive, so the server sees the ID it
   * knows.
   */
  private int[] getJobIds()
  {
    SortableList jobs = ServiceManager.getInstance().getPollingService().queryAll(Job.JOB_TABLE);
    int[] ids = new int[jobs.size()];
    for (int i = 0; i < jobs.size(); i++)
    {
      Job job = (Job) jobs.get(i);
      ids[i] = job.getInt("ID");
      if (job.isTimerRunning())
      {
        Condition condition = new Condition("CLIENT_JOB_ID", 1, new Integer(ids[i]));
        SortableList deviceJobs = ServiceManager.getInstance().getPollingService().queryAll(DeviceJobMetaData.DESCRIPTOR,condition);
        DeviceJobMetaData jobMetaData = (DeviceJobMetaData)deviceJobs.get(0);
        if ( jobMetaData.getServerJobId() > 0 )
        {
        ids[i] = jobMetaData.getServerJobId();
        LOG5.debug("SyncTask", "Updated Job with ClientJobId = " + jobMetaData.getClientJobId() + ", ServerJobId = " + jobMetaData.getServerJobId());
      }
    }

    }
    return ids;
  }

  /**
   * Returns the IDs of all stored job types, sent as JTIL.
   */
  private int[] getJobTypeIds()
  {
    SortableList jobTypes = ServiceManager.getInstance().getPollingService().queryAll(JobType.JOB_TYPE);
    int[] ids = new int[jobTypes.size()];
    for (int i = 0; i < jobTypes.size(); i++)
    {
      JobType jobType = (JobType)jobTypes.get(i);
      ids[i] = jobType.getId();
    }

    return ids;
  }

  /**
   * Returns the IDs of all stored managed workers, sent as MWIL.
   */
  private int[] getWorkCodeIds()
  {
    SortableList workers = ServiceManager.getInstance().getPollingService().queryAll(ManagedWorker.SCHEMA);
    int[] ids = new int[workers.size()];
    for (int i = 0; i < workers.size(); i++)
    {
      ManagedWorker worker = (ManagedWorker)workers.get(i);
      ids[i] = worker.getId();
    }

    return ids;
  }


  /**
   * Returns the IDs of all stored messages, sent as MIL.
   */
  private int[] getMessageIds()
  {
    SortableList messages = ServiceManager.getInstance().getPollingService().queryAll(Message.TYPE);
    int[] ids = new int[messages.size()];
    for (int i = 0; i < messages.size(); i++)
    {
      Message message = (Message) messages.get(i);
      ids[i] = message.getInt("ID");
    }
    return ids;
  }


  /**
   * Lists the distinct service organization IDs found on part categories, joined by the (char)127
   * delimiter and skipping the "-1" placeholder. For example, rows "12", "-1", "30" give
   * "12<127>30". A null query result gives an empty string.
   */
  private String getServiceOrgIds()
  {
    String query = new StringBuffer("SELECT DISTINCT(").append("SERVICE_ORGANIZATION_ID").append(") FROM ").append(PartCategory.DESCRIPTOR.name).toString();
    SortableList serviceOrgs = ServiceManager.getInstance().getPollingService().queryRaw(query, (byte) 7);
    if ( serviceOrgs == null )
      return "";

    StringBuffer soIds = new StringBuffer();
    int serviceOrgsSize = serviceOrgs.size();
    for (int j=0; j < serviceOrgsSize; j++)
    {
      String orgId = (String)serviceOrgs.get(j);
      if (!"-1".equals(orgId))
      {
        soIds.append(orgId);
        if (j != serviceOrgsSize-1)
          soIds.append((char)127);
      }
    }

    return soIds.toString();
  }

  /**
   * Returns the IDs of all stored trip categories, sent as TCIL.
   */
  private int[] getTripCategoryIds()
  {
    SortableList tripCategories = ServiceManager.getInstance().getPollingService().queryAll(TripCategory.schema);
    int[] ids = new int[tripCategories.size()];
    for (int i = 0; i < tripCategories.size(); i++)
    {
      TripCategory tripCategory = (TripCategory) tripCategories.get(i);
      ids[i] = tripCategory.getId();
    }

    return ids;
  }

  /**
   * Collects the server IDs of the TripMetaData rows chosen by the SERVER_ID condition; writeBody
   * sends them as TIL.
   */
  private int[] getOpenTripIds()
  {
    SortableList openTrips = ServiceManager.getInstance().getPollingService().queryAll(TripMetaData.schema,
    new Condition("SERVER_ID", 3, new Integer(0)));
    int[] ids = new int[openTrips.size()];
    for (int i = 0; i < openTrips.size(); i++)
    {
      TripMetaData tripMetaData = (TripMetaData)openTrips.get(i);
      ids[i] = tripMetaData.getServerId();
    }
    return ids;
  }

  /**
   * Returns the IDs of all stored trip purposes, sent as TPIL.
   */
  private int[] getTripPurposeIds()
  {
    SortableList tripPurposes = ServiceManager.getInstance().getPollingService().queryAll(TripPurpose.schema);
    int[] ids = new int[tripPurposes.size()];
    for (int i = 0; i < tripPurposes.size(); i++)
    {
      TripPurpose tripPurpose = (TripPurpose) tripPurposes.get(i);
      ids[i] = tripPurpose.getId();
    }
    return ids;
  }

  /**
   * Does nothing unless the application is ready. The alert dialog comes first, then the counts
   * and the notice text (only when job notifications are on and not suppressed), then a UI refresh
   * when sync is enabled and the app is active. Last comes the SyncResult.
   */
  private void sendSyncNotifications(SyncResult syncResult)
  {
    boolean active = ApplicationController.getInstance().isReady();
    if (active)
    {
      // check for user alert messages
      if ((!StringUtil.isBlank(alertId)) && (!StringUtil.isBlank(alertMessage)))
      {
        if (listener != null)
            listener.showDialog(alertId, alertMessage);
      }

      // check for job and message notifications
      if ( UserSettings.getBoolean("job.notification",false) && !UserSettings.getBoolean("device.suppress.notifications",false))
      {
       // reportCounts is skipped when all three counts are zero, but the accumulated notice text
       // is still shown if it is non-blank.
       if (receivedMessageCount > 0 || receivedLocationCount > 0 || receivedJobCount > 0)
       {
          if (listener != null)
              listener.reportCounts(receivedJobCount, receivedLocationCount, receivedMessageCount);
        }
        String msg = notificationText.toString();
        if (!StringUtil.isBlank(msg)){
            if (listener != null)
                listener.showNotification(msg);
        }
      }

      if (ApplicationController.getInstance().isReady())
      {
        if (listener != null
            && listener.isSyncEnabled()
            && ApplicationController.getInstance().isActive())
        {
          ServiceManager.getInstance().getUiProvider().refresh();
        }
      }

      if (listener != null)
          listener.notifySyncResult(syncResult);
    }
  }

  /**
   * Stamps each reset message with the current time as DELETED_DATE and stores it. It also queues
   * a device status task. This path replaces the usual next-sync scheduling, because runSync skips
   * its normal apply step when a reset arrives.
   */
  private void markDeleted(SortableList messages)
  {
    for (int i = 0; i < messages.size(); i++)
    {
      Message msg = (Message) messages.get(i);
      msg.setObject("DELETED_DATE", new Date());
      ServiceManager.getInstance().getPollingService().insertRecord(msg);
    }
    ServiceManager.getInstance().getGpsService().queueTask(
        new DeviceStatusTask(false));
    // schedule a device status in 10 minutes
    ServiceManager.getInstance().getGpsService().setNextSyncTime(
        new Date(System.currentTimeMillis() + 600000));
    if (listener != null)
        listener.onDataDeleted();

  }

  /**
   * Builds the job's contact and address from an AD tag. A missing CO is written into the passed
   * map as "" so that Address receives an empty country. Coordinates are set only when both LAT
   * and LON are non-empty; otherwise the address has none.
   */
  private JobLocation parseJobContact(EnumerableMap attribs)
  {
    if (!attribs.containsKey("CO"))
    {
      attribs.put("CO", "");
    }
    JobLocation loc = new JobLocation();
    loc.setObject("CONTACT_NAME", attribs.get("N"));
    loc.setObject("CONTACT_PHONE", attribs.get("P"));
    loc.setObject("LOCATION_NAME", attribs.get("LN") != null ? attribs.get("LN") : "");
    Address addr = new Address((String) attribs.get("STR"),
        (String) attribs.get("APT"), (String) attribs.get("C"),
        (String) attribs.get("S"), (String) attribs.get("Z"),
        (String) attribs.get("CO"));
    // The customer email is set only when EA is present.
    if (attribs.get("EA")!=null)
    loc.setObject("CUSTOMER_EMAIL_ID", String.valueOf((String)attribs.get("EA")));

    // add geocoding if present
    String gpsLat = (String) attribs.get("LAT");
    String gpsLong = (String) attribs.get("LON");
        if ((gpsLat != null && !gpsLat.equals("")) && (gpsLong != null && !gpsLong.equals("")))
        {
          addr.setObject("LATITUDE", Double.valueOf(gpsLat));
          addr.setObject("LONGITUDE", Double.valueOf(gpsLong));
        }
        addr.setBoolean("IS_OVERRIDDEN_COORDINATE", isTrue((String)attribs.get("OVCO")));
    loc.setObject("ADDRESS", addr);
    return loc;
  }

  /**
   * Builds one form field. FFID, SIZE and DTI must be numeric or parsing aborts. A missing DTID
   * becomes reference 0. A bad TFS or NOL is logged and skipped, but FS is parsed without a guard
   * and defaults to 1 when absent.
   */
  private FormField parseField(int formId, int ffIndex, EnumerableMap fields)
  {
    FormField field;
    String sFFID = (String) fields.get("FFID");
    String sFFDesc = (String) fields.get("FFD");
    String sFFSize = (String) fields.get("SIZE");
    String sDTI = (String) fields.get("DTI");
    String sReq = (String) fields.get("R");
    String sConstraints = (String) fields.get("C");
    String sDefVal = (String) fields.get("DV");
    String sRefId = (fields.get("DTID")!=null?(String) fields.get("DTID"):"0");
    int ffID = Integer.parseInt(sFFID);
    int ffSz = Integer.parseInt(sFFSize);
    int ffType = Integer.parseInt(sDTI);
    boolean ffReq = isTrue(sReq);
    int refID = Integer.parseInt(sRefId);
    field = new FormField(ffID, formId, sFFDesc, null, ffSz, ffType, ffIndex,
        ffReq, sConstraints, sDefVal, refID);
    field.setObject("EXTRA_DATA", fields.get("P"));
    field.setObject("URL_DATA", fields.get("U"));
    field.setObject("URL_METHOD", fields.get("M"));
    field.setObject("URL_QUERY", fields.get("Q"));
    field.setObject("CASCADE_FILE_VERSION", fields.get("FV"));
    // Only type 119 fields queue a CascadeDataLog, and only while the field factory is enabled.
    // The log records the form, the field and the FV value.
    if(Integer.parseInt(sDTI) == 119 && ServiceManager.getInstance().getUiProvider().getFieldFactory().isEnabled())
       {
         pendingFieldUpdates.add(new CascadeDataLog(formId,Integer.parseInt(sFFID),(String)fields.get("FV")));
       }

    String formattedFieldSize = (String)fields.get("TFS");

    if(!StringUtil.isBlank(formattedFieldSize))
    {
     try
     {
      field.setInt("NEW_FIELD_SIZE" , Integer.parseInt(formattedFieldSize));
     }
     catch(NumberFormatException e)
     {
      LOG5.errorWithThrowable("SyncTask","New Field size is not a number...",e);
     }
    }
    if (!StringUtil.isBlank((String)fields.get("NOL")))
     {
      try
      {
       field.setInt("MIN_NUMBER_OF_LINES" , Integer.parseInt((String)fields.get("NOL")));
      }
      catch(NumberFormatException e)
      {
       LOG5.errorWithThrowable("SyncTask","Number of lines is not a number...",e);
      }
    }
    // A missing calculation formula is stored as an empty string rather than null.
    field.setObject("CALCULATION_FORMULA",(String)((fields.get("FM") != null) ? fields.get("FM") : ""));
    field.setInt("FONT_SIZE" , fields.get("FS") != null ? Integer.parseInt(fields.get("FS").toString()) : 1);

    return field;
  }


  /**
   * Splits a (char)127-separated ID list and appends each entry to the target list. For example,
   * "5<127>9" with intValue true adds Integers 5 and 9, and with false adds the strings. A null
   * input adds nothing, and with intValue true a non-numeric entry throws NumberFormatException.
   */
  private void addParsedIds(SortableList idsToDelete, String commaSeparatedIds,boolean intValue)
  {
    if (commaSeparatedIds != null)
    {
      SortableList idsList = StringUtil.splitByChar(commaSeparatedIds, (char)127);
      for (int i = 0; i < idsList.size(); i++)
      {
        String id = (String) idsList.get(i);
        if (intValue)
          idsToDelete.add(Integer.valueOf(id));
        else
          idsToDelete.add(id);
      }
    }
  }


  /**
   * Builds a job action from an AC tag. RP, RQ and C are numeric flags where any positive value
   * means true. FORM_ID is set only when F is present.
   */
  private JobAction parseJobAction(EnumerableMap attribs)

  {
    JobAction job = new JobAction();
    job.setObject("ID", Integer.valueOf((String)attribs.get("ID")));
    job.setObject("NAME", attribs.get("N"));
    job.setObject("ACTION_STRING", attribs.get("AS"));
    job.setObject("SEQUENCE_NUMBER", Integer.valueOf((String)attribs.get("SN")));
    job.setBoolean("REPEATABLE", Integer.parseInt((String)attribs.get("RP")) > 0);
    job.setBoolean("REQUIRED",Integer.parseInt((String)attribs.get("RQ")) > 0);
    job.setObject("TIMER_OPTIONS_ID", Integer.valueOf((String)attribs.get("TO")));
    job.setBoolean("COMPLETED",Integer.parseInt((String)attribs.get("C")) > 0);
    String sFormID = (String)attribs.get("F");
    Date execution;
    if (sFormID != null)
    {
      job.setObject("FORM_ID", Integer.valueOf(sFormID));
    }
    // A completed action with a non-blank EDTM gets that execution date. An incomplete action has
    // its date set to null. A completed action with a blank EDTM is left without one.
    if (!StringUtil.isBlank((String)attribs.get("EDTM")) && job.isCompleted())
    {
         execution = DateUtil.parseDate((String)attribs.get("EDTM"));
       job.setObject("EXECUTION_DATE", execution);
    }
    else if (!job.isCompleted())
    {
         execution = null;
       job.setObject("EXECUTION_DATE", execution);
    }

    LOG5.trace("SyncTask", "Parsing JobAction : ID = " + job.getInt("ID")
        + ", NAME = " + job.getString("NAME") + ", ACTION_STRING = "
        + job.getString("ACTION_STRING") 	+ ", SEQUENCE_NUMBER = " + job.getInt("SEQUENCE_NUMBER")
        + ", REPEATABLE = " + job.getInt("REPEATABLE") + ", REQUIRED = " + job.getInt("REQUIRED")
        + ", TIMER_OPTIONS_ID = " + job.getInt("TIMER_OPTIONS_ID") + ", COMPLETED = "
        + job.getInt("COMPLETED") + ", FORM_ID = " + job.getInt("FORM_ID")
        + ", EXECUTION_DATE = " +job.getDate("EXECUTION_DATE"));

    return job;

  }

  /**
   * Builds a job attribute from an AT tag. HIDDEN_FLAG is true only for MS "1". REQUIRED is set
   * only when RQ is present and is true only for the literal "true".
   */
  private JobAttribute parseJobAttribute(EnumerableMap attribs)

  {
    JobAttribute job = new JobAttribute();
    job.setObject("ID", Integer.valueOf((String)attribs.get("ID")));
    if (attribs.get("JAID") != null)
      job.setObject("JOB_ATTRIBUTE_ID", Integer.valueOf((String)attribs.get("JAID")));
    job.setObject("NAME", attribs.get("N"));
    job.setObject("VALUE", attribs.get("V"));
    job.setObject("DATA_TYPE", Integer.valueOf((String)attribs.get("AT")));
    job.setObject("SEQUENCE_NUMBER", Integer.valueOf((String)attribs.get("SN")));
    job.setBoolean("HIDDEN_FLAG", "1".equals(attribs.get("MS")));
    if( attribs.get("RQ") != null )
    job.setBoolean("REQUIRED","true".equals(attribs.get("RQ")));

    LOG5.trace("SyncTask", "Parsing JobAttribute : ID = " + job.getInt("ID")
        + ", JOB_ATTRIBUTE_ID = " + job.getInt("JOB_ATTRIBUTE_ID") + ", NAME = "
        + job.getString("NAME") + ", VALUE = " + job.getString("VALUE")
        + ", DATA_TYPE = " + job.getInt("DATA_TYPE") + ", SEQUENCE_NUMBER = "
        + job.getInt("SEQUENCE_NUMBER") + ", HIDDEN_FLAG = " + job.getBoolean("HIDDEN_FLAG")
        + ", REQUIRED = " + job.getBoolean("REQUIRED"));

    return job;

  }

  /**
   * Builds a job type from a JT tag and marks it modified before setting fields. COMPLEXITY is set
   * only when MJC is present, and is true when MJC is positive.
   */
  private JobType parseJobType(EnumerableMap attribs)
  {
    JobType jobType = new JobType();
    jobType.markModified();
    jobType.setObject("ID", Integer.valueOf((String)attribs.get("ID")));
    jobType.setObject("NAME", attribs.get("N"));
    if ( attribs.get("MJC") != null )
    jobType.setBoolean("COMPLEXITY", Integer.parseInt((String)attribs.get("MJC")) > 0);
    // A missing SJN falls back to JobType.VISIBILITY_DEFAULT.
    if ( attribs.get("SJN") != null)
    jobType.setObject("JOB_NAME_VISIBLE", Integer.valueOf((String)attribs.get("SJN")));
    else
    jobType.setInt("JOB_NAME_VISIBLE", JobType.VISIBILITY_DEFAULT);
    jobType.setBoolean("EMAIL_FLAG",isTrue((String)attribs.get("EF")));
    // FA and UCE are applied only when present, so a missing value leaves the field unset rather
    // than false.
    if(attribs.get("FA") != null)
    jobType.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", isTrue((String)attribs.get("FA")));
    if (attribs.get("UCE") != null)
    jobType.setBoolean("CAN_UPDATE_CUST_EMAIL", isTrue((String)attribs.get("UCE")));
    LOG5.trace("SyncTask", "Parsing JobType : ID = " + jobType.getInt("ID")
        + ", NAME = " + jobType.getString("NAME") + ", COMPLEXITY = "
        + jobType.getBooleanOr("COMPLEXITY", false) + ", JOB_NAME_VISIBLE = "
        + jobType.getIntOr("JOB_NAME_VISIBLE", 1));
    return jobType;

  }


  /**
   * Builds a Location from an L tag. As in parseJobContact, a missing CO is written into the map
   * as "". Reference and contact fields are set only when present, and SN must be numeric.
   */
  private Location parseLocation(EnumerableMap attribs)
  {
    if (!attribs.containsKey("CO"))
    {
      attribs.put("CO", "");
    }
    Location loc = new Location();
    loc.setObject("GUID", attribs.get("G"));
    loc.setObject("NAME", attribs.get("N"));
    if ( attribs.get("REFN") != null)
    loc.setObject("REFERENCE_NUMBER", attribs.get("REFN"));
    if ( attribs.get("CN") != null )
    loc.setObject("CONTACT_NAME", attribs.get("CN"));
    if ( attribs.get("CP") != null )
    loc.setObject("CONTACT_PHONE", attribs.get("CP"));
    Address addr = new Address((String) attribs.get("STR"), (String) attribs.get("APT"), (String) attribs.get("C"), (String) attribs.get("S"), (String) attribs.get("Z"), (String) attribs.get("CO"));
    // add geocoding if present
    String gpsLat = (String) attribs.get("LAT");
    String gpsLong = (String) attribs.get("LON");
    if ((gpsLat != null && !gpsLat.equals("")) && (gpsLong != null && !gpsLong.equals("")))
    {
      addr.setObject("LATITUDE", Double.valueOf(gpsLat));
      addr.setObject("LONGITUDE", Double.valueOf(gpsLong));
    }
      addr.setBoolean("IS_OVERRIDDEN_COORDINATE", isTrue((String)attribs.get("OVCO")));
      loc.setObject("ADDRESS", addr);
      loc.setObject("SEQUENCE_NUMBER", Integer.valueOf((String)attribs.get("SN")));

    LOG5.trace("SyncTask", "Parsing Location : GUID = " + loc.getString("GUID")
        + ", NAME = " + loc.getString("NAME") + ", REFERENCE_NUMBER = " + loc.getString("REFERENCE_NUMBER")
        + ", ADDRESS = " + loc.getAddress().format(false)
        + ", SEQUENCE_NUMBER = " + loc.getInt("SEQUENCE_NUMBER"));

    return loc;
  }

  /**
   * The D attribute is split like a job's: fields 0, 2, 3, 4 and 5 hold the ID, author, creation
   * time in epoch millis, subject and text. Field 1 is not read.
   */
  private Message parseMessage(EnumerableMap attribs)
  {
    String driverString = (String)attribs.get("D");
    String[] driverFields = splitFields(driverString);
    Message message =
      new Message(Integer.parseInt(driverFields[0]));
    message.setObject("AUTHOR", driverFields[2]);
    message.setObject("CREATED_DATE", new Date(Long.parseLong(driverFields[3])));
    message.setObject("SUBJECT", driverFields[4]);
    message.setObject("TEXT", driverFields[5]);
    return message;
  }

  /**
   * Builds a Part from a PCL tag. PCID and PCATID must be numeric. TAX_RATE is set only when TR is
   * present, a missing BC is stored as "-1", and a missing SUP gives a price of 0.0.
   */
  private Part parsePartCatalog(EnumerableMap attribs)
  {
    LOG5.trace("SyncTask","Parsing PartCatalog : PARTS_CATALOG_ID = " + Integer.valueOf((String)attribs.get("PCID")) + ", PARTS_CATEGORY_ID = " + Integer.valueOf((String)attribs.get("PCATID"))
               + ", PARTS_NUMBER = " + attribs.get("PN") + ", PARTS_NAME = " + attribs.get("PNA") + ", BARCODE = " + attribs.get("BC") + ", SUGGESTED_UNIT_PRICE = " + attribs.get("SUP") );

    Part part = new Part();
    part.setObject("PARTS_CATALOG_ID", Integer.valueOf((String)attribs.get("PCID")));
    part.setObject("PARTS_CATEGORY_ID", Integer.valueOf((String)attribs.get("PCATID")));
    part.setObject("PARTS_NUMBER", attribs.get("PN"));
    part.setObject("PARTS_NAME", attribs.get("PNA"));
    String taxRate = (String) attribs.get("TR");
    if (taxRate != null)
    {
      part.setObject("TAX_RATE", Double.valueOf(taxRate));
    }
    part.setObject("BARCODE", (attribs.get("BC")!=null ? attribs.get("BC") : "-1"));
    part.setDouble("SUGGESTED_UNIT_PRICE", (attribs.get("SUP")!=null ? Double.parseDouble((String)attribs.get("SUP")) : 0.0d));
    return part;
  }

  /**
   * Builds a part category from a PCAT tag. A missing SN gives sequence 0, and a missing SOID
   * gives "-1", which getServiceOrgIds leaves out of the next request.
   */
  private PartCategory parsePartCategory(EnumerableMap attribs)
  {
    LOG5.trace("SyncTask","Parsing PartCategory : PARTS_CATEGORY_ID = " + attribs.get("PCATID")
               + ", PARTS_CATEGORY_NAME = " + attribs.get("PCN") + ", SEQ_NUM = " + attribs.get("SN")
               + ", SERVICE_ORGANIZATION_ID = " + attribs.get("SOID"));
    PartCategory partCat = new PartCategory();
    partCat.setObject("PARTS_CATEGORY_ID", Integer.valueOf((String)attribs.get("PCATID")));
    partCat.setObject("PARTS_CATEGORY_NAME",attribs.get("PCN"));
    if(attribs.get("SN") != null)
    partCat.setObject("SEQ_NUM", Integer.valueOf((String)attribs.get("SN")));
    else
    partCat.setInt("SEQ_NUM", 0);
    partCat.setBoolean("IS_LABOR_CATEGORY", isTrue((String) attribs.get("LBR")));
    partCat.setObject("SERVICE_ORGANIZATION_ID" , (attribs.get("SOID") != null ? attribs.get("SOID") : "-1"));
    return partCat;
  }

  /**
   * Builds a MileageTrip from a TRP tag. The client ID comes from TripMetaData for the server ID,
   * or is -1 when none exists. A missing start odometer is 0.0. Each optional attribute is applied
   * only when non-blank.
   */
  private MileageTrip parseTrip(EnumerableMap attribs)
  {
    int serverTripId = Integer.parseInt((String)attribs.get("TSID"));
    SortableList deviceTrips = ServiceManager.getInstance().getPollingService().queryAll(TripMetaData.schema,
    new Condition("SERVER_ID", 1, new Integer(serverTripId)));
    int clientId = -1;
    if ( deviceTrips.size() > 0 )
    {
      TripMetaData meta = (TripMetaData)deviceTrips.get(0);
      clientId = meta.getClientId();
    }
    MileageTrip trip = new MileageTrip(serverTripId,
    clientId,DateUtil.parseDate((String)attribs.get("SDTM")),(attribs.get("SO")==null ? 0.0 :  Double.parseDouble((String)attribs.get("SO"))),(String)attribs.get("TN"));
    if (!StringUtil.isBlank((String)attribs.get("PI")))
    {
      trip.setPurposeId(Integer.parseInt((String)attribs.get("PI")));
    }
    if (!StringUtil.isBlank((String)attribs.get("PN")))
    {
      trip.setPurposeName((String)attribs.get("PN"));
    }
    if (!StringUtil.isBlank((String)attribs.get("CI")))
    {
      trip.setCategoryId(Integer.parseInt((String)attribs.get("CI")));
    }
    if (!StringUtil.isBlank((String)attribs.get("CN")))
    {
      trip.setCategoryName((String)attribs.get("CN"));
    }
    if (!StringUtil.isBlank((String)attribs.get("CV")))
    {
      trip.setCategoryValue(Double.parseDouble((String)attribs.get("CV")));
    }
    // No EDTM means the trip is still open. The cached trip screen data is cleared, the session is
    // marked as started, and tripJobPending is set so the trip's JI, here or on a later trip, is
    // stored as the mileage job.
    if (!StringUtil.isBlank((String)attribs.get("EDTM")))
    {
      trip.setEndTime(DateUtil.parseDate((String)attribs.get("EDTM")));
    }
    else
    {
      clearTripScreenData();
      TripSession.setTripStarted(true);
      tripJobPending = true;
    }
    if (!StringUtil.isBlank((String)attribs.get("EO")))
    {
      trip.setEndOdometer(Double.parseDouble((String)attribs.get("EO")));
    }
    if (!StringUtil.isBlank((String)attribs.get("CD")))
    {
      trip.setCommuterDistance(Double.parseDouble((String)attribs.get("CD")));
    }
    if (!StringUtil.isBlank((String)attribs.get("PTC")))
    {
      trip.setExtraExpenses(Double.parseDouble((String)attribs.get("PTC")));
    }
    if (!StringUtil.isBlank((String)attribs.get("GD")))
    {
      trip.setGpsMiles(Double.parseDouble((String)attribs.get("GD")));
    }
    if (!StringUtil.isBlank((String)attribs.get("VID")))
    {
      trip.setVehicleId((String)attribs.get("VID"));
    }
    if (!StringUtil.isBlank((String)attribs.get("JI")))
    {
      trip.setJobId(Integer.parseInt((String)attribs.get("JI")));
      if(tripJobPending)
      {
        UserSettings.setLong("mileage.trip.job.id",Integer.parseInt((String)attribs.get("JI")));
        tripJobPending = false;
      }
    }
    if (!StringUtil.isBlank((String)attribs.get("JN")))
    {
      trip.setJobName((String)attribs.get("JN"));
    }
    if (!StringUtil.isBlank((String)attribs.get("ES")))
    {
      trip.setEditSource(Integer.parseInt((String)attribs.get("ES")));
    }
    if (!StringUtil.isBlank((String)attribs.get("TES")))
    {
      trip.setEventSource(Integer.parseInt((String)attribs.get("TES")));
    }
    return trip;
  }

  /**
   * Builds a trip category from a TC tag. ID and V must be numeric, and D decides whether it is
   * the default.
   */
  private TripCategory parseTripCategory(EnumerableMap attribs)
  {
    LOG5.trace("SyncTask","Parsing TripCategory : ID = " + Integer.valueOf((String)attribs.get("ID")) + ", NAME = " + attribs.get("N") + ", VALUE = " + attribs.get("V") + ", DEFAULT = " + isTrue((String)attribs.get("D")));
    TripCategory category = new TripCategory();
    category.setInt("ID",Integer.parseInt((String)attribs.get("ID")));
    category.setObject("NAME", attribs.get("N"));
    category.setDouble("VALUE", Double.parseDouble((String)attribs.get("V")));
    category.setBoolean("SET_DEFAULT", isTrue((String)attribs.get("D")));
    return category;
  }

  /**
   * Builds a trip purpose from a TP tag, with D marking the default.
   */
  private TripPurpose parseTripPurpose(EnumerableMap attribs)
  {
    LOG5.trace("SyncTask","Parsing TripPurpose : ID = " + Integer.valueOf((String)attribs.get("ID")) + ", NAME = " + attribs.get("N") + ", DEFAULT = " + isTrue((String)attribs.get("D")));
    TripPurpose purpose = new TripPurpose();
    purpose.setObject("ID", Integer.valueOf((String)attribs.get("ID")));
    purpose.setObject("NAME", attribs.get("N"));
    purpose.setBoolean("SET_DEFAULT", isTrue((String)attribs.get("D")));
    return purpose;
  }
  /**
   * Splits a record on the (char)127 delimiter and turns the literal text "null" into a Java null.
   * For example, "7<127>null<127>Bob" gives ["7", null, "Bob"].
   */
  private String[] splitFields(String line)
  {
    SortableList tabFields = StringUtil.splitByChar(line, (char)127);
    int len = tabFields.size();
    String[] ret = new String[len];
    for (int i = 0; i < len; i++)
    {
      String field = (String)tabFields.get(i);
      if ("null".equals(field))
      {
        ret[i] = null;
      }
      else
      {
        ret[i] = field;
      }
    }
    return ret;
  }

  /**
   * Stores each record with insertRecord; it is used for received messages and for the new worker
   * list. A null list is skipped.
   */
  private void deleteEntries(SortableList messages)
  {
    if (messages != null)
    {
      for (int i = 0; i < messages.size(); i++)
      {
        Record m = (Record)messages.get(i);
        ServiceManager.getInstance().getPollingService().insertRecord(m);
      }
    }
  }

  /**
   * For each received form, checks whether it already exists, counts new and updated ad hoc forms,
   * deletes the stored copy by ID and then calls deleteWithFields on the received form. The
   * existence check must come before the delete, or every form would count as new. Non-ad-hoc
   * forms are counted in neither total.
   */
  private void reportFormChanges(SortableList forms)
  {
    if (forms != null)
    {
      int numNewForms = 0;
      int numUpdatedForms = 0;
      for (int i = 0; i < forms.size(); i++)
      {
        Form newForm = (Form) forms.get(i);
        boolean formExists = hasForm(newForm.getId());
        if (formExists && newForm.isAdHoc())
        {
          numUpdatedForms += 1;
          // Recording the ID here lets updateFormIds and CascadeListSyncTask react to forms the
          // server replaced.
          updatedFormIds.add(new Integer(newForm.getId()));
        }
        else if (newForm.isAdHoc())
        {
          numNewForms += 1;
        }

        if (formExists)
          Form.deleteById(newForm.getId());
        newForm.deleteWithFields();
      }
      if (numNewForms > 0)
      {
        String msg = TextResources.getInstance().getText("forms.alert.new.message");
        notificationText.append(msg).append(" ").append(numNewForms).append("\n");
        if (listener != null)
         listener.showAlertMessage("forms.alert.new.message", " "+ numNewForms);
      }

      if (numUpdatedForms > 0)
      {
        String msg = TextResources.getInstance().getText("forms.alert.updated.message");
        notificationText.append(msg).append(" ").append(numUpdatedForms).append("\n");
       if (listener != null)
        listener.showAlertMessage("forms.alert.updated.message", " "+ numUpdatedForms);
      }
    }
  }

  /**
   * Saves each job type. Only a result of 1 is logged as "Inserted"; any other result is logged as
   * "Updated".
   */
  private void logJobTypes(SortableList jobTypes)
  {
    if (jobTypes != null)
    {
      for (int i = 0; i < jobTypes.size(); i++)
      {
        JobType jobType = (JobType)jobTypes.get(i);
        int result = jobType.save();
       LOG5.trace("SyncTask","JobType " + (result == 1 ? "Inserted" : "Updated") + " With ID = " + jobType.getInt("ID") + ", NAME = " + jobType.getString("NAME"));
      }
    }
  }

  /**
   * Saves each job and tallies results: 1 counts as new and 2 as updated, while any other result
   * is counted in neither. Only non-zero totals produce a notice.
   */
  private void reportJobChanges(SortableList jobs)
  {
    int numNewJobs = 0;
    int numUpdatedJobs = 0;
    if (jobs != null)
    {
      for (int i = 0; i < jobs.size(); i++)
      {
        Job newJob = (Job) jobs.get(i);
        int result = newJob.save();
        if (result == 1)
          numNewJobs += 1;
        else if (result == 2)
          numUpdatedJobs += 1;
      }
    }
    if (numNewJobs > 0)
    {
      String msg = TextResources.getInstance().getText("jobs.alert.new.message");
      notificationText.append(msg).append(" ").append(numNewJobs).append("\n");
      if (listener != null)
        listener.showAlertMessage("jobs.alert.new.message", " "
            + numNewJobs);
    }
    if (numUpdatedJobs > 0)
    {
      String msg = TextResources.getInstance().getText("jobs.alert.updated.message");
      notificationText.append(msg).append(" ").append(numUpdatedJobs).append("\n");
      if (listener != null)
        listener.showAlertMessage("jobs.alert.updated.message", " "
            + numUpdatedJobs);
    }

  }

  /**
   * Stamps every location, updated ones included, with the current time as CREATED_DATE. Each is
   * then inserted and tallied as 1 for new or 2 for updated.
   */
  private void reportLocationChanges(SortableList locations)
  {
    int numNewLocations = 0;
    int numUpdatedLocations = 0;
    if (locations != null)
    {
      for (int i = 0; i < locations.size(); i++)
      {
        Location newLoc = (Location) locations.get(i);
        newLoc.setObject("CREATED_DATE", new Date());
        int result = ServiceManager.getInstance().getPollingService().insertRecord(newLoc);
        if (result == 2)
          numUpdatedLocations += 1;
        else if (result == 1)
          numNewLocations += 1;
      }
    }
    if (numNewLocations > 0)
    {
      String msg = TextResources.getInstance().getText("locations.alert.new.message");
      notificationText.append(msg).append(" ").append(numNewLocations).append("\n");
      if (listener != null)
        listener.showAlertMessage("locations.alert.new.message", " "
            + numNewLocations);
    }
    if (numUpdatedLocations > 0)
    {
      String msg = TextResources.getInstance().getText("locations.alert.update.message");
      notificationText.append(msg).append(" ").append(numUpdatedLocations).append("\n");
      if (listener != null)
        listener.showAlertMessage("locations.alert.update.message", " "
            + numUpdatedLocations);
    }
  }

  /**
   * Replaces the stored managed workers with the received list and reports the differences. An
   * empty list leaves storage untouched and returns false. A list holding only a worker with ID -1
   * becomes empty, so storage is cleared and every old worker is reported as deleted. Returns true
   * when any name was added, updated or removed.
   */
  private boolean reportSupervisorChanges(SortableList newWorkCodes)
  {
    boolean changed = false;
    if (newWorkCodes.size() > 0)
    {
      if ((newWorkCodes.size() == 1)
          && ((ManagedWorker)newWorkCodes.get(0)).getId() == -1)
      {
        newWorkCodes.remove((ManagedWorker)newWorkCodes.get(0));
      }

      // The old list must be read before deleteAll, because it is the basis for the comparison
      // below.
      SortableList oldWorkCodes = ServiceManager.getInstance().getPollingService().queryAll(ManagedWorker.SCHEMA);
      ServiceManager.getInstance().getPollingService().deleteAll(ManagedWorker.SCHEMA);
      deleteEntries(newWorkCodes);

      SortableList newNamesList = new SortableList();
      SortableList updatedNamesList = new SortableList();

      // First update all names which are new or are updated.
      for (int i = 0; i < newWorkCodes.size(); i++)
      {
        ManagedWorker newWorker = (ManagedWorker)newWorkCodes.get(i);
        int j = 0;
        // An old worker matched by isSameWorker is removed from oldWorkCodes, so what remains
        // afterwards are the deletions. For example, old {A, B} and new {A', C}, where A' is the
        // same worker as A but not equal, report A as updated, C as new and B as deleted.
        for (; j < oldWorkCodes.size(); j++)
        {
          ManagedWorker oldWorker = (ManagedWorker)oldWorkCodes.get(j);
          if (newWorker.isSameWorker(oldWorker))
          {
            if (!newWorker.equals(oldWorker))
            {
              updatedNamesList.add(oldWorker.getDisplayName());
            }
            break;
          }
        }
        if (j < oldWorkCodes.size())
        {
          oldWorkCodes.remove(j);
        }
        else
        {
          newNamesList.add(newWorker.getDisplayName());
        }
      }

      // store on device and notify user what was changed
      if (!updatedNamesList.isEmpty())
      {
        changed = true;
        String msg = TextResources.getInstance().getText("supervisor.alert.updated.message");
        notificationText.append(msg).append("\n");
        for (int i = 0; i < updatedNamesList.size(); i++)
        {
          notificationText.append(updatedNamesList.get(i)).append("\n");
        }
        if (listener != null)
          listener.showAlertMessage("supervisor.alert.updated.message", " "
              + updatedNamesList.size());
      }

      if (!newNamesList.isEmpty())
      {
        changed = true;
        String msg = TextResources.getInstance().getText("supervisor.alert.new.message");
        notificationText.append(msg).append("\n");
        for (int i = 0; i < newNamesList.size(); i++)
        {
          notificationText.append(newNamesList.get(i)).append("\n");
        }
        if (listener != null)
          listener.showAlertMessage("supervisor.alert.new.message", " "
              + newNamesList.size());
      }

      if (!oldWorkCodes.isEmpty())
      {
        changed = true;
        String msg = TextResources.getInstance().getText("supervisor.alert.deleted.message");
        notificationText.append(msg).append("\n");
        for (int i = 0; i < oldWorkCodes.size(); i++)
        {
          String userName = ((ManagedWorker)oldWorkCodes.get(i)).getDisplayName();
          notificationText.append(userName).append("\n");
        }
        if (listener != null)
          listener.showAlertMessage("supervisor.alert.deleted.message", " "
              + oldWorkCodes.size());
      }
    }
    return changed;
  }

  /**
   * Stores each part category received as a PCAT tag.
   */
  private void savePartCategories(SortableList partCategories)
  {
    if (partCategories != null)
    {
      for (int i = 0; i < partCategories.size(); i++)
      {
        PartCategory partCat = (PartCategory) partCategories.get(i);
        ServiceManager.getInstance().getPollingService().insertRecord(partCat);
      }
    }

  }


  /**
   * Inserts each catalog part and counts 1 as new and 2 as updated. The notices go only to the
   * invoice buffer, with no listener alert. A null list returns at once.
   */
  private void reportInvoiceChanges(SortableList np)
  {
    if (np == null )
      return;
    int numNew = 0;
    int numUpdated = 0;
    for (int i = 0; i < np.size(); i++)
    {
      Part newPt = (Part) np.get(i);
      int result = ServiceManager.getInstance().getPollingService().insertRecord(newPt);
      if (result == 1)
        numNew += 1;
      else if (result == 2)
        numUpdated += 1;
    }

    if (numNew > 0)
    {
      String msg = TextResources.getInstance().getText("invoice.alert.new.message");
      invoiceNotificationText.append(msg).append(" ").append(numNew).append("\n");
    }
    if (numUpdated > 0)
    {
      String msg = TextResources.getInstance().getText("invoice.alert.updated.message");
      invoiceNotificationText.append(msg).append(" ").append(numUpdated).append("\n");
    }
  }

  // gets the new ADHoc Form Ids from the server,
  // updates the form id of the corresponding
  // time card action
  private boolean updateFormIds(int[] formIdsByIndex)
  {
    // For each of the six action slots, a new form ID from the reply wins. Otherwise, if the
    // action's current form was replaced or deleted in this sync, its form is cleared to 0 and
    // true is returned. For example, an action linked to form 15 with form 15 in formsToDelete
    // ends up with FORM_ID 0. Every action is saved, even when unchanged.
    boolean activate = false;
    for (int i = 0; i < formIdsByIndex.length; i++)
    {
      TimecardAction existingAction = TimecardActionManager.getInstance().getAction(i);
      int sentId = existingAction.getFormId();
      int newId = formIdsByIndex[i];
      if (newId != 0)
      {
        existingAction.setInt("FORM_ID", newId);
      }
      else if (sentId != 0)
      {
        if (updatedFormIds.contains(new Integer(sentId))
            || formsToDelete.contains(new Integer(sentId)))
        {
          existingAction.setInt("FORM_ID", 0);
          activate = true;
        }
      }
      ServiceManager.getInstance().getPollingService().insertRecord(existingAction);
    }
    return activate;
  }

  /**
   * The list passed in is tripCategories, so each entry is cast to TripCategory and stored.
   */
  private void saveTrips(SortableList trips)
  {
    if (trips != null)
    {
      for (int i = 0; i < trips.size(); i++)
      {
        TripCategory category = (TripCategory) trips.get(i);
        ServiceManager.getInstance().getPollingService().insertRecord(category);
      }
    }

  }

  /**
   * Stores each trip purpose received as a TP tag.
   */
  private void saveTripPurposes(SortableList tripPurposes)
  {
    if (tripPurposes != null)
    {
      for (int i = 0; i < tripPurposes.size(); i++)
      {
        TripPurpose tripPurpose = (TripPurpose) tripPurposes.get(i);
        ServiceManager.getInstance().getPollingService().insertRecord(tripPurpose);
      }
    }
  }

  /**
   * The reply has been read without error: apply it.
   */
  @Override
  protected void onSuccess()
  {
    runSync();
  }

  /**
   * Applies the parsed reply. When a reset message is present, only markDeleted runs and
   * everything else collected, timestamps included, is dropped. Otherwise a fixed sequence runs
   * inside the polling service's thread scope: settings, locale, locations and messages, then all
   * deletions, then saves, then time card handling, timestamps, the next-sync schedule,
   * notifications and cleanup.
   */
  protected void runSync()
  {
    SyncResult syncResult;
    // Captured before any work, so the next sync time is measured from the start of this apply
    // step.
    Date currentTime = new Date();
    // check for any reset messages, and suppress processing of
    // other messages if we have reset
    SortableList resetMessages = selectResetMessages(messages);
    if (resetMessages.size() > 0)
    {
      markDeleted(resetMessages);
    }
    else
    {


      try{
    	  // setThreadFlag(true) is paired with endThreadScope in the finally block, so the scope
    	  // closes even if a step throws.
    	  ServiceManager.getInstance().getPollingService().setThreadFlag(true);
    	  deleteSettings(settingParams);
    	  Thread.yield();

    	  ApplicationController.getInstance().setSessionExpiry(sessionExpiryPeriod);
    	  // restrictedFlag holds the value read before the new settings were saved, so a
    	  // difference here means this reply changed setting "100075" and the app must reload.
    	  if(restrictedFlag != UserSettings.getBoolean("100075",false))
    	  {
    		  listener.reloadApp();
    	  }

    	  // The license plate is stored only when in-vehicle pairing is on and LPN is non-blank.
    	  // Any other case removes the stored plate but leaves the pairing status as it was.
    	  if(UserSettings.getBoolean("device.invehiclepairing",false) && !StringUtil.isBlank(licensePlateNumber))
    	  {
    		  UserSettings.setString("emrm.pairedLicensePlateNumber",licensePlateNumber);
    		  UserSettings.setString("emrm.pairingStatus","1");
    	  }
    	  else
    	  {
    		  UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
    	  }

    	  // setLocale reports whether the locale changed. That result drives onLanguageChanged and
    	  // the SyncResult's language flag.
    	  String currentLocale = UserSettings.getStringOrDefault("device.brew.language", "en");
    	  boolean languageChanged = TextResources.getInstance().setLocale(currentLocale);
    	  if (languageChanged)
    	  {
    		  if (listener != null)
    			  listener.onLanguageChanged();
    	  }

    	  Terminology.getInstance().refresh();

    	  reportLocationChanges(locations);
    	  Thread.yield();
    	  // record the messages
    	  deleteEntries(messages);
    	  Thread.yield();
    	  // The message notice counts every received message, whatever insertRecord returned.
    	  if (messages.size() > 0)
    	  {
    		  String msg = TextResources.getInstance().getText("messages.alert.new.message");
    		  notificationText.append(msg).append(" ").append(messages.size()).append("\n");
    		  if (listener != null)
    			  listener.showAlertMessage("messages.alert.new.message", " "
    					  + messages.size());
    	  }

    	  // All deletions run here, after locations and messages are stored and before jobs and
    	  // forms are saved. deleteJobs needs DeviceJobMetaData to map server IDs, so it runs
    	  // before DeviceJobMetaData.cleanup at the end.
    	  deleteInvoiceAlerts(invoicesToDelete);
    	  deletePartCategories(partCategoriesToDelete);
    	  clearPartCategories(serviceOrganizations);
    	  deleteJobs(jobsToDelete);
    	  deleteForms(formsToDelete);
    	  Thread.yield();
    	  deleteJobTypes(jobTypesToDelete);
    	  deleteLocations(locationsToDelete);
    	  deleteTrips(tripIdsToDelete);
    	  deleteTripCategories(tripCategoryIdsToDelete);
    	  deleteTripPurposes(tripPurposeIdsToDelete);

    	  // record the jobs
    	  Thread.yield();

    	  reportJobChanges(jobs);
    	  Thread.yield();
    	  // reportFormChanges fills updatedFormIds, which updateFormIds below depends on.
    	  reportFormChanges(formsToSave);
    	  Thread.yield();

    	  deleteMileageTrips(trips);
    	  Thread.yield();
    	  saveTrips(tripCategories);
    	  Thread.yield();
    	  saveTripPurposes(tripPurposes);
    	  Thread.yield();
    	  savePartCategories(partCategories);
    	  Thread.yield();
    	  reportInvoiceChanges(partCatalogs);
    	  boolean activateTimeCard = updateFormIds(formIdsByIndex);
    	  logJobTypes(jobTypes);
    	  Thread.yield();

    	  if (timeCardStatus != null)
    	  {
    		  // keep the local time card if it is newer than the server update
    		  LOG5.info("SyncTask", "checking time card timestamps");
    		  // The local time card is kept when the server's status was not flagged as changed
    		  // and the last local time card time is later than UAT. In every other case the
    		  // server's status and time are saved.
    		  if (!timeCardChanged
    				  && TimecardActionManager.getInstance().getLastTimeCardTime() > timeCardUpdated.getTime())
    		  {
    			  LOG5.info("SyncTask", "not updating current timecard");
    		  }
    		  else
    		  {
    			  LOG5.info("SyncTask", "updating current timecard");
    			  TimecardActionManager.getInstance().saveTimeCard(timeCardStatus, timeCardUpdated);
    			  activateTimeCard = true;
    		  }
    	  }
    	  boolean hasRestBreak = false;

    	  // When setting "100074" is false, any break in progress is ended. Supervisors first send
    	  // the end-break action for their workers who can take it. The user's own break is then
    	  // ended when the manager's status is 2. A failure to send is logged, and the time card
    	  // is still marked for activation.
    	  if ( !UserSettings.getBoolean("100074",true) )
    	  {
    		  TimecardAction endBreakAction = TimecardActionManager.getInstance().getAction(3);
    		  if(UserSettings.getBoolean("show.supervisor",false))
    		  {
    			  // send end break for the supervisor's workers
    			  ManagedTimecardTask mTimeCardTask = new ManagedTimecardTask(
    					  endBreakAction, null, true);
    			  AbstractCollection availableWorkers = mTimeCardTask.fetchWorkersForAction(3);
    			  if ( availableWorkers != null && availableWorkers.size() > 0 )
    			  {
    				  try
    				  {
    					  mTimeCardTask.run();
    				  }
    				  catch (Exception e)
    				  {
    					  LOG5.errorWithThrowable("SyncTask","Error in sending end break to server for supervisor. User is already on break while break got disabled from server.",e);
    				  }
    				  activateTimeCard = true;
    				  hasRestBreak = true;
    			  }
    		  }

    		  if (TimecardActionManager.getInstance().getStatus() == 2)
    		  {
    			  try
    			  {
    				  TimecardActionTask actionTask = new TimecardActionTask(endBreakAction, true,null);
    				  actionTask.run();
    			  }
    			  catch (Exception e)
    			  {
    				  LOG5.errorWithThrowable("SyncTask","Error in sending end break to server. User is already on break while break got disabled from server.",e);
    			  }
    			  activateTimeCard = true;
    		  }
    	  }

    	  Thread.yield();
    	  // A device status task is queued only when locations or jobs were received.
    	  if (!locations.isEmpty() || !jobs.isEmpty())
    	  {
    		  ServiceManager.getInstance().getGpsService().queueTask(new DeviceStatusTask(false));
    	  }

    	  // The first five timestamps are written unconditionally, even when the reply lacked
    	  // them. The trip and job type timestamps are written only when present.
    	  UserSettings.setString("lastSyncDatetime", lastSyncDatetime);
    	  UserSettings.setString("lastJobSyncDatetime", lastJobSyncDatetime);
    	  UserSettings.setString("lastMessageSyncDatetime", lastMessageSyncDatetime);
    	  UserSettings.setString("lastPreferenceSyncDatetime", lastPreferenceSyncDatetime);
    	  UserSettings.setString("lastFormSyncDatetime", lastFormSyncDatetime);
    	  if (lastTripSyncDatetime != null )
    		  UserSettings.setString("lastTripSyncDatetime", lastTripSyncDatetime);
    	  if(lastJobTypeSyncDatetime != null)
    	      UserSettings.setString("lastJobTypeSyncDatetime",lastJobTypeSyncDatetime);
    	  Thread.yield();
    	  if (passwordExpiryDate != null )
    	  {
    		  UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
    	  }

    	  // schedule the next server poll
    	  int timerInterval = UserSettings.getInt("server.sync.interval", 3600);
    	  ServiceManager.getInstance().getGpsService().setNextSyncTime(new Date(currentTime.getTime() + timerInterval * 1000));

    	  // Any supervisor list change also sets hasRestBreak, which becomes the SyncResult's time
    	  // card flag.
    	  hasRestBreak |= reportSupervisorChanges(workCodes);

    	  Thread.yield();

    	  if(UserSettings.getBoolean("job.allowlocking",false))
    	  {
    		  Job.updateLockingJob();
    	  }

    	  if(ServiceManager.getInstance().getUiProvider().getFieldFactory().isEnabled())
    	  {
    		  for(int i=0;i<pendingFieldUpdates.size();i++)
    		  {
    			  ServiceManager.getInstance().getPollingService().insertRecord((CascadeDataLog) pendingFieldUpdates.get(i));
    		  }
    	  }

    	  // Each area flag is true when the reply carried additions or deletions for that area,
    	  // not when storage actually changed. activateTimeCard fills the first argument, which
    	  // isConsentChanged returns.
    	  syncResult =
    		  new SyncResult(activateTimeCard,
    				  (jobsToDelete.size() > 0 || jobs.size() >0 || jobTypesToDelete.size()>0 || jobTypes.size()>0),
    				  messages.size() > 0,
    				  (locations.size() > 0 || locationsToDelete.size()>0),
    				  (formsToDelete.size()>0 || formsToSave.size()>0),
    				  hasRestBreak,
    			      languageChanged,
    				  (tripIdsToDelete.size()>0 || trips.size()>0),
    				  (tripCategoryIdsToDelete.size()>0 || tripCategories.size()>0),
    				  (tripPurposeIdsToDelete.size()>0 || tripPurposes.size()>0),
    				  (invoicesToDelete.size()>0 || partCatalogs.size() > 0),
    				  (partCategoriesToDelete.size()>0 || partCategories.size()>0));

    	  // Only the invoice notices travel in the result; the other notices were already shown
    	  // through notificationText.
    	  syncResult.setMessage(invoiceNotificationText.toString());
    	  sendSyncNotifications(syncResult);
    	  ApplicationController.getInstance().stopPlatform();
    	  Logger.flushEntries(false);
    	  Thread.yield();
    	  // Metadata cleanup runs after the deletions and saves that look up DeviceJobMetaData and
    	  // TripMetaData.
    	  DeviceJobMetaData.cleanup();
    	  TripMetaData.cleanupStaleMetaData();
    	  CascadeListSyncTask.syncCascades(formsToDelete,updatedFormIds);
    	  // The notification poller is scheduled when either the user setting or the device
    	  // property enables polling, and stopped otherwise.
    	  if ( UserSettings.getBoolean("device.notification.polling",false) || DeviceProperties.getInstance().getBoolean("device.notification.polling",false) )
    		  NotificationPollerTask.schedule2();
    	  else
    		  NotificationPollerTask.stopPoller();

    	  if ( forceFullSync )
    		  ServiceManager.getInstance().getGpsService().queueTask(new DownloadConfigTask((short) 1));

    	  // Handle consent
    	  GpsCollector gps = ServiceManager.getInstance().getGpsPollingService();
    	  // Consent is reset only when the within-operation state differs from the readBody
    	  // snapshot and a listener exists to be told.
    	  if(this.consentGiven != TimecardActionManager.getInstance().isWithinOperation())
    	  {
    		  if(this.listener != null)
    		  {
    			  gps.setConsent(GpsCollector.ConsentState.CONSENT_NOT_REQUESTED);
    			  this.listener.onConsentChanged(true);
    		  }
    	  }

    	  if(gps.needsConsent())
          {
    		  gps.requestConsent(GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId());
          }
		  // A denied consent triggers a new request and then restarts the GPS providers.
		  if (gps.isConsentDenied())
		  {
		    gps.requestConsent(GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId());
		    gps.notifyProvidersStart();
		  }
      }
    finally
      {
    	ServiceManager.getInstance().getPollingService().endThreadScope();
      }
    }
  }

  /**
   * Builds the request body. The user, device and model are sent first, then per-area last-sync
   * timestamps (defaulting to "20010101000000000"), then the IDs the device already holds for each
   * area. DLM tells the server which delimiter to use in the reply. MaxJobs and MaxMessages
   * default to 50, and STF is "2" when supervisor mode is on, otherwise "1".
   */
  @Override
  public void writeBody(OutputStream netOut) throws IOException
  {
    // Runs before the ID lists are gathered, using job.purge.age (default 1) as its argument.
    Job.refreshJobsEndedWithin(UserSettings.getInt("job.purge.age", 1));
    MessageWriter writer = new MessageWriter("MDM2005");
    writer.addObject("U", ApplicationController.getInstance().getSession().getWorkId());
    writer.addObject("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
    writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
    writer.addAttribute("DTM", DateUtil.formatCompactGmt(new Date()));
    writer.addAttribute("SDTM", UserSettings.getStringOrDefault("lastSyncDatetime", "20010101000000000"));
    writer.addObject("MJI", UserSettings.getInt("MaxJobs", 50));
    writer.addObject("MMI", UserSettings.getInt("MaxMessages", 50));
    writer.addAttribute("DLM", String.valueOf((char)127));
    writer.addAttribute("JIL", joinInts(getJobIds()));
    writer.addAttribute("MIL", joinInts(getMessageIds()));
    writer.addAttribute("FIL", joinInts(getFormIds()));
    writer.addAttribute("MWIL", joinInts(getWorkCodeIds()));
    writer.addAttribute("JTIL", joinInts(getJobTypeIds()));
    writer.addAttribute("TIL",  joinInts(getOpenTripIds()));
    writer.addAttribute("TCIL",  joinInts(getTripCategoryIds()));
    writer.addAttribute("TPIL",  joinInts(getTripPurposeIds()));
    writer.addAttribute("SOIL", getServiceOrgIds());
    writer.addAttribute("JIST", UserSettings.getStringOrDefault("lastJobSyncDatetime", "20010101000000000"));
    writer.addAttribute("MIST", UserSettings.getStringOrDefault("lastMessageSyncDatetime", "20010101000000000"));
    writer.addAttribute("PST", UserSettings.getStringOrDefault("lastPreferenceSyncDatetime", "20010101000000000"));
    writer.addAttribute("FST", UserSettings.getStringOrDefault("lastFormSyncDatetime", "20010101000000000"));
    writer.addAttribute("JTIST", UserSettings.getStringOrDefault("lastJobTypeSyncDatetime", "20010101000000000"));
    writer.addAttribute("TIST", UserSettings.getStringOrDefault("lastTripSyncDatetime", "20010101000000000"));
    writer.addAttribute("NP", UserSettings.getBoolean("Network.Proxy", false)?"1":"0");
    writer.addAttribute("DSST", UserSettings.getStringOrDefault("device.settings.sync.time", "20010101000000000"));
    writer.addAttribute("MJ", "2");
    writer.addAttribute("DLS", "1");
    writer.addAttribute("SMP", "1");
    writer.addAttribute("STF", (ServiceManager.getInstance().getUiProvider()
        .isSupervisorEnabled() ? "2" : "1"));
    if(!StringUtil.isBlank(networkId)) {
        writer.addAttribute("NID" , networkId);
    }
    // The status request child is added unless the upload setting is switched off; it defaults to
    // on.
    if(UserSettings.getBoolean("device.upload.additional.info", true)) {
       writer.addChild(buildStatusRequest());
    }
    writer.write(netOut);
  }

  /**
   * Parses the reply. Header attributes are read first: timestamps, counts, deletion lists and the
   * time card status. OFF, RJI, RLI and RMI must be numeric or parsing stops. A tag loop then
   * routes each tag, with currentJob, currentJobType and currentForm tracking the most recent open
   * J, JT and FM tags. Nested AD, AT, action and FF tags attach to those.
   */
  @Override
  public void readBody(InputStream netIn) throws IOException
  {
    MessageReader reader = parseResponse(netIn);
    AbstractMap atts = reader.getAttributes();
    // DTM serves as both the general and the preference sync timestamp.
    lastPreferenceSyncDatetime = lastSyncDatetime = (String)atts.get("DTM");
    lastJobSyncDatetime = (String)atts.get("JIST");
    lastMessageSyncDatetime = (String)atts.get("MIST");
    lastFormSyncDatetime = (String)atts.get("FST");
    lastJobTypeSyncDatetime = (String)atts.get("JTIST");
    timeOffset = Long.parseLong((String)atts.get("OFF"));
    lastTripSyncDatetime = (String)atts.get("TIST");
    passwordExpiryDate = (String)atts.get("PEDTM");
    receivedJobCount = Integer.parseInt((String)atts.get("RJI"));
    receivedLocationCount = Integer.parseInt((String)atts.get("RLI"));
    receivedMessageCount = Integer.parseInt((String)atts.get("RMI"));
    forceFullSync = isTrue((String)atts.get("FDSS"));

    String receivedJobTypeCountString = (String)atts.get("RJTI");
    if(!StringUtil.isEmpty(receivedJobTypeCountString))
        receivedJobTypeCount = Integer.parseInt(receivedJobTypeCountString);

    boolean flagIsSet = isTrue((String)atts.get("FGPS"));
    String notificationString = (String)atts.get("FGPSNI");

    // check for time card status info
    String tcStatusText = (String)atts.get("A");

    if (tcStatusText != null)
    {
      timeCardStatus = Integer.valueOf(tcStatusText);
      timeCardUpdated = DateUtil.parseDate((String)atts.get("UAT"));
      // The notice is raised only when the server's status differs from the local one and the last
      // user action came after the last local time card. The same condition sets timeCardChanged
      // for runSync.
      if (timeCardStatus.intValue() != TimecardActionManager.getInstance().getStatus()
          && ServiceManager.getInstance().getGpsService().getLastUserActionTime() > TimecardActionManager.getInstance().getLastTimeCardTime())
      {
        LOG5.info("SyncTask", "appending time card status changed to alert text");
        String msg = TextResources.getInstance().getText("timesheets.alert.update.message");
        notificationText.append(msg).append("\n");
        if (listener != null)
            listener.showAlertMessage("timesheets.alert.update.message", TextResources.getInstance().getText("timesheets.alert.update.message"));
        timeCardChanged = true;
      }
    }

    // Check for deleted data items
    addParsedIds(jobsToDelete, (String)atts.get("DJ"),true);

    addParsedIds(locationsToDelete, (String)atts.get("DLID"),false);

    String deletedJobTypeIds = (String)atts.get("DJTID");
    if(!StringUtil.isEmpty(deletedJobTypeIds)) {
        addParsedIds(jobTypesToDelete,deletedJobTypeIds, true);
    }

    if (!StringUtil.isBlank((String)atts.get("DPID")))
    {
      addParsedIds(invoicesToDelete, (String)atts.get("DPID"),true);
    }

    if (!StringUtil.isBlank((String)atts.get("DPCID")))
    {
      addParsedIds(partCategoriesToDelete, (String)atts.get("DPCID"),true);
    }

    if (!StringUtil.isBlank((String)atts.get("DSOID")))
    {
      addParsedIds(serviceOrganizations, (String)atts.get("DSOID"),true);
    }

    if (!StringUtil.isBlank((String)atts.get("DTID")))
    {
      addParsedIds(tripIdsToDelete, (String)atts.get("DTID"),true);
    }

    if (!StringUtil.isBlank((String)atts.get("DTCID")))
    {
      addParsedIds(tripCategoryIdsToDelete, (String)atts.get("DTCID"),true);
    }

    if (!StringUtil.isBlank((String)atts.get("DTPID")))
    {
      addParsedIds(tripPurposeIdsToDelete, (String)atts.get("DTPID"),true);
    }
    licensePlateNumber = (String)atts.get("LPN");
    // These are read here, before the reply's P settings are saved in runSync. That lets runSync
    // detect a change to setting "100075" made by this reply.
    sessionExpiryPeriod= UserSettings.getInt("pref.device.session.expiry.period",0);
    restrictedFlag = UserSettings.getBoolean("100075",false);
    consentGiven = TimecardActionManager.getInstance().isWithinOperation();
    int formFieldIndex = 0;
    Form currentForm = null;
    Job currentJob = null;
    JobType currentJobType = null;
    String tagName = reader.readTag();
    for (; tagName != null; tagName = reader.readTag())
    {
    LOG5.debug("SyncTask", "Tag Name : " + tagName);
      EnumerableMap fields = reader.getAttributes();
      // A J tag also reaches the generic branch below, because the JT test is not chained with
      // else, but no case there matches it.
      if ("J".equals(tagName))
      {
        if (reader.isOpening())
        {
          currentJob = parseJob(fields);
          jobs.add(currentJob);
        }
        if (reader.isClosing())
        {
          currentJob = null;
        }
      }
      if ("JT".equals(tagName))
      {
        if (reader.isOpening())
        {
          // Cached actions of the job type are evicted before its nested AT and action tags are
          // attached.
          currentJobType = parseJobType(fields);
          currentJobType.evictJobActions();
          currentJobType.evictJobTypeActions();
          jobTypes.add(currentJobType);
        }
        if (reader.isClosing())
        {
          currentJobType = null;
        }
      }
      else if ("M".equals(tagName))
      {
        messages.add(parseMessage(fields));
      }
      else if ("AD".equals(tagName))
      {
        // AD tags are applied to the job opened by the most recent J tag.
        JobLocation part = parseJobContact(fields);
        part.setInt("JOB_ID", currentJob.getId());
        currentJob.setJobPart(part);
      }

      else if ("AT".equals(tagName))
      {
        JobAttribute part = parseJobAttribute(fields);
        // An attribute belongs to the open job when there is one; otherwise it goes to the open
        // job type.
        if(currentJob != null)
        {
         part.setObject("JOB_ID", currentJob.getObject("ID"));
         currentJob.addDetail(part);
        }
        else if(currentJobType != null)
        {
          currentJobType.addJobActionHandler(part);
        }
      }
      else if ((!"AC".equals(tagName)) && !(tagName.startsWith("AC") && !tagName.equals("ACTN")))
      {
        SortableList toBeAdded = null;
        Record recordToAdd = null;
        if ("P".equals(tagName))
        {
          toBeAdded = settingParams;
          recordToAdd = new UserSetting ((String) fields.get("N"), (String) fields.get("V"));
        }
        else if ("L".equals(tagName))
        {
          toBeAdded = locations;
          recordToAdd = parseLocation(fields);
        }
        // if forms or fields are to be parsed
        else if ("FM".equals(tagName))
        {
          if (reader.isOpening())
          {
            // A form flagged DL is queued for deletion and skips the rest of the loop body. It is
            // counted toward the notice only when it exists locally and is ad hoc.
            boolean deleteForm = isTrue((String)fields.get("DL"));
            if (deleteForm)
            {
              Integer formId = Integer.valueOf((String)fields.get("ID"));
              formsToDelete.add(formId);
              Form existingForm = (Form) ServiceManager.getInstance().getPollingService().findByKey(Form.formSchema, formId);
              if (existingForm != null && existingForm.isAdHoc())
                  deletedFormCount += 1;

              continue; // Go to the next tag
            }

            currentForm = parseFormJob(fields);

            formsToSave.add(currentForm);
            // The field index restarts at 0 for each form, so FF tags are numbered in the order
            // they arrive under their form.
            formFieldIndex = 0;
          }
        }
        else if ("FF".equals(tagName))
        {
          // FF tags are attached to the form opened by the most recent FM tag.
          FormField ffField = parseField(currentForm.getInt("ID"),formFieldIndex,fields);
          formFieldIndex += 1;
          currentForm.addItem(ffField);
        }
        else if ("MW".equals(tagName))
        {
          String status = (String)fields.get("S");
          // Without an S attribute the worker gets status 4 and no update time.
          Integer workstatus = new Integer(4);
          Date updateTime = null;
          if ( status != null )
          {
            workstatus = new Integer(Integer.parseInt(status));
            updateTime = DateUtil.parseDate((String)fields.get("DTM"));
          }
          ManagedWorker managedWorker = new ManagedWorker(
              Integer.parseInt((String)fields.get("WID")), (String)fields.get("N"),
              workstatus, updateTime);
          workCodes.add(managedWorker);
        }
        else if ("UC".equals(tagName))
        {
          alertId = (String)fields.get("AID");
          alertMessage = (String)fields.get("M");
        }
        else if ("TRP".equals(tagName))
        {
          toBeAdded = trips;
          recordToAdd = parseTrip(fields);
        }
        else if ("TC".equals(tagName))
        {
          toBeAdded = tripCategories;
          recordToAdd = parseTripCategory(fields);
        }
        else if ("TP".equals(tagName))
        {
          toBeAdded = tripPurposes;
          recordToAdd = parseTripPurpose(fields);
        }

        // Parts Details
        else if ("PCAT".equals(tagName))
        {
          toBeAdded = partCategories;
          recordToAdd = parsePartCategory(fields);
        }
        else if ("PCL".equals(tagName))
        {
          toBeAdded = partCatalogs;
          recordToAdd = parsePartCatalog(fields);
        }

        // add any data collected for the data element
        if (toBeAdded != null)
        {
          toBeAdded.add(recordToAdd);
        }
      }
      else
      {
       LOG5.debug("SyncTask", "Tag Name for job action : " + tagName);
        // add the action to the current job if it exists
        JobAction ja = parseJobAction(fields);
        // An action belongs to the open job when there is one; otherwise it goes to the open job
        // type. Each action under a job sets actualEndPending, and a completed timer-option-three
        // action with a date also sets ACTUAL_END.
        if(currentJob != null)
        {
          ja.setObject("JOB_ID", currentJob.getObject("ID"));
          currentJob.addExecution(ja);
          if(ja.isCompleted() && (ja.getExecutionDate() != null) && ja.isTimerOptionThree())
          {
            currentJob.setObject("ACTUAL_END",ja.getExecutionDate());
          }

          currentJob.setActualEndPending(true);
       }
        else if(currentJobType != null)
        {
          currentJobType.addJobTypeChangeListener(ja);
        }

      }
    }

    // send a GPS notification when the server requests it
    if (flagIsSet)
    {
      NotificationProtocol notificationMessage = NotificationService.parseHeader(notificationString);
      if (notificationMessage == null)
      {
        // use defaults
        notificationMessage = new NotificationProtocol();
        notificationMessage.setProtocolVersion(1);
      }

      // add the header data
      notificationMessage.setPayload("gps");
      // send it, if we can get a reference to the network task
      if (ServiceManager.getInstance().getNetworkService() != null)
      {
        ServiceManager.getInstance().getNetworkService().matches(notificationMessage);
      }
    }
  }


 /**
  * Reports which data areas the reply touched and carries the invoice notice text. All flags are
  * fixed by the constructor, while the message is set afterwards with setMessage. Being a
  * non-static inner class, it is created only through a SyncTask instance.
  */
 public class SyncResult
 {
   boolean consentChanged;
   boolean jobsChanged;
   boolean messagesChanged;
   boolean locationsChanged;
   boolean formsChanged;
   boolean timeCardsChanged;
   boolean languageChanged;
   boolean tripsChanged;
   boolean tripCategoriesChanged;
   boolean tripPurposesChanged;
   boolean partsChanged;
   boolean partCategoriesChanged;
   /**
    * The invoice notice text from runSync; it is an empty string when there were no part or
    * invoice changes.
    */
   String message;

   public SyncResult(boolean consentChanged, boolean jobsChanged, boolean messagesChanged, boolean locationsChanged,
       boolean formsChanged, boolean timeCardsChanged,boolean languageChanged,boolean tripsChanged,boolean tripCategoriesChanged,boolean tripPurposesChanged,boolean partsChanged,boolean partCategoriesChanged)
          {
    this.consentChanged = consentChanged;
    this.jobsChanged = jobsChanged;
    this.messagesChanged = messagesChanged;
    this.locationsChanged = locationsChanged;
    this.formsChanged = formsChanged;
    this.timeCardsChanged = timeCardsChanged;
    this.languageChanged = languageChanged;
    this.tripsChanged =  tripsChanged;
    this.tripCategoriesChanged = tripCategoriesChanged;
    this.tripPurposesChanged = tripPurposesChanged;
    this.partsChanged = partsChanged;
    this.partCategoriesChanged = partCategoriesChanged;
    }

  /**
   * @return the message
   */
  public String getMessage()
   {
    return message;
  }

  /**
   * @return the formsChanged
   */
  public boolean isFormsChanged()
  {
    return formsChanged;
  }

  /**
   * @return the jobsChanged
   */
  public boolean isJobsChanged()
   {
    return jobsChanged;
  }

  /**
   * @return the messagesChanged
   */
  public boolean isMessagesChanged()
  {
    return messagesChanged;
  }

  /**
   * @return the partsChanged
   */
  public boolean isPartsChanged()
   {
    return partsChanged;
  }

  /**
   * @return the partCategoriesChanged
   */
  public boolean isPartCategoriesChanged()
  {
    return partCategoriesChanged;
  }

  /**
   * @return the consentChanged
   */
  public boolean isConsentChanged()
  {
    return consentChanged;
  }

  public boolean isTimeCardsChanged()
  {
    return timeCardsChanged;
  }

  public boolean isTripCategoriesChanged()
  {
    return tripCategoriesChanged;
  }

  public boolean isTripPurposesChanged()
  {
    return tripPurposesChanged;
  }

  public boolean isTripsChanged()
  {
    return tripsChanged;
  }

  public boolean isLanguageChanged()
  {
    return languageChanged;
  }


 public void setMessage(String message)
   {
    this.message = message;
   }

 }

 /**
  * Callbacks a SyncTask uses to reach the user interface. The showAlertMessage argument is a text
  * resource key plus a count or detail string, usually prefixed with a space.
  */
 public interface SyncListener
 {
   public void notifySyncResult(SyncResult syncResult);

   public boolean isSyncEnabled();

   public void showNotification(String message);

   public void reportCounts(int jobCount, int locationCount, int messageCount);

   public void showAlertMessage(String messageId, String arg);

   public void onDataDeleted();

   public void onConsentChanged(boolean gpsConsent);

   public void reloadApp();

   public void addResultListener(ResultCallback callback);

   public void removeResultListener(ResultCallback callback);

   public void onLanguageChanged();

   public void showDialog(String caption,String msg);

   public void logError(String key, String message, Throwable ex);

}

 /**
  * Callback that receives a finished SyncResult.
  */
 public interface ResultCallback
 {
   public void onSyncResult(SyncResult result);
 }


}

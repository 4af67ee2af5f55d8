/*
 * Reports local changes to the server in an MDM1016 request. These are new jobs that have no job
 * type, Location records chosen by their created and deleted dates, and messages chosen by their
 * viewed and deleted dates, all measured against lastSyncTime. Two static dates are shared by
 * every instance: writeBody stamps syncStart, and readBody copies it into lastSyncTime once a
 * response parses. After that, the Locations and messages reported as deleted are removed locally,
 * and an FSS header triggers a sync notification. Nothing is persisted, and the task is repeatable
 * only when it was built with force set.
 */
package app.sync;

import app.collect.SortableList;
import app.comm.DispatchMessage;
import app.di.ServiceManager;
import app.job.Job;
import app.location.Location;
import app.message.Message;
import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;
import xml.MessageReader;
import xml.MessageWriter;
import persistence.Condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

public class DeviceStatusTask extends PersistableCommTask {

    /**
     * Static, so it is shared by every instance and reset when the class is loaded again.
     */
    protected static Date syncStart = new Date();
    /**
     * Starts at the epoch, so the first request after loading measures every record against the
     * date 1970-01-01.
     */
    protected static Date lastSyncTime = new Date(0);
    /**
     * Filled in writeBody and used in readBody, so the same instance must handle both steps for
     * the deletions to be applied.
     */
    protected SortableList deletedLogs = new SortableList();
    protected SortableList deletedMessages = new SortableList();
    private boolean forced;
	
	public DeviceStatusTask(DispatchMessage inMessage) {
        super("Device Status", "MDM1016", "MDM6", inMessage);
    }

	public DeviceStatusTask(boolean force) {
	    super("Device Status", "MDM1016", "MDM6");
        forced = force;
    }

    /**
     * Deletes each listed Location by key. The list holds the guids that queryWorkItemIds put in
     * place of the records.
     */
    private void updateWorkItems(SortableList logsToUpdate) {
        for (int i = 0; i < logsToUpdate.size(); ++i) {
            ServiceManager.getInstance().getPollingService().deleteByKey(Location.schema, logsToUpdate.get(i));
        }
    }

    /**
     * Deletes each listed message by its ID value.
     */
    private void updateMessages(SortableList msgsToUpdate) {
        for (int i = 0; i < msgsToUpdate.size(); ++i) {
            ServiceManager.getInstance().getPollingService().deleteByKey(Message.TYPE, msgsToUpdate.get(i));
        }
    }

    /**
     * Joins the ids with commas and no spaces, so ["a","b","c"] gives "a,b,c". Callers only pass
     * non-empty lists.
     */
    private String joinIds(SortableList ids) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ids.size(); ++i) {
            if (i > 0) {
                b.append(',');
            }
            b.append(ids.get(i));
        }
        return b.toString();
    }

    /**
     * Nothing is restored, so a task rebuilt from a message has forced false and is not
     * repeatable.
     */
    @Override
    protected void readFields(DataInputStream in, int version) {
    }

    @Override
    public boolean isRepeatable() {
        return forced;
    }

    @Override
    protected void writeFields(DataOutputStream out) {
    }

    protected SortableList findDeletedWorkItemIds(Date lastRun) {
        Condition deletedCond = new Condition("DELETED_DATE", 2, Condition.MISSING);
        Condition dateCond = new Condition("DELETED_DATE", 4, lastRun);
        // Combines a DELETED_DATE condition against Condition.MISSING with a DELETED_DATE
        // comparison against lastRun, using the operator codes shown.
        Condition cond = new Condition(deletedCond, 7, dateCond);

        SortableList items = queryWorkItemIds(cond);
        return items;
    }

    protected SortableList findDeletedMessageIds(Date lastRun) {
        Condition deletedCond = new Condition("DELETED_DATE", 2, Condition.MISSING);
        Condition dateCond = new Condition("DELETED_DATE", 4, lastRun);
        Condition cond = new Condition(deletedCond, 7, dateCond);

        SortableList items = queryMessageIds(cond);
        return items;
    }

    /**
     * Replaces each Location in the result list with its guid, so the list returned holds guids,
     * not records.
     */
    protected SortableList queryWorkItemIds(Condition cond) {
        SortableList items = ServiceManager.getInstance().getPollingService().queryAll(Location.schema, cond);
        for (int i = 0; i < items.size(); ++i) {
            Location loc = (Location) items.get(i);
            items.set(i, loc.getGuid());
        }
        return items;
    }

    /**
     * Replaces each message in the result list with its ID object.
     */
    protected SortableList queryMessageIds(Condition cond) {
        SortableList items = ServiceManager.getInstance().getPollingService().queryAll(Message.TYPE, cond);
        for (int i = 0; i < items.size(); ++i) {
            Message m = (Message) items.get(i);
            items.set(i, m.getObject("ID"));
        }
        return items;
    }

    /**
     * @return a list of new jobs as a string list, could be empty but never
     *         null
     */
    protected SortableList findNewWorkItemIds(Date date) {
        SortableList created = ServiceManager.getInstance().getPollingService().queryAll(Job.JOB_TABLE, new Condition("CREATED_DATE",
                4, date));
        // Walks backwards so that removing index i does not shift entries still to be visited. For
        // example, [A typed, B, C typed] loses C, turns B into its ID, then loses A, giving [B's
        // ID].
        for (int i = created.size() - 1; i >= 0; --i) {
            Job job = (Job) created.get(i);
            if (job.hasJobType()) {
                created.remove(i);
            } else {
                created.set(i, job.getString("ID"));
            }
        }
        return created;
    }

    /**
     * Ids of work items created after the given date, filtered on their
     * deleted date.
     * 
     * @param date
     *            Date
     * @return SortableList
     */
    protected SortableList findCreatedDeletedWorkItemIds(Date date) {
        Condition deletedCond = new Condition("DELETED_DATE", 1, Condition.MISSING);
        Condition dateCond = new Condition("CREATED_DATE", 4, date);
        Condition cond = new Condition(deletedCond, 7, dateCond);

        SortableList items = queryWorkItemIds(cond);
        return items;
    }

    /**
     * Ids of messages viewed after the given date, filtered on their deleted
     * and viewed dates.
     * 
     * @param date
     *            Date
     * @return SortableList
     */
    protected SortableList findViewedMessageIds(Date date) {
        Condition deletedCond = new Condition("DELETED_DATE", 1, Condition.MISSING);
        Condition viewedCond = new Condition("VIEWED_DATE", 2, Condition.MISSING);
        Condition newer = new Condition("VIEWED_DATE", 4, date);
        // The deleted-date condition is joined with a nested pair of viewed-date conditions, one
        // against Condition.MISSING and one against the given date.
        Condition cond = new Condition(deletedCond, 7, new Condition(viewedCond, 7, newer));

        SortableList items = queryMessageIds(cond);
        return items;
    }

    @Override
    public void writeBody(OutputStream os) throws IOException {
        // Stamped before the queries run. It becomes the next reference date only when readBody
        // accepts a response.
        DeviceStatusTask.syncStart = new Date();

        Date lastSync = DeviceStatusTask.lastSyncTime;
        SortableList newWorkItems = findNewWorkItemIds(lastSync);
        SortableList deletedWorkItems = findCreatedDeletedWorkItemIds(lastSync);
        deletedLogs = findDeletedWorkItemIds(lastSync);
        deletedMessages = findDeletedMessageIds(lastSync);
        SortableList viewedMessages = findViewedMessageIds(lastSync);

        MessageWriter w = buildTimedRequest();
        // Each child element is added only when it has ids: WI for new jobs, LA with RCVD and D
        // for Locations, and MSG with V and D for messages.
        if (!newWorkItems.isEmpty()) {
            MessageWriter jobsWriter = new MessageWriter("WI");
            jobsWriter.addAttribute("ID", joinIds(newWorkItems));
            w.addChild(jobsWriter);
        }
        if (!deletedWorkItems.isEmpty() || !deletedLogs.isEmpty()) {
            MessageWriter logsWriter = new MessageWriter("LA");
            if (!deletedWorkItems.isEmpty()) {
                logsWriter.addAttribute("RCVD", joinIds(deletedWorkItems));
            }
            if (!deletedLogs.isEmpty()) {
                logsWriter.addAttribute("D", joinIds(deletedLogs));
            }
            w.addChild(logsWriter);
        }
        if (!viewedMessages.isEmpty() || !deletedMessages.isEmpty()) {
            MessageWriter msgsWriter = new MessageWriter("MSG");
            if (!viewedMessages.isEmpty()) {
                msgsWriter.addAttribute("V", joinIds(viewedMessages));
            }
            if (!deletedMessages.isEmpty()) {
                msgsWriter.addAttribute("D", joinIds(deletedMessages));
            }
            w.addChild(msgsWriter);
        }
        w.write(os);
    }

    @Override
    protected void readBody(InputStream is) throws IOException {
        MessageReader r = parseResponse(is);
        // Advanced only after parseResponse returns. If parsing throws, lastSyncTime stays the
        // same and the next request measures from the same date.
        DeviceStatusTask.lastSyncTime = DeviceStatusTask.syncStart;
        

        AbstractMap header = r.getAttributes();

        // The local rows are deleted only once the server has answered.
        updateWorkItems(deletedLogs);
        updateMessages(deletedMessages);

        String serverSyncFSS = (String) header.get("FSS");
        if (isTrue(serverSyncFSS)) {
            CommTask.LOG.debug("DeviceStatusTask", "FSS is true, forcing server sync...");
			// The FSSNI header is parsed into a notification. If that gives null, a version 1
			// protocol is built instead. Either way the payload is set to "sync" and handed to the
			// network service, if one exists.
			NotificationProtocol notification = NotificationService.parseHeader((String) header.get("FSSNI"));
			if (notification == null) {
				notification = new NotificationProtocol();
				notification.setProtocolVersion(1);
            }
			notification.setPayload("sync");
			if (ServiceManager.getInstance().getNetworkService() != null) {
			    ServiceManager.getInstance().getNetworkService().matches(notification);
			}
        }

        super.readBody(is);
    }
}

/*
 * Stores a record linking a client job id and reference number to their server counterparts, with
 * the server fields starting as -1 and an empty string. The static cleanup pass loads every stored
 * instance through the polling service and calls deleteIfOrphaned on each one. A record is deleted
 * only when it has a positive server job id and no row in Job.JOB_TABLE matches its client job id;
 * either way the outcome is logged.
 */
package app.job;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.Logger;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class DeviceJobMetaData extends Record
{
    private static final EnumerableMap attributeMap = new EnumerableMap();

    static
    {
        // The whole column layout is registered under the key "0", and the map is filled here
        // before DESCRIPTOR is built below, because static initializers run in textual order.
        attributeMap.put(Integer.toString(0), new Column[]
                { new Column("CLIENT_JOB_ID", (byte) 2, 1),
                  new Column("SERVER_JOB_ID", (byte) 2),
                  new Column("CLIENT_REFERENCE_NUMBER", (byte) 7),
                  new Column("SERVER_REFERENCE_NUMBER", (byte) 7)});
    }

    public static final ObjectType DESCRIPTOR =
        new ObjectType("DeviceJobMetaData", attributeMap, DeviceJobMetaData.class);

    public DeviceJobMetaData()
    {
        super(DESCRIPTOR);
    }

    public DeviceJobMetaData(int clientJobId,
                             String clientReferenceNumber)
    {
        super(DESCRIPTOR);
        setInt("CLIENT_JOB_ID", clientJobId);
        // A server job id of -1 means none has been assigned yet, so deleteIfOrphaned keeps this
        // record.
        setInt("SERVER_JOB_ID", -1);
        setObject("CLIENT_REFERENCE_NUMBER", clientReferenceNumber);
        setObject("SERVER_REFERENCE_NUMBER", "");
    }

    public static void cleanup()
    {
        Logger.getLogger("Persistence").info("DeviceJobMetaData", "DeviceJobMetaData cleanup started..");
        SortableList objects = ServiceManager.getInstance().getPollingService().queryAll(
            DeviceJobMetaData.DESCRIPTOR);
        for (int i = 0; i < objects.size(); i++)
        {
            DeviceJobMetaData metaData = (DeviceJobMetaData) objects.get(i);
            metaData.deleteIfOrphaned();
        }
        Logger.getLogger("Persistence").info("DeviceJobMetaData", "DeviceJobMetaData cleanup ended..");

    }

    // Deletes this meta data when it has a server id and its job no longer exists
    private void deleteIfOrphaned()
    {
        // For example, with server id -1 the record is kept whatever the job lookup returns, while
        // with server id 42 and no job for the client id it is deleted.
        if ((getServerJobId() > 0) &&
            (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(getClientJobId())) == null))
        {
            // The delete uses the client job id as the key, the same value used for the job lookup
            // above.
            ServiceManager.getInstance().getPollingService().deleteByKey(DESCRIPTOR, new Integer(getClientJobId()));
            Logger.getLogger("Persistence").info("DeviceJobMetaData",
                                                  "DeviceJobMetaData delete : JobMetaData Deleted : clientJobId : " + getClientJobId() +
                                                  " , serverId is : " + getServerJobId() +
                                                  " , associated job is deleted.");
        }
        else
        {
            Logger.getLogger("Persistence").info("DeviceJobMetaData",
                                                  "DeviceJobMetaData delete : JobMetaData Deleted : clientJobId : " + getClientJobId() +
                                                  " , serverId is : " + getServerJobId() +
                                                  " , associated job is not deleted. Is job null? : " +
                                                  (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE,
               new Integer(getClientJobId())) == null));
        }
    }

    public int getClientJobId()
    {
        return getInt("CLIENT_JOB_ID");
    }

    public int getServerJobId()
    {
        return getInt("SERVER_JOB_ID");
    }
}

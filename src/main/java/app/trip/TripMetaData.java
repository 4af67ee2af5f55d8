/*
 * Persists the link between a trip's local client id and the id the server assigned, with
 * SERVER_ID at -1 until setServerId stores one. EditTripTask looks rows up by client id to send
 * the server id. cleanupStaleMetaData walks every row and calls removeIfTripDeleted. That method
 * deletes a row only when it has a positive server id and no trip with the same client id is
 * found.
 */
package app.trip;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.Logger;
import com.brasatix.biz.mileage.MileageTrip;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class TripMetaData extends Record {

    private static final EnumerableMap fieldDefs;
    public static final ObjectType schema;
    static {
        fieldDefs = new EnumerableMap();
        fieldDefs.put(Integer.toString(0),
                new Column[] { new Column("CLIENT_ID", (byte) 2, 1), new Column("SERVER_ID", (byte) 2)
                });
        schema = new ObjectType("TripMetaData", fieldDefs, TripMetaData.class);
    }

    public TripMetaData() {
        super(schema);
    }

    /**
     * Starts with SERVER_ID at -1, so getServerId reports no server id until one is set.
     */
    public TripMetaData(int id) {
        super(schema);
        setInt("CLIENT_ID", id);
        setInt("SERVER_ID", -1);
    }
    
    public static void cleanupStaleMetaData() {
        Logger.getLogger("Persistence").info("TripMetaData", "TripMetaData cleanup started..");
        SortableList allMetaData = ServiceManager.getInstance().getPollingService().queryAll(TripMetaData.schema);
        // Each row from queryAll is checked one at a time; rows are removed by key as the loop
        // goes.
        for (int i = 0; i < allMetaData.size(); i++) {
            TripMetaData tripMetaData = (TripMetaData)(allMetaData.get(i));            
            tripMetaData.removeIfTripDeleted();
        }
        Logger.getLogger("Persistence").info("TripMetaData", "TripMetaData cleanup ended..");
    }

    public void removeIfTripDeleted() {
    	/*
    	 * delete the tripmetadata come from server only when trip deleted
    	 */
    	if(getServerId() > 0 && (ServiceManager.getInstance().getPollingService().findByKey(MileageTrip.tripTable,new Integer(getClientId())) == null)) { 
    		ServiceManager.getInstance().getPollingService().deleteByKey(schema,  new Integer( getClientId()));
    		Logger.getLogger("Persistence").info("TripMetaData", "TripMetaData delete : TripMetaData Deleted : " + "clientTripId : " + getClientId() + " , serverId is : " + getServerId() + " , associated trip is deleted.");
    	}else{
    		Logger.getLogger("Persistence").info("TripMetaData", "TripMetaData delete : TripMetaData Deleted : " + "clientTripId : " + getClientId() + " , serverId is : " + getServerId() + " , associated trip is not deleted.");
    	}
    }    
    
    public int getClientId() { 
    	return getInt("CLIENT_ID"); 
    }
    
    public int getServerId() {
        // Returns -1 when SERVER_ID is unset, the same value the one-argument constructor stores.
        return getIntOr("SERVER_ID", -1);
    }

    public void setServerId(int i) {
        setInt("SERVER_ID", i);
    }

}

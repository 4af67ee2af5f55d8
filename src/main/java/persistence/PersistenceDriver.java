package persistence;

import app.timecard.ManagedWorker;
import app.timecard.Shift;
import app.timecard.ShiftAction;
import app.timecard.TimecardAction;
import app.timecard.TimecardHistory;
import app.timecard.WeeklySummary;

import java.util.Hashtable;

import app.gps.GpsFix;

import app.activation.UserSetting;

import app.forms.CascadeDataLog;
import app.forms.CascadeListData;
import app.forms.CascadeListDraftData;
import app.forms.FormDraft;
import app.forms.FormDraftFields;
import app.forms.FormField;
import app.forms.FormFieldList;
import app.forms.Form;
import app.forms.MultiMediaMessage;

import app.job.DeviceJobMetaData;
import app.job.Job;
import app.job.JobType;
import app.job.JobAction;
import app.job.JobActionsRequest;
import app.job.JobAttribute;
import app.job.JobAttributesRequest;
import app.job.JobLocation;
import app.job.JobTypeActions;
import app.job.JobTypeAttributes;

import app.directions.DrivingDirectionStep;

import app.comm.DispatchMessage;
import app.comm.GpsStitchData;

import app.location.Address;
import app.location.Location;

import app.message.Message;

import app.trip.TripCategory;
import app.trip.TripMetaData;
import app.trip.TripPurpose;

import com.brasatix.biz.mileage.MileageTrip;

import app.resources.KeyMappingEntry;

import app.fleet.PointOfInterest;

import app.fleet.Vehicle;

import app.invoice.InvoiceLabour;
import app.invoice.InvoicePart;
import app.invoice.Part;
import app.invoice.PartCategory;

import app.config.DeviceSetting;

import app.collect.SortableList;

/**
 * The persistence driver.
 */
public abstract class PersistenceDriver {

    /** Table name mappings.  Table names map to their descriptors */
    protected static final Hashtable TABLES = new Hashtable();

    /**
     * Setup table name mapping
     */
    static {
        // Each descriptor is keyed by its own name, so a later entry with the same name silently
        // replaces an earlier one in this Hashtable. Names must stay unique across all registered
        // types.
        ObjectType tmp = Address.schema;
        TABLES.put(tmp.name, tmp);
        tmp = DispatchMessage.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = DrivingDirectionStep.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        tmp = FormField.SCHEMA;
        TABLES.put(tmp.name, tmp);
        tmp = FormFieldList.SCHEMA;
        TABLES.put(tmp.name, tmp);
        tmp = Form.formSchema;
        TABLES.put(tmp.name, tmp);
        tmp = GpsFix.schema;
        TABLES.put(tmp.name, tmp);
        // This runs once when the class loads, so every listed class is initialised before any
        // driver exists. A descriptor that is still null here would throw a NullPointerException
        // and stop the class from loading.
        tmp = Job.JOB_TABLE;
        TABLES.put(tmp.name, tmp);
        tmp = JobAction.JOB_ACTION_TYPE;
        TABLES.put(tmp.name, tmp);
        tmp = JobActionsRequest.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = JobAttribute.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = JobAttributesRequest.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = JobLocation.OBJECT_TYPE;
        TABLES.put(tmp.name, tmp);
        tmp = Location.schema;
        TABLES.put(tmp.name, tmp);
        tmp = ManagedWorker.SCHEMA;
        TABLES.put(tmp.name, tmp);
        tmp = Message.TYPE;
        TABLES.put(tmp.name, tmp);
        tmp = TimecardAction.SCHEMA;
        TABLES.put(tmp.name, tmp);
        tmp = UserSetting.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        tmp = TimecardHistory.TABLE;
        TABLES.put(tmp.name, tmp);
        tmp = JobType.JOB_TYPE;
        TABLES.put(tmp.name, tmp);
        tmp = JobTypeActions.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        tmp = JobTypeAttributes.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        tmp = DeviceJobMetaData.DESCRIPTOR;   
        TABLES.put(tmp.name, tmp); 
        tmp = DeviceSetting.SCHEMA;
        TABLES.put(tmp.name, tmp);
        tmp = KeyMappingEntry.SCHEMA;
        TABLES.put(tmp.name,tmp);
        tmp = PointOfInterest.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        tmp = MultiMediaMessage.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = CascadeListData.descriptor;
        TABLES.put(tmp.name, tmp);
        tmp = CascadeDataLog.TABLE;
        TABLES.put(tmp.name, tmp);
        tmp = GpsStitchData.descriptor;
        TABLES.put(tmp.name, tmp);
        // Upgrade code in PersistenceService looks up tables in this map by name. A table left out
        // of this list cannot have its old records carried forward.
        tmp = MileageTrip.tripTable;
        TABLES.put(tmp.name, tmp);
        tmp =TripCategory.schema;
        TABLES.put(tmp.name, tmp);
        tmp = TripMetaData.schema;
        TABLES.put(tmp.name, tmp);
        tmp = TripPurpose.schema;
        TABLES.put(tmp.name, tmp);
        
        tmp = PartCategory.DESCRIPTOR;        
        TABLES.put(tmp.name, tmp);
        
        tmp = Part.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        
        tmp = InvoiceLabour.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);

        tmp = InvoicePart.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        
        tmp = WeeklySummary.SCHEMA;
        TABLES.put(tmp.name, tmp);
        
        tmp = Shift.SCHEMA;
        TABLES.put(tmp.name, tmp);
        
        tmp = ShiftAction.SCHEMA;
        TABLES.put(tmp.name, tmp);
        
        // Adding a persisted type means adding its descriptor here, because lookups by name only
        // see what this block registers.
        tmp = Vehicle.DESCRIPTOR;
        TABLES.put(tmp.name, tmp);
        
        tmp = FormDraft.descriptor;
        TABLES.put(tmp.name, tmp);
        
        tmp = FormDraftFields.descriptor;
        TABLES.put(tmp.name, tmp);
        
        tmp = CascadeListDraftData.descriptor;
        TABLES.put(tmp.name, tmp);
        
    }
    
    /**
     * Clears the persistent store.
     * 
     * @param clearTables The flag to clear the tables 
     */
    abstract void clearStore(boolean clearTables); 

    
    /**
     * Return the number of records for the table.
     * 
     * @param table The table descriptor. 
     * @param filter The condition to filter records.
     * @return The number of records.
     */
    abstract int count(ObjectType table, Condition filter, int maxPerPage); 
   
    /**
     * Deletes the record with this key from the table.
     */
    abstract void deleteByKey(ObjectType table, Object key); 
    
    
    /**
     * Delete a record.
     * 
     * @param record The record to be deleted
     */
    abstract void delete(Record record); 
        
    
    /**
     * Delete all records.
     */
    abstract void deleteAll(ObjectType table);
    
    /**
     * Check if the table exists
     * 
     * @param tableName The name of the table
     * @return true if the table exists, false otherwise
     */
    abstract boolean hasTable(String tableName);
    
    
    /**
     * Returns the given columns of the records matching the where clause.
     */
    abstract SortableList queryFiltered(ObjectType table, String columns, Condition where, int maxPerPage);
 
    
     /**
      * Returns all records matching the record filter for the specified page.
      * @param table Table to retrieve the records from.
      * @param filter Filter for matching criteria of the records themselves.
      * @param page 1-based page. If page is 0, it returns all records in the recordstore unpaged
      */
    abstract SortableList queryPaged(ObjectType table, Condition filter, int page, int maxPerPage);
    
    
     /**
     * Returns all records matching the specified filter
     * sorted by ascending / descending key for the specified page.
     * @param table Table to retrieve the records from.
     * @param filter Filter for matching criteria of the records themselves.
     * @param page 1-based page. If page is 0, it returns all records in the recordstore unpaged
     * @param order Order in which the sorting has to be done (Ascending / Descending).
     */
    abstract SortableList queryPagedSorted(ObjectType table, Condition filter, int page, int maxPerPage, String order);
    
    /**
     * This is the same as queryPagedSorted, except the sort column is passed by name instead of
     * being implied by the key. The order value is passed through as given by the caller.
     */
    abstract SortableList queryPagedSortedBy(ObjectType table, Condition filter, int page, int maxPerPage, String name, String order);
    
    /**
    * Retrieves the records of the table matching the given key.
    * 
    * @param table The table descriptor.
    * @param match The filter to find the particular row.
    */
    abstract SortableList queryByKey(ObjectType table, String match);
    
   /**
    * Checks validity of the record store name.
    * 
    * @param storeName The record store name to be checked
    * @return true if the record store name is valid, false otherwise
    */
    abstract boolean isValidKey(String storeName);
    
    /**
     * Find a fixed record based on a particular key.
     * 
     * @param table The table descriptor
     * @param key The value for the primary key
     * @return The database record matching the search criteria
     */
    abstract Record find(ObjectType table, Object key, int page);
    
    /**
     * Saves all the records in an array of database records
     * 
     * @param table The table descriptor
     * @param records The database records to be stored
     */
    abstract void saveAll(ObjectType table, SortableList records);
    
    /**
     * Inserts the record to the underlying store
     * @param record The record that is inserted to the record store
     * @return Id of the insert
     */
    abstract int insert(Record record);
    
    /**
    * Builds a list of database records given a query string.
    * 
    * @param  query The query string to match records
    * @param  db_id - specifies the dbase to use when executing the query
    *  
    * @return a list of records matching the query string
    */
    abstract SortableList queryRaw(String query, byte db_id); 
    
    /**
     * Prepares the persistence store for upgrade.  
     */
    abstract void prepareUpgrade();   
    
    /**
     * Finishes the persistence store for upgrade.
     */
    abstract void finishUpgrade();


}

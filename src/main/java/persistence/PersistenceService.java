package persistence;

import app.di.Service;

import app.util.Logger;
import app.util.StringUtil;
import app.util.TabNames;

import java.util.Hashtable;

import app.activation.UserSetting;

import app.collect.SortableList;

/**
 * This persistence service provides a layer on top of the physical persistence
 * mechanism.
 */
public class PersistenceService extends Service {
    private static final Logger LOG = Logger.getLogger("Persistence");

    protected PersistenceListener listener;
    
    protected PersistenceDriver driver;
    
    protected Hashtable threadFlags;

    public PersistenceService(PersistenceDriver driver) {
        super("Persistence");
        this.driver = driver;
        this.threadFlags = new Hashtable();
    }


    /**
     * Check to see if there is a listener available and a write pending.
     * If so, call the listener.
     */
    private void flushPending() {
        // prevent nullpointer
        if(listener != null) {
            // Flags are keyed by thread name, not by Thread object, so two threads that share a
            // name also share one scope flag.
            Boolean state = (Boolean)threadFlags.get(Thread.currentThread().getName());
            // No scope is open for this thread, so the write is reported at once. A FALSE flag
            // means a scope is open with no write yet, so the write is recorded for
            // endThreadScope. A TRUE flag already records a pending write, so nothing more is
            // needed.
            if(state == null) {
                // no state is set, set the write pending
                listener.onDataChanged();
            } else if(!state.booleanValue()) {
                // a state is set, mark this thread as a write pending
                threadFlags.put(Thread.currentThread().getName(), Boolean.TRUE);
            }
            // we already have a write pending
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    
    
    // driver methods -- need to serialize
    
    
    /**
     * Get all entities in this table that matches the filter.
     *
     * @param table name of the table.  This is NOT the table minus subtable
     * number.
     * @param filter This is the where clause for the query.
     */
    public synchronized SortableList queryAll(ObjectType table, Condition filter) {
        // Page 0 asks the driver for every matching record without paging. The 24 is still passed
        // as the per-page size.
        return driver.queryPaged(table, filter, 0, 24);
    }

    /**
     * Get a single page with a specific page number of the entities in this table that matches the filter.
     *
     * @param table name of the table. This is NOT the table minus subtable
     * number.
     * @param filter This is the where clause for the query.
     * @param page the page number
     */
    public synchronized SortableList queryPage(ObjectType table, Condition filter, int page) {
        return driver.queryPaged(table, filter, page, 24);
    }

    /**
     * Get a single page with a specific page number of the entities in this table that matches the filter,
     * sorted by descending or ascending order.
     * 
     * @param table table name of the table. This is NOT the table minus subtable
     * number.
     * @param filter This is the where clause for the query.
     * @param page the page number
     * @param order The sort order (Ascending or Descending)
     * 
     * @return The sorted SortableList
     */
    public synchronized SortableList queryPageSorted(ObjectType table, Condition filter, int page, String order) {
        // A blank value or anything other than asc or desc, compared without regard to case, falls
        // back to desc. For example, "ASC" is kept as given, while "up" becomes "desc".
        order = (StringUtil.isBlank(order) || (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order)))?"desc":order;
        return driver.queryPagedSorted(table, filter, page, 24, order);
    }

    /**
     * Get a single page with a specific page number of the entities in this table that matches the filter,
     * sorted by descending or ascending order.
     * 
     * @param table The table descriptor
     * @param filter The filter condition
     * @param page The page number 
     * @param sortColumn The name of the sort column
     * @param sortOrder The sort order (Ascending or Descending)
     * 
     * @return The sorted SortableList
     */
    public synchronized SortableList queryPageSortedBy(ObjectType table, Condition filter, int page, String sortColumn, String sortOrder) {
        return driver.queryPagedSortedBy(table, filter, page, 24, sortColumn, sortOrder);
    }

    /**
    * Retrieves the records of the table matching the given key.
    * 
    * @param table The table descriptor.
    * @param filter The filter to find the particular row.
    */
     public synchronized SortableList queryByKey(ObjectType table, String filter) {
         return driver.queryByKey(table, filter);
     }
     
    public boolean isTableValid(String storeName) {
        if (StringUtil.isBlank(storeName)) { return false; }
        return driver.isValidKey(storeName);
    }
    
    
    /**
     * Find a fixed record with this key.
     * 
     * @param table The table descriptor.
     * @param key The search key
     */
    public synchronized Record findByKey(ObjectType table, Object key) {
        // The 24 goes into the page argument of findByKeyPaged, not into a per-page size.
        return findByKeyPaged(table, key, 24);
    }

    /**
     * Find a fixed record with this key.
     * 
     * @param table The table descriptor.
     * @param key The search key
     */
    public synchronized Record findByKeyPaged(ObjectType table, Object key, int page) {
        return driver.find(table, key, page);
    }

    /**
     * Saves all the records of a table.
     */
    public synchronized void saveAll(ObjectType table, SortableList records) {
        // Empty or null input returns early and also skips flushPending, so no write is reported.
        if (table == null || records == null || records.size() == 0) { return; }
            driver.saveAll(table, records);
        flushPending();

    }

    /**
     * Inserts a record into the db.
     * 
     * @return record id.
     */
    public synchronized int insertRecord(Record record) {
        int size = driver.insert(record);
        flushPending();
        return size;
    }

    /**
    * Builds a list of database records given a query string.
    * 
    * @param  query The query string to match records
    * @param  db_id - specifies the dbase to use when executing the query
    *  
    * @return a list of records matching the query string
    */
    public synchronized SortableList queryRaw(String query, byte db_id) {
        // A blank query returns null without reaching the driver, so callers must handle null as
        // well as an empty list.
        if (StringUtil.isBlank(query)) { return null; } 
        return driver.queryRaw(query, db_id);
    }
    
    
    ///////////////////////////////////////////////////////////////////////

    /**
     * Sets the listener.
     *
     * @param listener the persistence listener.
     */
    public void setListener(PersistenceListener listener) {
        this.listener = listener;
    }

    /**
     * Clear flags for this thread.
     */
    public void clearThreadFlag() {
        setThreadFlag(false);
    }

    /**
     * Set flags for this thread.
     *
     * @param flag will set thread flag to true, false otherwise
     */
    public void setThreadFlag(boolean flag) {
        // Setting the flag to false opens a scope for this thread. Writes made after that are held
        // until endThreadScope instead of being reported one by one.
        threadFlags.put(Thread.currentThread().getName(), new Boolean(flag));
    }

    /**
     * Finish this thread's transaction.
     */
    public void endThreadScope() {
        // The flag is removed before flushing, so flushPending sees no scope and reports the write
        // through onDataChanged. With a flag of FALSE, or no flag at all, nothing is reported.
        Boolean state = (Boolean)threadFlags.remove(Thread.currentThread().getName());
        if( state != null ) {
            if( state.booleanValue() ) {
                flushPending();
            }
        }
    }

    // SERVICE METHODS ////////////////////////////////////////////////////////
    
    @Override
    public void start() {
    	 // The driver is made ready for upgrade before any lookup, and the copy loop below runs
    	 // only after that call.
    	 driver.prepareUpgrade();
         setStatus(2);
         UserSetting setting = (UserSetting) findByKey(UserSetting.DESCRIPTOR, "XORA_DB_VERSION_OLD");

         LOG.debug("PersistenceService", "OLD DB VERSION Object is : " + setting );
         
         if(setting != null) {
        	 // The stored old version picks which table names to migrate. Each named table is then
        	 // read in full and re-inserted record by record.
        	 int oldVer = setting.getInt("VALUE");
        	 String[] tableNames = TabNames.getNames(oldVer);
        	 
        	 if(tableNames != null) {
        		 if(tableNames.length > 0) {
        			 for(int i=0; i < tableNames.length; i++) {
        				 String tabName = tableNames[i];
        				 LOG.debug("PersistenceService", "Upgrade Check : TableName : " + tabName);
        				 // A name missing from TABLES gives a null table, which is passed straight
        				 // to the driver.
        				 ObjectType table = (ObjectType)PersistenceDriver.TABLES.get(tabName);

                         // This calls queryPage(table, maxPerPage), so oldVer is passed as the
                         // per-page argument while page 0 still asks for all records.
                         SortableList oldRecords = queryPage(table, oldVer);
                         LOG.error("PersistenceService", "Upgrade Check : Data Size : " + oldRecords.size());
        				 
        				 for (int j=0; j<oldRecords.size(); j++) {
        				     // Every re-inserted record goes through insertRecord, so each insert
        				     // also triggers flushPending.
        				     insertRecord((Record) oldRecords.get(j));
        				 }
        			 }
        		 }
        	 }
         }
    }

    @Override
    public void stop() {
         // This finishes the upgrade work that start began with prepareUpgrade.
         driver.finishUpgrade();
        setStatus(0);
    }
    // OTHER METHODS //////////////////////////////////////////////////////////

    /**
     * Removes all records in the system.
     * 
     * @param clearTables Flag to clear the records and tables
     */
    public synchronized void clear(boolean batch, boolean clearTables) {
        LOG.info("PersistenceService", "Clearing persistence");
        driver.clearStore(clearTables);
        // The clear is reported to the listener only when batch is true.
        if(batch) { flushPending(); } 
    }

    /**
     * Return the number of records for the given table.
     * 
     * @param table The table descriptor.
     *
     * @return the number of rows in the table.
     */
    public synchronized int count(ObjectType table) {
        return driver.count(table, null, 24);
    }

    /**
     * Return the number of records for the given table that match the filter.
     * @param table The table descriptor.
     * @param filter The condition to filter records.
     *
     * @return the number of rows in the table.
     */
    public synchronized int count(ObjectType table, Condition filter) {
        return driver.count(table, filter, 24);
    }
    
    /**
     * Deletes the record with this key from the table.
     */
    public synchronized void deleteByKey(ObjectType table, Object key) {
        driver.deleteByKey(table, key);
        flushPending();
    }

    /**
     * Delete a record.
     * 
     * @param record The record to be deleted
     */
    public synchronized void delete(Record record) {
        driver.delete(record);
        flushPending();
    }
    
    /**
     * Delete all records.
     * 
     * @param table The table descriptor
     */
    public synchronized void deleteAll(ObjectType table) {
        driver.deleteAll(table);
        flushPending();
    }
    
    
    /**
     * Blank names are answered false without asking the driver.
     */
    public synchronized boolean hasTable(String tableName) {
        if (StringUtil.isBlank(tableName)) { return false; }
        return driver.hasTable(tableName);
    }
    

    /**
     * Get all entities in this table.
     */
    public synchronized SortableList queryAll(ObjectType table) {
        return driver.queryPaged(table, null, 0, 24);
    }

    /**
     * Get all entities in this table, passing the given value to the driver
     * as its per-page argument.
     */
    public synchronized SortableList queryPage(ObjectType table, int maxPerPage) {
        return driver.queryPaged(table, null, 0, maxPerPage);
    }

    /**
     * Get the given columns of the entities in this table that match the where clause.
     */
    public synchronized SortableList queryFiltered(ObjectType table, String columns, Condition where) {
        return driver.queryFiltered(table, columns, where, 24);
    }
}

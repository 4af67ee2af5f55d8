/*
 * Models one mileage trip as a persisted record whose fields live in named columns of the shared
 * tripTable type, read and written through the Record setters and getters. Two constructors can
 * hand out a fresh trip id through allocateTripId. That method treats the TripMetaData rows held
 * by the polling service as the set of taken ids, and it remembers the last id it handed out in
 * UserSettings. Miles driven, duration, reimbursement and report id are not stored; they are
 * worked out again on each call from the stored columns or from the metadata row. A static block
 * builds four growing column layouts, a rule that maps an int to one of them, and query conditions
 * on END_TIME and EVENT_SOURCE.
 */
package com.brasatix.biz.mileage;

import app.collect.EnumerableMap;
import app.di.ServiceManager;
import app.trip.TripMetaData;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

import java.security.SecureRandom;
import java.util.Date;

/**
 * Each constructor passes tripTable to the Record super constructor, and every column name used by
 * the setters and getters below appears in the newest layout built in the static block.
 */
public class MileageTrip extends Record 
{ 

  /**
   * EventSource
   */
  public static enum EventSource
  {
    /**
     * Manual entry maps to 0 and automatic detection to 1; these ints, not the enum itself, are
     * what the long constructor and setEventSource store in EVENT_SOURCE, and the auto-detect
     * value is the one both eventSource conditions compare against.
     */
    EVENT_SOURCE_MANUAL(0),
    EVENT_SOURCE_AUTO_DETECT(1);

    private int i_value = 0;

    EventSource(int p_value)
    {
      i_value = p_value;
    }

    public int getValue()
    {
      return i_value;
    }    
  }
  
  /**
   * Shared record type for all trips, assigned once in the static block after its column layouts
   * are registered; every constructor hands it to Record.
   */
  public final static ObjectType tripTable;
  /**
   * Column layouts keyed by the strings "0" to "3"; each later layout repeats the one before and
   * appends columns, from 19 in layout 0 up to 23 in layout 3.
   */
  private static final EnumerableMap columnsByTableKey = new EnumerableMap();
  /**
   * Query condition on END_TIME, built in the static block with condition code 3 and the value 0.
   */
  public static final Condition endTimeIndex;
  /**
   * This and the next condition compare EVENT_SOURCE with the auto-detect value, under condition
   * codes 1 and 2 respectively.
   */
  public static final Condition eventSourceIndexOne;
  public static final Condition eventSourceIndexTwo;

  /**
   * @param p_clientId
   *          client id.
   */
  public MileageTrip(int p_clientId)
  {
    // Stores p_clientId directly as CLIENT_ID with no id allocation and no TripMetaData row, so
    // getReportId finds a report only if metadata for that id already exists.
    super(tripTable);
    setInt("CLIENT_ID",p_clientId);
    setInt("CATEGORY_ID",-1);
    // Both odometers default to -1, so if END_TIME is later set without odometers, getMilesDriven
    // yields -1 - (-1) = 0.
    setDouble("END_ODOMETER",-1.0);
    setDouble("START_ODOMETER",-1);
    setObject("CATEGORY_NAME",null);
    setDouble("CATEGORY_VALUE",-1);
    setInt("PURPOSE_ID",-1);
    setObject("PURPOSE_NAME",null);
    // Notes and vehicle get a fixed marker string instead of null; START_TIME and END_TIME stay
    // unset, so getDurationMillis returns 0 and getMilesDriven returns -1 until an end time is
    // set.
    setObject("TRIP_NOTES","TEXT_NULL_TEXT_NULL");
    setObject("VEHICLE_ID","TEXT_NULL_TEXT_NULL");
    setDouble("COMMUTER_DISTANCE",-1);
    setDouble("EXTRA_EXPENSES",-1);
  }

  /**
   * Creates a MileageTrip object.
   * 
   * @param p_clientId
   *          report id stored with a newly allocated trip id.
   * @param p_clientTripId 
   *          client trip id, or -1 to allocate a new one.
   * @param p_tripTime
   *          start time of trip.
   * @param p_startingOdometer
   *          starting odometer.
   * @param p_tripNotes 
   *          trip notes.
   */
  public MileageTrip(int p_clientId, int p_clientTripId, Date p_tripTime, double p_startingOdometer,
                     String p_tripNotes)
  {
    super(tripTable);
    
    // A caller-supplied id is used as is; only the exact value -1 triggers allocation and metadata
    // creation.
    int i_tripId = p_clientTripId;

    if (p_clientTripId == -1)
    {
      // Allocation starts from the last id remembered in UserSettings, or 0 when none is stored,
      // and 0 makes allocateTripId draw a random id.
      i_tripId = allocateTripId(UserSettings.getInt("last.created.trip.id",0));
      
      TripMetaData meta = new TripMetaData(i_tripId);
      
      // The metadata row links the new trip id to p_clientId as its server id, which getReportId
      // later reads back.
      meta.setServerId(p_clientId);
      
      // The polling service is the same store allocateTripId queries, so from this insert on the
      // new id counts as taken.
      ServiceManager.getInstance().getPollingService().insertRecord(meta);
    }
        
     // With an existing id no metadata is written here, so the report link depends on whatever
     // metadata already holds that id.
     setInt("CLIENT_ID", i_tripId);
     setObject("START_TIME", p_tripTime);
     setDouble("START_ODOMETER", p_startingOdometer);
     setObject("TRIP_NOTES",p_tripNotes);
   }

  /**
   * Creates new MileageTrip object.
   * 
   * @param p_tripTime
   *          start time of trip.
   * @param p_startOdometer
   *          starting odometer.
   * @param p_categoryId 
   *          category id.
   * @param p_categoryName 
   *          category name.
   * @param p_categoryValue 
   *          category value.     
   * @param p_purposeId 
   *          purposeId id.
   * @param p_purposeName 
   *          purpose name.        
   * @param p_jobId 
   *          job id.
   * @param p_jobName 
   *          job name.
   * @param p_tripNotes 
   *          trip notes.
   * @param p_vehicleId 
   *          vehicle id.
   * @param p_eventSource 
   *          event source.
   */
  public MileageTrip(Date p_tripTime, double p_startOdometer, int p_categoryId, 
                     String p_categoryName, double p_categoryValue, int p_purposeId, 
                     String p_purposeName,  int p_jobId, String p_jobName, String p_tripNotes,
                     String p_vehicleId, int p_eventSource)
  {
    super(tripTable);
    
    // Always allocates a fresh id; this constructor has no parameter for reusing an existing trip
    // id.
    int tripId = allocateTripId(UserSettings.getInt("last.created.trip.id",0));
        
     setInt("CLIENT_ID", tripId);
     setObject("START_TIME", p_tripTime);
     setDouble("START_ODOMETER", p_startOdometer);
     setInt("CATEGORY_ID", p_categoryId);
     setObject("CATEGORY_NAME", p_categoryName);
     setDouble("CATEGORY_VALUE", p_categoryValue);
     setInt("PURPOSE_ID", p_purposeId);
     setObject("PURPOSE_NAME", p_purposeName);
     setInt("JOB_ID", p_jobId);
     setObject("JOB_NAME", p_jobName);
     setObject("TRIP_NOTES",p_tripNotes);
     setObject("VEHICLE_ID",p_vehicleId);
     // The event source is stored as a raw int, normally an EventSource value such as 0 for manual
     // or 1 for auto-detect.
     setInt("EVENT_SOURCE",p_eventSource);
     
     // Save the metadata for the new trip id
     TripMetaData meta = new TripMetaData(tripId);
          
     // Unlike the client-trip-id constructor, no server id is set on this metadata before it is
     // inserted.
     ServiceManager.getInstance().getPollingService().insertRecord(meta);
   }
  
  
  /**
   * Returns an id with no TripMetaData row. A positive nextTripId is incremented, while zero or
   * less draws a random offset from the session's trip id base. A taken id leads to a recursive
   * retry from that id, and the first free id is saved as last.created.trip.id. Example: a
   * remembered 41 gives 42; if 42 exists, the retry gives 43, which is saved and returned.
   */
  private int allocateTripId(int nextTripId)
  {
    int allocatedTripId = nextTripId;
    
    if (allocatedTripId <= 0)
    {
      SecureRandom secureRandom = new SecureRandom();
      
      // 30 bits of randomness needed - the most significant 2 bits are zero
      allocatedTripId = ApplicationController.getInstance().getSession().getTripIdBase() +
                        secureRandom.nextInt(1073741823);
    }
    else
    {
      // Sequential case: the id right after the remembered one.
      allocatedTripId ++;
    }

    // A missing metadata row is the only test of freedom; an id becomes visible to this check only
    // after the caller inserts its TripMetaData row.
    if (ServiceManager.getInstance().getPollingService().
        findByKey(TripMetaData.schema, new Integer(allocatedTripId)) == null)
    {
      // Remembering the chosen id makes the next allocation continue from it instead of drawing
      // randomly again.
      UserSettings.setLong("last.created.trip.id",allocatedTripId);
    }
    else
    {
      // A positive taken id is incremented by the retry, while one that is zero or less makes the
      // retry draw randomly again; each collision adds one stack frame.
      allocatedTripId = allocateTripId(allocatedTripId); 
    }
    
    return allocatedTripId;
  }


  /** 
   * 
   * @param p_purposeName 
   *          purpose name.  
   */  
  public void setPurposeName( String p_purposeName )
  {
    setObject("PURPOSE_NAME", p_purposeName);
  }
  
  /**
   * 
   * @param p_startOdometer
   *          starting odometer.
   */
  public void setStartOdometer(double p_startOdometer)
  {
  
    setDouble("START_ODOMETER", p_startOdometer);
  }
  
  /**
   * 
   * @param p_startTripMediaTime 
   *          start trip media time.
   */
  public void setStartTripMediaTime(Date p_startTripMediaTime)
  {
    // The Date goes into the START_TRIP_MEDIA_ID column, which getStartTripMediaTime reads back.
    setObject("START_TRIP_MEDIA_ID", p_startTripMediaTime );
  }

  /**
   * Sets the job id.
   * 
   * @param jobId
   *          job id.
   */
  public void setJobId(int jobId)
  {
    setInt("JOB_ID", jobId);
  }

  /** 
   * 
   * @param p_jobName
   *          job name.  
   */
  public void setJobName( String p_jobName )
  {
    setObject("JOB_NAME", p_jobName);
  }
  
  /** 
   * 
   * @param p_tripNotes
   *          trip notes.  
   */
  public void setTripNotes( String p_tripNotes )
  {

    setObject("TRIP_NOTES", p_tripNotes);
  }
  
  /** 
   * 
   * @param p_eventSource 
   *          event source.
   */
  public void setEventSource(int p_eventSource)
  {
    
   setInt("EVENT_SOURCE",p_eventSource);
  }
  
  /** 
   * 
   * @param p_vehicleId 
   *          vehicle id.
   */
  public void setVehicleId(String p_vehicleId)
  {
    
    setObject("VEHICLE_ID",p_vehicleId);
  }
  
  
  /**
   * Sets the row id.
   * 
   * @param p_rowId
   *          identifier.
   */
  public void setRowId(int p_rowId)
  {
    
    // Removes the stored trip row keyed by p_rowId through the polling service; no column of this
    // object is changed.
    ServiceManager.getInstance().getPollingService().deleteByKey(tripTable, new Integer(p_rowId));
  }
  
  /**
   * @return category id.
   */
  public int getCategoryId()
  {
  
    // -1 is returned when the column holds no value, the same sentinel the first constructor
    // stores.
    return getIntOr("CATEGORY_ID", -1);
  }
  
  /**
   * @return category name.
   */
  public String getCategoryName()
  {
    
    return this.getStringOr("CATEGORY_NAME", "");   
  }
  
  /**
   * @return category value.
   */
  public double getCategoryValue()
  {
    // Read with plain getDouble and no fallback; this is the multiplier applied to distance in
    // getReimbursement.
    return getDouble("CATEGORY_VALUE");
  }
  
  /**
   * @return client id.
   */
  public int getClientId()
  {
  
    // CLIENT_ID holds the trip id, and getReportId uses it as the TripMetaData key; -1 when unset.
    return getIntOr("CLIENT_ID", -1);
  }
  
  /**
   * @return commuter distance.
   */
  public double getCommuterDistance()
  {
  
    return getDouble("COMMUTER_DISTANCE");
  }
  
  /**
   * @return The duration to traverse this trip in milliseconds. A trip must be 
   * terminated to return a non zero value. 
   */
  public long getDurationMillis()
  {
  
    // Zero unless both END_TIME and START_TIME are set; otherwise the end minus the start in
    // milliseconds, so a 10:00:00 start and a 10:30:00 end give 1,800,000, and an end before the
    // start gives a negative value.
    long durationMillis = 0;
    
    if ((getDate("END_TIME") != null) && 
        (getDate("START_TIME") != null))
      durationMillis = getDate("END_TIME").getTime() - getDate("START_TIME").getTime();
    
    return durationMillis;
  }
  
  /**
   * @return edit source
   */
  public int getEditSource()
  {
  
    // Defaults to 0 when absent, unlike event source, which defaults to -1.
    return getIntOr("EDIT_SOURCE", 0);
  }
  
  /**
   * @return  end time
   */
  public Date getEndTime()
  {
  
    return getDate("END_TIME");
  }
  
  /**
   * @return end odometer.
   */
  public double getEndOdometer()
  {
  
    return getDouble("END_ODOMETER");
  }
  
  /**
   * @return end trip media time.
   */
  public Date getEndTripMediaTime()
  {
  
    return getDate("END_TRIP_MEDIA_ID");
  }
  
  /**
   * @return extra expenses.
   */
  public double getExtraExpenses()
  {
  
    // Absent expenses count as 0, matching how getReimbursement reads the same column.
    return getDoubleOr("EXTRA_EXPENSES", 0);  
  }
  
  /**
   * @return gps mileage
   */
  public double getGpsMiles()
  {
  
    // -1 is returned when the column holds no value.
    return getDoubleOr("GPS_MILES", -1);  
  }
  
  /**
   * @return miles driven.
   */
  public double getMilesDriven()
  {
  
    // An open trip, one with no END_TIME, reports -1 whatever its odometer readings are;
    // getReimbursement relies on this sentinel.
    if(getDate("END_TIME") == null)
    {
      return -1.0;
    }
    
    // Example: a start of 1000.0 and an end of 1042.5 give 42.5.
    return getDouble("END_ODOMETER") - getDouble("START_ODOMETER");
  }
  
  /**
   * @return purpose id.
   */
  public int getPurposeId() 
  {
  
    return getIntOr("PURPOSE_ID", -1);
  }
  
  /**
   * @return purpose name.
   */
  public String getPurposeName()
  {
    return getStringOr("PURPOSE_NAME", "");
  }
  
  /**
   * @return report id.
   */
  public int getReportId()
  {
    // Looks up the TripMetaData row keyed by this trip's CLIENT_ID; its server id is the
    // p_clientId given to the client-trip-id constructor when that constructor allocated the id.
    TripMetaData meta = (TripMetaData)ServiceManager.getInstance().getPollingService().
                                          findByKey(TripMetaData.schema, new Integer(this.getClientId()));
    if (meta != null)
    {
      return meta.getServerId();
    }
    
    // No metadata row for this trip id gives -1.
    return -1;
  }
  
  /**
   * @return start time.
   */
  public Date getStartTime()
  {
    return getDate("START_TIME");
  }
  
  /**
   * @return start odometer.
   */
  public double getStartOdometer()
  {
    return getDouble("START_ODOMETER");
  }

  /**
   * @return start trip media id.
   */
  public Date getStartTripMediaTime()
  {
    return getDate("START_TRIP_MEDIA_ID");
  }
  
  /**
   * @return extra expenses plus the reimbursed distance times the category value.
   */
  public double getReimbursement()
  {
    double reimbursement = 0;
    
    // getMilesDriven returns -1 until END_TIME is set, so an open trip earns only its extra
    // expenses.
    if(getMilesDriven() == -1)
    {
      //Trip has not ended yet.
      reimbursement = getDoubleOr("EXTRA_EXPENSES", 0);
    }
    else
    { 
      // Only a positive commuter distance is subtracted, so both the -1 default from the first
      // constructor and an absent column fall through to the full-distance branch.
      if (getDoubleOr("COMMUTER_DISTANCE", 0) > 0)
      {
        // Example: expenses 5, 42.5 miles, commuter 10 and value 0.5 give 5 + 32.5 * 0.5 = 21.25;
        // a trip shorter than the commuter distance gives less than its expenses.
        reimbursement = (getDoubleOr("EXTRA_EXPENSES", 0) + (getMilesDriven() - getDoubleOr("COMMUTER_DISTANCE", 0)) * getDouble("CATEGORY_VALUE"));
      }
      else
      {
        // Example: expenses 5, 42.5 miles and value 0.5 give 5 + 42.5 * 0.5 = 26.25.
        reimbursement = (getDoubleOr("EXTRA_EXPENSES", 0) + (getMilesDriven() * (getDouble("CATEGORY_VALUE"))));
      }
    }
    
    return reimbursement;
  }

  /**
   * @return job id.
   */
  public int getJobId()
  {
    return getIntOr("JOB_ID", -1);
  }

  /**
   * @return job name.
   */
  public String getJobName()
  {
    return getStringOr("JOB_NAME", "");
  }

  /**
   * @return trip notes.
   */
  public String getTripNotes()
  {
    return getStringOr("TRIP_NOTES", "");
  }
  
  /**
   * @return event source.
   */
  public int getEventSource()
  {
    // -1 when unset, which differs from both EventSource values; the first constructor never sets
    // this column.
    return getIntOr("EVENT_SOURCE", -1);
  }
  
  /**
   * @return vehicle id.
   */
  public String getVehicleId()
  {
    // An empty string comes back when the column holds no value.
    return getStringOr("VEHICLE_ID", "");
  }
  
  /**
   * @param p_categoryId
   *          category id.
   */
  public void setCategoryId(int p_categoryId)
  {
  
    setInt("CATEGORY_ID", p_categoryId);
  }
  
  /**
   * @param p_categoryName
   *          category name (vehicle reimbursement type)
   */
  public void setCategoryName(String p_categoryName)
  {
  
    setObject("CATEGORY_NAME", p_categoryName);
  }
  
  /**
   * @param p_categoryValue
   *          (reimbursement value)
   */
  public void setCategoryValue(double p_categoryValue)
  {
  
    setDouble("CATEGORY_VALUE", p_categoryValue);
  }
  
  /**
   * @param p_commuterDistance
   *          commuter distance.
   */
  public void setCommuterDistance(double p_commuterDistance)
  {
  
    setDouble("COMMUTER_DISTANCE", p_commuterDistance);
  }
  
  /**
   * @param p_editSource 
   *          edit source.
   */
  public void setEditSource(int p_editSource)
  {
  
    setInt("EDIT_SOURCE", p_editSource);
  }
  
  /**
   * @param p_endOdometer 
   *          end odometer.
   */
  public void setEndOdometer(double p_endOdometer)
  {
  
    // getMilesDriven subtracts START_ODOMETER from this value once END_TIME is set.
    setDouble("END_ODOMETER", p_endOdometer);
  }
  
  /**
   * @param p_endTime 
   *          end time.
   */
  public void setEndTime(Date p_endTime)
  {
  
    // Setting an end time closes the trip for getMilesDriven, getDurationMillis and
    // getReimbursement.
    setObject("END_TIME", p_endTime);
  }

  /**
   * @param p_endTripMediaTime 
   *          end trip media time.
   */
  public void setEndTripMediaTime(Date p_endTripMediaTime)
  {
  
    setObject("END_TRIP_MEDIA_ID", p_endTripMediaTime);
  }
  
  /**
   * @param p_extraExpenses
   *          extra expenses.
   */
  public void setExtraExpenses(double p_extraExpenses)
  {
  
    setDouble("EXTRA_EXPENSES", p_extraExpenses);
  }
  
  /**
   * @param p_gpsMiles
   *          gps miles.
   */
  public void setGpsMiles(double p_gpsMiles)
  {
  
    setDouble("GPS_MILES", p_gpsMiles);
  }
  
  /**
   * @param p_purposeId 
   *          purpose id.
   */
  public void setPurposeId(int p_purposeId)
  {
  
    setInt("PURPOSE_ID", p_purposeId);
  }
  
  /**
   * Bare record bound to tripTable, with no columns set and no id allocated.
   */
  public MileageTrip()
  {
    super(tripTable);
  }  
  
  /**
   * Registers the four column layouts under keys "3" down to "0", then creates tripTable over them
   * and builds the query conditions; tripTable is assigned here, so it exists before any
   * constructor passes it to Record.
   */
  static
  {
    // Layout 3, the widest, holds all 23 columns and is the only one with EVENT_SOURCE; in every
    // layout CLIENT_ID is the only column given a third argument, 1.
    columnsByTableKey.put(Integer.toString(3), new Column[] { new Column("CLIENT_ID", (byte)2, 1),
                                                                          new Column("START_TIME", (byte)5),
                                                                          new Column("START_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("CATEGORY_ID",
                                                                                     (byte)2),
                                                                          new Column("CATEGORY_NAME",
                                                                                     (byte)7),
                                                                          new Column("CATEGORY_VALUE",
                                                                                     (byte)3),
                                                                          new Column("PURPOSE_ID",
                                                                                     (byte)2),
                                                                          new Column("PURPOSE_NAME",
                                                                                     (byte)7),
                                                                          new Column("TRIP_NOTES",
                                                                                     (byte)7),
                                                                          new Column("END_TIME",
                                                                                     (byte)5),
                                                                          new Column("END_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("EXTRA_EXPENSES",
                                                                                     (byte)3),
                                                                          new Column("JOB_ID",
                                                                                     (byte)2),
                                                                          new Column("JOB_NAME",
                                                                                     (byte)7),
                                                                          new Column("SHIFT_ID",
                                                                                     (byte)2),
                                                                          new Column("REPORT_ID",
                                                                                     (byte)2),
                                                                          new Column("START_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("END_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("GPS_MILES",
                                                                                     (byte)3),
                                                                          new Column("COMMUTER_DISTANCE",
                                                                                     (byte)3),
                                                                          new Column("VEHICLE_ID",
                                                                                     (byte)7),                                                                                                                                                    
                                                                          new Column("EDIT_SOURCE",
                                                                                     (byte)2),
                                                                          new Column("EVENT_SOURCE",
                                                                                      (byte)2)});
  
    // Layout 2 is layout 3 without EVENT_SOURCE, 22 columns ending at EDIT_SOURCE.
    columnsByTableKey.put(Integer.toString(2), new Column[] { new Column("CLIENT_ID", (byte)2, 1),
                                                                          new Column("START_TIME", (byte)5),
                                                                          new Column("START_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("CATEGORY_ID",
                                                                                     (byte)2),
                                                                          new Column("CATEGORY_NAME",
                                                                                     (byte)7),
                                                                          new Column("CATEGORY_VALUE",
                                                                                     (byte)3),
                                                                          new Column("PURPOSE_ID",
                                                                                     (byte)2),
                                                                          new Column("PURPOSE_NAME",
                                                                                     (byte)7),
                                                                          new Column("TRIP_NOTES",
                                                                                     (byte)7),
                                                                          new Column("END_TIME",
                                                                                     (byte)5),
                                                                          new Column("END_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("EXTRA_EXPENSES",
                                                                                     (byte)3),
                                                                          new Column("JOB_ID",
                                                                                     (byte)2),
                                                                          new Column("JOB_NAME",
                                                                                     (byte)7),
                                                                          new Column("SHIFT_ID",
                                                                                     (byte)2),
                                                                          new Column("REPORT_ID",
                                                                                     (byte)2),
                                                                          new Column("START_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("END_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("GPS_MILES",
                                                                                     (byte)3),
                                                                          new Column("COMMUTER_DISTANCE",
                                                                                     (byte)3),
                                                                          new Column("VEHICLE_ID",
                                                                                     (byte)7),                                                                                                                                                    
                                                                          new Column("EDIT_SOURCE",
                                                                                     (byte)2)});
  
    // Layout 1 has 21 columns ending at VEHICLE_ID, without EDIT_SOURCE or EVENT_SOURCE.
    columnsByTableKey.put(Integer.toString(1), new Column[] { new Column("CLIENT_ID", (byte)2, 1),
                                                                          new Column("START_TIME", (byte)5),
                                                                          new Column("START_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("CATEGORY_ID",
                                                                                     (byte)2),
                                                                          new Column("CATEGORY_NAME",
                                                                                     (byte)7),
                                                                          new Column("CATEGORY_VALUE",
                                                                                     (byte)3),
                                                                          new Column("PURPOSE_ID",
                                                                                     (byte)2),
                                                                          new Column("PURPOSE_NAME",
                                                                                     (byte)7),    
                                                                          new Column("TRIP_NOTES",
                                                                                     (byte)7),
                                                                          new Column("END_TIME",
                                                                                     (byte)5),
                                                                          new Column("END_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("EXTRA_EXPENSES",
                                                                                     (byte)3),
                                                                          new Column("JOB_ID",
                                                                                     (byte)2),
                                                                          new Column("JOB_NAME",
                                                                                     (byte)7),
                                                                          new Column("SHIFT_ID",
                                                                                     (byte)2),
                                                                          new Column("REPORT_ID",
                                                                                     (byte)2),
                                                                          new Column("START_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("END_TRIP_MEDIA_ID",
                                                                                     (byte)5),
                                                                          new Column("GPS_MILES",
                                                                                     (byte)3),
                                                                          new Column("COMMUTER_DISTANCE",
                                                                                     (byte)3),
                                                                         new Column("VEHICLE_ID",
                                                                                    (byte)7)});

      // Layout 0 has 19 columns ending at GPS_MILES, without COMMUTER_DISTANCE, VEHICLE_ID,
      // EDIT_SOURCE and EVENT_SOURCE.
      columnsByTableKey.put(Integer.toString(0), new Column[] { new Column("CLIENT_ID", (byte)2, 1),
                                                                          new Column("START_TIME", (byte)5),
                                                                          new Column("START_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("CATEGORY_ID",
                                                                                     (byte)2),
                                                                          new Column("CATEGORY_NAME",
                                                                                     (byte)7),
                                                                          new Column("CATEGORY_VALUE",
                                                                                     (byte)3),
                                                                          new Column("PURPOSE_ID",
                                                                                     (byte)2),
                                                                          new Column("PURPOSE_NAME",
                                                                                     (byte)7),    
                                                                          new Column("TRIP_NOTES",
                                                                                     (byte)7),
                                                                          new Column("END_TIME",
                                                                                     (byte)5),
                                                                          new Column("END_ODOMETER",
                                                                                     (byte)3),
                                                                          new Column("EXTRA_EXPENSES",
                                                                                     (byte)3),
                                                                          new Column("JOB_ID",
                                                                                     (byte)2),
                                                                          new Column("JOB_NAME",
                                                                                     (byte)7),
                                                                          new Column("SHIFT_ID",
                                                                                     (byte)2),
                                                                          new Column("REPORT_ID",
                                                                                      (byte)2),
                                                                          new Column("START_TRIP_MEDIA_ID",
                                                                                      (byte)5),
                                                                          new Column("END_TRIP_MEDIA_ID",
                                                                                      (byte)5),                                                                                                                                                                   
                                                                          new Column("GPS_MILES",
                                                                                     (byte)3)});
  
    
// Create a table for Trips.
    tripTable = new ObjectType("Trip", columnsByTableKey, MileageTrip.class) 
                    {
      // Maps an int to a layout number matching the map keys: up to 14 gives 0, 15 to 22 gives 1,
      // exactly 23 gives 2, and 24 or more gives 3, so 20 picks layout 1 and 30 picks layout 3.
      @Override
      public int getColumnKey(int paramAnonymousInt)
      {
        if (paramAnonymousInt<=14)
        {
          // Zero and negative values also land here, on the oldest layout.
          return 0;
        }
        else  if (paramAnonymousInt>14 && paramAnonymousInt<=22)
        {
          return 1;
        }
        else  if (paramAnonymousInt>22 && paramAnonymousInt<=23)
        {
          // Only the value 23 reaches this branch, since the lower bound already rules out 22 and
          // below.
          return 2;
        }
        else
        {
          // Everything above 23, however large, uses the newest layout, the only one with
          // EVENT_SOURCE.
          return 3;
        }
      }  
    };
    
  endTimeIndex = new Condition("END_TIME", 3, new Integer(0));
  
  
  // Both conditions wrap the auto-detect value 1 and differ only in their condition code, 1 here
  // and 2 in the next line.
  eventSourceIndexOne = new Condition("EVENT_SOURCE",1,Integer.valueOf(EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()));
  eventSourceIndexTwo = new Condition("EVENT_SOURCE",2,Integer.valueOf(EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()));
 
 
  }
      
}

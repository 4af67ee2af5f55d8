package app.job;

import app.collect.EnumerableMap;
import java.util.Date;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

/**
 * Persistent record describing a single action of a job.
 */
public class JobAction extends Record {

    private static final EnumerableMap definitions = new EnumerableMap();
    public static final ObjectType JOB_ACTION_TYPE;

    static {
        // Column sets are keyed by the decimal string of a schema version; each newer version
        // repeats every earlier column and appends new ones, so version 2 is version 1 plus
        // CUSTOMER_EMAIL_ID and version 1 is version 0 plus EMAIL_IDS.
        definitions.put(Integer.toString(2), new Column[]{new Column("ID", (byte) 2, 1), new Column("JOB_ID", (byte) 2), new Column("SEQUENCE_NUMBER", (byte) 2), new Column("NAME", (byte) 7), 
            new Column("REQUIRED", (byte) 6), new Column("REPEATABLE", (byte) 6), new Column("COMPLETED", (byte) 6), new Column("ACTION_STRING", (byte) 7), 
            new Column("FORM_ID", (byte) 2), new Column("EXECUTION_DATE", (byte) 5), new Column("TIMER_OPTIONS_ID", (byte) 2), new Column("EMAIL_IDS", (byte) 7),
            new Column("CUSTOMER_EMAIL_ID", (byte) 7)});
        definitions.put(Integer.toString(1), new Column[]{new Column("ID", (byte) 2, 1), new Column("JOB_ID", (byte) 2), new Column("SEQUENCE_NUMBER", (byte) 2), new Column("NAME", (byte) 7), 
            new Column("REQUIRED", (byte) 6), new Column("REPEATABLE", (byte) 6), new Column("COMPLETED", (byte) 6), new Column("ACTION_STRING", (byte) 7), 
            new Column("FORM_ID", (byte) 2), new Column("EXECUTION_DATE", (byte) 5), new Column("TIMER_OPTIONS_ID", (byte) 2), new Column("EMAIL_IDS", (byte) 7)});
        definitions.put(Integer.toString(0), new Column[]{new Column("ID", (byte) 2, 1), new Column("JOB_ID", (byte) 2), new Column("SEQUENCE_NUMBER", (byte) 2), new Column("NAME", (byte) 7),
            new Column("REQUIRED", (byte) 6), new Column("REPEATABLE", (byte) 6), new Column("COMPLETED", (byte) 6), new Column("ACTION_STRING", (byte) 7), 
            new Column("FORM_ID", (byte) 2), new Column("EXECUTION_DATE", (byte) 5), new Column("TIMER_OPTIONS_ID", (byte) 2)});
        // The anonymous ObjectType subclass exists only to override getColumnKey, mapping a
        // position value to one of the three keys registered above.
        JOB_ACTION_TYPE = new ObjectType("JobAction", definitions, JobAction.class) {
            
            // Chooses which of the definitions above applies
            @Override
            public int getColumnKey(int position) {
                byte key;
                // Ranges are inclusive at the top: 13 or below gives key 0, 14 through 21 gives
                // key 1, and 22 or above gives key 2. A new column set needs a new range here, or
                // it is never chosen.
                if(position <= 13) {
                    key = 0;
                } else if(position > 13 && position <= 21) {
                    key = 1;
                } else {
                    key = 2;
                }
                return key;
            }
        };
    }

    public JobAction() {
        super(JOB_ACTION_TYPE);
    }

    /**
     * Returns the job action name. 
     * 
     * @return job action name.
     */
    public String getName() {
        // NAME, ACTION_STRING and EMAIL_IDS exist in every column set, but CUSTOMER_EMAIL_ID only
        // in set 2, so its getter and setter depend on which set the record was built with.
        return getString("NAME");
    }

    /**
     * Returns the jobAction id.
     * 
     * @return job action id.
     */
    public int getId() {
        return getInt("ID");
    }

    /**
     * Returns the job id.
     * 
     * @return job id.
     */
    public int getJobId() {
        return getInt("JOB_ID");
    }

    /**
     * Returns the action sequence number.
     * 
     * @return sequence number
     */
    public int getSequenceNumber() {
        return getInt("SEQUENCE_NUMBER");
    }

    /**
     * Returns the action string.
     * 
     * @return action string
     */
    public String getActionString() {
        return getString("ACTION_STRING");
    }

    /**
     * Returns the list of email ids configured for this job action.
     * 
     * @return list of email ids
     */
    public String getEmailIds() {
        return getString("EMAIL_IDS");
    }

    /**
     * Returns the customer email id.
     * 
     * @return customer email id
     */
    public String getCustomerEmailId() {
        return getString("CUSTOMER_EMAIL_ID");
    }

    /**
     * Returns the execution date.
     * 
     * @return date
     */
    public Date getExecutionDate() {
        return getDate("EXECUTION_DATE");
    }

    /**
     * Query method that tests if the job action has been completed.
     * 
     * @return true if completed, false otherwise
     */
    public boolean isCompleted() {
        return getBoolean("COMPLETED");
    }        
    
    /**
     * Query method that tests if the job action is timer option two.
     * 
     * @return true if timer option two, false otherwise
     */
    public boolean isTimerOptionTwo() {
        // TIMER_OPTIONS_ID is compared to fixed values 1, 2 and 3; any other value makes all three
        // isTimerOption methods return false.
        return getInt("TIMER_OPTIONS_ID") == 2;
    }    

    /**
     * Returns the job action form id.
     * 
     * @return form id
     */
    public int getFormId() {
        return getInt("FORM_ID");
    }

    /**
     * Query method that tests if the job action is repeatable. 
     * 
     * @return true if repeatable, false otherwise
     */
    public boolean isRepeatable() {
        return getBoolean("REPEATABLE");
    }

    /**
     * Query method that tests if the job action is required.
     * 
     * @return true if required, false otherwise
     */
    public boolean isRequired() {
        return getBoolean("REQUIRED");
    }

    /**
     * Query method that tests if the job action is timer option one.
     * 
     * @return true if timer option one, false otherwise
     */
    public boolean isTimerOptionOne() {
        return getInt("TIMER_OPTIONS_ID") == 1;
    }

    /**
     * Query method that tests if the job action is timer option three.
     * 
     * @return true if timer option three, false otherwise
     */
    public boolean isTimerOptionThree() {
        return getInt("TIMER_OPTIONS_ID") == 3;
    }

    /**
     * Sets the list of email ids of the job action.
     * 
     * @param value
     */
    public void setEmailIds(String value) {
        setObject("EMAIL_IDS", value);
    }

    /**
     * Sets the customer email id.
     * 
     * @param value
     */
    public void setCustomerEmailId(String value) {
        setObject("CUSTOMER_EMAIL_ID", value);
    }

    /**
     * Two job actions are equal when their ID and JOB_ID match.
     */
    @Override
    public boolean equals(Object secondObj) {
        // Equality uses only ID and JOB_ID, so two instances with different column values still
        // compare equal. hashCode is not overridden here, so equal objects may hash differently in
        // hash-based collections.
        if (secondObj == null) {
            return false;
        }
        if (secondObj == this) {
            return true;
        }
        if (!(secondObj instanceof JobAction)) {
            return false;
        }
        Record other = (JobAction) secondObj;
        return other.getInt("ID") == this.getInt("ID")
                && other.getInt("JOB_ID") == this.getInt("JOB_ID");
    }
}

package app.fleet;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.StringUtil;

import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

/**
 * Persisted vehicle record with a number, a description and a paired flag. The flag is stored in
 * the STATUS column.
 */
public class Vehicle extends Record {

    private static final EnumerableMap columnMap = new EnumerableMap();
    public static final ObjectType DESCRIPTOR;

    static {
        // Column set registered under key "0"; the descriptor built from it is shared by every
        // Vehicle instance.
        columnMap.put(Integer.toString(0), new Column[]{
                new Column("NUMBER", (byte) 7, 1), new Column("DESCRIPTION", (byte) 7),
                new Column("STATUS", (byte) 6)
        });
        DESCRIPTOR = new ObjectType("Vehicle", columnMap, Vehicle.class);
    }

    public Vehicle() {
        super(DESCRIPTOR);
    }

    public Vehicle(String number, String description, boolean isPaired) {
        super(DESCRIPTOR);
        setObject("NUMBER", number);
        setObject("DESCRIPTION", description);
        setBoolean("STATUS", isPaired);
    }

    /**
     * A vehicle of the VUID-based list (MDM2045): its id is kept as the number, its name as the
     * description, and it counts as paired while a worker (MWN) is paired with it. Inactive
     * vehicles (VS not 0) are listed as well.
     */
    public Vehicle(int vehicleId, String name, boolean active, String pairedWorker) {
        super(DESCRIPTOR);
        setObject("NUMBER", Integer.toString(vehicleId));
        setObject("DESCRIPTION", name);
        setPairedWorker(pairedWorker);
    }

    /** The paired vehicle, or null when none is. */
    public static Vehicle findPairedVehicle() {
        SortableList paired = ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR,
                new Condition("STATUS", 1, Boolean.TRUE));
        return paired.isEmpty() ? null : (Vehicle) paired.get(0);
    }

    /** The VUID of a vehicle of the VUID-based list (0 for a plate number). */
    public int getVehicleId() {
        return Record.toInt(getObject("NUMBER"));
    }

    /** Pairs the worker with this vehicle; null or blank unpairs it. */
    public void setPairedWorker(String workerName) {
        setBoolean("STATUS", !StringUtil.isBlank(workerName));
    }

    public String getNumber() {
        return getString("NUMBER");
    }

    public boolean isPaired() {
        return getBoolean("STATUS");
    }

}

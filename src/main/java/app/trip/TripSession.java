/*
 * Holds static helpers that keep mileage-trip state in UserSettings keys: the started flag,
 * unsaved GPS miles and saved trip-screen data. endTrip tears a trip down. It deletes one stitched
 * GPS record, resets the polled trip miles, removes the trip's metadata row and clears the job id
 * and started flag.
 */
package app.trip;

import app.util.StringUtil;
import app.util.UserSettings;

import app.collect.SortableList;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import com.brasatix.biz.mileage.MileageTrip;
import persistence.Condition;

public class TripSession
{
    /**
     * The stored image file is deleted before its path setting is removed, and only when that path
     * is not blank.
     */
    private static void clearSavedTripData()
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

    public static void clearUnsavedGpsMiles()
    {
        UserSettings.removeSetting("mileage.trip.unsaved.gps.miles");
    }

    public static void clearTripStarted()
    {
        UserSettings.removeSetting("mileage.trip.started");
    }

    /**
     * The given value is returned when no unsaved miles are stored.
     */
    public static String getUnsavedGpsMiles(String val)
    {
        return UserSettings.getStringOrDefault("mileage.trip.unsaved.gps.miles", val);
    }

    public static boolean isTripStarted()
    {
        return UserSettings.getBoolean("mileage.trip.started", false);
    }

    public static void setTripStarted(boolean isStarted)
    {
        UserSettings.setBoolean("mileage.trip.started", isStarted);
    }

    public static void setUnsavedGpsMiles(String data)
    {
        UserSettings.setString("mileage.trip.unsaved.gps.miles", data);
    }

    public static void endTrip(MileageTrip trip)
    {
        SortableList<GpsStitchData> result = ServiceManager.getInstance().getPollingService().queryAll(GpsStitchData.descriptor, new Condition("EVENT_EXECUTION_TIME", 1, trip.getStartTime()));

        // Only the first matching GPS stitch record is deleted; other matches stay.
        if (result != null && result.size() > 0)
        {
            result.get(0).deleteById(result.get(0).getId());
        }
        ServiceManager.getInstance().getGpsPollingService().resetTripMiles();

        ServiceManager.getInstance().getPollingService().deleteByKey(TripMetaData.schema, trip.getClientId());
        UserSettings.removeSetting("mileage.trip.job.id");
        clearTripStarted();

        // Saved screen data is cleared only when the saved flag is true.
        if (UserSettings.getBoolean("trip.screen.data.saved", false))
        {
            clearSavedTripData();
        }

        // The row id is set after cleanup, so the trip object afterwards carries its client id as
        // row id.
        trip.setRowId(trip.getClientId());
    }
}

/*
 * Refreshes the local vehicle list from the server. The MDM2021 request lists every stored plate
 * number, comma-joined, with the last sync time and an optional network id. The reply carries a
 * new sync time, plates to delete, and LP tags describing plates to store. readBody applies
 * deletions and then inserts. It clears the paired plate setting if that plate was deleted, saves
 * the sync time and tells the listener. Error responses are rethrown; other failures only reach
 * the listener.
 */
package app.sync;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.fleet.Vehicle;
import xml.MessageReader;
import xml.MessageWriter;
import app.resources.TextResources;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import com.brasatix.device.ApplicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class LicensePlateSyncTask extends CommTask {

    private static final Logger LOG2 = Logger.getLogger("NetworkIO");
    private Listener listener;
    /**
     * Filled while reading LP tags and inserted only after all deletions.
     */
    private SortableList plates = new SortableList();
    private String networkId;

    public LicensePlateSyncTask(Listener listener, String networkId) {
        super(TextResources.getInstance().getText("emrm.vehicle.list.refresh.msg"), "MDM2021", "MDM2022");
        this.listener = listener;
        this.networkId = networkId;
    }

    /**
     * Joins numbers in query order, for example three vehicles give "A,B,C"; an empty store gives
     * "".
     */
    private String joinPlateNumbers() {
        SortableList vehicles = ServiceManager.getInstance().getPollingService().queryAll(Vehicle.DESCRIPTOR);
        StringBuffer plateNumbers = new StringBuffer();
        for(int i = 0; i < vehicles.size(); ++i) {
            if (i > 0) {
                plateNumbers.append(",");
            }

            Vehicle v = (Vehicle)vehicles.get(i);
            plateNumbers.append(v.getNumber());
        }

        return plateNumbers.toString();
    }

    private SortableList parsePlates(String plates) {
        // Returns null for a null or blank value, so callers must check before use.
        return !StringUtil.isBlank(plates) ? StringUtil.splitByChar(plates, '\u007f') : null;
    }

    @Override
    protected void onException(Exception ex) throws Exception {
        // Every exception is logged. ErrorResponseException goes to the parent handler, and
        // anything else becomes a listener failure message.
        LOG2.errorWithThrowable("VehicleListRefreshTask", "Error communicating", ex);
        if (ex instanceof ErrorResponseException) {
            super.onException(ex);
        } else if (this.listener != null) {
            this.listener.onFailure(TextResources.getInstance().getText("emrm.vehicle.list.refresh.error"));
        }

    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        MessageWriter writer = new MessageWriter("MDM2021");
        writer.addInt("UID", ApplicationController.getInstance().getSession().getWorkId());
        writer.addAttribute("SN", ApplicationController.getInstance().getDataStore().getSerialNumber());
        writer.addInt("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
        writer.addAttribute("LPL", this.joinPlateNumbers());
        // The default applies until the first successful sync stores a time.
        String dateTime = UserSettings.getStringOrDefault("emrm.lastLicenseSyncTime", "20010101000000000");
        writer.addAttribute("DTM", dateTime);
        // NID is sent only when a non-blank network id was given.
        if (!StringUtil.isBlank(this.networkId)) {
            writer.addAttribute("NID", this.networkId);
        }

        writer.write(out);
    }

    @Override
    protected void readBody(InputStream stream) throws IOException {
        try {
            MessageReader mess = this.parseResponse(stream);
            AbstractMap keyValues = mess.getAttributes();
            String syncTime = (String)keyValues.get("DTM");
            String deletedPlates = (String)keyValues.get("DLPL");
            SortableList deletedList = this.parsePlates(deletedPlates);

            String msgType;
            while((msgType = mess.readTag()) != null) {
                // Each tag's attributes replace the previous ones.
                keyValues = mess.getAttributes();
                if ("LP".equals(msgType)) {
                    String licensePlateNumber = (String)keyValues.get("LPN");
                    // Only the exact value "1" counts as paired; a missing P means not paired.
                    boolean paired = "1".equals(keyValues.get("P"));
                    String licensePlateDescription = (String)keyValues.get("LPD");
                    // A missing description is stored as an empty string.
                    if (licensePlateDescription == null) {
                        licensePlateDescription = "";
                    }

                    this.plates.add(new Vehicle(licensePlateNumber, licensePlateDescription, paired));
                }
            }

            int i;
            if (deletedList != null && deletedList.size() > 0) {
                for(i = 0; i < deletedList.size(); ++i) {
                    // Vehicles are deleted by plate number as key.
                    ServiceManager.getInstance().getPollingService().deleteByKey(Vehicle.DESCRIPTOR, deletedList.get(i));
                }
            }

            // Forget the pairing when the paired plate was deleted on the server
            String pairedLPN = UserSettings.getString("emrm.pairedLicensePlateNumber");
            if (deletedList != null && pairedLPN != null && deletedList.contains(pairedLPN)) {
                UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
            }

            // Inserts run after deletes, so a plate that is both deleted and listed ends up
            // stored.
            for(i = 0; i < this.plates.size(); ++i) {
                ServiceManager.getInstance().getPollingService().insertRecord((Vehicle)this.plates.get(i));
            }

            // Saved only after all database changes, so a failure earlier leaves the previous time
            // for the next request.
            UserSettings.setString("emrm.lastLicenseSyncTime", syncTime);
            if (this.listener != null) {
                this.listener.onSuccess2();
            }
        } catch (ErrorResponseException e) {
            // Caught first so the general handler below does not swallow it; it propagates to the
            // caller.
            throw e;
        } catch (Exception e) {
            // Other failures are logged and reported to the listener instead of thrown; changes
            // already applied are not undone here.
            LOG2.errorWithThrowable("VehicleListRefreshTask", "Error while refreshing the license plate numbers..", e);
            if (this.listener != null) {
                this.listener.onFailure(TextResources.getInstance().getText("emrm.vehicle.list.refresh.error"));
            }
        }
    }

    /**
     * Callback for the refresh: onSuccess2 after the reply is applied, or onFailure with a
     * localized message.
     */
    public interface Listener {
        void onSuccess2();

        void onFailure(String message);
    }

}

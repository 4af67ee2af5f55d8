package app.trip;

import app.di.ServiceManager;
import app.message.MessageWriter;
import app.sync.CommTask;
import app.sync.PersistableCommTask;
import app.util.DateUtils3;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.device.ApplicationController;
import persistence.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Persisted task that sends an edit of one mileage trip as request MDM2055; MDM2056 is passed
 * alongside it to the base task. Not repeatable, so it is sent once and not resent.
 */
public class EditTripTask extends PersistableCommTask {

	private MileageTrip trip;

	public EditTripTask(String id, MileageTrip trip) {
		super(id, "MDM2055", "MDM2056");
		this.trip = trip;
	}
	
	private MessageWriter buildTripRequest() {
		// Looks up the trip's server id through its client id. If no TripMetaData row exists for
		// the trip, tripMetaData is null and the next line throws.
		TripMetaData tripMetaData = ((TripMetaData)ServiceManager.getInstance().getPollingService().findByKey(TripMetaData.schema, new Integer(this.trip.getClientId())));
		
		MessageWriter payload = new MessageWriter("TRP");
		payload.put("TSID", tripMetaData.getServerId());

		// A value of -1 means "not set", and such fields are left out of the request, so the
		// server only sees values that have actually been set.
		if (trip.getStartOdometer() != -1) {
			payload.putDouble("SO", trip.getStartOdometer());
		}
		if (trip.getEndOdometer() != -1) {
			payload.putDouble("EO", trip.getEndOdometer());
		}
		if (trip.getCommuterDistance() != -1) {
			payload.putDouble("CD", trip.getCommuterDistance());
		}
		// The category id, name and value are sent as a group, and only when the id is set. The
		// purpose id and name follow the same rule.
		if (trip.getCategoryId() != -1) {
			payload.put("CI", trip.getCategoryId());
			payload.putString("CN", trip.getCategoryName());
			payload.putDouble("CV", trip.getCategoryValue());
		}
		if (trip.getPurposeId() != -1) {
			payload.put("PI", trip.getPurposeId());
			payload.putString("PN", trip.getPurposeName());
		}
		if (trip.getExtraExpenses() != -1) {
			payload.putDouble("PTC", trip.getExtraExpenses());
		}
		// The string "TEXT_NULL_TEXT_NULL" marks an unset text field. A real null here would
		// throw.
		if (!trip.getVehicleId().equals("TEXT_NULL_TEXT_NULL")) {
			payload.putString("VID", trip.getVehicleId());
		}
		if (!trip.getTripNotes().equals("TEXT_NULL_TEXT_NULL")) {
			payload.putString("TN", trip.getTripNotes());
		}

		return payload;
	}

	@Override
	protected void readFields(DataInputStream input, int version) throws IOException {
		// Must read the same object that writeFields wrote, so the persisted task can be rebuilt
		// with its trip.
		trip = (MileageTrip) Record.readObject(input, version);
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	protected void writeFields(DataOutputStream output) throws IOException {
		Record.writeObject(trip, output);
	}

	@Override
	protected void writeBody(OutputStream output) {
		MessageWriter out = new MessageWriter("MDM2055");
		// Header fields go first, then the TRP block is appended after them.
		out.put("U", ApplicationController.getInstance().getSession().getUserId());
		out.put("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
		out.putString("DNAME", ServiceManager.getInstance().getStateProvider().getDeviceName());
		out.putString("DTM", DateUtils3.formatCompactGmt(new Date()));
		out.putString("S", ApplicationController.getInstance().getDataStore().getSerial());

		MessageWriter tripMsg = this.buildTripRequest();
		out.append(tripMsg);

		try {
			out.writeTo(output);
		} catch (IOException e) {
			CommTask.LOG.error("EditTripTask", "caught IOException when writing to output stream: " + e.getMessage());
		}
	}

    @Override
    protected void readBody(InputStream input)
	    throws IOException
	{
		super.readBody(input);
	}
    
}

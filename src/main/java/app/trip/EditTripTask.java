/*
 * Sends an edited mileage trip to the server as an MDM2055 request and can write the pending edit
 * to a stream and read it back. A task is built either from a MileageTrip or from a
 * DispatchMessage; in the second case readFields restores the trip, and writeFields stores it
 * again with Record.writeObject. When the request is written, writeBody adds a header of session
 * and device fields and appends the TRP element from buildTripRequest. That element carries the
 * trip's server id, found through TripMetaData by the trip's client id.
 */
package app.trip;

import app.comm.DispatchMessage;
import app.di.ServiceManager;
import xml.MessageWriter;
import app.sync.CommTask;
import app.sync.PersistableCommTask;
import app.util.DateUtil;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.device.ApplicationController;
import persistence.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class EditTripTask extends PersistableCommTask {

	/**
	 * The DispatchMessage constructor does not set this field; readFields assigns it from the
	 * stream.
	 */
	private MileageTrip trip;

	/**
	 * The same pair of code strings goes to PersistableCommTask from both constructors.
	 */
	public EditTripTask(String id, MileageTrip trip) {
		super(id, "MDM2055", "MDM2056");
		this.trip = trip;
	}

	public EditTripTask(DispatchMessage message) {
		super("EditTripTask", "MDM2055", "MDM2056", message);
	}
	
	/**
	 * Each optional value is added only when it is set. Numeric fields use -1 and text fields use
	 * the string TEXT_NULL_TEXT_NULL to mean unset, so an edit that leaves a field unset sends no
	 * attribute for it.
	 */
	private MessageWriter buildTripRequest() {
		// Looks up the trip's server id through its client id. Without a TripMetaData row the id
		// is sent as -1, as MileageTrip.getReportId reports it.
		TripMetaData tripMetaData = ((TripMetaData)ServiceManager.getInstance().getPollingService().findByKey(TripMetaData.schema, new Integer(this.trip.getClientId())));
		
		MessageWriter payload = new MessageWriter("TRP");
		payload.addInt("TSID", tripMetaData == null ? -1 : tripMetaData.getServerId());

		if (trip.getStartOdometer() != -1) {
			payload.addDouble("SO", trip.getStartOdometer());
		}
		if (trip.getEndOdometer() != -1) {
			payload.addDouble("EO", trip.getEndOdometer());
		}
		if (trip.getCommuterDistance() != -1) {
			payload.addDouble("CD", trip.getCommuterDistance());
		}
		// Category id, name and value travel together, and all three depend on the id alone.
		if (trip.getCategoryId() != -1) {
			payload.addInt("CI", trip.getCategoryId());
			payload.addAttribute("CN", trip.getCategoryName());
			payload.addDouble("CV", trip.getCategoryValue());
		}
		if (trip.getPurposeId() != -1) {
			payload.addInt("PI", trip.getPurposeId());
			payload.addAttribute("PN", trip.getPurposeName());
		}
		if (trip.getExtraExpenses() != -1) {
			payload.addDouble("PTC", trip.getExtraExpenses());
		}
		// equals is called on the returned id, so the getter must not return null here.
		if (!trip.getVehicleId().equals("TEXT_NULL_TEXT_NULL")) {
			payload.addAttribute("VID", trip.getVehicleId());
		}
		if (!trip.getTripNotes().equals("TEXT_NULL_TEXT_NULL")) {
			payload.addAttribute("TN", trip.getTripNotes());
		}

		return payload;
	}

	@Override
	protected void readFields(DataInputStream input, int version) throws IOException {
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
		// The root element reuses the request code. The trip element is appended last, after the
		// timestamp, which is formatted in GMT from the current time.
		MessageWriter out = new MessageWriter("MDM2055");
		out.addInt("U", ApplicationController.getInstance().getSession().getWorkId());
		out.addInt("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
		out.addAttribute("DNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
		out.addAttribute("DTM", DateUtil.formatCompactGmt(new Date()));
		out.addAttribute("S", ApplicationController.getInstance().getDataStore().getSerialNumber());

		MessageWriter tripMsg = this.buildTripRequest();
		out.addChild(tripMsg);

		// A write failure is only logged, so the caller sees no exception and the body may be
		// partly written.
		try {
			out.write(output);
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

/*
 * Requests a driving route from the server and collects its steps. writeBody sends an MDM1007
 * message with the session work id, the device id, the current GMT time, the current GPS fix and
 * the destination address. readBody reads the reply's timestamp and turns each DIR tag into a
 * DrivingDirectionStep appended to steps. Callers read getSteps() after the task succeeds, so the
 * list holds the steps in the order the server sent them.
 */
package app.directions;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.gps.GpsFix;
import app.location.Address;
import app.resources.TextResources;
import app.sync.CommTask;
import app.util.DateUtil;
import app.util.Logger;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DirectionsCommTask extends CommTask {
	private static final Logger LOG7 = Logger
			.getLogger("NetworkIO");

	/**
	 * Filled only by readBody; it starts empty so getSteps() never returns null.
	 */
	private SortableList steps = new SortableList();

	private GpsFix location;

	private NavigationRequest request;

	private Date routeDate;

	private EnumerableMap parsed;

	public DirectionsCommTask(GpsFix location, NavigationRequest request) {
		super(TextResources.getInstance().getText("dd.buildingroute"), "MDM1007",
				"MDM9");
		this.location = location;
		this.request = request;
	}

	public NavigationRequest getRequest() {
		return request;
	}

	public SortableList getSteps() {
		return steps;
	}

	@Override
	public void writeBody(final OutputStream out) throws IOException {
		MessageWriter writer = new MessageWriter("MDM1007");
		writer.addObject("U", ApplicationController.getInstance()
				.getSession().getWorkId());
		writer.addObject("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
		writer.addAttribute("DTM", DateUtil.formatCompactGmt(now()));

		MessageWriter nh = new MessageWriter("OGPS");
		nh.addDouble("CLAT", this.location.getLatitude());
		nh.addDouble("CLON", this.location.getLongitude());
		writer.addChild(nh);

		MessageWriter addressWriter = new MessageWriter("DADR");
		Address address = request.getDestination();
		addressWriter.addAttribute("L", address.getStreet());
		addressWriter.addAttribute("C", address.getCity());
		addressWriter.addAttribute("S", address.getState());
		addressWriter.addAttribute("Z", address.getZip());
		// LAT and LON are written only when the destination carries coordinates; otherwise the
		// server gets just the street, city, state and zip.
		if(address.hasCoordinates())
		{
			addressWriter.addDouble("LAT", address.getLatitude());
			addressWriter.addDouble("LON", address.getLongitude());
		}
		writer.addChild(addressWriter);
		LOG7.debug("DDCommTask", "XML: " + writer.toString());
		writer.write(out);
	}

	@Override
	protected void readBody(final InputStream in) throws IOException {
		MessageReader reader = parseResponse(in);

		parsed = reader.getAttributes();
		// The root's DTM is read before any child tag, because parsed is overwritten by each tag
		// in the loop below.
		this.routeDate = DateUtil.parseDate((String) parsed.get("DTM"));

		String item;
		while ((item = reader.readTag()) != null) {

			parsed = reader.getAttributes();
			if ("DIR".equals(item)) {
				// SN must be a numeric string: Integer.parseInt throws NumberFormatException on a
				// missing or non-numeric value, which ends reading. Tags other than DIR are read
				// and skipped.
				DrivingDirectionStep step = new DrivingDirectionStep(Integer
						.parseInt((String) parsed.get("SN")), (String) parsed
						.get("TXT"));
				steps.add(step);
				LOG7.info("DDCommTask","***"+ Integer.parseInt((String) parsed.get("SN")) + "**-**" + parsed.get("TXT"));
			}
		}

	}
}

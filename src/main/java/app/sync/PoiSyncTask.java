package app.sync;

import app.activation.ActivationInfo;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.fleet.PointOfInterest;
import app.gps.GpsFix;
import xml.MessageReader;
import xml.MessageWriter;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.Logger;
import com.brasatix.device.ApplicationController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

/**
 * Invokes the MDM2025 rpc method to retrieve list of POIs on the server within
 * the current LOCATION and specific radius.
 * 
 */
public class PoiSyncTask extends CommTask {

	/**
	 * The list of points of interest.
	 */
	private SortableList pois = new SortableList<>();

	/**
	 * The task's date is the latest-modified date passed in and is sent as DTM.
	 */
	private static final Logger log = Logger.getLogger("NetworkIO");

	private PoiSyncListener listener;
    
    /**
     * search radius sent to the server
     */
    int radius;

	/**
	 * Invokes the inherited constructor. Starts invoking the GPS service.
	 * 
	 * @param radius
	 *            the search radius.
	 * @param listener
	 *            the listener which will be notified on error or on
	 *            communication done.
	 * @param latestModified
	 *            the date of the task.
	 */
	public PoiSyncTask(final int radius, final PoiSyncListener listener, 
			Date latestModified) {
		// Creating the task starts the GPS polling service so a fix may be available when the body
		// is written.
		super(TextResources.getInstance().getText("poi.list.sync.task.msg"), 
				"MDM2025", "MDM2026", latestModified);
        this.radius = radius;
		this.listener = listener;
		// start the gps service.
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getGpsPollingService());
	}

	/**
	 * Writes to the output stream the task message for communication.
	 * 
	 * @param output
	 *            the output stream.
	 * @throws IOException
	 *             on error.
	 * @see app.sync.CommTask#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(final OutputStream output) throws IOException {

		final MessageWriter mw = new MessageWriter("MDM2025");
		mw.addAttribute("DTM", DateUtil.formatCompactGmt(date));

		final ActivationInfo dataStore = ApplicationController
				.getInstance().getDataStore();
		mw.addInt("DID", dataStore.getDeviceId());
		mw.addInt("UID", ApplicationController.getInstance().getSession().getWorkId());
		mw.addAttribute("SN", dataStore.getSerialNumber());
		
		final GpsFix location = ServiceManager.getInstance().getGpsPollingService().getLastFix();
		// Without a valid fix, LAT and LON are omitted and only the radius is sent.
		if(location != null && location.hasValidPosition()){
			mw.addDouble("LAT", location.getLatitude());
			mw.addDouble("LON", location.getLongitude());
		}
        mw.addInt("RAD", radius);
		mw.write(output);
	}

	/**
	 * Reads from the input stream the response from the server for
	 * MDM2025 rpc.
	 * 
	 * @param input
	 *            the input stream.
	 * @see app.sync.CommTask#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(final InputStream input) throws IOException {

		try {
			// parse the response.
			MessageReader mr = parseResponse(input);
			while (true) {
				final String tag = mr.readTag();
				if (tag == null) {
					break;
				}
				// map containing all attributes
				AbstractMap attributes = mr.getAttributes();
				if ("POI".equals(tag)) {
					final String s = (String) attributes.get("ID");
					// A missing or non-numeric ID, LAT or LON throws, dropping the whole response
					// and reporting an error to the listener.
					int poiId = Integer.parseInt(s);
					final PointOfInterest poi = new PointOfInterest(poiId);
					poi.setName((String) attributes.get("N"));
					poi.setAddress((String) attributes.get("A"));
					poi.setLatitude(Double
							.parseDouble((String) attributes.get("LAT")));
					poi.setLongitude(Double
							.parseDouble((String) attributes.get("LON")));
					poi.setPhone((String) attributes.get("PH"));
					poi.setInfo((String) attributes.get("I"));

					pois.add(poi);
				}

			}

			// replace the stored POI list with the received one
			ServiceManager.getInstance().getPollingService().deleteAll(PointOfInterest.DESCRIPTOR);
			// The stored POI list is cleared before saving, so an empty response leaves no POIs
			// stored.
			for (int i = 0; i < pois.size(); i++) {
				ServiceManager.getInstance().getPollingService().insertRecord((PointOfInterest) pois.get(i));
			}
			// On success.
			if (listener != null) {
				listener.onDone();
			}

		} catch (final ErrorResponseException ere) {
			// Server error responses are rethrown to the caller instead of being reported through
			// the listener.
			throw ere;
		} catch (final Exception e) {
			log.errorWithThrowable("POISyncTask",
					"Error while refreshing the POI List numbers..", e);
			if (listener != null) {
				// notify the listener of the error
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * The interface wrapping all the callbacks
	 */
	public interface PoiSyncListener {
		void onError(String errorMessage);

		void onDone();
	}
}

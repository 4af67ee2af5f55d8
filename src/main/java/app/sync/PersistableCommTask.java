package app.sync;

import app.activation.LoginTask;
import app.comm.DispatchMessage;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.trip.EditTripTask;
import app.util.UserSettings;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Communication task that can be persisted as a dispatch message. Extends the
 * abstract CommTask.
 * 
 */
public abstract class PersistableCommTask extends CommTask {

	protected GpsStitchData dbRecord;

	/**
	 * Contains message dispatch object which is to be sent
	 */
	protected DispatchMessage message;

	/**
	 * Constructor invoking the inherited constructor of CommTask.
	 * 
	 * @param desc
	 *            the heading to be displayed of the UI.
	 * @param msgType
	 *            the rpc method.
	 * @param respType
	 *            the rpc response.
	 */
	public PersistableCommTask(final String desc, final String msgType,
			final String respType) {
		super(desc, msgType, respType);
	}

	/**
	 * Constructor invoking the inherited constructor of CommTask, sets the
	 * message.
	 * 
	 * @param desc
	 *            the heading to be displayed of the UI.
	 * @param msgType
	 *            the rpc method.
	 * @param respType
	 *            the rpc response.
	 * @param message
	 *            the message.
	 */
	public PersistableCommTask(final String desc, final String msgType,
			final String respType, final DispatchMessage message) {
		super(desc, msgType, respType);
		this.message = message;
	}

	/**
	 * Constructor invoking the inherited constructor of CommTask, sets the
	 * message.
	 * 
	 * @param desc
	 *            the heading to be displayed of the UI.
	 * @param msgType
	 *            the rpc method.
	 * @param respType
	 *            the rpc response.
	 * @param dateValue
	 *            the date time of the message created.
	 */
	public PersistableCommTask(final String desc, final String msgType,
			final String respType, final Date dateValue) {
		super(desc, msgType, respType, dateValue);
	}

	/**
	 * Creates the appropriate communication task based on the dispatch message.
	 * 
	 * @param message
	 *            the dispatch message.
	 * @return the appropriate communication task, or null for an unknown type.
	 */
	public static PersistableCommTask create(final DispatchMessage message) {
		// 24 is the current stored format version; stored type ids carry it as a "<X>" suffix.
		int version = 24;
		String msgTypeId = message.getMessageTypeId();
		boolean updateRequired = true;

		// An id such as "MDM2012<X>24" splits into type "MDM2012" and version 24; a version other
		// than 24 triggers a re-save.
		if (msgTypeId.indexOf("<X>") != -1) {

			msgTypeId = msgTypeId.substring(0,
					msgTypeId.indexOf("<X>"));
			version = Integer.parseInt(message.getMessageTypeId().substring(
					message.getMessageTypeId().indexOf("<X>")
					+ 3, message.getMessageTypeId()
					.length()));
			LOG.debug("PersistableCommTask", "Msg ID is : "
					+ msgTypeId + "  Version: " + version);
			if (version != 24) {
				LOG.debug("PersistableCommTask",
						"Some old unprocessed present with DB Version : "
								+ version + "  ID: " + msgTypeId);
				updateRequired = true;
			} else {
				updateRequired = false;
			}

		} else {
			// Ids without the suffix use the old version setting and are only re-saved when that
			// setting exists.
			version = UserSettings
					.getInt("XORA_DB_VERSION_OLD", version);
			final String dbversion = UserSettings
					.getString("XORA_DB_VERSION_OLD");
			if (dbversion == null) {
				updateRequired = false;
			}

		}

		PersistableCommTask comm = null;
		if ("MDM2000".equals(msgTypeId)) {
			comm = new LoginTask(message);
		} else if ("MDM1016".equals(msgTypeId)) {
			comm = new DeviceStatusTask(message);
		} else if ("MDM1013".equals(msgTypeId)) {
			comm = new SubmitEventTask(message);
		} else if ("MDM2012".equals(msgTypeId)) {
			comm = new CreateJobTask(message);
		} else if ("MDM2039".equals(msgTypeId)) {
			comm = new NotificationAckTask(message);
		} else if ("MDM2027".equals(msgTypeId)) {
			comm = new CascadeListSyncTask(message);
		} else if ("MDM2017".equals(msgTypeId)) {
			comm = new DownloadConfigTask(message);
		} else if ("MDM2023".equals(msgTypeId)) {
			comm = new VehiclePairUnpairTask(message);
		} else if ("MDM2037".equals(msgTypeId)) {
			comm = new FcmRegistrationTask(message);
		} else if ("MDM2041".equals(msgTypeId)) {
			comm = new SubmitDeviceEventTask(message);
		} else if ("MDM2043".equals(msgTypeId)) {
			comm = new SubmitInvoiceTask(message);
		} else if ("MDM2055".equals(msgTypeId)) {
			comm = new EditTripTask(message);
		}

		// Unknown type ids return null without hydration.
		if (comm != null) {
			comm.hydrate(version, updateRequired, msgTypeId);
		}

		return comm;
	}

	/**
	 * Converts the dispatch message to readable fields.
	 * 
	 * @param version
	 *            the verision to be used.
	 * @param updateRequired
	 *            indicates dispatch has to be updated for the version.
	 * @param msgType
	 *            the message type ID.
	 */
	private void hydrate(final int version, boolean updateRequired,
			final String msgType) {
		if (message != null) {
			// The stored DATA bytes are decoded by the subclass; a read failure is logged and the
			// task keeps partial fields.
			final ByteArrayInputStream bais = new ByteArrayInputStream(
					(byte[]) message.getObject("DATA"));
			final DataInputStream input = new DataInputStream(bais);
			// The task keeps the time it was queued at; a subclass that stores its own date reads
			// it back in readFields.
			date = message.getDate("TIME_STAMP");
			try {
				readFields(input, version);
			} catch (final Exception e) {
				CommTask.LOG.errorWithThrowable("PersistableCommTask",
						"Unable to hydrate data", e);
				updateRequired = false;
			}
		}
		// Re-saving assumes a stored message; the id is kept so the save replaces the same record
		// under the new suffixed type.
		if (updateRequired) {
			final int id = message.getInt("ID");
			LOG.debug("PersistableCommTask", "Message Need to be updated : "
					+ id + "  MessageID : " + msgType);
			// Clearing the message makes serialize build a fresh one from the current fields.
			this.message = null;
			this.message = serialize();
			this.message.setInt("ID", id);
			this.message.setObject("MESSAGE_TYPE_ID", msgType + "<X>24");
			ServiceManager.getInstance().getPollingService()
			.insertRecord(this.message);
		}

	}

	/**
	 * Reads the data fields from the input stream.
	 * 
	 * @param input
	 *            the input stream.
	 * @param version
	 *            the version to be used.
	 * @throws IOException
	 *             inception on error in reading from stream.
	 */
	abstract protected void readFields(DataInputStream input, int version)
			throws IOException;

	/**
	 * Converts the serialized task to a dispatch message.
	 * 
	 * @return the converted dispatch message.
	 */
	public DispatchMessage serialize() {
		try {
			// An existing message is returned unchanged; fields are written only when none is held
			// yet.
			if (message == null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream output = new DataOutputStream(baos);
				writeFields(output);
				message = new DispatchMessage(messageType, date, baos
						.toByteArray());
			}
			return message;
		} catch (final Exception e) {
			CommTask.LOG.warnWithThrowable("PersistableCommTask",
					"Unable to serialize data", e);
		}
		// Returns null when writing the fields fails.
		return null;
	}

	/**
	 * Retrieves the GPS stitch data.
	 * 
	 * @return the GPS stitch data.
	 */
	public GpsStitchData getDbRecord() {
		return dbRecord;
	}

	/**
	 * Retrieves the latest database record, if it is present in the storage and
	 * if it not ready to send.
	 * 
	 * @return true if it is ready to send, else returns false.
	 */
	public boolean refresh() {
		// A missing or already ready record counts as ready without a storage lookup.
		if (dbRecord == null || dbRecord.isReadyToSend()) {
			return true;
		}
		dbRecord = (GpsStitchData) ServiceManager
				.getInstance()
				.getPollingService()
				.findByKey(GpsStitchData.descriptor,
						new Long(dbRecord.getId()));
		return dbRecord.isReadyToSend();
	}

	/**
	 * Abstract method indicating the implemented class is repeatable. Indicates
	 * whether the job can be sent again even if the success was received from
	 * server.
	 * 
	 * @return tue if repeatable else returns false.
	 */
	public abstract boolean isRepeatable();

	/**
	 * Abstract method to write the fields to the given output stream.
	 * 
	 * @param output
	 *            the output stream to which the fields has to be written to.
	 * @throws IOException
	 *             throws if ane exception occurs while writing data to output
	 *             stream.
	 */
	abstract protected void writeFields(DataOutputStream output)
			throws IOException;

	/**
	 * Reads from the given input stream.
	 * 
	 * @param input
	 *            the input stream to read from.
	 * @throws IOException
	 *             if I/O exception occurs.
	 * @see app.sync.CommTask#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(final InputStream input) throws IOException {

		// Tasks built without a stored message have nothing to delete.
		if (message != null) {
			ServiceManager.getInstance().getPollingService()
			.delete(message);
			ServiceManager.getInstance().getGpsService().wakeUp();
		}
	}
}

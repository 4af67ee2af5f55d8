package app.sync;

import app.activation.ActivationInfo;
import app.forms.MultiMediaMessage;
import app.gps.GpsUploadTask;
import app.di.ServiceManager;
import xml.ContentWriter;
import xml.MessageReader;
import xml.MessageWriter;
import app.util.DateUtil;
import app.util.Logger;
import com.brasatix.device.ApplicationController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

/**
 * Invokes the MDM2032 method. Gets the set GPS info and set to the message.
 * 
 */
public class MultiMediaCommTask extends CommTask {

	private MultiMediaMessage message;

	private static final Logger log = Logger.getLogger("NetworkIO");

	/**
	 * The private constructor lets the public one fix the request and response types, so every
	 * instance posts MDM2032 and expects MDM2033.
	 */
	private MultiMediaCommTask(final String desc, final String reqType, final String respType,
			final MultiMediaMessage msgObj) {
		super(desc, reqType, respType);
		this.message = msgObj;
	}

	public MultiMediaCommTask(final MultiMediaMessage msgObj) {
		this("Submitting MM", "MDM2032", "MDM2033", msgObj);
	}

	/**
	 * @param msgObj
	 *            the multimedia message to submit.
	 * @return a new task for the message.
	 */
	public static MultiMediaCommTask create(final MultiMediaMessage msgObj) {
		return new MultiMediaCommTask(msgObj);
	}

	/**
	 * Location attributes are only written with the first chunk, so this is false once the chunk
	 * index has moved past zero even if GPS data is still held.
	 */
	public boolean hasLocationData() {
		return message.getChunkSent() == 0 && (message.getMediaGps() != null || message.getLastValidGps() != null);
	}

	/**
	 * True once a chunk has been acknowledged or the message is flagged as sending; the queue only
	 * executes a head task for which this holds.
	 */
	public boolean hasChunksSent() {
		return message.getChunkSent() > 0 || message.isReadyToSend() == true;
	}

	/**
	 * Writes the body to the output stream.
	 * 
	 * @param output
	 *            the output stream to write into.
	 * @see app.sync.CommTask#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(final OutputStream output) {
		final ActivationInfo dataStore = ApplicationController
				.getInstance().getDataStore();
		// The first chunk carries description, size, dimensions, type, total chunk count and GPS;
		// later chunks repeat only identity, dates, sequence and worker list.
		final MessageWriter mw = new MessageWriter(messageType);
		// set UserId,SerialNumber,DeviceId,DateTime
		mw.addInt("U", ApplicationController.getInstance().getSession().getWorkId());
		mw.addAttribute("S", dataStore.getSerialNumber());
		mw.addInt("DID", dataStore.getDeviceId());
		mw.addAttribute("DTM", DateUtil.formatCompactGmt(now()));
		// timestamps are sent with their own ID instead of form IDs
		if ("TS".equals(message.getLogType()) || "TE".equals(message.getLogType())) {
			mw.addInt("TID", message.getFieldId());
		} else {
			mw.addInt("FVID", message.getFormVersionId());
			mw.addInt("FFID", message.getFieldId());
			mw.addAttribute("FDTM", DateUtil.formatCompactGmt(message.getFormSubmissionTime()));
		}
		mw.addAttribute("AT", message.getLogType());
		mw.addAttribute("MDTM", DateUtil.formatCompactGmt(message.getMultimediaTime()));
		mw.addAttribute("NEG", "1");
		// without a worker list the current user is sent

		if (message.getWorkerIds() != null && message.getWorkerIds().length > 0) {
			mw.addAttribute("WIL", joinInts(message.getWorkerIds()));
		} else {
			mw.addInt("WIL", ApplicationController.getInstance().getSession().getWorkId());

		}


		if (message.getChunkSent() == 0) {

			mw.addAttribute("D", message.getMediaNotes());
			mw.addInt("H", message.getMediaHeight());
			mw.addInt("W", message.getMediaWidth());
			mw.addLong("MS", message.getMediaSize());
			mw.addAttribute("MT", message.getMimeType());

			mw.addInt("TC", message.getPacketCount());
			if (message.getMediaGps() != null && message.getMediaGps().hasValidPosition()) {
				mw.addChild(GpsUploadTask.buildGps(message.getMediaGps()));
			}
			if (message.getLastValidGps() != null) {
				mw.addChild(GpsUploadTask.buildNamedGps(message.getLastValidGps(), "LGPS"));
			}
			if (message.getApproxGps() != null) {
				mw.addChild(GpsUploadTask.buildNamedGps(message.getApproxGps(), "AGPS"));
			}
		}
		mw.addInt("MSQ", message.getSequence());
		// CI on the wire is one-based while the stored chunk index is zero-based, e.g. stored
		// index 0 is sent as CI 1.
		mw.addInt("CI", message.getChunkSent() + 1);

		final MessageWriter getMD = new MessageWriter("MD");
		// The chunk is captured at the current index now, but its bytes are only produced when the
		// MD child is written.
		final ChunkWriter chunkWriter = new ChunkWriter(message.getChunkSent());
		getMD.setContent(chunkWriter);
		mw.addChild(getMD);
		// A write failure is logged and not rethrown, so the caller sees no exception from this
		// method.
		try {
			mw.write(output);
		} catch (final IOException e) {
			log.error("MultiMediaCommTask",
					"MultiMediaCommTask: caught IOException when writing to output stream: " + e.getMessage());
		}

	}

	/**
	 * If message is successfully posted, increments the chunk Index, next chunk
	 * will be posted upon next sync.
	 * 
	 * @param input
	 *            the response message.
	 * @see app.sync.CommTask#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(final InputStream input) throws IOException {

		MessageReader mr = null;

		mr = parseResponse(input);
		// Any CI value other than the string "-1", including a missing one, counts as success and
		// advances the chunk index.
		final AbstractMap map = mr.getAttributes();
		/*
		 * If successful receives the next chunk Index else receives -1 as chunk
		 * index.
		 */
		if (!"-1".equals(map.get("CI"))) {
			message.setChunkSent(message.getChunkSent() + 1);

			// The advanced index is saved before the completion check, so a crash in between
			// resumes at the next chunk.
			ServiceManager.getInstance().getPollingService()
			.insertRecord(message);

			// Once the index reaches the total, the stored media file is removed and the message
			// record is deleted.
			if (message.getChunkSent() >= message.getPacketCount()) {
				ServiceManager.getInstance().getGpsService().flushMultimediaQueue();
				ServiceManager.getInstance().getStorageService()
				.deleteFile(message.getMediaPath());
				message.deleteWithGps();

				ServiceManager.getInstance().getPollingService().delete(message);
			}

		} else {


			log.error("MultiMediaCommTask",
					"Error on server while receiving the chunk response index is  : "
							+ map.get("CI")
							);


		}


	}

	/**
	 * Writes a portion of a JSR audio/video as a chunk. This writes a chunk of
	 * data from the JSR audio/Video.
	 * 
	 */
	public class ChunkWriter implements ContentWriter {
		int chunkIndex;

		public ChunkWriter(final int chunkIndex) {
			this.chunkIndex = chunkIndex;
		}

		/**
		 * Writes the next chunk into the output stream. If the chunk cannot be
		 * written, the message is marked as fully sent.
		 * 
		 * @param output
		 *            The output stream to which the chunk has to be written
		 * @throws IOException
		 *             on write failure.
		 */
		@Override
		public void writeContent(OutputStream output) throws IOException {
			// A false result from writeChunk pushes the index to the total, so the next successful
			// response completes and deletes the message.
			boolean done = ServiceManager.getInstance()
					.getStorageService().writeChunk(message, chunkIndex, output);
			if (done == false) {
				message.setChunkSent(message.getPacketCount());
				ServiceManager.getInstance().getPollingService()
				.insertRecord(message);
			}

		}

	}

}

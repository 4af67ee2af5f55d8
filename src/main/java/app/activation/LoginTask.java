/*
 * Sends a login request for a PIN and turns the server's reply into the session user. writeBody
 * builds the request from the PIN, the stored device id and serial number, the EULA flag and an
 * optional password. readBody keeps the reply's attributes in response, which onSuccess and the
 * two getters read. writeFields and readFields save and restore the same inputs so a queued login
 * can be rebuilt, and the two must keep the same order.
 */
package app.activation;

import app.collect.EnumerableMap;
import app.comm.DispatchMessage;
import app.resources.TextResources;
import app.sync.PersistableCommTask;
import app.util.Logger;
import xml.MessageWriter;

import com.brasatix.device.ApplicationController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logs a PIN in (MDM2000, reply MDM1; MDM2 when the server refuses it). On success the reply
 * becomes the session user: saved, verified and set on the application controller.
 */
public class LoginTask extends PersistableCommTask {

	private static final Logger LOG = Logger.getLogger("NetworkIO");

	private String pin;
	private boolean forceEula;
	private String password;
	/**
	 * Null until readBody runs, so the getters and onSuccess need a parsed reply.
	 */
	private EnumerableMap response;

	public LoginTask(String pin, boolean forceEula) {
		this(pin, forceEula, null);
	}

	/**
	 * @param password the password hash, or null when the login mode asks for none
	 */
	public LoginTask(String pin, boolean forceEula, String password) {
		super(TextResources.getInstance().getText("login.loggingin"), "MDM2000", "MDM1");
		this.pin = pin;
		this.forceEula = forceEula;
		this.password = password;
	}

	/**
	 * Restores a queued login.
	 */
	public LoginTask(DispatchMessage message) {
		super(TextResources.getInstance().getText("login.loggingin"), "MDM2000", "MDM1", message);
	}

	/**
	 * The password expiry date (PEDTM) of the reply; "0" when the user has no password.
	 */
	public String getPreviousEndTime() {
		String value = (String) response.get("PEDTM");
		// A null or empty value both give "0"; any other value is returned as the server sent it.
		return value == null || value.length() == 0 ? "0" : value;
	}

	/**
	 * The server time (DTM) of the reply.
	 */
	public String getDateTime() {
		return (String) response.get("DTM");
	}

	/**
	 * The server refused the login (MDM2): the session user is no longer verified.
	 */
	protected void onLoginRejected() {
		LOG.info("LoginTask", "Login rejected for the session user");
		ApplicationController.getInstance().getSession().setVerified(false);
	}

	@Override
	protected void onSuccess() {
		// The PIN comes from this task and the other fields from the reply; a missing or
		// non-numeric U or CID becomes 0.
		ActivationUser user = new ActivationUser(toInt(response.get("U")), pin, (String) response.get("FN"), (String) response.get("LN"),
				(String) response.get("PN"), toInt(response.get("CID")), (String) response.get("CN"), getPreviousEndTime());
		user.setVerified(true);
		user.save();
		ApplicationController.getInstance().setSession(user);
	}

	private static int toInt(Object value) {
		try {
			// A value that is present must be a String; for example, "17" gives 17 and "17a" gives
			// 0.
			return value == null ? 0 : Integer.parseInt((String) value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	protected void writeFields(DataOutputStream output) throws IOException {
		// A null PIN is stored as "", so a restored task holds "" rather than null.
		output.writeUTF(pin == null ? "" : pin);
		output.writeBoolean(forceEula);
		// This flag tells readFields whether a password string follows; readFields must read the
		// fields in exactly this order.
		output.writeBoolean(password != null);
		if (password != null) {
			output.writeUTF(password);
		}
	}

	@Override
	protected void readFields(DataInputStream input, int version) throws IOException {
		pin = input.readUTF();
		forceEula = input.readBoolean();
		// The version argument is not used, so every saved layout is read the same way.
		password = input.readBoolean() ? input.readUTF() : null;
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		ActivationInfo info = ApplicationController.getInstance().getDataStore();
		MessageWriter writer = new MessageWriter("MDM2000");
		writer.addAttribute("P", pin);
		writer.addInt("DID", info.getDeviceId());
		writer.addAttribute("S", info.getSerialNumber());
		writer.putBoolean("EULA", forceEula);
		// PW is sent only when a password was given.
		if (password != null) {
			writer.addAttribute("PW", password);
		}
		writer.write(out);
	}

	@Override
	protected void readBody(InputStream in) throws IOException {
		response = parseResponse(in).getAttributes();
		// The attributes are taken first, and then the base class reads on from the same stream.
		super.readBody(in);
	}
}

/*
 * Runs one request/response exchange with the server: execute calls send, which opens a connection
 * through the GPS service, writes the subclass body between fixed root tags, and reads the reply
 * before handing it to the subclass. Progress is reported along the way. Subclasses supply
 * writeBody and readBody, and usually call parseResponse to check that the first element after the
 * root is the expected response type. A redirect thrown by send makes execute retry against the
 * new target, up to a limit. onException turns two server error types into session-level actions
 * and rethrows other failures.
 */
package app.sync;

import app.activation.ActivationInfo;
import app.activation.ActivationUser;
import app.comm.HttpConnection;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.Logger;
import app.util.UserSettings;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;
import app.trace.RequestStream;
import app.task.BaseTask;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

public abstract class CommTask extends BaseTask {
	protected static final Logger LOG = Logger.getLogger("NetworkIO");
		
	/**
	 * Written before and after writeBody so every request body sits inside the same root element
	 * that parseResponse searches for in replies.
	 */
	private static final byte[] startTagBytes = "<ETMDMP V='2.0.1'>".getBytes();
	private static final byte[] endTagBytes = "</ETMDMP>".getBytes();
	
    /**
     * messageType names the request element built by buildTimedRequest and the subclasses;
     * responseType is the element name parseResponse requires right after the root.
     */
    final String messageType;
    final String responseType;
    
    /**
     * Defaults to construction time; subclasses may overwrite it, as VehiclePairUnpairTask does
     * when its fields are read back.
     */
    protected Date date;
    
    /**
     * Set by each send and nulled by closeConnection in send's finally block, so it is non-null
     * only while an exchange is running.
     */
    HttpConnection connection;

    protected CommTask(String name, String messageType, String responseType) {
        this(name, messageType, responseType, new Date());
    }

    protected CommTask(String name, String messageType, String responseType, Date date) {
    	super(name);
        this.messageType = messageType;
        this.responseType = responseType;
        this.date = date;
    }

    /**
     * note is the redirect target from execute, null on the first attempt. Progress climbs 25, 30,
     * 50, 55, 80 and 90 as the request is written and flushed and the reply is read.
     */
    private synchronized void send(String note) throws IOException {

    	ServiceManager.getInstance().getGpsProviderStub();
    				   	
        this.connection = ServiceManager.getInstance().getGpsService().openBridgeConnection(note);

        OutputStream out = null;
        InputStream in = null;

        try {

            out = connection.openOutputStream();
            
            // At log level 2 the output is wrapped so the request is traced; finishTrace must then
            // run before flush so the trace is complete.
            if (LOG.isLevelEnabled(2)) {            	
            	out = new RequestStream(LOG, out);
            }
            
            reportProgress(25);
            
            out.write(startTagBytes);
            
            reportProgress(30);
            
            writeBody(out);
                        
            reportProgress(50);

            out.write(endTagBytes);

            reportProgress(55);
            
            if (out instanceof RequestStream) {
            	finishTrace(out);
            }   

            out.flush();

            reportProgress(80);
            
            in = connection.openInputStream();

            // The whole reply is buffered so it can be logged, then replayed from memory; without
            // the new stream readBody would find the network stream already drained.
            if (LOG.isLevelEnabled(2)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1000];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }                

                byte[] data = bytes.toByteArray();
                
                in = new ByteArrayInputStream(data);
                LOG.debug("CommTask", "Receiving: " + new String(data));
            }

            readBody(in);
            
            reportProgress(90);
            
            // Do not count the NoStatsTasks as successful syncs
            if (!(this instanceof NoStatsTask)) {
            	// The success counter rises only for a verified session, while the error count is
            	// cleared for every non-NoStatsTask reply that readBody returned from without
            	// throwing.
            	if (ApplicationController.getInstance().getSession().isVerified()) {
            		UserSettings.setLong("device.comm.success", UserSettings.getInt("device.comm.success", 0) + 1);
            	}
	            
            	// Saving the state
            	ServiceManager.getInstance().getGpsService().clearErrorCount();
            }

        } finally {
            // Runs on success and failure alike, so readBody must be done with the stream before
            // send returns.
            closeConnection();
        }
    }

    protected abstract void writeBody(OutputStream out) throws IOException;

    protected void finishTrace(OutputStream o) {
    	((RequestStream) o).finish();
    }

    protected abstract void readBody(InputStream in) throws IOException;

    @SneakyThrows
    protected MessageReader parseResponse(InputStream in) {
        MessageReader reader = new MessageReader(in);
        
        String tag = reader.readTag();
        
        if (tag == null) {
        	throw new IOException("Received empty response message");
        }
        
        // skip ahead to the root element
        while(!"ETMDMP".equals(tag)) {
        	tag = reader.readTag();
        	
        	if (tag == null) {
        		throw new IOException("Received invalid message");	
        	}
        		LOG.debug("CommTask", "Parsed: " + tag);
        }
        
        String responseType = reader.readTag();

        // A different element is treated as a server error filled from its ERR, N and ERRCODE
        // attributes, with code -1 when ERRCODE is missing or empty. For example, expecting
        // MDM2046 but receiving MDM2 with ERRCODE 8 throws with code 8; an element with neither
        // ERR nor N reports Unexpected Message.
        if (!this.responseType.equals(responseType)) {

            AbstractMap fields = reader.getAttributes();

            String error = (String)fields.get("ERR");
            String title = (String)fields.get("N");
            String errorCode = (String)fields.get("ERRCODE");

            if (error != null || title != null) {
            	if (errorCode != null && errorCode.length() > 0) {
            		throw new ErrorResponseException(responseType, title, error, errorCode);
            	}
            	
            	throw new ErrorResponseException(responseType, title, error, "-1");
            }
            else {
            	throw new ErrorResponseException(responseType, "Unexpected Message", "Expecting: " + this.responseType + " but received: " + responseType, "-1");
            }
        }

        return reader;
    }

    @Override
    protected void onException(Exception e) throws Exception {
        ServiceManager.getInstance().getGpsProviderStub();
    	LOG.errorWithThrowable("CommTask", "Error communicating", e);
    	
    	if (e instanceof ErrorResponseException) {
    		ErrorResponseException re = (ErrorResponseException) e;
    		
        	String type = re.getResponseType();
        	
        	if (type != null) {
        		String message;
        		String title;
        		boolean isExit;
        		
        		// MDM51 clears the GPS service, delays the next sync by one hour (60 * 60 * 1000 =
        		// 3,600,000 ms) and records an exit.
        		if (type.equals("MDM51")) {
        			
            		ServiceManager.getInstance().getGpsService().clear();
            		ServiceManager.getInstance().getGpsService().setNextSyncTime(new Date(System.currentTimeMillis() + 60 * 60 * 1000));
                			
                	message = TextResources.getInstance().getText("deactivation.description");
                	title = "deactivation.title";
                	
                	isExit = true;
                	
        		} else if (type.equals("MDM2")){

        			ActivationErrors error = ActivationErrors.getInstance();
        			String errorMessage = error.getErrorMessage(re.getErrorCode());
        			
        			// Code 8 resumes the app and returns before any state is cleared or an exit is
        			// recorded.
        			if(re.getErrorCode().equals("8")){
						LOG.error("Login requested without password!", errorMessage);
        				ApplicationController.getInstance().resume();
        				return;
        			}
        			        			        			
        			// Any other MDM2 code clears both the GPS service and the session, then
        			// records a non-exit with the login message.
        			ServiceManager.getInstance().getGpsService().clear();
        			
        			ApplicationController.getInstance().getSession().clear();
        			    			
        			message = TextResources.getInstance().getText("login.force.message");
        			title = "login.invalidpin.label";
        			
        			isExit = false;
        			
        		} else {
    				return;
    			}

        		// title is passed as a resource key, while message is already resolved text.
        		ApplicationController.getInstance().recordExit(isExit, title, message);
        	}
    	} else {
			throw e;
    	}
	}

    @Override
    public synchronized void execute() throws IOException {
        String redirectUrl = null;
        boolean complete = false;
        int redirectCount = 0;
        
        while (!complete) {
        	try {
        		send(redirectUrl);
        		complete = true;
        	} catch (ServerStatusException.RedirectException exception) {
        		redirectCount++;
        		
        		if (redirectCount > 5) {
        			LOG.errorWithThrowable("Http Redirected", "Too many Redirects, bubbling up! Redirect Count:" + redirectCount, exception);
        			throw exception;
        		}
        		
        		LOG.error("Http Redirected", "Redirecting to: " + exception.redirectUrl + " Redirect Count: " + redirectCount);
        		
        		redirectUrl = exception.redirectUrl;
    		}
        	
        }
    }
    
    /**
     * Builds an EDI element of current device state; CHG is 1 while charging and 0 otherwise.
     */
    protected MessageWriter buildStatusRequest() {
        MessageWriter writer = new MessageWriter("EDI");
        writer.addObject("BL", ServiceManager.getInstance().getStateProvider().getBatteryLevel());
        writer.addAttribute("NW_MODE", ServiceManager.getInstance().getStateProvider().getNetworkType());
        writer.addLong("MEM_TOTAL", ServiceManager.getInstance().getStateProvider().getTotalMemory());
        writer.addLong("MEM_FREE", ServiceManager.getInstance().getStateProvider().getFreeMemory());
        writer.addObject("NW_STRENGTH", ServiceManager.getInstance().getStateProvider().getSignalStrength());
        writer.addAttribute("CHG", ServiceManager.getInstance().getStateProvider().isCharging() ? "1" : "0");
        return writer;
    }

    /**
     * DTM comes from now(), so it reflects send time, not the task's date field.
     */
    protected MessageWriter buildTimedRequest() {
    	ActivationInfo info = ApplicationController.getInstance().getDataStore();
    	
        MessageWriter writer = new MessageWriter(messageType);
        writer.addObject("U", new ActivationUser().getWorkId());
        writer.addObject("DID", info.getDeviceId());
        writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
        writer.addAttribute("DTM", DateUtil.formatCompactGmt(now()));
        writer.addAttribute("S", info.getSerialNumber());
        return writer;
    }

    /**
     * Public and non-final, so a subclass can override the time stamped into buildTimedRequest.
     */
    public Date now() {
        return new Date();
    }
    
    public Date getDate() {
    
        return date;
    }
    
    public String getMessageType() {
    	
    	return messageType;
    }
    
    /**
     * Exact match only: "1" and "true" give true, while "TRUE", null or any other text give false.
     */
    protected final boolean isTrue(String aValue) {
    	
    	return ("1".equals(aValue) || "true".equals(aValue));
    }

    /**
     * Nulling the field makes repeated calls no-ops.
     */
    public void closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
    
    protected String joinInts(int[] values) {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < values.length; i++) {
			int aValue = values[i];
			if (i > 0) {
				buffer.append('\u007f');
			}
			buffer.append(aValue);
		}
		return buffer.toString();
    }
}

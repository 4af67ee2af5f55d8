/*
 * Runs device activation and user login as a background task and reports every outcome through a
 * Listener. execute calls authenticate: without a stored serial number it reads the device phone
 * number and activates with it; with one, it chooses between logging in, prompting for a password
 * and reporting an error from the stored login mode and session PIN. Network steps are CommTask
 * subclasses submitted to the UI provider, or queued on the GPS service, whose callbacks turn
 * server errors into listener calls. After a login, continueStartup uses getRequiredStep and
 * eulaState to show the EULA or the startup message first, and only declares the user
 * authenticated once neither is pending; acceptEula records the acceptance and re-enters
 * continueStartup.
 */
package app.activation;

import app.di.ServiceManager;
import app.shutdown.DeactivateDeviceTask;
import app.resources.TextResources;
import app.sync.ActivationErrors;
import app.sync.CommTask;
import app.sync.ErrorResponseException;
import app.sync.SubmitEventTask;
import app.task.BaseTask;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;

import java.util.Date;

/**
 * Handles authentication flows.
 */
public class AuthTask extends BaseTask {
	
	private static final Logger LOG = Logger.getLogger("UIInfo");
	
	/**
	 * Receives every result; each notify helper does nothing while the listener is null.
	 */
	public interface Listener {
	    void onAuthenticated(AuthTask task);
	    void onSessionReady();
	    void onEulaRequired(AuthTask task, String title, String message, String dateTimeKey);
	    void onUnregistered(AuthTask task);
	    void onPasswordPrompt(AuthTask task, String user, String message);
	    void onAccountResult(AuthTask task, ActivationUser user, String successMessage, boolean promptPassword);
	    void onLoginError(AuthTask task, String user, String message);
	    void onPinError(AuthTask task, String pin, String message);
	    void onPasswordError(AuthTask task, ActivationUser user, String message, boolean invalidInitialPassword);
	    void onClearData(AuthTask task);
	    void onDeactivate(AuthTask task);
	    void onFailure(AuthTask task, String errorCode, int retryLimit);
	    void onUserUpdated(String newPassword);
	}
	
	/**
	 * Holds the last value getRequiredStep returned (0, 1 or 2). Once it is 2 the EULA is not
	 * offered again by this task, and once it is 1 neither prompt is, so a run goes at most 2,
	 * then 1, then 0.
	 */
	private int eulaState;
	
	private Listener listener;
	
	/**
	 * Filled by login's success callback from the LoginTask date and time, next to statusMessage,
	 * which holds the previous end time.
	 */
	protected String statusDetail;
	protected String statusMessage;
	
	public AuthTask(Listener listener) {
		super("Authenticating");
		
		this.eulaState = 0;
		this.listener = listener;
	}
	
	/**
	 * Removes the stored startup-message time only when the display flag is on (true by default),
	 * so a later getRequiredStep still sees the message as needed.
	 */
	private void markStartupMessageShown() {
        if (UserSettings.getBoolean("agreement.diplay", true)) {
            UserSettings.removeSetting("StartupMessageDisplayEventTime");
        }
    }

	private void authenticate() {
		ActivationInfo data = ApplicationController.getInstance().getDataStore();
		ActivationUser session = ApplicationController.getInstance().getSession();

		// With no serial number stored, the else branch activates the device instead of logging
		// in.
		if (data.hasSerialNumber()) {
			int loginMode = getLoginMode();

			if (session.hasPin()) {
				// Mode 2 logs in straight away with the stored PIN. Every other mode shows the
				// password prompt only if the PIN is non-empty and the cache service is ready;
				// otherwise it reports an error. Mode 1 passes the PIN along, the others pass
				// null, and mode 4 reports a PIN error rather than a login error.
				if (loginMode == 2) {
					loginWithPin(session.getPin());
				} else if (loginMode == 1) {
					if (!session.getPin().equals("") && ServiceManager.getInstance().getCacheService().isReady()) {
						notifyPasswordPrompt(session.getPin(), null);
					} else {
						notifyLoginError(session.getPin(), null);
					}
				} else if (loginMode == 4) { 
					if (!session.getPin().equals("") && ServiceManager.getInstance().getCacheService().isReady()) {
						notifyPasswordPrompt(null, null);
					} else {
						notifyPinError(null, null);
					}
				} else {
					if (!session.getPin().equals("") && ServiceManager.getInstance().getCacheService().isReady()) {
						notifyPasswordPrompt(null, null);
					} else {
						notifyLoginError(null, null);
					}
				}
			} else {
				// With no stored PIN, mode 4 asks for a PIN and every other mode reports a login
				// error.
				if (loginMode != 4) {
					notifyLoginError(null, null);
				} else {
					notifyPinError(null, null);
				}
			}
		} else {
			String number;
			
			// A SecurityException while reading the number is logged and handled the same as
			// having no number.
			try {
				number = ServiceManager.getInstance().getStateProvider().getPhoneNumber();
			} catch (SecurityException SE){
				LOG.warnWithThrowable("AuthTask", "Error getting phone number", SE);
				number = null;
			}
			// An empty number ends in a failure callback; otherwise activation proceeds with the
			// device's own number.
			if(StringUtil.isEmpty(number)){
				showError(null);
			}
			else{
				activate(number);
			}
		}
	}
	
	public static int getLoginMode() {
		// Mode 0 is used when the setting was never stored.
		return UserSettings.getInt("login.mode", 0);
	}

	// 2 = EULA, 1 = startup message, 0 = nothing to show
	int getRequiredStep() {
		// The EULA is required when its text is stored, this task has not already returned it, and
		// it was never accepted (no acceptance time stored) or device.force.eula is set.
		boolean isEulaAvailable = !StringUtil.isBlank(UserSettings.getString("eula.text"));
		String isEulaAccepted = UserSettings.getString("verizon.eula.display.event.time");
		
		if (eulaState != 2 && eulaState != 1 && isEulaAvailable && (isEulaAccepted == null || UserSettings.getBoolean("device.force.eula", false))) {
			return 2;
		}
		
		String startupMessage = TextResources.getInstance().getText("acceptterms.message");
		// The startup message counts as available only when it is non-blank and differs from its
		// own resource key.
		boolean isStartupMessageAvailable = !StringUtil.isBlank(startupMessage) && !(TextResources.getInstance().getText("acceptterms.message").equals("acceptterms.message")) ;
		boolean displayChecked = UserSettings.getBoolean("agreement.diplay", true);
		String acceptterms = UserSettings.getString("StartupMessageDisplayEventTime");
		
		// It is shown when the display flag is on (true by default) or when no acceptance time is
		// stored, unless this task already returned it.
		if (eulaState != 1 && isStartupMessageAvailable && (displayChecked || acceptterms == null)) {
			return 1;
		}
		return 0;
	}

	void showError(String message) {
		// Reports a failure with the message in the error-code slot and a retry limit of -1.
		notifyFailure(message, Integer.parseInt("-1"));
    }

	void notifyFailure(String errorCode,int retryLimit){
		if (listener != null) {
            listener.onFailure(this, errorCode,retryLimit);
        }
	}
	
	void notifyPasswordPrompt(String pin, String message) {
	    if (listener != null) {
            listener.onPasswordPrompt(this, pin, message);
        }
    }
	
	void notifyClearData() {
        if (listener != null) {
            listener.onClearData(this);
        }
    }

	void notifyDeactivate() {
        if (listener != null) {
            listener.onDeactivate(this);
        }
    }
	
	public void startDeactivation() {
		// Only queues the deactivation task on the UI provider; its result does not reach this
		// listener.
		ServiceManager.getInstance().getUiProvider().submit(new DeactivateDeviceTask());	
	}
	
	void showEulaPrompt(String title, String message, String key) {
	    if (listener != null) {
            listener.onEulaRequired(this, title, message, key);
        }
	}

	void notifyAuthenticated() {
	    if (listener != null) {
            listener.onAuthenticated(this);
        }
	}

	void notifyLoginError(String pin, String message) {
	    if (listener != null) {
            listener.onLoginError(this, pin, message);
        }
	}
	
	void notifyAccountResult(ActivationUser user, String message, boolean promptPassword) {
	    if (listener != null) {
            listener.onAccountResult(this, user, message, promptPassword);
        }
	}
	
	void notifyPinError(String pin, String message) {
	    if (listener != null) {
            listener.onPinError(this, pin, message);
        }
    }
	
	void notifyUnregistered() {
	    if (listener != null) {
            listener.onUnregistered(this);
        }
    }

	void notifyUserUpdated(String newPassword) {
        if (listener != null) {
            listener.onUserUpdated(newPassword);
        }
    }
	
	void notifyPasswordError(ActivationUser user, String message, boolean invalidInitialPassword) {
	    if (listener != null) {
            listener.onPasswordError(this, user, message, invalidInitialPassword);
        }
	}

    /**
     * Sets a password with no old hash. On success the listener gets an account result with
     * promptPassword true; server errors give their description with promptPassword false, and any
     * other exception gives the generic server-error text.
     */
    public void setPassword(final ActivationUser session, final String passwordHash) {
		ServiceManager.getInstance().getUiProvider().submit(new UpdatePasswordTask(session, null, passwordHash) {

			@Override
			protected void onSuccess() {
				super.onSuccess();
				notifyAccountResult(session, null, true);
			}

			@Override
			protected void onException(Exception ex) {
				if (ex instanceof ErrorResponseException) {
					ErrorResponseException error = (ErrorResponseException) ex;
					CommTask.LOG.infoWithThrowable("AuthTask", "Set Password Comm Exception: ", ex);

					String responseType = error.getResponseType();
					// An MDM51 response is passed to UpdatePasswordTask's own handling. Anything
					// that throws is logged, and no listener call follows.
					if(responseType.equals("MDM51")) {
						try {
							super.onException(ex);
						} catch (Exception e) {
							CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
						}
						return;
					}

					notifyAccountResult(session, error.getDescription(), false);
				} else {
					String message = TextResources.getInstance().getText("error.serverError.message");
					notifyAccountResult(session, message, false);
				}
			}
		
			
		});
	}

    /**
     * On success this also stores the new hash under "upw", but only when the cache service
     * reports it is cached.
     */
    public void updatePassword(final ActivationUser session, final String oldPasswordHash, final String newPasswordHash) {
		ServiceManager.getInstance().getUiProvider().submit(new UpdatePasswordTask(session, oldPasswordHash, newPasswordHash) {

			@Override
			protected void onSuccess() {
				super.onSuccess();
				notifyAccountResult(session, null, true);
				
				if(ServiceManager.getInstance().getCacheService().isCached()){
					UserSettings.setString("upw",newPasswordHash);
				}
			}

			@Override
			protected void onException(Exception ex) {
				if (ex instanceof ErrorResponseException) {
					ErrorResponseException error = (ErrorResponseException) ex;
					CommTask.LOG.infoWithThrowable("AuthTask", "Update Password Comm Exception: ", ex);
					
					String responseType = error.getResponseType();
					if(responseType.equals("MDM51")) {
						try {
							super.onException(ex);
						} catch (Exception e) {
							CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
						}
						return;
					}

					String serverErrorCode = error.getErrorCode();
					// The code's mapped message is preferred; a blank mapping falls back to the
					// server's description.
					String message = ActivationErrors.getInstance().getErrorMessage(serverErrorCode);
					if (StringUtil.isBlank(message)) {
						message = error.getDescription();
					}

					// Error code "10" alone marks the failure as an invalid initial password.
					boolean invalidInitialPassword = serverErrorCode.equals("10");

					notifyPasswordError(session, message, invalidInitialPassword);
				} else {
					String message = TextResources.getInstance().getText("error.serverError.message");
					CommTask.LOG.errorWithThrowable("AuthTask", "Update Password Exception: ", ex);
					boolean invalidInitialPassword = false;
					notifyPasswordError(session, message, invalidInitialPassword);
				}
			}
		
			
		});
	}

	public boolean isInvalidPin(String pin) {
		// A PIN is invalid when it is blank or has any non-digit: "" and "12a4" fail, while "0042"
		// passes.
		return StringUtil.isBlank(pin) || !StringUtil.isDigits(pin);
    }

	@Override
	public void execute() {
		authenticate();
	}

	/**
	 * Logs in with the user's PIN and a password hash. On success the steps run in this order:
	 * report the password if the cache service holds cached data, begin the session, record the
	 * times, clear the startup-message time, run continueStartup, then flush the cache.
	 */
	public void login(final ActivationUser user, final String passwordHash, final boolean hasPassword) {
		CommTask loginAction = new LoginTask(user.getPin(), UserSettings.getBoolean("device.force.eula", false), passwordHash) {

			@Override
			protected void onSuccess() {
				super.onSuccess();
				
				if(ServiceManager.getInstance().getCacheService().isCached()){
					notifyUserUpdated(passwordHash);
				}
				
				ApplicationController.getInstance().beginSession();
	
				statusMessage = getPreviousEndTime();
				statusDetail = getDateTime();
				
				markStartupMessageShown();
				continueStartup();

				ServiceManager.getInstance().getCacheService().flush();

			}
			
			@Override
			protected void onException(Exception ex) {
				if (ex instanceof ErrorResponseException) {
					CommTask.LOG.infoWithThrowable("AuthTask", "Login Comm Exception: ", ex);
					ErrorResponseException error = (ErrorResponseException) ex;
					
					String responseType = error.getResponseType();
					if(responseType.equals("MDM51")) {
						try {
							super.onException(ex);
						} catch (Exception e) {
							CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
						}
						return;
					}

					String serverErrorCode = error.getErrorCode();
					String message = ActivationErrors.getInstance().getErrorMessage(serverErrorCode);
					
					
					String type = error.getErrorCode();
					// Code 8 clears the stored password hash, but only when the caller said one
					// was held.
					if (hasPassword && type.equals("8")) {
						UserSettings.removeSetting("upw");
					}
					// The condition holds for every code except 9, so those report an account
					// result with the server description and promptPassword true; code 9 alone
					// reports a password error with the mapped message.
					if(type.equals("8") || (!type.equals("9"))){
						notifyAccountResult(user, error.getDescription(), true);
					} else if(type.equals("9")){
						notifyPasswordError(user, message, false);
					}
				} else {
					String message = TextResources.getInstance().getText("error.loginError.message");
					CommTask.LOG.errorWithThrowable("AuthTask", "Login Exception: ", ex);
					notifyAccountResult(user, message, true);
				}
			}
			
		};
		
		ServiceManager.getInstance().getUiProvider().submit(loginAction);
	}

    /**
     * Checks a PIN without logging in. An invalid PIN gives a PIN error; the fixed PINs 333333333
     * and 000000000 go to the deactivate and clear-data callbacks before any server call; the
     * session's own PIN is answered locally; any other PIN is checked with PinAuthTask.
     */
    void authenticatePin(String pin) {
		
		if (isInvalidPin(pin)) {
    		notifyPinError(pin, TextResources.getInstance().getText("login.invalidpin.message"));
    	} else if (pin.equals("333333333")) {
            notifyDeactivate();
        } else if (pin.equals("000000000")) {
        	notifyClearData();
        } else {
            final ActivationUser user = ApplicationController.getInstance().getSession();

            if (pin.equals(user.getPin())) {
            	// The password prompt is requested only when the stored expiry value parses to a
            	// number above 0. PinAuthTask stores "0" when the server sends no expiry, which
            	// turns the prompt off.
            	notifyAccountResult(user, null, Long.parseLong(user.getPasswordExpiryDate()) > 0);
            } else {
                final ActivationUser pinUser = new ActivationUser(pin);
                CommTask loginAction = new PinAuthTask(pinUser) {
    				
    				@Override
    				protected void onSuccess() {
    					super.onSuccess();
    					notifyAccountResult(pinUser, null, Long.parseLong(pinUser.getPasswordExpiryDate()) > 0);
    				}
    				
    				@Override
    				protected void onException(Exception ex) {
    					if (ex instanceof ErrorResponseException) {
    						CommTask.LOG.infoWithThrowable("AuthTask", "AuthenticatePin Comm Exception: ", ex);
    						ErrorResponseException error = (ErrorResponseException) ex;

    						String responseType = error.getResponseType();
    						if(responseType.equals("MDM51")) {
    							try {
    								super.onException(ex);
    							} catch (Exception e) {
    								CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
    							}
    							return;
    						}


    						// Error code 15 also clears the PIN stored in the session before the
    						// error is reported.
    						if (error.getErrorCode().equals("15")) {
    							ApplicationController.getInstance().getSession().clearPin();
    						}

    						String message = ActivationErrors.getInstance().getErrorMessage(error.getErrorCode());
    						if (StringUtil.isBlank(message)) {
    						    notifyPinError(null, error.getDescription());
    						} else {
    						    notifyPinError(null, message);
    						}

    						CommTask.LOG.infoWithThrowable("AuthTask", "Pin authentication Exception: ", ex);
    					} else {
    						String message = TextResources.getInstance().getText("error.serverError.message");
    						CommTask.LOG.errorWithThrowable("AuthTask", "Pin authentication Exception: ", ex);
    						notifyPinError(null, message);
    					}
    				}
    				
    			};
    			ServiceManager.getInstance().getUiProvider().submit(loginAction);
    		}
    	}
    }

	void continueStartup() {
		// For example, a first call returning 2 shows the EULA and stops; acceptEula calls back
		// in, which can return 1 for the startup message; the next acceptance returns 0 and the
		// user is authenticated.
		int required = getRequiredStep();
		this.eulaState = required;
		
		if (required != 2) {
			if(required == 1)
				showEulaPrompt(TextResources.getInstance().getText("acceptterms.title"), TextResources.getInstance().getText("acceptterms.message"), "StartupMessageDisplayEventTime");
			
            // The refresh connects the GPS service and submits the secondary startup tasks; it is
            // submitted for steps 1 and 0 alike.
            BaseTask refresh = new BaseTask(TextResources.getInstance().getText("updating.title")) {

                @Override
                protected void execute() {
                    ServiceManager.getInstance().getGpsService().connectNow();
                    ServiceManager.getInstance().getUiProvider().submit(ServiceManager.getInstance().createSecondaryStartupTasks());
                }

            };

            ServiceManager.getInstance().getUiProvider().submit(refresh);

            // With the startup message pending (step 1), auto-suspend and the authenticated
            // callback wait until acceptEula calls back in with step 0.
            if (eulaState == 0) {
                ApplicationController.getInstance().autoSuspend();
                
                notifyAuthenticated();
            }
		} else {
			// Step 2 shows only the EULA prompt; the refresh is not submitted until a later pass
			// returns 1 or 0.
			showEulaPrompt(TextResources.getInstance().getText("acceptterms.verizon.eula.title"), UserSettings.getString("eula.text"), "verizon.eula.display.event.time");
		}
	}
	
    /**
     * Empty numbers fail with the empty-number text, and 999999999 reports unregistered without
     * contacting the server; any other number is sent in an ActivationMessage.
     */
    public void activate(String number) {
    	LOG.info("AuthTask", "Activating device with phone number: " + number);
    	
    	if (StringUtil.isEmpty(number)) {
    		String message = TextResources.getInstance().getText("activation.failed.emptynumber");
            showError(message);
        } else if (number.equals("999999999")) {
            notifyUnregistered();
        } else {

            CommTask loginAction = new ActivationMessage(number) {
                
                @Override
				protected void onSuccess() {
                	super.onSuccess();
                	int loginMode = getLoginMode();
                	// When the server returned a non-empty user and the login mode is not 4, that
                	// value is used as the PIN to log in; otherwise authenticate runs again to
                	// choose the next step.
                	if (getUser() != null && getUser().length() > 0 && loginMode != 4) {
            			loginWithPin(getUser());
            		} else {
            			authenticate();
            		}
				}
                
                @Override
                protected void onException(Exception ex) {
                    String message;
    
                    if (ex instanceof ErrorResponseException) {
                        CommTask.LOG.infoWithThrowable("AuthTask", "Activation Comm Exception: ", ex);
    
                        ActivationErrors activationErrors = ActivationErrors.getInstance();
    
                        ErrorResponseException error = (ErrorResponseException) ex;
    
                        // An error code with no mapped message fails with the server description
                        // and returns at once; a mapped code, or a non-server exception with the
                        // generic text, falls through to the single showError below.
                        message = activationErrors.getErrorMessage(error.getErrorCode());
                        if (StringUtil.isBlank(message)) {
                        	showError(error.getDescription());
                            return;
                        }
                    } else {
                        CommTask.LOG.errorWithThrowable("AuthTask", "Activation Exception: ", ex);
                        message = TextResources.getInstance().getText("error.serverError.message");
                    }
    
                    showError(message);
                }
                
            };
            ServiceManager.getInstance().getUiProvider().submit(loginAction);
        }
    }

    public void acceptEula(String dateTimeKey) {
		// The EULA key also clears the device force flag and queues an event of type 28 on the GPS
		// service; a startup-message acceptance only records the time.
		if ("verizon.eula.display.event.time".equals(dateTimeKey)) {
		    //Device specific forcing of EULA has been accepted.
		    UserSettings.removeSetting("device.force.eula");

		    SubmitEventTask eulaAction = new SubmitEventTask(new Date(), 28, null);
            ServiceManager.getInstance().getGpsService().queueTask(eulaAction);
		}
		
		// Stores the current time in milliseconds under the given key, which makes getRequiredStep
		// treat that prompt as accepted.
		UserSettings.setString(dateTimeKey, "" + System.currentTimeMillis());
		
		continueStartup();
    }
    
    /**
     * Queues the LoginTask on the GPS service and, without waiting for its answer, begins the
     * session, clears the startup-message time, runs continueStartup and flushes the cache.
     * Success later only fires onSessionReady.
     */
    public void loginWithNumber(String number) {
    	
    	LoginTask loginAction = new LoginTask(number, UserSettings.getBoolean("device.force.eula", false)) {

			@Override
			protected void onSuccess() {
				super.onSuccess();
				
				if (AuthTask.this.listener != null) {
					AuthTask.this.listener.onSessionReady();
				}
			}
    		
    		@Override
			protected void onException(Exception ex) {
				String message;
                if (ex instanceof ErrorResponseException) {
                    CommTask.LOG.infoWithThrowable("AuthTask", "Login Comm Exception: ", ex);
                    ErrorResponseException error = (ErrorResponseException) ex;
                    
                    String responseType = error.getResponseType();
                    if(responseType.equals("MDM51")) {
                    	try {
                    		super.onException(ex);
                    	} catch (Exception e) {
                    		CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
                    	}
                    	return;
                    } else if(responseType.equals("MDM2")) {
                    	onLoginRejected();
                    	try {
                    		super.onException(ex);
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    	return;
                    }
                    
                    message = error.getDescription();
                } else {
                    CommTask.LOG.errorWithThrowable("AuthTask", "Login Exception: ", ex);
                    message = TextResources.getInstance().getText("error.loginError.message");
                }

                notifyLoginError(null, message);
			}
    		
    	};

        ServiceManager.getInstance().getGpsService().queueTask(loginAction);

    	ApplicationController.getInstance().beginSession();
    	
    	markStartupMessageShown();
    	
        continueStartup();
        
        ServiceManager.getInstance().getCacheService().flush();
    }

	/**
	 * Same validation and fixed PINs as authenticatePin, but errors come back as login errors. The
	 * session's own PIN takes the loginWithNumber path; any other PIN is sent in a LoginTask, and
	 * session setup runs only on its success.
	 */
	public void loginWithPin(String pin) {
    	if (isInvalidPin(pin)) {
    		notifyLoginError(pin, TextResources.getInstance().getText("login.invalidpin.message"));
    	} else if (pin.equals("333333333")) {
            notifyDeactivate();
        } else if (pin.equals("000000000")) {
        	notifyClearData();
        } else {
            ActivationUser user = ApplicationController.getInstance().getSession();

            if (pin.equals(user.getPin())) {
            	loginWithNumber(user.getPin());
            } else {
                CommTask loginAction = new LoginTask(pin, UserSettings.getBoolean("device.force.eula", false)) {
                    
                    @Override
    				protected void onSuccess() {
    					super.onSuccess();
    					
    					ApplicationController.getInstance().beginSession();
    			    	
    			    	markStartupMessageShown();
    			    	
    			        continueStartup();
    			        
    			        ServiceManager.getInstance().getCacheService().flush();

    				}
                    
                    @Override
    				protected void onException(Exception ex) {
                        String message;
                        if (ex instanceof ErrorResponseException) {
                            CommTask.LOG.infoWithThrowable("AuthTask", "Login Comm Exception: ", ex);
                            ErrorResponseException error = (ErrorResponseException) ex;
                            
                            String responseType = error.getResponseType();
                            if(responseType.equals("MDM51")) {
                            	try {
                            		super.onException(ex);
                            	} catch (Exception e) {
                            		CommTask.LOG.errorWithThrowable("AuthTask", "Error in handing the deactivation..", e);
                            	}
                            	return;
                            }
                            // Only MDM2 with error code 8 goes to the base handling; other MDM2
                            // errors fall through and report the server description as a login
                            // error.
                            if(responseType.equals("MDM2")) {
                            	if(error.getErrorCode().equals("8")){
                            		try {
                                		super.onException(ex);
                                	} catch (Exception e) {
                                		e.printStackTrace();
                                	}
                            		return;
                            	}
                            }
                            
                            message = error.getDescription();
                        } else {
                            CommTask.LOG.errorWithThrowable("AuthTask", "Login Exception: ", ex);
                            message = TextResources.getInstance().getText("error.loginError.message");
                        }
    
                        notifyLoginError(null, message);
    				}
                    
                };
                ServiceManager.getInstance().getUiProvider().submit(loginAction);
            }
        }
    }

}

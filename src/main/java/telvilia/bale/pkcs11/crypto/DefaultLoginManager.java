package telvilia.bale.pkcs11.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.State;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.TokenInfo;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.gui.NewPasswordInputType;
import telvilia.bale.pkcs11.crypto.gui.PasswordInputType;
import telvilia.bale.pkcs11.crypto.gui.PasswordPair;

/**
 * This is the default implementation of a class which controls how the
 * user will log in to a PKCS#11 smart card token.  This implementation
 * will perform a series of login attempts using the default password
 * prompt component.  The default properties for this class are read
 * from the DefaultLoginManager.properties resources.
 */
public class DefaultLoginManager implements LoginManager
{
    protected static final String defaultPropertiesPath =
        "telvilia/bale/pkcs11/crypto/config/default/DefaultLoginManager.properties";

    /**
     * This override file is optional; the default file above is the one required.
     */
    protected static final String overridePropertiesPath =
        "telvilia/bale/pkcs11/crypto/config/DefaultLoginManager.properties";
    
    /**
     * Keys looked up in the properties chain; each getter supplies its own fallback when a key is
     * missing.
     */
    protected static final String promptDialogKey = "DEFAULT_PROMPT_DIALOG";
    protected static final String changeDialogKey = "DEFAULT_CHANGE_DIALOG";
    protected static final String newPromptMessagePrefixKey =
        "DEFAULT_NEW_PROMPT_MESSAGE_PREFIX";
    protected static final String promptMessagePrefixKey =
        "DEFAULT_PROMPT_MESSAGE_PREFIX";
    protected static final String wrongPinWarningKey = "WRONG_PIN_WARNING";
    protected static final String pinFinalTryWarningKey = "PIN_FINAL_TRY_WARNING";
    /**
     * Both placeholders are replaced literally through Util.ReplaceKeyWithValue. The fallback
     * wrong-PIN texts spell out $(TRIALS_LEFT) themselves, so they must match this constant.
     */
    protected static final String trialsLeftPlaceholder = "$(TRIALS_LEFT)";
    protected static final String tokenLabelPlaceholder = "$(TOKEN_LABEL)";
    protected static final String loginRetriesKey = "NUMBER_OF_USER_LOGIN_RETRIES";
    protected static final String invalidNewPinWarningKey = "INVALID_NEW_PIN_WARNING";
    protected static final String newPinLengthWarningKey = "NEW_PIN_LENGTH_WARNING";
    protected static final String useProtectedAuthPathKey = "USE_PROTECTED_AUTHENTICATION_PATH";
    protected static final String forceProtectedAuthPathKey = "FORCE_PROTECTED_AUTHENTICATION_PATH";

    /** A set of default properties for this LoginManager */
    protected static Properties defaultProperties;

    /** Specifics for this instance of LoginManager */
    protected Properties properties = new Properties(defaultProperties);

    /** The PasswordInputType GUI component */
    protected PasswordInputType passwordInputComponent;

    /** The NewPasswordInputType GUI component */
    protected NewPasswordInputType newPasswordInputComponent; 
    
    /**
     * Builds the class-wide defaults once. The file under config/default is loaded first. If the
     * override file exists, it is loaded into a Properties whose defaults are the first file, so
     * any key it sets wins and any key it leaves out falls back to the default file. Class
     * initialization runs this before any constructor, so the instance field below always sees the
     * result.
     */
    static
    {
        // Resources are looked up through the loader of Util's instance, and the error message
        // below names that loader.
        ClassLoader classLoader = Util.Instance().getClass().getClassLoader();
        
        try
        {            
        	URL defaultUrl = classLoader.getResource(defaultPropertiesPath);
            URL overrideUrl = classLoader.getResource(overridePropertiesPath);
            if(defaultUrl == null)
                throw new IOException("Resource not found: " + defaultPropertiesPath);
            InputStream inStream = defaultUrl.openStream();
            Properties tempProps = new Properties();
            tempProps.load(inStream);
            inStream.close();
            
            if(overrideUrl != null)
            {
            	inStream = overrideUrl.openStream();
            	Properties newDefaultProps = new Properties(tempProps);
            	newDefaultProps.load(inStream);
            	inStream.close();
            	defaultProperties = newDefaultProps;
            }
            else
            {
            	defaultProperties = tempProps;
            }            
        }
        catch(IOException e)
        {
            // With no file-backed defaults, instances created afterwards chain to null, and every
            // getter falls back to its hard-coded value.
            defaultProperties = null;

            StringBuffer sb = new StringBuffer();
            sb.append("Unable to load DefaultLoginManager properties.");

            sb.append("Please provide the default ");
            sb.append(defaultPropertiesPath);
            sb.append(Util.CRLF);
            sb.append("or optionally the current ");
            sb.append(overridePropertiesPath);
            sb.append(".");

            sb.append(Util.CRLF);
            sb.append("Maybe the file is present but is not loadable by this ClassLoader: ");            
            sb.append(classLoader.getClass().getName());            
            
            Util.RunError(sb.toString(), e);
        }
    }

    /**
     * Uses only the class-wide defaults.
     */
    public DefaultLoginManager()
    {
        this(null);
    }

    /**
     * putAll copies only the entries stored directly in the given Properties, not its own defaults
     * chain. The given values sit on top of defaultProperties, which stays the fallback.
     */
    public DefaultLoginManager(java.util.Properties properties)
    {
        if (properties != null)
            this.properties.putAll(properties);
    }

    /**
      * Sets the number of times to try a user login or
      * a user password change. Values below one are raised to one.
      *
      * @param retries the number of times to try a user login
      * or a user password change
      */    
    public void setNumberOfLoginRetries(int retries)
    {    
        // Calling this with 0 stores "1".
        retries = Math.max(retries, 1);
        properties.setProperty(loginRetriesKey, String.valueOf(retries));
    }

    /**
      * Returns the number of login attempts, at least one. If a user
      * enters an incorrect PIN, this value will determine whether or
      * not the user is to be prompted for the PIN again.
      *
      * @return the number of login attempts
      */
    public int getNumberOfLoginRetries()
    {    
        String res = properties.getProperty(loginRetriesKey, "3");
        int retries = 3;

        // An unparsable value keeps 3, and the floor below applies after parsing. For example,
        // "abc" gives 3, "0" or "-2" gives 1, and "5" gives 5.
        try{ retries = Integer.parseInt(res); } catch(NumberFormatException e) {}
        
        retries = Math.max(retries, 1);
        return retries;
    }

    /**
      * Sets the data entry component to use for changing a password
      * token's password.
      *
      * @param newPasswordInputComponent the data entry component.
      */
    public void setNewPasswordInputComponent(
        NewPasswordInputType newPasswordInputComponent)
    {
        this.newPasswordInputComponent = newPasswordInputComponent;
    }

    /**
      * Returns the data entry component to use for changing passwords.
      *
      * @return the data entry component.
      */
    public NewPasswordInputType getNewPasswordInputComponent()
    {
        // Created lazily from the class name in the properties. The class needs a public
        // no-argument constructor and must implement NewPasswordInputType, or the cast fails
        // inside the try. On any failure the field stays null, and null is returned if
        // Util.RunError returns. Once created, the instance is reused by every later call.
        if(newPasswordInputComponent == null)
        {
            String componentClassName =
                properties.getProperty(changeDialogKey,
                                       "telvilia.bale.pkcs11.crypto.gui.NewPasswordDialog");

            try
            {
                newPasswordInputComponent =
                    (NewPasswordInputType)Class.forName(componentClassName).newInstance();
            }catch(Exception e){ Util.RunError(e); }            
                  
        }

        return newPasswordInputComponent;
    }

    /**
      * Sets the data entry component to use for entering a user's
      * password or PIN for the token.
      *
      * @param passwordInputComponent the data entry component.
      */
    public void setPasswordInputComponent(
        PasswordInputType passwordInputComponent)
    {
        this.passwordInputComponent = passwordInputComponent;
    }

    /**
      * Returns the data entry component to use for entering a user's
      * password or PIN for the token.
      *
      * @return the data entry component.
      */
    public PasswordInputType getPasswordInputComponent()
    {
        // Same lazy creation as for the new-password component, with the same requirements and the
        // same null result on failure.
        if(passwordInputComponent == null)
        {
            String componentClassName =
                properties.getProperty(promptDialogKey,
                                       "telvilia.bale.pkcs11.crypto.gui.PasswordDialog");

            try
            {
                passwordInputComponent =
                    (PasswordInputType)Class.forName(componentClassName).newInstance();
            }catch(Exception e){ Util.RunError(e); }
        }

        return passwordInputComponent;
    }

    /**
      * Sets the properties to be used for this class.
      *
      * @param prop the new properties to be used by this class, or
      *        <code>null</code> for a copy of the defaults.
      */
    public void setProperties(Properties prop)
    {
        // The given object replaces the whole chain and is kept, not copied, so later setters
        // write into the caller's Properties. Keys missing from it fall to the getters' hard-coded
        // fallbacks unless it has defaults of its own. With null, a clone is used, so setters on
        // this instance do not alter the defaultProperties shared by all instances.
        properties = (prop == null)
            ? (Properties)defaultProperties.clone()
            : prop;
    }

    /**
      * Returns the properties used by this class.
      *
      * @return the properties used by this class.
      */
    public Properties getProperties()
    {
        return properties;
    }

    /**
      * Controls the use of PKCS#11 protected authentication paths.
      * The protected authentication path is not forced by default.
      *
      * @param b whether or not to force the protected authentication
      *        path to be used.
      */
    public void setForceProtectedAuthenticationPath(boolean b)
    {
        properties.setProperty(forceProtectedAuthPathKey, String.valueOf(b));
    }

    /**
      * Returns whether or not a <em>protected</em> authentication path
      * must be used.
      *
      * @return whether or not to force the protected authentication
      */
    public boolean isForceProtectedAuthenticationPath()
    {
        String value = properties.getProperty(forceProtectedAuthPathKey, "false");
        return Boolean.valueOf(value).booleanValue();
    }

    /**
    * Controls the use of PKCS#11 protected authentication paths.
    * If this value is set to <em>false</em>, the authentication
    * will proceed using a local secret such as a PIN.  Otherwise,
    * the protected authentication path is used if the token
    * offers one.
    *
    * @param b whether or not to allow the usage of the protected
    *        authentication path to be used.
    */
    public void setUseProtectedAuthenticationPath(boolean b)
    {
        properties.setProperty(useProtectedAuthPathKey, String.valueOf(b));
    }

    /**
      * Returns whether or not a <em>protected</em> authentication path
      * is to be used, if available by the token hardware.
      *
      * @return whether or not to allow the protected
      * authentication path to be used.
      */
    public boolean isUseProtectedAuthenticationPath()
    {
        String value = properties.getProperty(useProtectedAuthPathKey, "true");
        return Boolean.valueOf(value).booleanValue();
    }

    /**
      * Logs in to the token, using the associated session.  Depending
      * on the settings, the protected authentication path of the
      * token, the given PIN, or a PIN entered in the password input
      * component is used.
      *
      * @param tokenManager an instance of the TokenManager class that
      *        is associated with the desired token.
      *
      * @param session The session for which the token will be logged
      *        in.  If it is <code>null</code>, a session is opened
      *        and disposed of by this method.
      *
      * @param pin a <code>char</code> array, which contains the PIN
      *        for the token, or <code>null</code> to prompt for it.
      *        As a precaution against cached memory values, it is
      *        recommended that this character array be zeroed after
      *        this method is done with it.
      *
      * @exception Pkcs11AuthenticationCancelledException occurs if the
      *            end user cancelled the PIN entry.
      *
      * @exception Pkcs11AuthenticationException occurs if the login
      *            request was unsuccessful.
      * 
      * @exception Pkcs11IncorrectPINException occurs if the hardware
      *            reported that an incorrect PIN was provided.
      * 
      * @exception Pkcs11NextWillBeTheFinalTryException occurs if only
      *            a single attempt is configured and the token reports
      *            that the next login attempt will be the final attempt
      *            before the PIN gets blocked.
      *
      * @exception Pkcs11UserPINLockedException occurs if the token
      *            reports that the user PIN is locked.
      */
    public void loginUser(TokenManager tokenManager,
                          Session session, char[] pin)
        throws TokenException, Pkcs11AuthenticationCancelledException,
        Pkcs11AuthenticationException
    {
        // if the TokenManager is null, can't do anything
        if (tokenManager == null)
            throw new NullPointerException("null TokenManager");
        
        // Only a session opened here is disposed in the finally block, on success and on
        // exceptions alike. A caller's session stays open with whatever login state this method
        // leaves on it. A read-only session is enough for a login.
        boolean localSession = false;

        // check to see if this is a local session instance
        if(session == null)
        {
            // get a RO session from our tokenmanager
            session = tokenManager.getSession(Token.RO_SESSION);
            localSession = true;
        }

        try
        {
            // The state is read only once. If the SO is logged out just below, this variable still
            // holds the SO state, which is neither user state, so the login branch runs.
            State state = session.getSessionInfo().getState();

            // A PKCS#11 session has only one logged-in user type at a time, so the SO must be
            // logged out before the user can log in.
            if(state.equals(State.RW_SO_FUNCTIONS))
            {
                // log out of the SO session
                session.logout();
            }

            PKCS11Exception lastException = null;
            Pkcs11IncorrectPINException incorrectPinException = null;

            // When the session is already in a user state, nothing is prompted and a passed pin is
            // neither checked nor used.
            if(state.equals(State.RO_USER_FUNCTIONS)
               || state.equals(State.RW_USER_FUNCTIONS))
            {
                // already logged in, just continue
            }
            else
            {
                int retries = getNumberOfLoginRetries();
                TokenInfo info = session.getToken().getTokenInfo();

                if(requiresProtectedAuthentication(tokenManager, session))
                {
                    // go through the protected authentication path
                    while(retries-- > 0)
                    {
                        try
                        {
                            // A null PIN asks the token to collect the credential itself through
                            // its protected authentication path.
                            session.login(Session.USER_TYPE_USER, null);
                            break;
                        }
                        catch(PKCS11Exception exc)
                        {
                            // retry only on an incorrect PIN
                            if(exc.getErrorCode() != 160L)
                                throw new Pkcs11AuthenticationException(
                                    "Failed to login the user: "
                                    + exc.toString() );
                        }
                    }
                }
                else if(pin == null)
                {
                    // use the pin entry dialog
                    PasswordInputType gui = getPasswordInputComponent();
                    String dialogText =
                        properties.getProperty(promptMessagePrefixKey,
                                               "Please enter User-PIN for this token");
                    // The label placeholder is replaced once here. Warnings added in front later
                    // go through ReplaceKeyWithValue again, because the configured warning texts
                    // may hold $(TOKEN_LABEL) themselves. A final-try prompt reads: warning, CRLF,
                    // prompt, CRLF, CRLF.
                    dialogText += Util.CRLF + Util.CRLF;
                    dialogText =
                        Util.ReplaceKeyWithValue(dialogText, tokenLabelPlaceholder,
                                                 Util.FixString(info.getLabel()));
                    // The input component is cached across calls, so its prompt is reset here.
                    // Otherwise a warning set during an earlier call would still be shown.
                    gui.setPromptObject(dialogText);
                    gui.setLoginRequiredForObject(info);

                    // The counter is decremented before each pass, so inside the body retries
                    // holds the attempts left after this one. With the default of 3, the passes
                    // see 2, 1 and 0, and a wrong PIN on the first pass reports "2 trials left".
                    // If the pass that sees 0 also fails, the loop ends and the state check below
                    // decides the outcome.
                    while(retries-- > 0)
                    {
                        // TokenInfo may contain new status since the last iteration
                        TokenInfo tinfo = session.getToken().getTokenInfo();

                        // if this token's PIN-Pad is locked, don't waste time
                        // by allowing the user to enter it, just error out
                        if(tinfo.isUserPinLocked())
                            throw new Pkcs11UserPINLockedException("Cannot login user, the user PIN is locked.");

                        // with a single attempt configured, don't use up the
                        // final try of the token
                        int retryLoginVal = getNumberOfLoginRetries();

                        // The setting is read again on every pass. With exactly one attempt
                        // configured and the token flagging its final try, this throws before
                        // prompting, so the only attempt never uses up the token's last try. With
                        // more attempts configured, the flag only adds the warning below.
                        if(retryLoginVal == 1 && tinfo.isUserPinFinalTry())
                            throw new Pkcs11NextWillBeTheFinalTryException("The next "
                                                                           + "try will be the last before the PIN gets blocked.");

                        // if this token reports final try, update the dialog as
                        // an additional notice
                        if(tinfo.isUserPinFinalTry())
                        {
                            String prefix =
                                properties.getProperty(pinFinalTryWarningKey,
                                                       "Warning! The token reported that this will be the "
                                                       + "final try before the PIN gets blocked.");

                            prefix += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(prefix,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                        }

                        // attempt to login using this PIN
                        char[] enteredPIN = gui.promptForPassword();

                        // A null from the dialog means the user cancelled, and that ends the whole
                        // call, not just this attempt.
                        if(enteredPIN == null)
                            throw new Pkcs11AuthenticationCancelledException(
                                "User cancelled PIN entry.");

                        try
                        {
                            session.login(Session.USER_TYPE_USER, enteredPIN);
                        }catch(PKCS11Exception exc)
                        {
                            lastException = exc;

                            // for a wrong PIN, prompt again
                            if(exc.getErrorCode() == 160L)
                            {
                                String wrongPinText =
                                    properties.getProperty(wrongPinWarningKey,
                                                           "Wrong PIN! You have $(TRIALS_LEFT) trials left.");

                                // The number shown is the attempts left in this call's loop, not
                                // the token's own counter.
                                wrongPinText =
                                    Util.ReplaceKeyWithValue(wrongPinText,
                                                             trialsLeftPlaceholder,
                                                             String.valueOf(retries));

                                wrongPinText += Util.CRLF + dialogText;

                                gui.setPromptObject(Util.ReplaceKeyWithValue(wrongPinText,
                                                                             tokenLabelPlaceholder,
                                                                             Util.FixString(tinfo.getLabel())));

                                // the login should fail, save this
                                // exception in case it is the only one
                                incorrectPinException =
                                    new Pkcs11IncorrectPINException("Incorrect PIN.");
                                // Goes back to re-reading the token info, so a lock or final-try
                                // flag caused by this failure is seen before the next prompt.
                                continue;
                            }
                            else if(exc.getErrorCode() == 48L)
                            {
                                throw new Pkcs11IncorrectPINException("Too short for PIN.");
                            }
                            else
                            {
                                throw exc;
                            }
                        }

                        // the login succeeded, leave the while loop
                        break;
                    }
                }
                else // try to login using the PIN provided
                {
                    try
                    {
                        // The given PIN is tried exactly once, whatever retry count is configured;
                        // trying the same PIN again could only fail again.
                        session.login(Session.USER_TYPE_USER, pin);
                    }catch(PKCS11Exception exc)
                    {
                        if(exc.getErrorCode() == 160L)
                        {
                            // Wrong PIN
                            throw new Pkcs11IncorrectPINException("PIN Incorrect. "
                                                                  + "Failed to login the user: "
                                                                  + exc.toString() );
                        }
                        else if(exc.getErrorCode() == 48L)
                        {
                            throw new Pkcs11IncorrectPINException("Too short for PIN.");
                        }
                        else
                        {
                            throw exc;
                        }
                    }
                }
            }

            // check whether the user is logged in now
            state = session.getSessionInfo().getState();

            // Success is judged from the session state, not from the loops, because a loop can run
            // out of attempts without throwing. In the dialog branch every code other than 160
            // throws, so reaching here means all attempts were wrong PINs. In the protected branch
            // neither saved exception is set, so only the generic message is thrown.
            if(!state.equals(State.RO_USER_FUNCTIONS)
               && !state.equals(State.RW_USER_FUNCTIONS))
            {
                // report an incorrect PIN from the last attempt
                if(incorrectPinException != null
                   && incorrectPinException instanceof Pkcs11IncorrectPINException)
                {
                    throw incorrectPinException;
                }
                
                // for whatever reason the dialog couldn't get the user
                // to successfully log in, report this to the
                // application
                String msg = "Failed to login the user.";
                
                if(lastException != null)
                    msg = "Failed to login the user: " + lastException.toString();
                
                throw new Pkcs11AuthenticationException(msg);
            }
        }finally
        {
            if(localSession)
                tokenManager.disposeSession(session);
        }
    }

    /**
      * De-authenticates the user.
      *
      * @param tokenManager an instance of the TokenManager class that
      *        is associated with the desired token.
      *
      * @param session The session for which the token will be logged
      *        out.  If it is <code>null</code>, a session is opened
      *        and disposed of by this method.
      *
      * @exception TokenException
      */
    public void logout(TokenManager tokenManager, Session session)
        throws TokenException 
    {
        // Only a session opened here is disposed afterwards, on success and on exceptions alike. A
        // caller's session stays open.
        boolean localSession = false;

        // get a RW session for this action
        // check to see if this is a local session instance
        if(session == null)
        {
            // get a RW session from our tokenmanager
            session = tokenManager.getSession(Token.RW_SESSION);
            localSession = true;
        }

        try
        {
            // get rid of the previous sessions auth.
            session.logout();
        }finally
        {
            if(localSession)
                tokenManager.disposeSession(session);
        }
    }

    /**
      * Sets the user-PIN on the token.  If a protected authentication
      * path is to be used, a request will be made to the token to set
      * the user-PIN.  Otherwise, a PIN that is <code>null</code> is
      * requested from the user with a data entry component.  In the
      * prompt messages <code>$(TOKEN_LABEL)</code> is replaced with
      * the label of the token.
      *
      * @param tokenManager an instance of the TokenManager class that
      *        is associated with the desired token.
      *
      * @param session The session for which the PIN will be set.  If
      *        it is <code>null</code>, a session is opened and
      *        disposed of by this method.
      *
      * @param pin a <code>char</code> array that contains the current
      *        value for the user-PIN for this token.
      *
      * @param newPIN a <code>char</code> array that contains the new
      *        value for the user-PIN for this token.
      *
      * @exception Pkcs11AuthenticationCancelledException occurs if the
      *            end user cancelled the PIN entry.
      *
      * @exception Pkcs11AuthenticationException occurs if the request
      *            to change the token password was unsuccessful.
      * 
      * @exception Pkcs11IncorrectPINException occurs if the hardware
      *            reported that an incorrect PIN was provided.
      * 
      * @exception Pkcs11InvalidNewPINException occurs if the hardware
      *            reported that an invalid new PIN was provided, or if
      *            the entered old PIN was incorrect.
      * 
      * @exception Pkcs11NewPINLengthException occurs if the hardware
      *            reported that the length of the new PIN is invalid.
      *
      * @exception Pkcs11UserPINLockedException occurs if the token
      *            reports that the user PIN is locked.
      * 
      * @exception TokenException
      */
    public void setUserPIN(TokenManager tokenManager,
                           Session session, char[] pin, char[] newPIN)
        throws TokenException, Pkcs11AuthenticationCancelledException,
        Pkcs11AuthenticationException
    {
        // Only a session opened here is disposed in the finally block; a caller's session stays
        // open.
        boolean localSession = false;

        // check to see if this is a local session instance
        if(session == null)
        {
            // get a RW session from our tokenmanager
            session = tokenManager.getSession(true);
            localSession = true;
        }

        try
        {
            // If logged in as SO, log out
            if(session.getSessionInfo().getState().equals(State.RW_SO_FUNCTIONS))
                session.logout();

            int retries = getNumberOfLoginRetries();
            TokenInfo info = session.getToken().getTokenInfo();

            // On the protected path the token gathers both the old and the new PIN itself, hence
            // the null arguments to setPIN.
            if(requiresProtectedAuthentication(tokenManager, session))
            {
                // go through the protected authentication path
                while(retries-- > 0)
                {
                    try
                    {
                        // log in only if not already logged in as user
                        State state = session.getSessionInfo().getState();

                        if(!state.equals(State.RO_USER_FUNCTIONS)
                           && !state.equals(State.RW_USER_FUNCTIONS))
                        {
                            session.login(Session.USER_TYPE_USER, null);
                        }

                        // Returning here skips the remaining branches, but the finally block still
                        // disposes a local session.
                        session.setPIN(null, null);
                        return;
                    }
                    catch(PKCS11Exception exc)
                    {
                        long errorCode = exc.getErrorCode();

                        if(errorCode == 160L)
                        {
                            throw new Pkcs11IncorrectPINException
                                (exc.getMessage());
                        }
                        else if(errorCode == 161L)
                        {
                            throw new Pkcs11InvalidNewPINException
                                (exc.getMessage());
                        }
                        else if(errorCode == 162L)
                        {
                            throw new Pkcs11NewPINLengthException
                                (exc.getMessage());
                        }
                        else if(errorCode != 160L
                                && errorCode != 161L
                                && errorCode != 162L)
                        {
                            throw new Pkcs11AuthenticationException(exc.toString());
                        }
                    }
                }
            }
            else if(pin != null && newPIN != null)
            {
                // provide a user-friendly error message
                try
                {
                    State state = session.getSessionInfo().getState();

                    // log in as the user with the pin,
                    // unless already logged in as user
                    if(!state.equals(State.RO_USER_FUNCTIONS)
                       && !state.equals(State.RW_USER_FUNCTIONS))
                    {
                        session.login(Session.USER_TYPE_USER, pin);
                    }

                    // The old PIN is still passed to setPIN even when the login was skipped
                    // because the session was already in a user state.
                    session.setPIN(pin, newPIN);
                    return;
                }
                catch(PKCS11Exception exc)
                {
                    if(exc.getErrorCode() == 160L)
                    {
                        throw new Pkcs11IncorrectPINException("Old PIN "
                                                              + "Incorrect. Failed to login the user: "
                                                              + exc.toString() );
                    }
                    else if(exc.getErrorCode() == 161L)
                    {
                        throw new Pkcs11InvalidNewPINException(exc.getMessage());
                    }
                    else if(exc.getErrorCode() == 162L)
                    {
                        throw new Pkcs11NewPINLengthException(exc.getMessage());
                    }
                    else
                    {
                        throw exc;
                    }
                }
            }
            else if(pin != null) // set a NEW pin
            {
                // use the pin entry dialog
                NewPasswordInputType gui = getNewPasswordInputComponent();
                // The cached component is shared with the branch that sets this to true, so the
                // flag has to be set on every call.
                gui.setOldPasswordRequired(false);

                // log in with the provided PIN first
                try
                {
                    // The login with the given PIN happens once, before the loop. A wrong PIN
                    // throws at once instead of prompting, since the dialog asks only for the new
                    // PIN.
                    State state = session.getSessionInfo().getState();

                    if(!state.equals(State.RO_USER_FUNCTIONS)
                       && !state.equals(State.RW_USER_FUNCTIONS))
                    {
                        session.login(Session.USER_TYPE_USER, pin);
                    }
                }
                catch(PKCS11Exception exc)
                {
                    if(exc.getErrorCode() == 160L)
                    {
                        throw new Pkcs11IncorrectPINException("The provided user PIN is invalid.");
                    }
                    else
                    {
                        throw exc;
                    }
                }
                
                String dialogText = properties.getProperty(newPromptMessagePrefixKey,
                                                           "Please enter new User-PIN for this token");

                dialogText += Util.CRLF + Util.CRLF;

                dialogText =
                    Util.ReplaceKeyWithValue(dialogText, tokenLabelPlaceholder,
                                             Util.FixString(info.getLabel()));

                gui.setPromptObject(dialogText);
                gui.setLoginRequiredForObject(info);

                while(retries-- > 0)
                {
                    // TokenInfo may contain new status since the last iteration
                    TokenInfo tinfo = session.getToken().getTokenInfo();

                    // if this token's PIN-Pad is locked, don't waste time
                    // by allowing the user to enter it, just error out
                    if(tinfo.isUserPinLocked())
                        throw new Pkcs11UserPINLockedException("Cannot set user PIN, the user PIN is locked.");
                    
                    if(tinfo.isUserPinFinalTry())
                    {
                        String prefix = 
                            properties.getProperty(pinFinalTryWarningKey,
                                                   "Warning! The token reported that this " +
                                                   "will be the final try before the PIN gets blocked.");

                        prefix += Util.CRLF + dialogText;

                        gui.setPromptObject(Util.ReplaceKeyWithValue(prefix,
                                                                     tokenLabelPlaceholder,
                                                                     Util.FixString(tinfo.getLabel())));
                    }
                    
                    PasswordPair passPair = gui.promptForNewPassword();
                    
                    if(passPair.getNewPassword() == null)
                        throw new Pkcs11AuthenticationCancelledException("User cancelled new PIN entry.");

                    // give the pin and the new pin to setPIN
                    try
                    {
                        // The caller's PIN is the old PIN on every pass; only the new PIN changes
                        // between attempts.
                        session.setPIN(pin,
                                       passPair.getNewPassword());
                    }
                    catch(PKCS11Exception exc)
                    {
                        long errorCode = exc.getErrorCode();

                        // check the exception, and retry a few times
                        // if allowed
                        if(errorCode == 161L)
                        {
                            // An invalid new PIN uses up one attempt and, while attempts remain,
                            // prompts again with this warning in front.
                            if(retries == 0)
                                throw new Pkcs11InvalidNewPINException(exc.getMessage());
                            String message =
                                properties.getProperty(invalidNewPinWarningKey,
                                                       "The entered new PIN is invalid.");

                            message += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                            continue;
                        }
                        else if(errorCode == 162L)
                        {
                            if(retries == 0)
                                throw new Pkcs11NewPINLengthException(exc.getMessage());
                            String message =
                                properties.getProperty(newPinLengthWarningKey,
                                                       "The length of the new PIN is invalid.");

                            message += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                            continue;
                        }
                        else
                        {
                            throw exc;
                        }
                    }
                    
                    // the change password succeeded, leave the while loop
                    break;
                }
            }
            else if(newPIN != null) // ask for the current pin
            {
                // use the pin entry dialog
                PasswordInputType gui = getPasswordInputComponent();
                String dialogText =
                    properties.getProperty(promptMessagePrefixKey,
                                           "Please enter User-PIN for this token");
                dialogText += Util.CRLF + Util.CRLF;
                dialogText =
                    Util.ReplaceKeyWithValue(dialogText, tokenLabelPlaceholder,
                                             Util.FixString(info.getLabel()));
                gui.setPromptObject(dialogText);
                gui.setLoginRequiredForObject(info);

                // Only the current PIN is prompted, and newPIN is fixed. So a wrong current PIN
                // prompts again, while any other code, including a rejected new PIN, is rethrown,
                // because another attempt would send the same new PIN.
                while(retries-- > 0)
                {
                    // TokenInfo may contain new status since the last iteration
                    TokenInfo tinfo = session.getToken().getTokenInfo();

                    // if this token's PIN-Pad is locked, don't waste time
                    // by allowing the user to enter it, just error out
                    if(tinfo.isUserPinLocked())
                        throw new Pkcs11UserPINLockedException("Cannot login user, the user PIN is locked.");

                    // if this token reports final try, update the dialog as
                    // an additional notice
                    if(tinfo.isUserPinFinalTry())
                    {
                        String prefix =
                            properties.getProperty(pinFinalTryWarningKey,
                                                   "Warning! The token reported that this " +
                                                   "will be the final try before the PIN gets blocked.");

                        prefix += Util.CRLF + dialogText;

                        gui.setPromptObject(Util.ReplaceKeyWithValue(prefix,
                                                                     tokenLabelPlaceholder,
                                                                     Util.FixString(tinfo.getLabel())));
                    }

                    char[] enteredPIN = gui.promptForPassword();

                    if(enteredPIN == null)
                        throw new Pkcs11AuthenticationCancelledException(
                            "User cancelled PIN entry.");

                    try
                    {
                        State state = session.getSessionInfo().getState();

                        if(!state.equals(State.RO_USER_FUNCTIONS)
                           && !state.equals(State.RW_USER_FUNCTIONS))
                        {
                            session.login(Session.USER_TYPE_USER, enteredPIN);
                        }

                        // The entered PIN serves both as the login PIN and as the old PIN for
                        // setPIN.
                        session.setPIN(enteredPIN, newPIN);
                    }
                    catch(PKCS11Exception exc)
                    {
                        // for a wrong PIN, prompt again
                        if(exc.getErrorCode() == 160L)
                        {
                            String message =
                                properties.getProperty(wrongPinWarningKey,
                                                       "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
                            message =
                                Util.ReplaceKeyWithValue(message,
                                                         trialsLeftPlaceholder,
                                                         String.valueOf(retries));
                            message += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                            if(retries == 0)
                                throw new Pkcs11IncorrectPINException("Incorrect PIN.");
                            continue;
                        }

                        throw exc;
                    }

                    // the change password succeeded, leave the while loop
                    break;
                }
            }
            else // neither pin is given
            {
                // use the pin entry dialog
                NewPasswordInputType gui = getNewPasswordInputComponent();
                // The dialog asks for the old PIN and the new PIN together.
                gui.setOldPasswordRequired(true);

                String dialogText = properties.getProperty(newPromptMessagePrefixKey,
                                                           "Please enter new User-PIN for this token");

                dialogText += Util.CRLF + Util.CRLF;
                
                dialogText =
                    Util.ReplaceKeyWithValue(dialogText, tokenLabelPlaceholder,
                                             Util.FixString(info.getLabel()));

                gui.setPromptObject(dialogText);
                gui.setLoginRequiredForObject(info);
                
                // Records whether the latest login failed as a wrong PIN. A successful login or
                // PIN change clears it, so an earlier wrong attempt does not survive a later success.
                PKCS11Exception lastException = null;

                while(retries-- > 0)
                {
                    // TokenInfo may contain new status since the last iteration
                    TokenInfo tinfo = session.getToken().getTokenInfo();

                    // if this token's PIN-Pad is locked, don't waste time by
                    // allowing the user to enter it, just error out
                    if(tinfo.isUserPinLocked())
                        throw new Pkcs11UserPINLockedException("Cannot set user PIN, the user PIN is locked.");
                    
                    // if this token reports final try, update the dialog as
                    // an additional notice
                    if(tinfo.isUserPinFinalTry())
                    {
                        String prefix = 
                            properties.getProperty(pinFinalTryWarningKey,
                                                   "Warning! The token reported that this " +
                                                   "will be the final try before the PIN gets blocked.");

                        prefix += Util.CRLF + dialogText;

                        gui.setPromptObject(Util.ReplaceKeyWithValue(prefix,
                                                                     tokenLabelPlaceholder,
                                                                     Util.FixString(tinfo.getLabel())));
                    }
                    
                    PasswordPair passPair = gui.promptForNewPassword();
                    
                    if(passPair.getNewPassword() == null)
                        throw new Pkcs11AuthenticationCancelledException("User cancelled new PIN entry.");

                    try
                    {
                        State state = session.getSessionInfo().getState();

                        // log in as the user with the old pin,
                        // unless already logged in as user
                        if(!state.equals(State.RO_USER_FUNCTIONS)
                           && !state.equals(State.RW_USER_FUNCTIONS))
                        {
                            // Login uses the old PIN from the dialog, and the same value is then
                            // passed to setPIN.
                            session.login(Session.USER_TYPE_USER, passPair.getOldPassword());

                            // the login succeeded
                            lastException = null;
                        }
                        
                        // give the pin/puk and the new pin/puk to setPIN
                        session.setPIN(passPair.getOldPassword(),
                                       passPair.getNewPassword());
                        lastException = null;
                    }
                    catch(PKCS11Exception exc)
                    {
                        long errorCode = exc.getErrorCode();

                        // check the exception, and retry a few times
                        // if allowed
                        if(errorCode == 160L)
                        {
                            // Saved so that running out of attempts after a wrong old PIN can be
                            // reported after the loop.
                            lastException = exc;
                            
                            if(pin == null)
                            {
                                String message =
                                    properties.getProperty(wrongPinWarningKey,
                                                           "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
                                message =
                                    Util.ReplaceKeyWithValue(message,
                                                             trialsLeftPlaceholder,
                                                             String.valueOf(retries));
                                message += Util.CRLF + dialogText;

                                gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                             tokenLabelPlaceholder,
                                                                             Util.FixString(tinfo.getLabel())));
                                continue;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else if(errorCode == 161L)
                        {
                            if(retries == 0)
                                throw new Pkcs11InvalidNewPINException(exc.getMessage());
                            String message =
                                properties.getProperty(invalidNewPinWarningKey,
                                                       "The entered new PIN is invalid.");

                            message += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                            continue;
                        }
                        else if(errorCode == 162L)
                        {
                            if(retries == 0)
                                throw new Pkcs11NewPINLengthException(exc.getMessage());
                            String message =
                                properties.getProperty(newPinLengthWarningKey,
                                                       "The length of the new PIN is invalid.");

                            message += Util.CRLF + dialogText;

                            gui.setPromptObject(Util.ReplaceKeyWithValue(message,
                                                                         tokenLabelPlaceholder,
                                                                         Util.FixString(tinfo.getLabel())));
                            continue;
                        }
                        else
                        {
                            throw exc;
                        }
                    }
                    
                    // the change password succeeded, leave the while loop
                    break;
                }
                
                // an incorrect old pin remains from the last attempt
                if(lastException != null
                   && lastException.getErrorCode() == 160L)
                {
                    // An incorrect old PIN that is still recorded once the loop ends is reported
                    // as Pkcs11InvalidNewPINException, as the method documentation states.
                    throw new Pkcs11InvalidNewPINException("The provided user PIN is invalid.");
                }

            }
        }
        finally
        {
            if(localSession)
                tokenManager.disposeSession(session);
        }
    } // end void setUserPIN

    /**
      * Checks to see whether the session must use a protected
      * authentication path when attempting to log the user into the
      * token.  This will be true if either the value of the
      * <code>forceProtectedAuthenticationPath</code> is true or, otherwise,
      * the <code>useProtectedAuthenticationPath</code> is true, and
      * the token features the appropriate indication.
      *
      * @param tm the <code>TokenManager</code> for which the
      *           <code>Session</code> was created.
      *
      * @param s the <code>Session</code> to check.
      *
      * @return whether or not the protected authentication path must
      *         be used.
      */
    protected boolean requiresProtectedAuthentication(TokenManager tm,
                                                      Session s)
        throws TokenException
    {
        if(tm == null)
            throw new NullPointerException("null TokenManager");
        
        // Forcing wins regardless of the use flag and of what the token reports. Otherwise both
        // the use flag (default true) and the token's own protected-path flag are needed. The
        // token info is read through tm.
        return isForceProtectedAuthenticationPath()
            || (isUseProtectedAuthenticationPath() 
                && tm.getToken().getTokenInfo().isProtectedAuthenticationPath());

    }
}

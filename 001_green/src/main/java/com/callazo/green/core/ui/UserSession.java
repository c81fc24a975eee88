package com.callazo.green.core.ui;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.utility.ErrorManager;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * UserSession tracks a user's interactions with the system.
 */
public abstract class UserSession implements Comparable, ErrorManager.ErrorNotificationHandler {

    /**
     * This static variable holds the map key to retrieve a UserSession object from the context map.
     */
    public static final String KEY_USERSESSION = "usersession";
    private boolean active;
    protected boolean isInteractive;
    private static int lastUserSessionId = 0;
    private int sessionId;
    private static Hashtable activeList = new Hashtable();
    protected Operator operator;
    protected boolean isDeveloperEnabled;
    private ErrorManager errorManager;
    private CoreNode currentLocation;
    private boolean showLogic;
    private String verificationKey;
    private static Random generator = new SecureRandom();
    protected long creationTime = CJIO.currentTimeMillis();
    private long lastNavigation = creationTime;
    private long navigationTimeout = 0L;
    private Hashtable miscStorage = new Hashtable();
    private Hashtable pageStorage = null;
    private static ListenerList listeners = new ListenerList();
    private String uiType;

    /**
     * Just like the other constructor but creates an error manager and fires the activation.
     */
    protected UserSession(Operator operator, String uiType){
        this(operator, uiType, false, true, true);
    }

    protected UserSession(Operator operator, String uiType, boolean isInteractive){
        this(operator, uiType, isInteractive, true, true);
    }

    protected UserSession(Operator oper, String uiType, boolean isInteractive, boolean wantsErrorManager){
        this(oper, uiType, isInteractive, wantsErrorManager, true);
    }

    protected UserSession(Operator oper, String uiType, boolean isInteractive, boolean wantsErrorManager, boolean fireActivation) {
        this.operator = oper;
        this.uiType = uiType;

        this.isInteractive = isInteractive;
        active = true;
        // The verification key is a random int as a string and may be negative; getVerifiedSession
        // compares it exactly, sign included.
        verificationKey = "" + generator.nextInt();

        // Registration in activeList happens before the error manager, database values and
        // activation event, so the session can already be found by id while later constructor
        // steps are still running.
        synchronized (activeList) {
            // loop until an unused id is found
            while (activeList.get(CJIO.numToString(++lastUserSessionId)) != null) ;
            sessionId = lastUserSessionId;
            activeList.put(CJIO.numToString(sessionId), this);
        }

        if (wantsErrorManager)
            errorManager = new ErrorManager(operator, this);
        else
            errorManager = null;

        initializeDatabaseValues();

        if(fireActivation)
            fireSessionActivated();
    }

    /**
     * Sets navigationTimeout in seconds; it stays 0, meaning the session never expires by idling,
     * for the system user, when the system setting is 0, or when the lookup fails.
     */
    protected void initializeDatabaseValues() {
        if (operator.getDbid() == 0L) return; // System user gets defaults


        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open(this);
            int sysNavTimeout = cds.getRoot().evalToNode("/trees/config/system/uisettings/navigation_timeout").getIntAttribute(CoreNodeConstants.VALUE, 0);
            if (sysNavTimeout != 0) {
                int operNavTimeout = operator.getPreferences(cds).getIntValue("lvl5_auto_logout");
                // A negative operator preference means "use the system value"; 0 or more overrides
                // it, so an operator value of 0 turns expiry off even if the system has a timeout.
                if (operNavTimeout < 0){
                    navigationTimeout = sysNavTimeout;
                } else {
                    navigationTimeout = operNavTimeout;
                }
            }
        } catch (CoreExpressionException e) {
            navigationTimeout = 0L;
        } catch (CoreDatabaseException e) {
            navigationTimeout = 0L;
        } finally {
            // The data session is closed on every path, including the early-return-free error
            // paths above.
            if(cds != null)
                cds.close();
        }
    }

    public String getVerificationKey() {
        return verificationKey;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean uses12HourTimeFormat(){
        return getTimeFormat() == 1;
    }

    public int getTimeFormat(){
        return getFormat("Time_Format");
    }

    public int getDateFormat(){
        return getFormat("Date_Format");
    }


    /**
     * Builds a date pattern from the stored date format plus a time pattern; an unknown date
     * format leaves only the time part, e.g. " H:mm:ss" with a leading space.
     */
    public DateFormat getSystemDateFormat() {
        SimpleDateFormat newFormat = new SimpleDateFormat("", LanguageManager.getSystemLocale());
        PropertyResource mainPr = new PropertyResource(LanguageManager.getSystemLocale(), "main");
        StringBuffer pattern = new StringBuffer();
        switch (getDateFormat()) {
            case 1:  // MM/DD/YYYY
                pattern.append("MMM dd, yyyy");
                break;
            case 2:  // DD/MM/YYYY
                pattern.append("dd MMM, yyyy");
                break;
            // The separator comes from the "after_month" resource, so format 3 with "/" gives
            // "yyyy/MM/dd".
            case 3:  // YYYY/MM/DD
                pattern.append("yyyy");
                pattern.append(mainPr.lookup("after_month"));
                pattern.append("MM");
                pattern.append(mainPr.lookup("after_month"));
                pattern.append("dd");
                break;
            default:
                break;
        }

        pattern.append(" ");
        if(getTimeFormat() == 1)
            pattern.append("h:mm:ss a");
        else
            pattern.append("H:mm:ss");

        newFormat.applyPattern(pattern.toString());


        return newFormat;
    }


    /**
     * Gets the system setting for a date/time format
     * @param format - String specifying a particular date or time setting
     * @return int - returns a formatted int value for the corresponding for date or time.
     */
    private int getFormat(String format){
        CoreDataSession cds = null;
        int retVal = 1;
        try {
            cds = CoreDataSession.open(this, 5);
            // get the system settings
            CoreNode node = cds.getRoot().evalToNode("/trees/config/system/" + format.toLowerCase());
            retVal = extractFormatFromNode(node, format);
        }catch (CJException cje) {
        } finally {
            if(cds != null)
            cds.close();
        }
       return retVal;
    }


    /**
     * Retrieves the proper int value for the given format from the current tree location.
     * @param node The tree location to obtain the int value from
     * @param format The string that represents the corresponding format type (Date or Time)
     * @return int - The formatted int value from the tree location
     * @throws com.callazo.green.common.CJDataValueException if node is not an int value
     */
    private int extractFormatFromNode(CoreNode node, String format) throws CJDataValueException {
        String curVal = node.getValueString();
        int retVal = 1;
        // Empty, null and "0" all count as unset, so 0 can never be kept as a real format value.
        if (curVal == null || "".equalsIgnoreCase(curVal) || "0".equalsIgnoreCase(curVal)){
            String value = lookupFormat(format);
            retVal = setIntValueAndCommit(value, node);
        }else {
            retVal = node.asInteger().getValue();
        }
        return retVal;
    }

    /**
     * Examines the property and retrieves the format value from the given format string.
     * @param format - The Date or Time format
     * @return String - A string value representing the format's date or time.
     */
    private String lookupFormat( String format) {
        PropertyResource mainPr = new PropertyResource(LanguageManager.getSystemLocale(), "main");
        String value = null;
        if ("Date_Format".equalsIgnoreCase(format)){
            value = processDateFormat(mainPr);
        }else{
            value = mainPr.lookup(format);
        }
        return value;
    }

    /**
     * Determines the locale's default date format and returns as a String value
     * @param mainPr PropertyResource used to retrieve the date format
     * @return String value of date format
     */
    private String processDateFormat(PropertyResource mainPr) {
         // Maps locale positions to format codes: month first gives 1, year in position 2 gives 2,
         // anything else gives 3.
         String value;
        value = mainPr.lookup("Month_Position");
        if ("0".equalsIgnoreCase(value)) {   // MM/DD/YYYY
            value = "1";
        } else {
            value = mainPr.lookup("Year_Position");
            if ("2".equalsIgnoreCase(value)) {    // DD/MM/YYYY
                value = "2";
            } else {  // YYYY/MM/DD
                value = "3";
            }
        }
        return value;
    }

    /**
     * Sets the format to the corresponding int equivalency and commits it to the system.
     * @param value Date format String
     * @param node The Core tree location to set the int value on
     * @return The int value of the format
     */
    private int setIntValueAndCommit(String value, CoreNode node) {
        int retVal;
        // A non-numeric resource value throws NumberFormatException here, which the CJException
        // handler in getFormat does not catch.
        retVal = Integer.parseInt(value);
        node.asInteger().setValue(retVal);
        node.getSession().commit();
        return retVal;
    }

    /**
     * Notifies the user (through the error manager) of an error.
     */
    public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
        // Routes the message to this session's own error manager, ignoring the manager argument;
        // this needs errorManager to be non-null.
        errorManager.addUserError(message);
    }

    /**
     * Gets the error manager associated with this session.
     * @return Returns the errorManager, or null if no error manager is associated with this session.
     * @see UserSession#UserSession(Operator, String, boolean,boolean)
     */
    public ErrorManager getErrorManager() {
        return errorManager;
    }

    /**
     * With no error manager the static logger is used and notifyUser is ignored; level 1 is
     * critical, 2 error and 3 info.
     */
    public void logCriticalError(int errornum, String detailText, boolean notifyUser){
        if (errorManager == null)
            ErrorManager.logCriticalError(errornum, detailText);
        else
            errorManager.logError(CoreEventManager.SYSTEM_CRITICAL_ERROR, errornum, detailText, notifyUser, false);
    }
    public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){
        if (errorManager == null)
            ErrorManager.logCriticalError(errornum, detailText, errorArguments);
        else
            errorManager.logError(CoreEventManager.SYSTEM_CRITICAL_ERROR, errornum, detailText, notifyUser, false, errorArguments);
    }

    public void logError(int errornum, String detailText, boolean notifyUser){
        if (errorManager == null)
            ErrorManager.logError(errornum, detailText);
        else
            errorManager.logError(CoreEventManager.SYSTEM_ERROR, errornum, detailText, notifyUser, false);
    }
    public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){
        if (errorManager == null)
            ErrorManager.logError(errornum, detailText, errorArguments);
        else
            errorManager.logError(CoreEventManager.SYSTEM_ERROR, errornum, detailText, notifyUser, false, errorArguments);
    }

    public void logInfo(int errornum, String detailText, boolean notifyUser){
        if (errorManager == null)
            ErrorManager.logInfo(errornum, detailText);
        else
            errorManager.logError(CoreEventManager.SYSTEM_INFO, errornum, detailText, notifyUser, true);
    }
    public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){
        if (errorManager == null)
            ErrorManager.logInfo(errornum, detailText, errorArguments);
        else
            errorManager.logError(CoreEventManager.SYSTEM_INFO, errornum, detailText, notifyUser, true, errorArguments);
    }

    public void notifyUserOfError(int errornum, String detailText) {
        if (errorManager != null)
            errorManager.notifyUser(errornum, detailText, false);
    }
    public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments) {
        if (errorManager != null)
            errorManager.notifyUser(errornum, detailText, false, errorArguments);
    }

    public void notifyUser(int errornum, String detailText) {
        if (errorManager != null)
            errorManager.notifyUser(errornum, detailText, true);
    }
    public void notifyUser(int errornum, String detailText, Object[] errorArguments) {
        if (errorManager != null)
            errorManager.notifyUser(errornum, detailText, true, errorArguments);
    }

    /**
     * Runs only once; later calls do nothing. Session-wide stored objects get Closeable.close or,
     * failing that, userSessionClosed, before connections and the location's data session are
     * released and listeners are told.
     */
    public void close() {
        if (active) {
            active = false;
            activeList.remove(CJIO.numToString(sessionId));
            for (Object o1 : miscStorage.values()) {
                if (o1 instanceof Closeable) {
                    ((Closeable) o1).close();
                } else if (o1 instanceof UserSessionScoped) {
                    ((UserSessionScoped) o1).userSessionClosed();
                }
            }

            ConnectionManager.disconnectUser(this);
            if (currentLocation != null)
                currentLocation.getSession().close();
            fireSessionClosed();
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Throws CJInvalidSessionException for an unknown id and CJExpiredUserSessionException for one
     * that has idled out; expired sessions stay in activeList until closed.
     */
    public static UserSession findSession(int id) throws CJInvalidSessionException {
        UserSession sess;

        sess = (UserSession) (activeList.get(CJIO.numToString(id)));
        if (sess == null)
            throw new CJInvalidSessionException("Can't find user session id=" + id);
        if (sess.isExpired())
            throw new CJExpiredUserSessionException("UserSession has expired or does not exist");

        return sess;
    }

    /**
     * The key check only happens after the session is found and not expired.
     */
    public static UserSession getVerifiedSession(int Id, String verificationKey)
            throws CJInvalidSessionException {
        UserSession sess = findSession(Id);
        if (!sess.getVerificationKey().equals(verificationKey))
            throw new CJInvalidSessionException("The verification keys did not match for id=" + Id
                    + ", didn't match key='" + verificationKey + "'");
        return sess;
    }

    public static List getAllInteractiveUserSessions() {
        List<UserSession> licensedUsers = new ArrayList<UserSession>();
        UserSession instance;
        for (Enumeration en = activeList.elements(); en.hasMoreElements(); ) {
            instance = (UserSession) en.nextElement();
            if (instance.isInteractive() && !instance.isExpired()) {
                licensedUsers.add(instance);
            }
        }
        return licensedUsers;
    }

    public static List getAllUserSessions() {
        List<UserSession> allUsers = new ArrayList<UserSession>();
        UserSession instance;
        for (Enumeration en = activeList.elements(); en.hasMoreElements(); ) {
            instance = (UserSession) en.nextElement();
            if (!instance.isExpired()) {
                allUsers.add(instance);
            }
        }
        return allUsers;
    }

    public static List getUserSessionsByUIType(String uiType){
        List<UserSession> allUsers = new ArrayList<UserSession>();
        UserSession instance;
        for (Enumeration en = activeList.elements(); en.hasMoreElements(); ) {
            instance = (UserSession) en.nextElement();
            if (!instance.isExpired() && instance.getUIType().equals(uiType)) {
                allUsers.add(instance);
            }
        }
        return allUsers;
    }

    public int getId() {
        return sessionId;
    }

    public final String getUITypeString() {
        return uiType;
    }

    public final String getUIType() {
        return uiType;
    }

    public CoreNode getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Moving to a new location discards page-scoped storage, closing Closeable values, and counts
     * as navigation for the idle timeout.
     */
    protected void setCurrentLocation(CoreNode loc) {
        currentLocation = loc;
        if (pageStorage != null) {
            for (Object o : pageStorage.values()) {
                if (o instanceof Closeable) {
                    ((Closeable) o).close();
                }
            }
            pageStorage = null;
        }
        navigated();
    }

    public void navigated() {
        lastNavigation = CJIO.currentTimeMillis();
        fireSessionNavigated();
    }

    public final boolean isInteractive() {
        return isInteractive;
    }

    public String getIPAddress() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserSession))
            return false;
        // Identity is the session id alone, matching hashCode and compareTo.
        return ((UserSession) o).sessionId == sessionId;
    }

    @Override
    public int hashCode() {
        return sessionId;
    }

    public int compareTo(Object o) {
        // Subtraction cannot overflow in practice since ids are positive and grow from 1.
        return sessionId - ((UserSession) o).sessionId;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public String getDisplayName() {
        if (getIPAddress() != null)
            return operator.getDisplayName() + "@" + getIPAddress();
        else
            return operator.getDisplayName();
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Get the time since the last time this operator navigated
     *
     * @return milliseconds since the last navigation
     */
    public long getNavigationIdleTime() {
        return CJIO.currentTimeMillis() - lastNavigation;
    }

    /**
     * Override point for subtypes to specialize the session expired check. The default is:
     * <p/>
     * if dbid is 0 (system user) then return false
     * <p/>
     * else if navigationTimeout is greater than zero then
     * <p/>
     * if usersession's navigation idle time in seconds exceeds navigation timeout then
     * return true else return false
     * <p/>
     * else return false
     */
    public boolean isExpired() {
        // never expire system operator
        if (operator.getDbid() == 0L) return false;

        if (navigationTimeout > 0L) {
            if (getNavigationIdleTime() / 1000L > navigationTimeout) {
                return true;
            }
        }
        return false;
    }

    public void setLastNavigation(long lastNav) {
        lastNavigation = lastNav;
    }

    /**
     * Page-scoped values live until the next setCurrentLocation; the page map is created on first
     * use.
     */
    public void put(String key, Object obj, boolean pageScoped) {
        if (pageScoped) {
            if (pageStorage == null)
                pageStorage = new Hashtable();
            pageStorage.put(key, obj);
        } else {
            miscStorage.put(key, obj);
        }
    }

    public void put(String key, Object obj) {
        put(key, obj, false);
    }


    /**
     * Removes the key from both scopes.
     */
    public void remove(String key) {
        if (pageStorage != null)
            pageStorage.remove(key);
        miscStorage.remove(key);
    }

    /**
     * A page-scoped value hides a session-wide value under the same key.
     */
    public Object get(String key) {
        Object result = null;
        if (pageStorage != null)
            result = pageStorage.get(key);
        if (result == null)
            result = miscStorage.get(key);
        return result;
    }

    /**
     * Lists session-wide values only, not page-scoped ones.
     */
    public Enumeration elements() {
        return miscStorage.elements();
    }

    public synchronized void setNavigationTimeout(long expire) {
        navigationTimeout = expire;
    }

    /**
     * Closes all open sessions that are expired.
     */
    public static void closeExpired() {
        List<UserSession> AllExpiredUsers = new ArrayList<UserSession>();
        UserSession instance;
        for (Enumeration en = activeList.elements(); en.hasMoreElements(); ) {
            instance = (UserSession) en.nextElement();
            if (instance.isExpired()) {
                AllExpiredUsers.add(instance);
            }
        }

        for (Iterator iter = AllExpiredUsers.iterator(); iter.hasNext(); ) {
            instance = (UserSession) iter.next();
            instance.close();
        }
    }

    //--------------------------------------
    public interface Listener {
        void sessionActivated(UserSession session);

        void sessionClosed(UserSession session);

        void sessionNavigated(UserSession session);
    }

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Listeners are called on a snapshot array, so a listener may add or remove listeners during
     * the callback.
     */
    protected void fireSessionActivated() {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            Listener l = (Listener) list[i];
            l.sessionActivated(this);
        }
    }

    protected void fireSessionClosed() {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            Listener l = (Listener) list[i];
            l.sessionClosed(this);
        }
    }

    protected void fireSessionNavigated() {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            Listener l = (Listener) list[i];
            l.sessionNavigated(this);
        }
    }

    public boolean isShowLogic() {
        return showLogic;
    }

    public void setShowLogic(boolean showLogic) {
        this.showLogic = showLogic;
    }

    /**
     * Specifies if a given user session enables developer items to be shown.
     * @return True if the currently logged on user is eligible for developer items to be shown
     */
    public boolean isDeveloper() throws CJInvalidSessionException {
        return isDeveloperEnabled || CJProduct.isDeveloper();
    }

    /**
     * Enables or disables developer mode for this particular user session, independent of
     * {@link com.callazo.green.common.CJProduct#isDeveloper()}.
     * @param enabled the new developer mode flag for this session
     */
    public void setIsDeveloper(boolean enabled) throws CJInvalidSessionException{
        this.isDeveloperEnabled = enabled;
    }

    /**
     * Retrieves the stored boolean flag representing if the currently logged on user has developer mode enabled.
     * This differentiates against the CJProduct setting of whether or not the product has been set as a developer version.
     * @return true if the current user is enabled as a developer mode. This may differ from the CJProduct isDeveloper setting!
     */
    public boolean getIsDeveloperEnabledFlag() {
        return isDeveloperEnabled;
    }
}

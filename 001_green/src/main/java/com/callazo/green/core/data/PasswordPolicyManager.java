package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * Holds the system's password policy, read from the settings under POLICY_PATH, and applies it to
 * operators: lockout after failed logins, temporary passwords, the password rules and the list of
 * passwords an operator used before.
 */
public final class PasswordPolicyManager
{
    private static final CJTrace trace = new CJTrace(PasswordPolicyManager.class);

    public static final String POLICY_PATH = "/trees/config/system/password_policy";

    /**
     * Created and loaded once under the class lock in getInstance. Later reloads go through
     * loadPasswordPolicySettings.
     */
    private static PasswordPolicyManager instance;

    private boolean enabled = false;
    /**
     * Used when a setting is absent on the first load.
     */
    private int lockoutThreshhold = 5;
    private long lockoutDuration = 30;
    private int minLength = 0;
    private boolean requireDigit = false;
    private boolean requireLetter = false;
    private int historyCount = 0;

    private PasswordPolicyManager()
    {
    }

    public static synchronized PasswordPolicyManager getInstance()
    {
        if (instance == null)
        {
            instance = new PasswordPolicyManager();
            // Loading inside the synchronized getInstance means no caller gets the instance before
            // the settings are read.
            instance.loadPasswordPolicySettings();
        }
        return instance;
    }

    /** (Re)reads the policy; a system without the settings keeps the defaults (policy off). */
    public synchronized void loadPasswordPolicySettings()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode policy = session.getRoot().evalToNode(POLICY_PATH);
            // Each read passes the current value as its default, so a reload keeps the previously
            // loaded value for a setting removed since, not the initial default.
            enabled = getBoolean(policy, "enabled", enabled);
            lockoutThreshhold = getInt(policy, "lockout_threshold", lockoutThreshhold);
            // Stored as long but read as int, so values beyond the int range cannot be configured.
            lockoutDuration = getInt(policy, "lockout_duration", (int) lockoutDuration);
            minLength = getInt(policy, "min_length", minLength);
            requireDigit = getBoolean(policy, "require_digit", requireDigit);
            requireLetter = getBoolean(policy, "require_letter", requireLetter);
            historyCount = getInt(policy, "history_count", historyCount);
        }
        catch (Exception e)
        {
            // A failure partway leaves the settings read before it with their new values and the
            // rest unchanged.
            if (trace.on)
                trace.error("No password policy settings, using the defaults: " + e);
        }
        finally
        {
            // The session is closed on success and on failure.
            if (session != null)
                session.close();
        }
    }

    public boolean isPasswordPolicyEnabled()
    {
        return enabled;
    }

    /** Failed logins allowed before a lockout. */
    public int getLockoutThreshhold()
    {
        return lockoutThreshhold;
    }

    /** Minutes a locked out name must wait. */
    public long getLockoutDuration()
    {
        return lockoutDuration;
    }

    public boolean isOperatorExempt(CoreNode operatorNode)
    {
        // An operator without this setting is not exempt.
        return getBoolean(operatorNode, "operator_exempt", false);
    }

    /** True when the operator's password was issued as temporary and must be changed. */
    public boolean assertIfTemporaryPassword(CoreNode operatorNode)
    {
        return getBoolean(operatorNode, "password_temporary", false);
    }

    public void setPasswordTemporary(CoreNode operatorNode)
    {
        try
        {
            operatorNode.getChild("password_temporary").setValueString("true");
            // Commits the operator node's own session, together with anything else pending in it.
            operatorNode.getSession().commit();
        }
        catch (CoreNotFoundException e)
        {
            if (trace.on)
                trace.error("Operator " + operatorNode + " has no password_temporary setting");
        }
    }

    /** The rules of the policy other than "name is not the password". */
    public void checkOtherPasswordRules(CoreNode operatorNode, String password) throws PasswordPolicyException
    {
        // Rules are checked in order and only the first one failed is reported. With minLength 0
        // an empty password passes this check.
        if (password.length() < minLength)
            throw new PasswordPolicyException(1024, "The password must be at least " + minLength + " characters long.");
        boolean hasDigit = false;
        boolean hasLetter = false;
        for (int i = 0; i < password.length(); i++)
        {
            char c = password.charAt(i);
            // These are Unicode-aware tests, so non-ASCII digits and letters count. "a1" meets
            // both rules.
            hasDigit |= Character.isDigit(c);
            hasLetter |= Character.isLetter(c);
        }
        if (requireDigit && !hasDigit)
            throw new PasswordPolicyException(1025, "The password must contain a digit.");
        if (requireLetter && !hasLetter)
            throw new PasswordPolicyException(1026, "The password must contain a letter.");
    }

    /**
     * Records the operator's (stored) password among its previous ones, keeping the newest
     * historyCount of them.
     */
    public void addToUsedPasswordsList(CoreNode operatorNode, String storedPassword)
    {
        try
        {
            CoreNode prevPasswords = operatorNode.getChild("previous_passwords");
            // The new entry is added before trimming, so it counts toward the limit.
            CoreNode entry = prevPasswords.createNewChild();
            entry.setRawValueString(storedPassword);
            List<CoreNode> used = prevPasswords.getSortedChildren();
            // Keeps at least one entry even when historyCount is 0. With historyCount 3 and 5
            // entries, entries 0 and 1 of the sorted list are deleted, so the sort order decides
            // which are kept.
            for (int i = 0; i < used.size() - Math.max(historyCount, 1); i++)
                used.get(i).delete();
            operatorNode.getSession().commit();
        }
        catch (Exception e)
        {
            // On failure nothing is committed and the caller is not told.
            if (trace.on)
                trace.error("Cannot record the previous password of " + operatorNode + ": " + e);
        }
    }

    private static boolean getBoolean(CoreNode parent, String name, boolean defaultValue)
    {
        try
        {
            String value = parent.getChild(name).getValueString();
            // Only "true", ignoring case, reads as true; "yes" or "1" read as false. A null value
            // gives the default.
            return (value != null) ? Boolean.valueOf(value.trim()).booleanValue() : defaultValue;
        }
        catch (CoreNotFoundException e)
        {
            return defaultValue;
        }
    }

    private static int getInt(CoreNode parent, String name, int defaultValue)
    {
        try
        {
            return Integer.parseInt(parent.getChild(name).getValueString().trim());
        }
        catch (CoreNotFoundException e)
        {
            return defaultValue;
        }
        catch (RuntimeException e)
        {
            // A null value (NullPointerException from trim) or a non-numeric one
            // (NumberFormatException) also gives the default.
            return defaultValue;
        }
    }
}

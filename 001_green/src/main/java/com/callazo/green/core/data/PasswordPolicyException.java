package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A login or password change refused by the password policy (temporary password, name equal to
 * password, a rule of the policy not met). The error number names the rule.
 */
public class PasswordPolicyException extends CJException
{
    public PasswordPolicyException(int errorNumber, String msg)
    {
        // PasswordPolicyManager uses 1024 (too short), 1025 (no digit) and 1026 (no letter).
        super(errorNumber, msg);
    }
}

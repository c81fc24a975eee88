/*
 * Upgrades the long message texts of seven event types under the given container by appending a
 * "Field Message: $Field_Message$" placeholder to each text that still exactly matches its known
 * default wording. Texts that users have edited are left as they are. Each event type's normal
 * text is checked. The first type in the list has its high-limit and low-limit texts checked, and
 * every other type has its off-normal text checked. After the loop, a single fault text on the
 * container itself is handled. A missing child node ends the whole upgrade, and the error is
 * logged to the session.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

/*
	This class is an upgrade task for the Unknown event template. Long texts that still have their default wording
	get the Field Message appended.
**/

public class UpgradeUnknownEventTemplate implements UpgradeTask
{
	private static final CJTrace trace = new CJTrace(UpgradeUnknownEventTemplate.class);
	/**
	 * The order matters: index 0 must be out_of_range, because the loop handles limit texts only
	 * when i is 0 and off-normal texts for every other index.
	 */
	static String[] eventTypes = new String[] { "out_of_range", "change_of_state", "command_failure",
			"change_of_value", "change_of_bitstring", "floating_limit", "complex" };

	/**
	 * This method does the actual work for this task.
	 *
	 * @param ctx      an interface that can be used to find our way around the space
	 * @param parentNode node corresponding to the container specified in the upgrade xml file
	 * @param attrs      attributes specified in the upgrade xml file
	 */
	public void doWork(UpgradeContext ctx, CoreNode parentNode, Attributes attrs) {
		// try to get the progress reporter interface if interested
		UpgradeProgressReporter reporter = ctx.getReporter();
		reporter.reportMessage("Upgrading the Unknown event template...");

		// One try block covers the whole loop, so a missing node for any type stops all the later
		// types and the fault text. Texts already rewritten by this method are not undone.
		try {
			for(int i=0; i < eventTypes.length; i++) {
				// getChild throws CoreNotFoundException when the named type is absent. That
				// exception is what leads to the catch below.
				CoreNode eventType = parentNode.getChild(eventTypes[i]);

				// Get Normal long text
				CoreNode normalLong = eventType.getChild("normallong");
				String normalLongString = normalLong.getValueString();

				// The comparisons must match exactly, including the two spaces before "Object ID",
				// or the text stays unchanged. Each type's normal text is compared against all
				// seven defaults, not only its own. The rewritten text no longer equals any
				// default, so running the task again leaves it alone. For example, "The state is
				// normal. Device ID: $device_id$  Object ID: $object_id$" becomes the same text
				// followed by " Field Message: $Field_Message$".
				if (normalLongString.equals("The value $exceeding_value$ is in the normal range. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The value $exceeding_value$ is in the normal range. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The state '$new_state$' is normal. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The state '$new_state$' is normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The commanded value '$command_value$' has been achieved. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The commanded value '$command_value$' has been achieved. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The value $new_value$ is normal. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The value $new_value$ is normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The value $referenced_bitstring$ is normal. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The value $referenced_bitstring$ is normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The value $reference_value$ has acheived setpoint of $setpoint_value$. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The value $reference_value$ has acheived setpoint of $setpoint_value$. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				else if (normalLongString.equals("The state is normal. Device ID: $device_id$  Object ID: $object_id$"))
					normalLong.setValueString("The state is normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");

				// OffNormal is for 2 thru 7
				if (i==0) {
					// Only out_of_range, at index 0, has separate high-limit and low-limit texts,
					// and these take the place of an off-normal text.
					CoreNode highLimitLong = eventType.getChild("highlimitlong");
					String highLimitLongString = highLimitLong.getValueString();
					// As with the normal texts, only the exact default is extended. Any edited
					// wording is kept.
					if (highLimitLongString.equals("The value $exceeding_value$ is too high, exceeding the limit of $exceeded_limit$. Device ID: $device_id$  Object ID: $object_id$"))
						highLimitLong.setValueString("The value $exceeding_value$ is too high, exceeding the limit of $exceeded_limit$. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");

					CoreNode lowLimitLong = eventType.getChild("lowlimitlong");
					String lowLimitLongString = lowLimitLong.getValueString();
					if (lowLimitLongString.equals("The value $exceeding_value$ is too low, exceeding the limit of $exceeded_limit$. Device ID: $device_id$  Object ID: $object_id$"))
						lowLimitLong.setValueString("The value $exceeding_value$ is too low, exceeding the limit of $exceeded_limit$. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				} else {
					// Get OffNormal long text
					CoreNode offNormalLong = eventType.getChild("offnormallong");
					String offNormalLongString = offNormalLong.getValueString();
					// The off-normal text is compared against all six off-normal defaults in turn,
					// and only the first exact match is rewritten.
					if (offNormalLongString.equals("The state '$new_state$' is not normal. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The state '$new_state$' is not normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
					else if (offNormalLongString.equals("The commanded value is '$command_value$' but the feedback is '$feedback_value$'. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The commanded value is '$command_value$' but the feedback is '$feedback_value$'. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
					else if (offNormalLongString.equals("The value $new_value$ is not normal. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The value $new_value$ is not normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
					else if (offNormalLongString.equals("The value $referenced_bitstring$ is not normal. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The value $referenced_bitstring$ is not normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
					else if (offNormalLongString.equals("The value $reference_value$ is not within +/-$error_limit$ of setpoint $setpoint_value$. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The value $reference_value$ is not within +/-$error_limit$ of setpoint $setpoint_value$. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
					else if (offNormalLongString.equals("The state is off-normal. Device ID: $device_id$  Object ID: $object_id$"))
						offNormalLong.setValueString("The state is off-normal. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
				}
			}

			// Last thing is the faultlong
			CoreNode fault = parentNode.getChild("faultlong");
			// The fault text lives directly under the container rather than under an event type.
			// It is reached only if all seven types and their children were found.
			String faultString = fault.getValueString();
			if (faultString.equals("The Event source is in a fault condition - possible sensor or other failure. Device ID: $device_id$  Object ID: $object_id$"))
				fault.setValueString("The Event source is in a fault condition - possible sensor or other failure. Device ID: $device_id$  Object ID: $object_id$ Field Message: $Field_Message$");
		} catch (CoreNotFoundException e) {
			// toString includes the exception's class name along with its message, so the session
			// log shows which kind of lookup failed.
			String msg = "Exception encountered when upgrading the Unknown event template:" + e.toString();
			// The stack trace goes to the trace only when general tracing is on. The session error
			// is logged in every case.
			if (trace.general)
				trace.error(msg, e);
			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg);
		}

	}
}

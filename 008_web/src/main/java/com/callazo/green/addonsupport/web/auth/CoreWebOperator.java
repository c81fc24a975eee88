package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "webOperator" bean: a server operator as the web add-ons see it.
 */
class CoreWebOperator implements WebOperator
{
	@NotNull
	private final Operator operator;

	CoreWebOperator(@NotNull Operator operator)
	{
		this.operator = operator;
	}

	@NotNull
	Operator getCoreOperator()
	{
		return operator;
	}

	/**
	 * The operator's start location (its preference, else the system location) as a link into the
	 * tree it lies in; null when that is none of the trees a link can show.
	 */
	@Nullable
	public Link getStartLocation()
	{
		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open();
			CoreNode location = operator.getStartLocation(session);
			// The root is the tree that the start location lies in, whichever tree that is.
			CoreNode root = TreeType.getTree(location);
			// A tree type with no UITree constant of the same upper-cased name makes valueOf throw
			// IllegalArgumentException, and the method returns null.
			UITree tree = UITree.valueOf(TreeType.toString(root.getTreeType()).toUpperCase());
			return Link.createLink(tree, location.getRelativePath(root));
		}
		catch (CoreDatabaseException e)
		{
			// An unreadable database gives no start location rather than an error.
			return null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		finally
		{
			if (session != null)
				session.close();
		}
	}

	/**
	 * Seconds of idling before the web session ends, as a user session works it out: 0 when the
	 * system sets none, else the operator's own setting unless that is negative.
	 */
	public int getNavigationTimeout()
	{
		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open();
			// A node without a value attribute counts as 0. A system value of 0 turns the timeout
			// off whatever the operator set.
			int system = session.getRoot().evalToNode("/trees/config/system/uisettings/navigation_timeout").getIntAttribute(CoreNodeConstants.VALUE, 0);
			if (system == 0)
				return 0;
			int own = operator.getPreferences(session).getIntValue("lvl5_auto_logout");
			// A negative setting means the operator has no setting of its own. System 30 with own
			// -1 gives 30; own 10 gives 10; own 0 gives 0.
			return own < 0 ? system : own;
		}
		catch (CoreExpressionException e)
		{
			// A missing system setting means no timeout.
			return 0;
		}
		catch (CoreDatabaseException e)
		{
			return 0;
		}
		finally
		{
			if (session != null)
				session.close();
		}
	}

	@Override
	public String toString()
	{
		return operator.getLoginName();
	}
}

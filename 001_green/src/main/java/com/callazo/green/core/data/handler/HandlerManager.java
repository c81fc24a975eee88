/*
 * Maps handler keywords stored in node attributes to handler objects and dispatches post-write,
 * pre-delete and tree-change events to them. Each fire method reads an attribute value, splits it
 * at the first space into a key and an optional argument, resolves the key through
 * getHandlerFromKey, casts the result to the expected handler interface and calls it. The shared
 * keyMap is built on the first lookup and holds classes that are swapped for a single instance the
 * first time each key is used. Failures are traced or logged as faults and reported through the
 * node's session; exceptions are not rethrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.UnknownKeyException;
import com.callazo.green.core.event.IgnoreEventsPostWriteHandler;
import com.callazo.green.core.services.TimeSyncService;

import java.util.Map;
import java.util.TreeMap;

public class HandlerManager
{
    private static final CJTrace trace = new CJTrace(HandlerManager.class);

    /**
     * Null until the first getHandlerFromKey call; its values are Class objects until a key is
     * first used and handler instances afterwards, so lookups must go through getHandlerFromKey
     * rather than read this map directly.
     */
    private static Map keyMap = null;

    private static void initKeyMap()
    {
        // A TreeMap with natural String order matches keys case-sensitively, so "passwordPolicy"
        // must be written with exactly that capitalization in the attribute.
        keyMap = new TreeMap();
        keyMap.put("state", StateValuePostWriteHandler.class);
        keyMap.put("password", PasswordValuePostWriteHandler.class);
        // Two keys mapped to the same class get separate instances, because instances are cached
        // per key; the handler receives the key and can tell them apart.
        keyMap.put("dbpassword", PasswordValuePostWriteHandler.class);
        keyMap.put("historian_enable", HistorianEnablePostWriteHandler.class);
        keyMap.put("cleanup", DeleteDataPostWriteHandler.class);
        keyMap.put("exec6_objid", ChangeDeviceIdPostWriteHandler.class);
        keyMap.put("auditlog", AuditLog.AuditLogPostWriterHandler.class);
        keyMap.put("handle_lock", ChangeWireLockAttributePostWriteHandler.class);
        keyMap.put("trend_enable", TrendLogEnablePostWriteHandler.class);
        keyMap.put("netout_cov", NetOutCOVEnablePostWriteHandler.class);
        keyMap.put("timesync_time_change", TimeSyncService.TimeSyncTimeChangeHandler.class);
        keyMap.put("remote_file_management_enable", com.callazo.green.core.data.handler.RemoteFileManagementEnablePostWriteHandler.class);
        keyMap.put("passwordPolicy", PasswordPolicyPostWriteHandler.class);
        keyMap.put("eventparameterchange", EventParameterChangePostWriteHandler.class);
        keyMap.put("nav_timeout", NavigationTimeoutPostWriteHandler.class);
        keyMap.put("oper_timeout", NavigationTimeoutPostWriteHandler.class);
        keyMap.put("ignore_events", IgnoreEventsPostWriteHandler.class);
        keyMap.put("enable_tunnel", EnableTunnelPostWriteHandler.class);
        keyMap.put("checkout", CheckoutPostWriteHandler.class);
        keyMap.put("alarmpopup", AlarmPopupPostWriteHandler.class);
        keyMap.put("setpoint_adjust", SetpointAdjustPostWriteHandler.class);
        keyMap.put("ccn_point_value", CcnPointValuePostWriteHandler.class);

        // Pre-delete handlers share this map with post-write and tree-change handlers; which
        // interface a key must satisfy depends only on the fire method that looks it up.
        keyMap.put("sourceassign", SourceAssignPreDeleteHandler.class);
        keyMap.put("sitereferences", SiteReferencesPreDeleteHandler.class);
        keyMap.put("router", DeviceRouterPreDeleteHandler.class);

        keyMap.put("role", RolePreDeleteHandler.class);
        keyMap.put("oper", OperatorPreDeleteHandler.class);

        keyMap.put("opergroup", OperGroupPreDeleteHandler.class);

        keyMap.put("clear_cache", OperatorCacheTreeChangeHandler.class);

        // If the first test class is missing, the second put is skipped too; all entries above are
        // already in place.
        try
        {
            keyMap.put("ztest-postwrite", ZTestPostWriteHandler.Handler.class);
            keyMap.put("ztest-postwritehelper", ZTestHandlerHelper.MyPostWriteHandler.class);
        }
        catch (NoClassDefFoundError e)
        {
            // the test handler classes may be absent; they are only for testing, so ignore this
        }
    }

    private static String extractKeyFromAttributeValue(String attrValue)
    {
        // Example: "cleanup schedule" yields the key "cleanup"; a value with no space, such as
        // "router", is itself the key.
        int index = attrValue.indexOf(' ');
        if (index == -1)
            return attrValue;

        return attrValue.substring(0, index);
    }

    private static String extractArgFromAttributeValue(String attrValue)
    {
        // Only the first space splits, so "cleanup a b" gives the argument "a b", and a value with
        // no space gives a null argument.
        int index = attrValue.indexOf(' ');
        if (index == -1)
            return null;

        return attrValue.substring(index+1);
    }

    public static void firePostWriteHandler(CoreNode node, NodeAttribute na, String oldValue)
    {
        // find out if the attribute has a handler
        // get the handler key if one exists
        // fire the handler

        NodeAttribute handlerNa = NodeAttribute.findHandlerForAttribute(na, NodeAttribute.HANDLER_POST_WRITE);
        // The handler attribute is located through NodeAttribute.findHandlerForAttribute, rather
        // than read from a fixed node attribute as in the pre-delete and tree-change paths.
        if (handlerNa == null)
        {
            // no handler, no more work to do
            return;
        }

        String attrValue = node.getAttribute(handlerNa);  // keyword and possibly argument
        if (attrValue != null)
        {
            try
            {
                String key = extractKeyFromAttributeValue(attrValue);
                String arg = extractArgFromAttributeValue(attrValue);
                PostWriteHandler handler;
                try
                {
                    Object object = getHandlerFromKey(key);
                    // A key mapped to a handler of another kind fails this cast; turning that into
                    // UnknownKeyException sends it to the same session error as an unknown key.
                    handler = (PostWriteHandler)object;

                }
                catch (ClassCastException e)
                {
                    String msg = "Key (" + key + ") doesn't map to a PostWriteHandler: ";
                    if (trace.general)
                        trace.error(msg, e);

                    throw new UnknownKeyException(msg + e);
                }

                // The key is passed on so one handler class can serve several keys, as with
                // nav_timeout and oper_timeout.
                handler.postWrite(key, node, na, oldValue, arg);
            }
            catch (UnknownKeyException e)
            {
                String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                if (trace.general)
                    trace.error(msg, e);

                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
            catch (Exception e)
            {
                String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                // Any other exception from the lookup or the handler is logged as a fault and
                // reported to the session, but not rethrown.
                CJProduct.logFault(msg, e);
                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
        }
    }


    public static void firePreDeleteHandler(CoreNode node)
    {
        // Unlike post-write, the key is read directly from the node's PRE_DELETE attribute; a null
        // value means no handler, and nothing is done.
        String attrValue = node.getAttribute(CoreNode.PRE_DELETE);
        if (attrValue != null)
        {
            try
            {
                String key = extractKeyFromAttributeValue(attrValue);
                String arg = extractArgFromAttributeValue(attrValue);
                PreDeleteHandler handler;
                try
                {
                    Object object = getHandlerFromKey(key);
                    handler = (PreDeleteHandler)object;

                }
                catch (ClassCastException e)
                {
                    String msg = "Key (" + key + ") doesn't map to a PreDeleteHandler: ";
                    if (trace.general)
                        trace.error(msg, e);

                    throw new UnknownKeyException(msg + e);
                }

                // Exceptions raised by the handler are caught below, so a failing handler does not
                // propagate an exception to the caller of firePreDeleteHandler.
                handler.preDelete(key, node, arg);
            }
            catch (UnknownKeyException e)
            {
                String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                if (trace.general)
                    trace.error(msg, e);

                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
            catch (Exception e)
            {
                String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                CJProduct.logFault(msg, e);
                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
        }
    }


    public static void fireTreeChangeHandler(CoreNode node)
    {
        // Same lookup, cast and error handling as the other fire methods, but reading
        // TREE_CHANGE_HANDLER and tracing under trace.on.
        String attrValue = node.getAttribute(CoreNode.TREE_CHANGE_HANDLER);
        if (attrValue != null)
        {
            try
            {
                String key = extractKeyFromAttributeValue(attrValue);
                String arg = extractArgFromAttributeValue(attrValue);
                TreeChangeHandler handler;
                try
                {
                    Object object = getHandlerFromKey(key);
                    handler = (TreeChangeHandler)object;

                }
                catch (ClassCastException e)
                {
                    String msg = "Key (" + key + ") doesn't map to a TreeChangeHandler: ";
                    if (trace.on)
                        trace.error(msg, e);

                    throw new UnknownKeyException(msg + e);
                }

                handler.handleChange(key, node, arg);
            }
            catch (UnknownKeyException e)
            {
                String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                if (trace.on)
                    trace.error(msg, e);

                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
            catch (Exception e)
            {
                String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                CJProduct.logFault(msg, e);
                node.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            }
        }
    }


    private static Object getHandlerFromKey(String key) throws UnknownKeyException
    {
        if (keyMap == null)
        {
            initKeyMap();
        }

        Object handler;
        handler = keyMap.get(key);
        // An absent key throws UnknownKeyException, which the fire methods report to the session.
        if (handler == null)
            throw new UnknownKeyException("Cannot find handler for key: " + key);

        if (handler instanceof Class)
        {
            try
            {
                Class handlerClass = (Class)handler;
                // Uses the handler class's no-argument constructor, so every mapped class needs an
                // accessible one.
                handler = handlerClass.newInstance();
            }
            catch (Exception e)
            {
                // just wrap it up.
                CJProduct.logFault("Cannot instantiate handler", e);
                throw new CJRuntimeException(e.getMessage());
            }

            // replace the class in the keymap with the newly created handler
            keyMap.put(key, handler);
        }

        // Example: the first "cleanup" lookup creates a DeleteDataPostWriteHandler and stores it,
        // and later lookups return that same object, so any fields in a handler persist across
        // calls. If construction fails, the Class stays in the map and the next lookup tries
        // again.
        return handler;
    }

}

package com.callazo.green.f1j;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.f1j.ss.Book;
import com.f1j.swing.JBook;
import com.f1j.swing.designer.Designer;
import com.f1j.swing.designer.kf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public class ReportingManager
{
  private static final CJTrace trace = new CJTrace(ReportingManager.class);

  private static String userid, passwd;

  protected static String hostPath;

  protected static String locationPath;

  protected static String evalPath, trendPath;

  static DesignerManager manager = null;

  public static Hashtable bookHash = new Hashtable();

  public static String getAxisPath()
  {
    return hostPath + "/_common/reportdesigner";
  }

  public static void enableDeveloperMode(String hostURL, String gqlExpression) throws Exception
  {
    locationPath = gqlExpression;

    hostPath = hostURL;

    // Loading the addin classes runs their static initializers; failures are ignored there.
    loadAllAddins();
  }

  public static void enableReportingMode(CoreNode nodeOfReport, CoreNode reportTarget, Book book)
  {
    ContextQueue addinQueue = getContextQueue(book);
    addinQueue.setMode(ReportingConstants.ReportingMode);
    addinQueue.setReportNode(nodeOfReport);
    addinQueue.setReportTarget(reportTarget);
    loadAllAddins();
  }

  public static void enableConfigMode(CoreNode nodeOfReport, Book book)
  {
    ContextQueue addinQueue = getContextQueue(book);
    addinQueue.setMode(ReportingConstants.ConfigMode);
    addinQueue.setReportNode(nodeOfReport);
    loadAllAddins();
  }

  private static void loadAllAddins()
  {
    for (int i = 0; i < ReportingConstants.AddinClassNames.length; i++)
    {
      try
      {
        // Only loads and initializes the class; a missing addin is skipped silently so the others
        // still load.
        Class.forName(ReportingConstants.AddinClassNames[i]);
      } catch (Exception excp)
      {
      }
    }
  }

  public static void login(String user, String pass) throws Exception
  {
    if (trace.general)
    {
      trace.info("UserId : " + user);
    }

    userid = user;
    passwd = pass;

    Service service = new Service();
    org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();

    String url = getAxisPath();

    call.setTargetEndpointAddress(url);
    call.setOperationName(new QName("EvalService", "getValue"));
    call.addParameter("User", XMLType.XSD_STRING, ParameterMode.IN);
    call.addParameter("Pass", XMLType.XSD_STRING, ParameterMode.IN);
    call.addParameter("Expression", XMLType.XSD_STRING, ParameterMode.IN);
    call.setReturnType(XMLType.XSD_STRING);

    // Any fault from the service propagates out of login, but userid and passwd are already stored
    // by then.
    call.invoke(new Object[] {user, pass, locationPath});
  }

  public static String getUser()
  {
    return userid;
  }

  public static String getPassword()
  {
    return passwd;
  }

  /**
   * addErrorMessage - display the error message.  When in developer mode
   * (ie. in the designer) the message will be displayed via the DesignerManager.
   * Otherwise, the user is notified via the session's error manager.
   */
  static void addErrorMessage(String msg, Book book)
  {
    if (book != null)
    {
      ContextQueue thisQueue = ReportingManager.getContextQueue(book);
      // Developer mode dereferences manager without a null check, so setManager must have been
      // called first.
      if (thisQueue.getMode() == ReportingConstants.DeveloperMode)
      {
        manager.addErrorMessage(msg + "\n");
      } else
      {
        // Outside developer mode the queue must already hold a report node with a session, or this
        // throws.
        thisQueue.getReportNode()
          .getSession()
          .getUserSession()
          .getErrorManager()
          .notifyUser(ErrorNumber.INTERNAL_ERROR, msg, false);
      }
    } else if (manager != null)
    {
      manager.addErrorMessage(msg);
      manager.addErrorMessage("Current Book location lost.");
    }
  }

  /**
   * Set the manager for this object.
   * This is the main designer side of things. When addErrorMessage
   * is called in developer mode, this manager will be notified.
   */
  public static void setManager(DesignerManager mgr)
  {
    manager = mgr;
  }

  /**
   * getJBookFromDesigner - retrieves JBooks that are currently open in the Designer.
   * It iterates through all open JBooks and compares them with the current Book.  If
   * current Book is in the set of open Books, then that JBook is returned.
   * <p/>
   * Please note - this will not work for multiple Designers - only the first one is used.
   *
   * @return JBook - The JBook that wraps the current book or null if not found (this is an
   * error condition)
   */
  protected static JBook getJBookFromDesigner(Book book)
  {
    if (book != null)
    {
      List jbooks = ReportingManager.getAllJBooksFromDesigner();
      Iterator iter = jbooks.iterator();
      while (iter.hasNext())
      {
        JBook thisJbook = (JBook) iter.next();
        // Identity comparison: only the very same Book instance matches.
        if (book == thisJbook.getBook())
        {
          return thisJbook;
        }
      }
    }
    return null;
  }

  /**
   * Reads the Designer's private static instance and its book list through reflection on the names
   * "p", "i", "d" and "aa". Any reflection failure is logged and yields an empty or partial list
   * rather than an exception.
   */
  private static List getAllJBooksFromDesigner()
  {
    List returnedBooks = new java.util.ArrayList();

    try
    {
      // get the kf instance, which holds the JBook
      kf jQueue = null;

      // get a reference to the Designer instance field via reflection since
      // the field is private and there are no accessor methods for it
      Class dClass = Designer.class;

      // variables for Designer class
      Field designerField = dClass.getDeclaredField("p");
      Method jQueueSizeMethod = dClass.getDeclaredMethod("i");
      Class[] paramArray = new Class[] {
        int.class
      };
      Method jQueueElementMethod = dClass.getDeclaredMethod("d", paramArray);

      // set the methods and fields to be accessible
      designerField.setAccessible(true);
      jQueueSizeMethod.setAccessible(true);
      jQueueElementMethod.setAccessible(true);

      // get the instance of this class
      Designer designer = (Designer) designerField.get(null);
      // No Designer instance means no open books, so the list stays empty.
      if (designer != null)
      {
        //get the size of the internal java Queue
        int jQueueSize = ((Integer) jQueueSizeMethod.invoke(designer)).intValue();

        //loop through the JQueue and get the book associated w/ each kf
        for (int i = 0; i < jQueueSize; i++)
        {
          Object[] argsArray = new Object[] {
            new Integer(i)
          };
          jQueue = (kf) jQueueElementMethod.invoke(designer, argsArray);

          // get method to get the jBook from the kf object
          Method jQueueGetJbookMethod = kf.class.getDeclaredMethod("aa");

          //  set method visable and get the JBook
          jQueueGetJbookMethod.setAccessible(true);
          JBook thisJbook = (JBook) jQueueGetJbookMethod.invoke(jQueue);

          returnedBooks.add(thisJbook);
        }
      }
    }
    catch (Exception ex)
    {
      trace.error(ex.getMessage(), ex);
    }

    return returnedBooks;
  }

  /**
   * getContextQueue - return the ContextQueue for the book, creating it if needed.
   */
  public static ContextQueue getContextQueue(Book book)
  {
    ContextQueue queue;
    // Lookup and creation happen under one lock so two threads never create two queues for the
    // same book.
    synchronized (bookHash)
    {
      queue = (ContextQueue) bookHash.get(book);
      if (queue == null)
      {
        queue = new ContextQueue(book);
        bookHash.put(book, queue);
      }
    }

    // Called on every lookup, outside the lock, not only when the queue is first created.
    queue.setListeners();

    return queue;
  }

  public static void removeBookFromList(Book book)
  {
    // Locks bookHash so removal cannot interleave with getContextQueue creating an entry.
    synchronized (bookHash)
    {
      bookHash.remove(book);
    }
  }

  ///////////////////////////////////////////////
  // clearQueue - clears all ContextQueue objects
  ///////////////////////////////////////////////
  public static void clearQueue()
  {
    //get all books from the kf queue in the designer
    List jbooks = ReportingManager.getAllJBooksFromDesigner();

    //lock the bookHash while the queues are cleared.
    //This will be unlocked at the end of the synchronized block!
    synchronized (bookHash)
    {
      //for each open book that has a ContextQueue, clear it
      Iterator iter = jbooks.iterator();
      // Only books open in the Designer are cleared; queues for other books in bookHash are left
      // untouched.
      while (iter.hasNext())
      {
        JBook jbook = (JBook) iter.next();
        Book book = jbook.getBook();
        ContextQueue addinQueue = (ContextQueue) bookHash.get(book);
        if (addinQueue != null)
        {
          addinQueue.clear();
        }
      }
    }
  }

  public static void forceRefresh()
  {
    List jbooks = ReportingManager.getAllJBooksFromDesigner();

    Iterator iter = jbooks.iterator();
    while (iter.hasNext())
    {
      JBook jbook = (JBook) iter.next();
      Book book = jbook.getBook();
      forceRefresh(book);
    }
  }

  //////////////////////////////////////
  // forceRefresh - clobber all elements
  //////////////////////////////////////
  public static void forceRefresh(Book book)
  {
    ContextQueue addinQueue = ReportingManager.getContextQueue(book);
    try
    {
      // In developer mode parameters are cleared here, before the refresh runs.
      if (addinQueue.getMode() == ReportingConstants.DeveloperMode)
      {
        addinQueue.clearParameters();
      }

      forceRefresh(addinQueue, ReportingConstants.UpdateDataFromField);
    } catch (Exception excp)
    {
      trace.error("Unexpected exception in forceRefresh(book) : ", excp);
      ReportingManager.addErrorMessage("Unexpected exception in forceRefresh(book) : " + excp, book);
    }
  }

  ///////////////////////
  // forceRefresh - the work horse
  ///////////////////////
  public static void forceRefresh(ContextQueue addinQueue, boolean updateMode) throws Exception
  {
    try
    {
      // The isActive flag checked under this lock makes a re-entrant or concurrent refresh of the
      // same queue return at once instead of nesting.
      synchronized (addinQueue)
      {
        if (addinQueue.isActive() == true)
        {
          return;
        }

        addinQueue.setIsActive(true);
        try
        {

        // throttle through the queue no more than specified number of times - shouldn't happen
        int loopThrottle = 0;

        // grab this book for simplicity
        Book book = addinQueue.getBook();

        // Outside developer mode, or when updateMode is set, one recalc runs with addins runnable
        // so they can queue work. The flag is switched off again before the commit loop.
        if (addinQueue.getMode() != ReportingConstants.DeveloperMode || updateMode)
        {
          addinQueue.setAddinRunnable(true);
          addinQueue.clearParameters();
          book.getLock();
          try
          {
            book.recalc();
          }
          finally
          {
            book.releaseLock();
          }
        }

        addinQueue.setAddinRunnable(false);

        if (trace.verbose)
        {
          trace.info("Start force refresh loop " + Thread.currentThread().getName());
        }

        //always run at least once, then while there is something to recalc and a loop reasonability check
        do
        {
          if (trace.verbose)
          {
            trace.info("In force refresh loop " +
                       Thread.currentThread().getName() +
                       " hash:" + bookHash.size()
                       + " queue:" + addinQueue.size()
                       + " throttle:" + loopThrottle);
          }

          loopThrottle++;

          // Each pass commits queued results and recalculates under the book lock. Recalc may
          // queue more work, hence the loop.
          book.getLock();
          try
          {
            addinQueue.commit();
            book.recalc();
          }
          finally
          {
            book.releaseLock();
          }
        }
        while ((addinQueue.size() > 0) && (loopThrottle < ReportingConstants.MaxRecalcs));

        if (trace.verbose)
        {
          trace.info("End force refresh loop " + Thread.currentThread().getName());
        }

        // Reaching the limit is only logged at verbose level; pending queue items are left as they
        // are.
        if (loopThrottle >= ReportingConstants.MaxRecalcs)
        {
          if (trace.verbose)
          {
            trace.info("Max Recalcs reached!");
          }
        }

        }
        finally
        {
          // Cleared on every exit, so a failure does not leave isActive set.
          addinQueue.setIsActive(false);
        }
      }
    }
    catch (CoreDataSession.ZombieException zex)
    {
      return ; // we can't do much here, just bail
    }
    catch (NullPointerException nullExcp)
    {
      trace.info("Book closure detected from NullPointerException" + nullExcp);
      // A NullPointerException is taken to mean the book closed; its queue is dropped from
      // bookHash and the exception is rethrown.
      bookHash.remove(addinQueue.getBook());
      throw nullExcp;
    }
    catch (Exception excp)
    {
      trace.error("Exception in forceRefresh:", excp);
      ReportingManager.addErrorMessage("Exception in forceRefresh:" + excp, addinQueue.getBook());
    }
  }

  public static void applyBookParameters(Book book) throws CoreNotFoundException,
                                                           CoreExpressionException,
                                                           CoreDatabaseException,
                                                           CJDataValueException
  {
    ContextQueue queue = getContextQueue(book);
    CoreDataSession cs = queue.getReportNode().getSession();

    CoreNode originalList = queue.getReportNode().getChild("parameter_list");
    CoreNode currentParam = null;

    Hashtable parameters = queue.getBookParameters();
    Enumeration en = parameters.keys();
    while (en.hasMoreElements())
    {
      String key = (String) en.nextElement();
      ParameterObject po;

      try
      {
        // Throws CoreNotFoundException when no child has this key; the catch below then creates
        // the node.
        currentParam = originalList.getChildByAttribute(CoreNode.KEY, key);
        po = queue.getParameterObject(key);

        // A stored value is kept; the default is applied only when none is set, while the sort
        // order is always refreshed.
        if (currentParam.getValueString() == null)
        {
          currentParam.setValueString(po.defaultVal);
        }

        currentParam.setSort(po.sortOrder);
      }
      catch (CoreNotFoundException cnfex)
      {
        // doesn't exist - create it
        po = queue.getParameterObject(key);
        currentParam = po.convertAndAddCoreNode(originalList);

        cs.commit();
      }
    }

    // check to verify parameter is not stale
    List originalChildren = originalList.getChildren();
    Iterator iter = originalChildren.iterator();
    while (iter.hasNext())
    {
      currentParam = (CoreNode) iter.next();
      String key = currentParam.getAttribute(CoreNode.KEY);
      if (queue.getParameterObject(key) == null)
      {
        currentParam.delete();
      }
    }

    cs.commit();
  }
}

/*
 * A stand-in for the product's web server (its Tomcat host is not in this tree), not the real
 * thing: an embedded Jetty on one address (loopback in tests) that installs the server's single
 * sign-on (each add-on's HTTP session holds the signed-in user session), runs add-on web apps (a
 * folder with WEB-INF/web.xml each; the add-on names its menu and location page providers in the
 * context parameters "system-menu-provider" and "location-page-provider"), and serves, under
 * /main, the system menu (/main/menu) and the pages of a location (/main/<tree>/<path>) as the
 * add-ons' providers fill them.
 */
package com.callazo.green.tomcat;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.web.AddOnWebApps;
import com.callazo.green.addonsupport.web.ItemTree;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.addonsupport.web.auth.StandardWebOperatorProvider;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.menus.MenuEntry;
import com.callazo.green.addonsupport.web.menus.SystemMenu;
import com.callazo.green.addonsupport.web.menus.SystemMenuProvider;
import com.callazo.green.addonsupport.web.pages.LocationPageProvider;
import com.callazo.green.addonsupport.web.pages.LocationPages;
import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.tomcat.security.CoreSingleSignOn;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

public class AddOnWebServer
{
	/** Finds the location a page request names. */
	public interface LocationResolver
	{
		Location resolve(UITree tree, String path) throws UnresolvableException;
	}

	private static final String[] SERVER_MENU_GROUPS = {"view", "tools"};
	private static final PageAction[] SERVER_ACTIONS = {PageAction.GRAPHICS, PageAction.PROPERTIES, PageAction.ALARMS,
			PageAction.TRENDS, PageAction.SCHEDULES, PageAction.REPORTS};

	private final Server server = new Server();
	private final SelectChannelConnector connector = new SelectChannelConnector();
	private final ContextHandlerCollection contexts = new ContextHandlerCollection();
	private final List<WebAppContext> addOns = new ArrayList<WebAppContext>();
	private final LocationResolver resolver;

	public AddOnWebServer(String host, int port, LocationResolver resolver)
	{
		this.resolver = resolver;
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);
		server.setSessionIdManager(new HashSessionIdManager());
		ServletContextHandler main = new ServletContextHandler(ServletContextHandler.SESSIONS);
		main.setContextPath("/main");
		main.getSessionHandler().getSessionManager().setSessionPath("/");
		main.addServlet(new ServletHolder(new HostServlet()), "/*");
		contexts.addHandler(main);
		server.setHandler(contexts);
	}

	/** Runs the add-on web app in the folder at /name. */
	public void addAddOn(String name, File webAppDir)
	{
		WebAppContext addOn = new WebAppContext(webAppDir.getPath(), "/" + name);
		try
		{
			addOn.setClassLoader(new WebAppClassLoader(addOn));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		AddOnWebApps.started(addOn.getClassLoader(), addOn.getContextPath());
		addOn.addFilter(new FilterHolder(new SignedInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		addOn.getSessionHandler().getSessionManager().setSessionPath("/");
		contexts.addHandler(addOn);
		addOns.add(addOn);
	}

	public void start() throws Exception
	{
		CoreSingleSignOn sso = new CoreSingleSignOn();
		SingleSignOnSupport.install(sso, sso);
		server.start();
	}

	public int getPort()
	{
		return connector.getLocalPort();
	}

	public void stop() throws Exception
	{
		server.stop();
		for (WebAppContext addOn : addOns)
			AddOnWebApps.stopped(addOn.getClassLoader());
	}

	/**
	 * Hands each add-on request the user session its session id is signed in with, in the add-on's
	 * own HTTP session under UserSession.KEY_USERSESSION.
	 */
	private static class SignedInFilter implements Filter
	{
		public void init(FilterConfig config)
		{
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
		{
			UserSession userSession = CoreSingleSignOn.getUserSession((HttpServletRequest) req);
			HttpSession session = ((HttpServletRequest) req).getSession(userSession != null);
			if (session != null && session.getAttribute(UserSession.KEY_USERSESSION) != userSession)
			{
				if (userSession == null)
					session.removeAttribute(UserSession.KEY_USERSESSION);
				else
					session.setAttribute(UserSession.KEY_USERSESSION, userSession);
			}
			chain.doFilter(req, resp);
		}

		public void destroy()
		{
		}
	}

	/** The add-ons' providers named by the context parameter, each made by its add-on's class loader. */
	private <T> Map<T, ClassLoader> providers(String parameter, Class<T> type) throws ServletException
	{
		Map<T, ClassLoader> providers = new LinkedHashMap<T, ClassLoader>();
		for (WebAppContext addOn : addOns)
		{
			String className = addOn.getInitParameter(parameter);
			if (className == null)
				continue;
			try
			{
				providers.put(type.cast(addOn.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance()), addOn.getClassLoader());
			}
			catch (Exception e)
			{
				throw new ServletException("Add-on " + addOn.getContextPath() + ": " + parameter + " " + className, e);
			}
		}
		return providers;
	}

	private class HostServlet extends HttpServlet
	{
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
		{
			StandardWebOperatorProvider operators = new StandardWebOperatorProvider();
			WebOperator operator;
			try
			{
				operator = operators.login(req, resp);
			}
			catch (ValidationException e)
			{
				operators.loginError(e, req, resp);
				return;
			}
			if (operator == null)
			{
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not signed in");
				return;
			}
			String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
			resp.setContentType("text/html; charset=UTF-8");
			Thread thread = Thread.currentThread();
			ClassLoader own = thread.getContextClassLoader();
			try
			{
				if (path.equals("/menu"))
					menu(operator, resp);
				else
					locationPages(operator, path, req, resp);
			}
			finally
			{
				thread.setContextClassLoader(own);
			}
		}

		private void menu(WebOperator operator, HttpServletResponse resp) throws ServletException, IOException
		{
			SystemMenu menu = new SystemMenu(SERVER_MENU_GROUPS);
			for (Map.Entry<SystemMenuProvider, ClassLoader> provider : providers("system-menu-provider", SystemMenuProvider.class).entrySet())
			{
				Thread.currentThread().setContextClassLoader(provider.getValue());
				provider.getKey().updateMenu(operator, menu);
			}
			PrintWriter out = resp.getWriter();
			out.println("<ul class=\"menu\">");
			writeMenu(menu.getRoot(), out);
			out.println("</ul>");
		}

		private void writeMenu(ItemTree.Item<MenuEntry> group, PrintWriter out)
		{
			for (ItemTree.Item<MenuEntry> item : group.getChildren())
			{
				MenuEntry entry = item.getValue();
				if (entry == null)
				{
					out.println("<li class=\"group\" id=\"" + html(item.getId()) + "\"><ul>");
					writeMenu(item, out);
					out.println("</ul></li>");
				}
				else
				{
					out.println("<li class=\"entry\" id=\"" + html(entry.getKey()) + "\""
							+ (entry.hasAccelerator() ? " data-accelerator=\"" + html(String.valueOf(entry.getAccelerator())) + "\"" : "")
							+ (entry.hasAction() ? " onclick=\"" + html(entry.getAction().getJavaScript()) + "\"" : "")
							+ ">" + html(entry.getDisplayText()) + "</li>");
				}
			}
		}

		private void locationPages(WebOperator operator, String path, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
		{
			String[] parts = path.substring(1).split("/", 2);
			Location location;
			try
			{
				location = resolver.resolve(UITree.valueOf(parts[0].toUpperCase()), parts.length > 1 ? parts[1] : "");
			}
			catch (IllegalArgumentException e)
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No tree " + parts[0]);
				return;
			}
			catch (UnresolvableException e)
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
				return;
			}
			Map<PagePlacement, String> serverPages = new LinkedHashMap<PagePlacement, String>();
			for (PageAction action : SERVER_ACTIONS)
			{
				PagePlacement placement = new PagePlacement(action);
				serverPages.put(placement, req.getContextPath() + path + "/" + placement);
			}
			LocationPages pages = new LocationPages(location, operator, serverPages);
			for (Map.Entry<LocationPageProvider, ClassLoader> provider : providers("location-page-provider", LocationPageProvider.class).entrySet())
			{
				Thread.currentThread().setContextClassLoader(provider.getValue());
				try
				{
					provider.getKey().updateLocationPages(pages);
				}
				catch (SystemException e)
				{
					throw new ServletException(e);
				}
			}
			PrintWriter out = resp.getWriter();
			out.println("<h1>" + html(location.getDisplayName()) + "</h1>");
			for (ItemTree.Item<LocationPages.Page> action : pages.getRoot().getChildren())
			{
				out.println("<div class=\"action\" id=\"" + html(action.getId()) + "\">");
				for (ItemTree.Item<LocationPages.Page> tab : action.getChildren())
				{
					LocationPages.Page page = tab.getValue();
					// a compatible page is linked with the location it is shown for (WebContextFactory reads it)
					String url = page.getKind() != LocationPages.Kind.COMPATIBLE ? page.getUrl() : page.getUrl()
							+ (page.getUrl().indexOf('?') == -1 ? "?" : "&") + "loc=" + URLEncoder.encode("$" + parts[0] + (parts.length > 1 ? "/" + parts[1] : ""), "UTF-8");
					out.println("<a class=\"tab " + page.getKind().name().toLowerCase() + "\" id=\"" + html(tab.getId())
							+ "\" href=\"" + html(url) + "\">" + html(page.getPlacement().getTab().getDisplay()) + "</a>");
				}
				out.println("</div>");
			}
		}
	}

	private static String html(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

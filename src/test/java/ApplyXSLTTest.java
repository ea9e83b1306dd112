/*
 * Tests the ApplyXSLT page by starting an embedded Jetty server once for the class and fetching
 * pages over HTTP with a source query value. One test checks that the transformed output comes
 * before the escaped stylesheet, which comes before the escaped XML source. The other checks that
 * private or climbing paths are refused.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplyXSLTTest {

	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which get reads back from the first connector.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String get(String source) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Encoding keeps the slashes and backslashes of the path intact inside the query value.
		URL url = new URL("http://localhost:" + port + "/ApplyXSLT?source=" + URLEncoder.encode(source, "UTF-8"));
		try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
			// The "\A" delimiter makes next() return the whole response as one token.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void transformsDocumentAndShowsBothSources() throws Exception {
		String page = get("/fruits.xml/fruits.xsl");
		assertTrue(page, page.contains("<H2>Transformed Document</H2>"));
		assertTrue(page, page.contains("<li>Pear</li>"));
		int xsl = page.indexOf("<H2>XSL Stylesheet</H2>");
		int xml = page.indexOf("<H2>XML Source</H2>");
		assertTrue(page, page.indexOf("<li>Pear</li>") < xsl && xsl < xml);
		// Stylesheet text is shown HTML-escaped with spaces as &nbsp;, so the search string uses
		// that form.
		int template = page.indexOf("&lt;xsl:template&nbsp;match=&quot;/fruits&quot;&gt;");
		assertTrue(page, xsl < template && template < xml);
		assertTrue(page, page.indexOf("&lt;fruit&gt;Pear&lt;/fruit&gt;") > xml);
	}

	@Test
	public void refusesPrivateOrClimbingPaths() throws Exception {
		for (String source : new String[] { "/WEB-INF/web.xml/fruits.xsl", "/meta-inf/x.xml/fruits.xsl",
				"/x/../WEB-INF/web.xml/fruits.xsl", "\\..\\WEB-INF\\web.xml/fruits.xsl" }) {
			String page = get(source);
			assertTrue(source, page.contains("Resource not available"));
			assertFalse(source, page.contains("Transformed Document"));
		}
	}
}

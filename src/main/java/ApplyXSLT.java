/*
 * Serves an HTML page that applies an XSL stylesheet to an XML document, both read as
 * web-application resources, and then shows the text of both. doGet splits the single "source"
 * parameter into the two paths and rejects them through isPublicResource. It transforms the XML
 * into the response and then has showResource echo each file with HTML escaping. The context comes
 * from the config kept by init, so init must run before any request.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ApplyXSLT extends HttpServlet {

	ServletConfig config;
	public void doGet(HttpServletRequest request,  HttpServletResponse response)  throws ServletException, IOException, MalformedURLException {
		
		PrintWriter out = response.getWriter();				 
		
		try {
			// Retrieve the combined xml/xsl path
			String source = request.getParameter("source");

			// Separate it into the xml source and the xsl stylesheet paths
			int pos = source.lastIndexOf('/');
			// The split is at the last slash, which stays with the stylesheet path:
			// "/docs/a.xml/s.xsl" gives "/docs/a.xml" and "/s.xsl". A path with no slash gives pos
			// -1, so substring throws and the error is printed.
			String xmlPage = source.substring(0, pos);
			String xslPage = source.substring(pos);
			if (!isPublicResource(xmlPage) || !isPublicResource(xslPage)) {
				throw new ServletException("Resource not available");
			}
			
			//Create a TransformerFactory with the default implementation.
			TransformerFactory transFact = TransformerFactory.newInstance();
						
			// Get source and stylesheet
			ServletContext context = this.config.getServletContext();
			StreamSource xmlSource = new StreamSource(context.getResourceAsStream(xmlPage));
			StreamSource xslSource = new StreamSource(context.getResourceAsStream(xslPage));
			// Try-with-resources closes both resource streams once the transform is done, even
			// when it throws.
			try (InputStream xmlStream = xmlSource.getInputStream(); InputStream xslStream = xslSource.getInputStream()) {

				//Create a Transformer from the transformer factory.
				Transformer transformer = transFact.newTransformer(xslSource);

				//Transform the document from source to result.
				out.println("<H2>Transformed Document</H2>");
				transformer.transform(xmlSource, new StreamResult(out));
			}

			// Show the XSL page
			showResource("XSL Stylesheet", xslPage, out);
			
			// Show the XML file
			showResource("XML Source", xmlPage, out);

		} catch (Exception error) {
			// Any failure, including a missing parameter or a rejected path, is written into the
			// page as text with its stack trace rather than sent as an HTTP error status.
			out.println(error);
			error.printStackTrace(out);
		}
		out.close();
	}

	private static boolean isPublicResource(String page) {
		boolean first = true;
		// Both slash kinds separate segments. Empty and "." segments are skipped, so
		// "/./WEB-INF/x" is still caught as WEB-INF in first place.
		for (String segment : page.split("[/\\\\]")) {
			if (segment.length() == 0 || segment.equals(".")) continue;
			if (segment.equals("..")) return false;
			if (first && (segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF"))) return false;
			first = false;
		}
		return true;
	}

	private void showResource(String title, String page, PrintWriter out) throws IOException {

		out.println("<H2>" + title + "</H2>");
		// Open the input file
		try (BufferedReader br = new BufferedReader(new InputStreamReader(this.config.getServletContext().getResourceAsStream(page)))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Split the line on delimiters and escape them for HTML display
				for (StringTokenizer st = new StringTokenizer(line, "\t <>&\'\"", true);
					st.hasMoreTokens();) {
						String token = st.nextToken();
						if( token.length() == 1 )
							switch (token.charAt(0) ) {
								case '&'  : out.print("&amp;"); 	break;
								case '<'  : out.print("&lt;"); 	break;
								case '>'  : out.print("&gt;");		break;
								case '\''  : out.print("&apos;"); break;
								case '\"'  : out.print("&quot;");  break;
								case ' ' :
								case '\t' : out.print("&nbsp;"); 	break;
								default   : out.print(token);
							}
						else
							out.print(token);
				}
				out.println("<BR>");// Don't forget linebreaks
			}
		}
		out.print("<P>");
	}	
	
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Kept for the later getServletContext calls.
		this.config = config;
	}
}

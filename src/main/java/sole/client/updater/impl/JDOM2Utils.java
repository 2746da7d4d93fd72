/*
 * Parses XML into JDOM2 documents with a non-validating SAX builder that turns off external
 * entities and external DTD loading. It also evaluates element XPath expressions against them.
 * Both XPath helpers declare the root element's namespace under the empty prefix when compiling.
 */
package sole.client.updater.impl;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public final class JDOM2Utils {

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static List<Element> getNodes(final String xPathExpression, final Document document) {
		// The filter keeps only element nodes, and no XPath variables are bound.
		XPathExpression<Element> xpath = XPathFactory.instance().compile(xPathExpression, Filters.element(), null, Namespace.getNamespace("",
		        document.getRootElement().getNamespaceURI()));

		return xpath.evaluate(document);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static String getValueFromXPath(final String xPathExpression, final Document document) {
		XPathExpression<Element> xpath = XPathFactory.instance().compile(xPathExpression, Filters.element(), null, Namespace.getNamespace("",
		        document.getRootElement().getNamespaceURI()));

		// Only the first matching element in document order is used; its text is returned
		// untrimmed, or null when nothing matches.
		Element element = xpath.evaluateFirst(document);

		return element == null ? null : element.getText();

	}

	// Builder che non risolve entità esterne né carica DTD esterne
	private static SAXBuilder createBuilder() {
		// A new builder is made for every parse.
		final SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public static Document getDocument(final InputStream is) {
		try {
			// Any parse or IO error is wrapped in an unchecked exception that keeps the cause.
			return createBuilder().build(is);
		} catch (final Exception e) {
			throw new RuntimeException("Impossibile fare il parsing del documento", e);
		}
	}

	public static Document getDocument(final Reader r) {
		try {
			return createBuilder().build(r);
		} catch (final Exception e) {
			throw new RuntimeException("Impossibile fare il parsing del documento", e);
		}
	}

}

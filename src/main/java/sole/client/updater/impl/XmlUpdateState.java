/*
 * Persists a list of Update objects as updates.xml inside a given directory. load reads that file
 * and passes its text to parse, which builds one Update per command element under a commands root.
 * save passes the list to serialize and writes the result over the file. Only repeatable updates
 * are written, so a save followed by a load drops the rest. A file that exists but cannot be read
 * or parsed is deleted, and the load returns an empty list.
 */
package sole.client.updater.impl;

import it.cup2000.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sole.client.updater.Update;
import sole.client.updater.UpdateFailed;
import sole.client.updater.UpdateState;

public class XmlUpdateState implements UpdateState {

	private final Logger logger = Logger.getLogger(getClass());
	private final File updatesDir;
	private final File updatesXml;

	/**
	 * The constructor only stores paths; nothing is read or created until load or save.
	 */
	public XmlUpdateState(File updatesDir) {
		this.updatesDir = updatesDir;
		this.updatesXml = new File(updatesDir, "updates.xml");
	}

	@Override
	public List<Update> parse(String xmlUpdates) {
		List<Update> updates = new ArrayList<Update>();
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {
			logger.debug("Parsing text: " + xmlUpdates);
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setNamespaceAware(true);
			// no DOCTYPE allowed, so no external entities get resolved
			documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = documentFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlUpdates)));
			// Only command elements directly under a root named commands are selected. Any other
			// root yields an empty list rather than an error.
			NodeList commands = (NodeList) xpath.evaluate("/commands/command", document, XPathConstants.NODESET);
			for (int i = 0; i < commands.getLength(); i++) {
				Element command = (Element) commands.item(i);
				// A missing or non-numeric id reaches parseLong as the empty string or bad text.
				// The resulting NumberFormatException escapes to the outer catch and fails the
				// whole parse, not just this command.
				long updateId = Long.parseLong(command.getAttribute("id"));
				Update update = new Update(updateId, updatesDir);
				try {
					// Unlike id, a bad or missing attempts value is ignored, and the Update keeps
					// whatever tries value it already had.
					update.setTries(Integer.parseInt(command.getAttribute("attempts")));
				} catch (NumberFormatException e) {
				}

				String requiresRestart = command.getAttribute("requiresRestart");
				if (StringUtils.hasText(requiresRestart)) {
					// Boolean.valueOf gives true only for the text true in any letter case; any
					// other non-empty text, such as yes, sets false.
					update.setRequiresRestart(Boolean.valueOf(requiresRestart));
				}

				String className = command.getAttribute("executorClass");
				if (StringUtils.hasText(className)) {
					update.setExecutorClass(className);
				} else {
					update.setExecutorClass("");
				}

				try {
					// A missing attribute arrives as an empty string, which valueOf rejects with
					// IllegalArgumentException, so the mode is left unchanged.
					update.setMode(Update.Mode.valueOf(command.getAttribute("updateMode")));
				} catch (IllegalArgumentException e) {
					// bypass impostazione modalità di update..
				}

				String preservedFiles = command.getAttribute("preservedFiles");
				if (StringUtils.hasText(preservedFiles)) {
					update.setPreservedFiles(preservedFiles);
				} else {
					update.setPreservedFiles("");
				}

				String version = command.getAttribute("version");
				if (StringUtils.hasText(version)) {
					update.setVersion(version);
				} else {
					update.setVersion("");
				}

				// The description is taken as is; a missing attribute becomes an empty string.
				update.setDescription(command.getAttribute("description"));
				logger.debug("Parsed update: " + update);
				updates.add(update);
			}
			return updates;
		} catch (XPathExpressionException e) {
			throw new UpdateFailed(e);
		} catch (NumberFormatException e) {
			throw new UpdateFailed(e);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new UpdateFailed(e);
		}
	}

	@Override
	public String serialize(List<Update> updates) {
		StringBuilder builder = new StringBuilder("<commands>\n");
		int saved = 0;
		for (Update u : updates) {
			// Non-repeatable updates are left out, so they do not survive a save and load cycle.
			if (u.isRepeatable()) {
				// Values are wrapped in single quotes, so the free-text description, preserved
				// files and version go through escapeAttribute.
				builder.append(String.format(
						"	<command id='%s' attempts='%d' description='%s' updateMode='%s' preservedFiles='%s' requiresRestart='%b' executorClass='%s' version='%s' />\n",
						u.getId(), u.getTries(), escapeAttribute(u.getDescription()), u.getMode(), escapeAttribute(u.getPreservedFiles()), u.requiresRestart(),
						u.getExecutorClass(), escapeAttribute(u.getVersion())));
				saved++;
			}
		}
		builder.append("</commands>\n");
		logger.debug("Serialized " + saved + " updates");
		return builder.toString();
	}

	// makes a value safe inside a single-quoted XML attribute
	private static String escapeAttribute(String value) {
		// Null passes through unchanged. The ampersand is replaced first so that the entities
		// added afterwards are not escaped again, for example a&'b becomes a&amp;&apos;b.
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
	}

	@Override
	public List<Update> load() {
		// This remains the returned empty list whenever reading or parsing throws, because the
		// assignment below never completes.
		List<Update> loaded = new ArrayList<Update>(0);
		try {
			logger.debug("Restoring local saved state from " + updatesXml);
			loaded = parse(FileUtils.readFileToString(updatesXml));
			logger.debug("Restored " + loaded.size() + " updates from local saved state");
		} catch (FileNotFoundException e) {
			// A missing file only logs a warning; nothing is deleted.
			logger.warn("Il file " + updatesXml + " NON esiste");
		} catch (Throwable t) {
			// Any other failure, including UpdateFailed from parse, deletes the file so the same
			// bad content is not parsed again on the next load. The caller still gets an empty
			// list, and a failed delete is only logged.
			logger.error("Errore durante il parsing del file", t);
			logger.error("Provo a cancellare i file " + updatesXml + " visto che risulta errato");
			try {
				boolean esito = updatesXml.delete();
				logger.error("Esito cancellazione: " + (esito ? "OK!" : "KO :-("));
			} catch (Throwable t2) {
				logger.fatal("Impossibile cancellare il file corrotto!", t2);
			}
		}
		return loaded;
	}

	@Override
	public void save(List<Update> updates) {
		try {
			logger.debug("Saving updates state into " + updatesXml);
			// The whole file is replaced with the serialized list.
			FileUtils.writeStringToFile(updatesXml, serialize(updates));
			logger.debug("Local updates state saved");
		} catch (IOException e) {
			throw new UpdateFailed(e);
		}
	}

	public static void main(String... args) throws IOException {
		XmlUpdateState x = new XmlUpdateState(new File("d://"));
		x.load();
		x.save(new ArrayList<Update>());
	}

}

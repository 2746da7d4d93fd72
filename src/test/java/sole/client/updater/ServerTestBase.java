/*
 * Prepares each test. The install folders current, pending and updates and the file
 * updater.properties sit in the process working directory, where Configuration looks. The stub
 * server serves a fresh temporary data folder on a free loopback port. The base properties point
 * the client at it as c1 with version 1.0, and the helpers read and write files on both sides.
 */
package sole.client.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stub.UpdateServer;

/**
 * Un'installazione nella directory di lavoro dei test (target/work) e il server di prova
 * su 127.0.0.1 con la sua directory dei dati.
 */
public abstract class ServerTestBase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File data;
	protected HttpServer server;

	@Before
	public void startInstallAndServer() throws IOException {
		// Tests share these folders, so the previous test's leftovers are removed first.
		for (String dir : new String[] { "current", "pending", "updates" }) {
			FileUtils.deleteDirectory(new File(dir));
		}
		new File("current").mkdir();
		data = temp.newFolder("data");
		server = UpdateServer.start(data.toPath(), 0);
		properties("updateUrl=" + url(), "clientId=c1", "version=1.0");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected String url() {
		// The server takes only the last path segment as the call name, so the /sole prefix is not
		// checked.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sole";
	}

	protected static void properties(String... lines) throws IOException {
		// The lines are joined by newlines and replace the whole file, so a test that calls this
		// loses the base keys.
		write(new File("updater.properties"), String.join("\n", lines));
	}

	protected static void write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	protected static String read(File file) throws IOException {
		return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
	}

	/** Scrive commands.xml del server. */
	protected void commands(String... commands) throws IOException {
		write(new File(data, "commands.xml"), "<commands>" + String.join("", commands) + "</commands>");
	}

	/** Il file dell'aggiornamento offerto dal server. */
	protected File served(long id, String path) {
		// Example: served(1, "resources/a.txt") is data/updates/1/resources/a.txt, and the server
		// zips folder 1 when the client downloads it.
		return new File(data, "updates/" + id + "/" + path);
	}

	protected String results() throws IOException {
		return read(new File(data, "results.log"));
	}

	protected static String state() throws IOException {
		return read(new File("updates/updates.xml"));
	}

	protected static void zip(File zip, String entry, byte[] content) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content);
		}
	}

}

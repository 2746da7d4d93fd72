/*
 * Runs the updater end to end against the stub server from ServerTestBase. Each test puts update
 * files in the server data folder with served, lists the offered commands with commands, calls
 * Updater.main or AsyncUpdater.main once or more, and then checks only files. These are pending,
 * updates and its saved state updates.xml, and updater.properties on the client side, and
 * results.log and os.log on the server side. The server offers a later run only commands it has
 * not yet delivered to or had reported by c1.
 */
package sole.client.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Un test per ciascun lavoro dell'aggiornatore, avviato come lo avvia chi lo usa.
 */
public class JobsTest extends ServerTestBase {

	/**
	 * Runs SimpleUpdate without asking for a restart, so a run goes on to the next command.
	 */
	private static final String SIMPLE = "executorClass='sole.client.updater.impl.SimpleUpdate' requiresRestart='false'";

	@Test
	public void updaterAppliesLeftoverThenNewUpdatesAndReportsThem() throws Exception {
		// Update 3 is already extracted and listed in the saved state, as a stopped run leaves it,
		// and must be reported before 1 and 2.
		write(new File("updates/3/resources/c.txt"), "tre");
		write(new File("updates/updates.xml"), "<commands><command id='3' " + SIMPLE + "/></commands>");
		write(served(1, "resources/a.txt"), "uno");
		write(served(2, "resources/b.txt"), "due");
		commands("<command id='1' " + SIMPLE + "/>", "<command id='2' " + SIMPLE + "/>");

		Updater.main(new String[0]);

		String results = results();
		// results.log grows in the order the client reports, so comparing positions checks the
		// order 3, 1, 2.
		assertTrue(results.indexOf("command_id=3 result_code=SUCCESS") < results.indexOf("command_id=1 result_code=SUCCESS"));
		assertTrue(results.indexOf("command_id=1 result_code=SUCCESS") < results.indexOf("command_id=2 result_code=SUCCESS"));
		assertTrue("trace", results.contains("Aggiornamento sincrono"));
		assertEquals("tre", read(new File("pending/c.txt")));
		assertEquals("due", read(new File("pending/b.txt")));
		// A successful update loses its folder under updates, and the state ends as an empty list.
		assertFalse(new File("updates/1").exists());
		assertEquals("<commands>\n</commands>\n", state());
	}

	@Test
	public void asyncUpdaterAppliesOnItsOwnThread() throws Exception {
		write(served(1, "resources/a.txt"), "uno");
		commands("<command id='1' " + SIMPLE + "/>");

		AsyncUpdater.main(new String[0]);

		// Waits at most 100 × 100 ms, ten seconds, for the state file, since the work may continue
		// after main returns.
		for (int i = 0; i < 100 && !new File("updates/updates.xml").exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(results().contains("command_id=1 result_code=SUCCESS"));
		assertEquals("uno", read(new File("pending/a.txt")));
	}

	@Test
	public void antBuildRunsWithTheUpdatePropertiesAndReportsItsFailure() throws Exception {
		write(new File("current/app.txt"), "v1");
		// With no executorClass and a build.xml, the update runs as an Ant build. Its echo writes
		// the properties the updater passes into pending/props.txt, joined by '|'.
		write(served(1, "build.xml"), "<project default='u'><target name='u'><echo file='${pending.dir}/props.txt' message="
				+ "'${update.dir}|${resources.dir}|${update.id}|${update.description}|${update.version}|${client.id}|${current.dir}'/></target></project>");
		write(served(2, "build.xml"), "<project default='u'><target name='u'><fail message='rotto'/></target></project>");
		commands("<command id='1' description='prima' updateMode='CLEAN_ADD' version='1.1' requiresRestart='false'/>",
				"<command id='2' requiresRestart='false'/>");

		Updater.main(new String[0]);

		File update = new File("updates/1").getAbsoluteFile();
		// Expected: the absolute update folder, its resources subfolder, id 1, description prima,
		// version 1.1, client c1 and the absolute current folder.
		assertEquals(update + "|" + new File(update, "resources") + "|1|prima|1.1|c1|" + new File("current").getAbsolutePath(),
				read(new File("pending/props.txt")));
		assertEquals("v1", read(new File("pending/app.txt")));
		assertTrue(results().contains("command_id=2 result_code=FAILURE result_message=rotto"));
	}

	@Test
	public void simpleUpdateCopiesIntoPendingAndSavesTheConfiguration() throws Exception {
		write(new File("current/app.txt"), "v1");
		write(new File("current/keep.txt"), "k");
		write(served(1, "resources/app.txt"), "v2");
		commands("<command id='1' executorClass='sole.client.updater.impl.SimpleUpdate' updateMode='CLEAN_ADD' preservedFiles='app.ini' version='2.0'/>");

		Updater.main(new String[0]);

		assertEquals("v2", read(new File("pending/app.txt")));
		// pending holds the update's app.txt in place of the current one, plus keep.txt, which
		// only current has.
		assertEquals("k", read(new File("pending/keep.txt")));
		Properties saved = new Properties();
		saved.load(new java.io.StringReader(read(new File("updater.properties"))));
		assertEquals("2.0", saved.getProperty("version"));
		assertEquals("app.ini", saved.getProperty("preservedFiles"));
		assertEquals("CLEAN_ADD", saved.getProperty("updateMode"));
	}

	@Test
	public void osReportReachesTheServer() throws Exception {
		write(served(1, "resources/x.txt"), "x");
		commands("<command id='1' executorClass='sole.client.updater.impl.SendOSVersionExec' requiresRestart='false'/>");

		Updater.main(new String[0]);

		String os = System.getProperty("os.name").replaceAll(" ", "_").toUpperCase();
		assertEquals("id=c1 version=" + os + " num=1\n", read(new File(data, "os.log")));
		assertTrue(results().contains("command_id=1 result_code=SUCCESS"));
	}

	@Test
	public void updateOwnExecutorIsLoadedFromItsLib() throws Exception {
		// This executor reports the simple name of its class loader. It is compiled here and
		// shipped only inside update 1 as lib/own.jar.
		File source = new File(temp.newFolder("own"), "OwnExec.java");
		write(source, "package own; import sole.client.updater.*; public class OwnExec implements UpdateExecutor {"
				+ " public OwnExec(java.util.Map<String, String> p) {}"
				+ " public ExecutionResult execute(Update u, Client c) { ExecutionResult r = u.succeeded(c);"
				+ " r.setMessage(getClass().getClassLoader().getClass().getSimpleName()); return r; } }");
		File classes = temp.newFolder("classes");
		// run returns 0 on success, and getSystemJavaCompiler gives null without a JDK. The test
		// classpath lets the source see UpdateExecutor, Update and Client.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"),
				source.getPath()));
		zip(served(1, "lib/own.jar"), "own/OwnExec.class", Files.readAllBytes(new File(classes, "own/OwnExec.class").toPath()));
		write(served(2, "resources/x.txt"), "x");
		commands("<command id='1' executorClass='own.OwnExec' requiresRestart='false'/>",
				"<command id='2' executorClass='java.lang.Object' requiresRestart='false'/>");

		Updater.main(new String[0]);

		// The message shows that OwnExec came through ParentFirstClassLoader, since the parent's
		// classpath does not hold it.
		assertTrue(results().contains("command_id=1 result_code=SUCCESS result_message=ParentFirstClassLoader"));
		assertTrue(results().contains("command_id=2 result_code=FAILURE result_message=java.lang.Object non implementa sole.client.updater.UpdateExecutor"));
	}

	@Test
	public void leftUpdatesResumeAndFailuresRetryUntilMovedToFailed() throws Exception {
		write(served(1, "resources/a.txt"), "uno");
		write(served(2, "build.xml"), "<project default='u'><target name='u'><fail message='rotto'/></target></project>");
		write(served(3, "resources/c.txt"), "tre");
		commands("<command id='1' executorClass='sole.client.updater.impl.SimpleUpdate' requiresRestart='true'/>",
				"<command id='2' attempts='2' requiresRestart='false'/>", "<command id='3' " + SIMPLE + "/>");

		Updater.main(new String[0]); // 1 chiede il riavvio: 2 e 3 restano
		assertFalse(new File("updates/1").exists());
		// A restart request ends the run, and the rest wait in the state with their attempt counts
		// (1 when none was given).
		assertTrue(state().contains("id='2' attempts='2'") && state().contains("id='3' attempts='1'"));

		Updater.main(new String[0]); // 2 fallisce con un tentativo rimasto: ci si ferma
		// A failure with attempts left lowers the count to 1, keeps the update folder and ends the
		// run before command 3.
		assertTrue(state().contains("id='2' attempts='1'") && state().contains("id='3'"));
		assertTrue(new File("updates/2/build.xml").exists());

		Updater.main(new String[0]); // 2 fallisce senza tentativi: spostato in .failed
		// The last failed attempt renames the folder with a .failed suffix and drops the command,
		// but command 3 still waits.
		assertTrue(new File("updates/2.failed/build.xml").exists());
		assertFalse(state().contains("id='2'"));
		assertFalse(results().contains("command_id=3 result_code"));

		Updater.main(new String[0]);
		assertTrue(results().contains("command_id=3 result_code=SUCCESS"));
		assertEquals("<commands>\n</commands>\n", state());
	}

	@Test
	public void demaConfigLevelIsReadFromTheServer() throws Exception {
		write(new File(data, "level"), "7");
		// The server trims its level file: a number gives that Integer, and a blank level gives
		// null.
		assertEquals(Integer.valueOf(7), new Factory().getRepository().getDemaConfig("c1", "1.0"));
		write(new File(data, "level"), "");
		assertNull(new Factory().getRepository().getDemaConfig("c1", "1.0"));
	}

	@Test
	public void proxyWithEncryptedPasswordCarriesTheRun() throws Exception {
		// password "segreta" cifrata con la chiave "c1", come nel README
		properties("updateUrl=http://updates.invalid/sole", "clientId=c1", "http.proxy.host=127.0.0.1",
				"http.proxy.port=" + server.getAddress().getPort(), "http.proxy.username=utente", "http.proxy.password=ioU8X8lX8Esuo6AWGQKI8G==");
		write(served(1, "resources/a.txt"), "uno");
		commands("<command id='1' " + SIMPLE + "/>");

		// updateUrl names a host that cannot resolve, so success needs the proxy, which is the
		// stub server's port, and a password that decrypts.
		Updater.main(new String[0]);

		assertTrue(results().contains("command_id=1 result_code=SUCCESS"));
	}

	@Test(expected = UpdateFailed.class)
	public void proxyPasswordThatDoesNotDecryptStopsTheStart() throws Exception {
		// A password that does not decrypt makes main throw UpdateFailed instead of reporting a
		// result.
		properties("updateUrl=" + url(), "clientId=c1", "http.proxy.host=127.0.0.1", "http.proxy.password=nonvalida");
		Updater.main(new String[0]);
	}

	@Test(timeout = 20000)
	public void httpTimeoutReachesTheClient() throws Exception {
		// The socket listens but never answers, so the list call times out after 500 ms. The 20 s
		// JUnit timeout catches a hang.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			properties("updateUrl=http://127.0.0.1:" + silent.getLocalPort() + "/sole", "clientId=c1", "http.timeout=500");
			Updater.main(new String[0]);
		}
		assertEquals("<commands>\n</commands>\n", state());
	}

}

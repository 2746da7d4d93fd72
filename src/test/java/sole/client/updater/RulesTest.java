/*
 * Checks single rules directly instead of through main: the XML state of XmlUpdateState, the
 * refusals of Client.extract and the defaults of TransportParameters.
 */
package sole.client.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import sole.client.updater.impl.TransportParameters;
import sole.client.updater.impl.XmlUpdateState;

/**
 * Le regole su cui poggiano i lavori.
 */
public class RulesTest extends ServerTestBase {

	@Test
	public void stateRoundTripKeepsEscapedValuesAndDropsAnUnreadableFile() throws IOException {
		XmlUpdateState store = new XmlUpdateState(new File("updates"));
		Update update = new Update(5, new File("updates"));
		// The values hold ', < and &, so the round trip checks their escaping.
		update.setDescription("l'a<b&c");
		update.setPreservedFiles("x'y.ini");
		update.setVersion("1&2");
		update.setMode(Update.Mode.CLEAN_ADD);
		update.setTries(3);
		update.setExecutorClass("a.B");

		Update back = store.parse(store.serialize(Arrays.asList(update))).get(0);
		assertEquals(update.toString(), back.toString());

		// A truncated file loads as an empty list and is deleted.
		write(new File("updates/updates.xml"), "<commands><command");
		assertTrue(store.load().isEmpty());
		assertFalse(new File("updates/updates.xml").exists());
	}

	@Test
	public void extractRefusesAFullFolderAndAnEntryOutsideIt() throws IOException {
		Client client = new Client(Configuration.load());
		File zip = temp.newFile("u.zip");
		// The only entry points one level above the update folder, so extract throws IOException
		// and writes nothing there.
		zip(zip, "../fuori.txt", new byte[] { 1 });
		try {
			client.extract(zip, new Update(1, new File("updates")));
			fail();
		} catch (IOException e) {
			assertFalse(new File("updates/fuori.txt").exists());
		}
		// This is the same zip, but the folder of update 2 already holds a file, so extract fails
		// with UpdateFailed instead.
		write(new File("updates/2/vecchio.txt"), "v");
		try {
			client.extract(zip, new Update(2, new File("updates")));
			fail();
		} catch (UpdateFailed e) {
			assertTrue(e.getMessage().startsWith("Directory dell'aggiornamento non vuota"));
		}
	}

	@Test
	public void transportZeroMeansDefaultDomainComesFromHostAndPasswordIsNotPrinted() {
		// A zero timeout and zero port select the defaults. The domain is the host minus its first
		// label, and a one-label host is its own domain.
		TransportParameters params = new TransportParameters(0, "proxy.example.org", 0, null, null, null, null, null, false);
		assertEquals(TransportParameters.DEFAULT_TIMEOUT_MS, params.getTimeout());
		assertEquals(TransportParameters.DEFAULT_PROXY_PORT, params.getProxyPort());
		assertEquals("example.org", params.getProxyDomain());
		assertEquals("proxy", new TransportParameters(0, "proxy", 0, null, null, null, null, null, false).getProxyDomain());
		assertFalse(new TransportParameters(0, "proxy", 0, null, "utente", "segreta", null, null, false).toString().contains("segreta"));
	}

}

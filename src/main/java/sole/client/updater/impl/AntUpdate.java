/*
 * Runs an update by loading build.xml from the update's directory into an Ant project and
 * executing its default target. Before that, update and client paths and identifiers are exported
 * as user properties. The client initialises the pending area before the build and prepares for
 * restart only when the build ends without error. Properties whose key starts with result_ are
 * gathered, prefix stripped, into a map that is only logged. Ant and IO errors become a failed
 * result through errorResult, and the elapsed time is logged on every exit.
 */
package sole.client.updater.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.listener.Log4jListener;

import sole.client.updater.Client;
import sole.client.updater.ExecutionResult;
import sole.client.updater.Update;
import sole.client.updater.UpdateExecutor;

public class AntUpdate implements UpdateExecutor {

    private static final Logger logger = Logger.getLogger(AntUpdate.class.getName());
    /**
     * Ant properties with this prefix are read back after the build: result_status yields key
     * status, while a bare result_ is skipped because its stripped key is empty.
     */
    private static final String RESULT_PREFIX = "result_";
    private final String buildFileName = "build.xml";

    public AntUpdate(Map<String, String> configParams) {
    }

    @Override
    public ExecutionResult execute(final Update update, final Client client) {
	Project ant = null;
	long start = System.currentTimeMillis();
	try {
	    final Map<String, Object> resultProperties = new HashMap<String, Object>();
	    ant = new Project();
	    File buildFile = new File(update.getDirectory(), buildFileName);
	    logger.debug("Ant build file is " + buildFile);
	    // User properties cannot be overridden by property tasks in the build file, so the script
	    // sees these values as fixed.
	    ant.setUserProperty("ant.file", buildFile.getAbsolutePath());
	    ant.setUserProperty("update.dir", update.getDirectory().getAbsolutePath());
	    ant.setUserProperty("resources.dir", update.getResources().getAbsolutePath());
	    ant.setUserProperty("update.id", String.valueOf(update.getId()));
	    ant.setUserProperty("update.description", update.getDescription());
	    ant.setUserProperty("update.version", update.getVersion());
	    ant.setUserProperty("client.id", client.getId());
	    ant.setUserProperty("pending.dir", client.getPendingDir().getAbsolutePath());
	    ant.setUserProperty("current.dir", client.getCurrentDir().getAbsolutePath());

	    BuildListener antLogger = new Log4jListener();
	    ant.addBuildListener(antLogger);

	    try {
		// initPending runs before Ant starts, so the script finds the pending area ready; an
		// IOException here also ends in a failed result.
		client.initPending(update);
		ant.fireBuildStarted();
		ant.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();
		// Standard Ant embedding step: the helper is stored as a project reference so that tasks
		// needing it while the file is parsed can find it.
		ant.addReference("ant.projectHelper", helper);

		helper.parse(ant, buildFile);
		// Only the target the parsed project declares as default is run.
		ant.executeTarget(ant.getDefaultTarget());

		ant.fireBuildFinished(null);

		for (Map.Entry<String, Object> entry : ant.getProperties().entrySet()) {
		    logger.trace("Evaluating property with key:" + entry.getKey());
		    if (entry.getKey().startsWith(RESULT_PREFIX)) {
			Object value = entry.getValue();
			String realKey = entry.getKey().substring(RESULT_PREFIX.length());
			if (realKey.length() > 0) {
			    logger.debug("putting " + realKey + " with value " + value + "in results");
			    resultProperties.put(realKey, value);
			}
		    }
		}
		logger.debug(resultProperties);

	    } catch (BuildException e) {
		// Listeners, the Log4j one included, are told the build ended with this exception before
		// the failure result is built.
		ant.fireBuildFinished(e);
		return errorResult(update, client, e);
	    } catch (IOException e) {
		return errorResult(update, client, e);
	    }

	    // Reached only after a build without BuildException; runtime exceptions other than
	    // BuildException are not caught and propagate after the timing log.
	    client.prepareForRestart(update);

	    return update.succeeded(client);
	} finally {
	    long diff = System.currentTimeMillis() - start;
	    logger.warn("AntUpdate build.xml execute ela=" + diff);
	}
    }

    /**
     * Logs the exception and returns the update's failure result carrying the exception message,
     * which may be null.
     */
    public ExecutionResult errorResult(final Update update, final Client client, final Exception e) {
	logger.error("Ant update fallito", e);

	return update.failed(client, e.getMessage());
    }

}

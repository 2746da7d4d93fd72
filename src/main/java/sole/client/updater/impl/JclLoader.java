/*
 * Chooses the UpdateExecutor class named by the update, or AntUpdate when none is given. That
 * class is loaded through a ParentFirstClassLoader whose extra sources are the update's resources
 * and lib directories. loadImplementation receives an empty parameter map.
 */
package sole.client.updater.impl;

import it.cup2000.utils.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

import sole.client.updater.Loader;
import sole.client.updater.Update;
import sole.client.updater.UpdateExecutor;
import sole.client.updater.jcl.ParentFirstClassLoader;

/**
 * Loader UpdateExecutor basato sulla JCL
 */
public class JclLoader implements Loader {

	private static final String DEFAULT_UPDATE_EXECUTOR_CLASS = AntUpdate.class.getName();

	private final Logger logger = Logger.getLogger(getClass());

	@Override
	public UpdateExecutor loadExecutor(final Update update) throws ClassNotFoundException {
		logger.debug("Carico UpdateExecutor: " + update);

		// A null or blank class name falls back to AntUpdate, as decided by hasText.
		String updateExecutorClass = StringUtils.hasText(update.getExecutorClass()) ? update.getExecutorClass() : DEFAULT_UPDATE_EXECUTOR_CLASS;
		// Carico tutte le risorse e le librerie aggiuntive per quell'update
		return loadExecutor(updateExecutorClass, update.getResources(), update.getLib());
	}

	private UpdateExecutor loadExecutor(final String updateExecutorClass, File... sourceDirs) {
		// The new loader's parent is the one that loaded UpdateExecutor, so the result can be
		// typed as that interface; each call builds a fresh loader.
		return new ParentFirstClassLoader(UpdateExecutor.class.getClassLoader(), sourceDirs).loadImplementation(UpdateExecutor.class,
		        updateExecutorClass, new HashMap<String, String>());
	}

}

package sole.client.updater.jcl;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sole.client.updater.UpdateFailed;

/**
 * Class loader che cerca le classi prima nel padre, poi nelle directory indicate
 * e nei jar che esse contengono.
 * 
 */
public class ParentFirstClassLoader extends URLClassLoader {

	public ParentFirstClassLoader(ClassLoader parent, File... sourceDirs) {
		super(toUrls(sourceDirs), parent);
	}

	/**
	 * Le directory e i loro jar, nell'ordine indicato.
	 */
	private static URL[] toUrls(File... sourceDirs) {
		List<URL> urls = new ArrayList<URL>();
		try {
			for (File dir : sourceDirs) {
				urls.add(dir.toURI().toURL());
				File[] jars = dir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.isFile() && file.getName().endsWith(".jar");
					}
				});
				if (jars != null) {
					for (File jar : jars) {
						urls.add(jar.toURI().toURL());
					}
				}
			}
		} catch (MalformedURLException e) {
			throw new UpdateFailed(e);
		}
		return urls.toArray(new URL[urls.size()]);
	}

	/**
	 * Carica la classe indicata, verifica che sia del tipo richiesto
	 * e la istanzia con il suo costruttore che riceve i parametri.
	 * 
	 * @param type il tipo richiesto
	 * @param className il nome della classe da caricare
	 * @param params i parametri del costruttore
	 * @return l'istanza costruita
	 */
	public <T> T loadImplementation(Class<T> type, String className, Map<String, String> params) {
		try {
			Class<?> implementation = loadClass(className);
			if (!type.isAssignableFrom(implementation)) {
				throw new UpdateFailed(className + " non implementa " + type.getName());
			}
			return type.cast(implementation.getConstructor(Map.class).newInstance(params));
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new UpdateFailed(e);
		} catch (InvocationTargetException e) {
			throw new UpdateFailed(e.getCause());
		}
	}

}

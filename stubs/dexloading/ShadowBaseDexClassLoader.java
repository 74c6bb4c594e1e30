/*
 * Stand-in for the device's dex loading, which Robolectric does not have: a Robolectric shadow of
 * dalvik.system.BaseDexClassLoader that loads the classes of the jar at dexPath through a
 * URLClassLoader, whose parent is this shadow's own (Robolectric's) class loader so that the
 * plugin sees the same android classes as the library. Registered in robolectric.properties.
 */
package dexloading;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

	private URLClassLoader jarLoader;

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
			ClassLoader parent) throws MalformedURLException {
		// Treats dexPath as one jar and ignores librarySearchPath; Android's BaseDexClassLoader
		// splits dexPath on pathSeparator and uses librarySearchPath for native libraries.
		jarLoader = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()},
				ShadowBaseDexClassLoader.class.getClassLoader());
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return jarLoader.loadClass(name);
	}
}

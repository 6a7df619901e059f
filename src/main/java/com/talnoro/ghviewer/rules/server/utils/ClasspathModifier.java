package com.talnoro.ghviewer.rules.server.utils;

import com.talnoro.ghviewer.rules.server.RulesServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

/**
 * This class allows you to modify the classpath at runtime.
 * This class uses the Reflection API to bypass the private modifiers in the addURL method of URLClassLoader.
 */
public class ClasspathModifier {

    /**
     * Parameter types of the URLClassLoader.addURL method which we will be invoking with reflection.
     */
    private static final Class[] parameters = new Class[]{URL.class};

    /**
     * Add a file to the system classloader.
     * This will throw an IOException if the file cannot be added.
     */
    public static void addFile(String p_fileName) throws IOException {
        File file = new File(p_fileName);
        addFile(file);
    }

    /**
     * Add a file to the system classloader.
     * This will throw an IOException if the file cannot be added.
     */
    public static void addFile(File p_file) throws IOException {
        // Only the last path element is logged, not the full path.
        RulesServer.LOG.log(Level.INFO, "Adding file to classpath: " + p_file.getName());
        addURL(p_file.toURL());
    }

    /**
     * Adds the content pointed by the URL to the system classloader.
     * This will throw an IOException if the URL cannot be added to the system classloader for any reason.
     */
    public static void addURL(URL p_url) throws IOException {
        // This cast is outside the try, so on a runtime whose system loader is not a
        // URLClassLoader it throws ClassCastException rather than IOException.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class sysclass = URLClassLoader.class;
        try {
            // addURL is protected on URLClassLoader, so it is reached through reflection and made
            // accessible.
            Method method = sysclass.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, new Object[]{p_url});
        } catch (Throwable t) {
            // Every failure becomes an IOException, and the original exception is not attached.
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    /**
     * Filter class accepting JAR and class files.
     */
    private static class JARFilter implements FilenameFilter {

        /**
         * Matches on suffix only, with case counted, so "A.JAR" is rejected.
         */
        public boolean accept(File dir, String name) {
            if (name.endsWith(".jar") || name.endsWith(".class")) {
                return true;
            }
            return false;
        }
    }

}

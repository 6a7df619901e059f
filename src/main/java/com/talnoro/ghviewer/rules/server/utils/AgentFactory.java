package com.talnoro.ghviewer.rules.server.utils;

import com.talnoro.ghviewer.rules.server.managers.agent.viewer.ViewerAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

/**
 * This class is used to create new Agents using Java reflection. It keeps a
 * list of the classes that it creates for reuse at a later point in time.
 */
public class AgentFactory {

    private final static char FILE_SEPARATOR = File.separatorChar;
    /**
     * This path is relative to the working directory, so where it lands depends on where the
     * server is started. It ends with a separator.
     */
    public final static String TEMP_CLASSES_DIR = ".." + FILE_SEPARATOR + "lib" + FILE_SEPARATOR + "agentClasses" + FILE_SEPARATOR;

    /**
     * Maps each caller's class reference to its loaded Class. The map is static, so every caller
     * shares it, and access is not synchronized.
     */
    private static HashMap m_agentClasses;
    /**
     * Guards the one-time directory creation and class loader creation.
     */
    private static boolean m_outputDirAdded;

    /**
     * Loads the agent classes from the output directory; its parent is the loader of ViewerAgent.
     */
    private static ClassLoader s_classLoader;

    static {
        m_agentClasses = new HashMap();
        m_outputDirAdded = false;
    }

    /**
     * Get the last part of a normal class name, e.g. in the case of
     * "packageA.packageB.className", will return "className".
     */
    public static String getAgentName(String p_subCoreUniqueId) {
        String name = "";
        // "a.b.Agent" gives "Agent". "a." splits to one element because trailing empty strings are
        // dropped, so it gives "a_".
        String[] split = p_subCoreUniqueId.split("\\.");
        if (split.length < 2) {
            name = p_subCoreUniqueId.replace('.', '_');
        }
        else {
            name = split[split.length-1]; // last entry
        }
        return name;
    }

    /**
     * Convert an input class name into a class name that is suitable to be
     * used as part of a variable name. This is done by replacing all
     * occurences of '.' with '_'.
     */
    public static String getAgentClass(String p_subCoreUniqueId) {
        // "a.b.Agent" becomes "a_b_Agent", a single class name in the default package.
        return p_subCoreUniqueId.replace('.', '_');
    }

    /**
     * Delete the directory.
     */
    private static boolean X_deleteDirectory(File dir) {
        // Children are removed depth first because File.delete fails on a non-empty directory. It
        // stops at the first failure and leaves the rest in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = X_deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Create a new ViewerAgent class for a given agent class reference.
     */
    public static void registerAgentClass(String p_agentClassRef) throws Exception {
        // quick check to see if the class has already been created and registered
        if (m_agentClasses.containsKey(p_agentClassRef)) return;
        // otherwise, need to create and register a new ViewerAgent class
        String agentClassName = getAgentClass(p_agentClassRef);
        // The class is built at most once per reference. If building fails, the exception comes
        // before put, so a later call tries again.
        Class agentClass = X_createAgentClass(agentClassName);
        m_agentClasses.put(p_agentClassRef, agentClass);
    }

    /**
     * Create a new instance of a registered agent class.
     */
    public static Object createAgent(String p_agentClassRef) throws Exception {
        // registerAgentClass must have been called first. Each call returns a new instance through
        // the no-argument constructor.
        Class agentClass = (Class)m_agentClasses.get(p_agentClassRef);
        if (agentClass == null) {
            throw new Exception("ViewerAgent is not registered: "+p_agentClassRef);
        }
        return(agentClass.newInstance());
    }


    private static Class X_createAgentClass(String p_className) throws Exception {
        // Order matters: the directory must exist before the source is written into it, and the
        // class must exist before it is loaded.
        X_createOutputDir();
        X_createJavaFile(p_className);
        X_createClassFile(p_className);
        Class agentClass = X_loadClass(p_className);
        return agentClass;
    }

    private static Class X_loadClass(String p_className) throws Exception {
        Class tmpClass = null;
        try {
            // We frequently try and create classes that already exist. Look
            // for the class using the normal method first.
            tmpClass = Class.forName(p_className);
        }
        catch (ClassNotFoundException e) {
            // Otherwise, in order to load a class not on the classpath, use
            // the class loader
            try {
                // Fallback to the loader over the output directory, shared by all agent classes.
                tmpClass = s_classLoader.loadClass(p_className);
            }
            catch (ClassNotFoundException e2) {
                throw new Exception("Compile error: ClassNotFoundException, "+p_className+", reason: "+e);
            }
        }
        return tmpClass;
    }

    /**
     * The loader of the agent classes (the loader of this class until the first registration).
     */
    public static ClassLoader getClassLoader() {
        return s_classLoader != null ? s_classLoader : AgentFactory.class.getClassLoader();
    }

    /**
     * Create the output directory for the new classes.
     */
    private static void X_createOutputDir() throws Exception {
        // Only the first successful call creates the directory and the class loader. mkdir
        // creates just the last level, so the parent directory must already exist. If it fails,
        // the flag stays false and the next call tries again.
        if (m_outputDirAdded) return;
        // make sure output directory exists
        File dir = new File(TEMP_CLASSES_DIR);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new Exception("Failed to create directory: "+TEMP_CLASSES_DIR);
            }
        }
        // a class loader of its own over the output directory (the system class loader cannot be
        // extended since Java 9)
        s_classLoader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, ViewerAgent.class.getClassLoader());
        m_outputDirAdded = true;
    }

    private static void X_createJavaFile(String p_className) throws Exception {
        PrintWriter out = null;
        try {
            // create a new file to put the new java code in
            File javaFile = new File(TEMP_CLASSES_DIR+FILE_SEPARATOR+p_className+".java");
            // Only the generated source is removed when the JVM exits, not the class file.
            javaFile.deleteOnExit();
            javaFile.getName();
            // output the code
            out = new PrintWriter(new FileOutputStream(javaFile));
            // The class is in the default package, so its name must equal the file name without
            // ".java".
            out.println("/**");
            out.println(" * Source created on " + new Date());
            out.println(" */");
            out.println("import " + ViewerAgent.class.getName() + ";");
            out.println(" ");
            // The body is empty, so all behaviour comes from ViewerAgent.
            out.println("public class " + p_className + " extends ViewerAgent { }");
            out.flush();
            out.close();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Closing a second time after the close in the try has no effect. This line covers the
            // case where writing throws.
            if (out != null) out.close();
        }
    }

    private static void X_createClassFile(String p_className) throws Exception {
        // compiler arguments
        String[] compilerArgs = new String[] {
                "-classpath",
                System.getProperty("java.class.path"),
                TEMP_CLASSES_DIR+p_className+".java",
                "-d",
                TEMP_CLASSES_DIR};
        ByteArrayOutputStream sr = new ByteArrayOutputStream();
        // compile with the JDK's compiler; its exit status is 0 on success
        int status = ToolProvider.getSystemJavaCompiler().run(null, sr, sr, compilerArgs);
        if (status != 0) {
            Logger.getLogger("RulesServer.AgentFactory").log(Level.SEVERE, "Compile output for " + p_className + ": " + sr);
        }
        // process the exit code
        switch (status) {
            // Every status other than 0 throws an exception naming the class.
            case 0 : return; // success
            case 1 : throw new Exception("Compile status: ERROR, "+p_className);
            case 2 : throw new Exception("Compile status: CMDERR, "+p_className);
            case 3 : throw new Exception("Compile status: SYSERR, "+p_className);
            case 4 : throw new Exception("Compile status: ABNORMAL, "+p_className);
            default : throw new Exception("Compile status: Unknown exit status, "+p_className);
        }
    }

    public static boolean hasRegisteredAgent(String p_agentClassRef) {
        // True once registerAgentClass has succeeded for this reference.
        return m_agentClasses.containsKey(p_agentClassRef);
    }

}

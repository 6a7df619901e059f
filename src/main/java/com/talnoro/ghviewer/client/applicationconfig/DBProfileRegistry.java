/*
 * Holds database profiles in a map keyed by pool name, creating, updating and removing them and
 * telling registered listeners of each change after the map lock is released. storeProfile and
 * removeProfile lock the map and raise a save flag. Lookups read the map directly and answer
 * unknown names with null or a message. Workspace saving writes a "profile" child only for
 * profiles whose datastore has reserved data views. initialiseFromWorkspaceConfig reads those
 * children back, creating any profile not yet registered before restoring its datastores.
 */
package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.jdbc.DbConnectionPoolParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of the database profiles.
 * Allows the referenced profiles to be serialised to and from the workspace
 */
public class DBProfileRegistry
{
	/**
	 * Element and attribute names shared by getConfigForWorkspace and
	 * initialiseFromWorkspaceConfig; renaming one stops saved workspaces from loading their
	 * profiles.
	 */
	private final static String CONFIG_PROFILE = "profile";
	private final static String CONFIG_PROFILE_NAME = "name";
	private final static Logger LOG = Logger.getLogger("DBProfileRegistry");

    /**
     * Keys are the exact getPoolName text and are case-sensitive, unlike the active-profile check
     * in removeProfile.
     */
    private final HashMap<String, DBProfile> m_dbProfiles = new HashMap<String, DBProfile>();

    /**
     * Empty means no active profile; DBProfileSummaryPanel then selects its first name.
     */
    private String m_activeProfile = "";
    private final HashSet<DBProfileChangeListener> m_changeListeners = new HashSet<DBProfileChangeListener>();

    private boolean m_saveRequired = false;

    public void storeProfile(DbConnectionPoolParameters p_parameters) throws DBProfileRegistryException
    {
        // Null is ignored and raises no event.
        if (p_parameters == null) return;

        String profileName = p_parameters.getPoolName();

        // Null or empty names are rejected because the name is the map key.
        if ((profileName == null) || (profileName.length() == 0))
        {
            throw new DBProfileRegistryException("Profile name cannot be empty");
        }

        //update event, assume existing record changed
        int event = DBProfileChangeListener.EVENT_PROFILE_UPDATED;

        synchronized (m_dbProfiles)
        {
            // An existing profile of this name is kept as the same object and takes the new
            // parameters.
            DBProfile profile = m_dbProfiles.get(p_parameters.getPoolName());

            if (profile == null)
            {
                profile = new DBProfile(p_parameters);
                event = DBProfileChangeListener.EVENT_PROFILE_CREATED;
            }
            else
            {
                profile.updateParams(p_parameters);
            }

            // For an existing profile this puts back the same object, so only the create case
            // changes the map's contents.
            m_dbProfiles.put(profileName, profile);

            m_saveRequired = true;
        }

 		// Listeners run outside the map lock, so a listener calling back into storeProfile or
 		// removeProfile does not nest inside it.
 		X_notifyProfileChange (profileName, event);
    }

    public void removeProfile(String p_profileName) throws DBProfileRegistryException
    {
        synchronized(m_dbProfiles)
        {
            DBProfile profile = m_dbProfiles.get (p_profileName);

            // An unknown name returns quietly, with no event and no save flag.
            if (profile == null)
            {
                return;
            }

            // Compared ignoring case, so an active "Prod" blocks removing "prod".
            if (p_profileName.equalsIgnoreCase(m_activeProfile))
            {
                throw new DBProfileRegistryException(
                    "Unable to remove the profile as it is currently active - profile: " + p_profileName);
            }

            // The profile is closed before its entry is dropped.
            profile.close();
   	        m_dbProfiles.remove (p_profileName);
   	        m_saveRequired = true;
        }

 		X_notifyProfileChange (p_profileName, DBProfileChangeListener.EVENT_PROFILE_REMOVED);
    }

    /**
     * An unknown name gives an explanatory string instead of an exception; otherwise the profile's
     * own test result is returned.
     */
    public String testProfileConnection(String p_profileName)
    {
    	DBProfile profile = m_dbProfiles.get (p_profileName);

        if (profile == null)
        {
        	return "Profile: " + p_profileName + " does not exist";
        }

        return profile.testDBConnection();
    }

    public boolean profileExists (String p_profileName)
    {
        return  m_dbProfiles.get (p_profileName) != null;
    }

    public String getActiveProfile()
    {
    	return m_activeProfile;
    }

    public int getNumberProfiles()
    {
        return m_dbProfiles.size();
    }

    /**
     * Both are unmodifiable views of the live map: they reflect later stores and removes, and
     * callers cannot change the registry through them.
     */
    public Set<String> getProfileNames()
    {
    	return Collections.unmodifiableSet(m_dbProfiles.keySet());
    }

    public Map<String, DBProfile> getProfiles()
    {
       return Collections.unmodifiableMap(m_dbProfiles);
    }

    public DBProfile getProfile (String profileName)
    {
        return m_dbProfiles.get (profileName);
    }

    public IViewerDbConnectionPool getDbPool (String p_dbProfile)
    {
    	DBProfile profile = m_dbProfiles.get (p_dbProfile);

    	if (profile == null)
    	{
    		return null;
    	}

    	return profile.getDbPool();
    }

    public DbConnectionPoolParameters getDbParameters (String p_profileName)
    {
    	DBProfile profile = m_dbProfiles.get (p_profileName);
    	return profile == null ? null : profile.getDbParams();
    }

    public ServerInstance getServerInstance (String p_profileName)
    {
    	DBProfile profile = m_dbProfiles.get (p_profileName);
    	return profile == null ? null : profile.getServerInstance();
    }

    /**
     * Resets every profile's datastore while holding the map lock.
     */
    public void resetDatastores()
    {
    	synchronized (m_dbProfiles)
    	{
	        for (DBProfile p : m_dbProfiles.values())
	        {
	        	p.resetDatastore();
	        }
    	}
    }

    /**
     * Profiles without reserved data views are not written; each written one becomes a "profile"
     * child holding its reference config plus its name.
     */
    public void getConfigForWorkspace(Config p_referencedProfiles)
    {
        for (DBProfile p : m_dbProfiles.values())
        {
        	DataStore dataStore = p.getDataStore();

            if (dataStore.hasReservedDataViews())
            {
                Config profileCfg = p_referencedProfiles.createNew(CONFIG_PROFILE);
                p.getConfigForReferences (profileCfg);
            	profileCfg.setString (CONFIG_PROFILE_NAME, p.getProfileName());
                p_referencedProfiles.addChild (profileCfg);
            }
        }
    }

    /**
     * Older format: the root must be named "Datastores" in any case, and each "Datastore" child's
     * databaseId must match a registered profile. A missing profile throws, but datastores
     * restored from earlier children stay restored.
     */
    public void initialiseFromWorkspaceConfigV1(Config datasetsCfg) throws ConfigException
    {
    	//restore the state for datastore references
    	String configName = datasetsCfg.getName();

    	if (!configName.equalsIgnoreCase ("Datastores"))
    	{
    		throw new ConfigException("Error in workspace configuration, expecting config element: Datastores, received element: " + configName);
    	}

        Iterator<Config> datastoreCfgs = datasetsCfg.getChildrenWithName_iterator ("Datastore");

        while (datastoreCfgs.hasNext())
        {
            Config dataStoreCfg = datastoreCfgs.next();
            String dbName = dataStoreCfg.getString ("databaseId");
            DBProfile profile = m_dbProfiles.get (dbName);

            if (profile != null)
            {
            	DataStore ds = profile.getDataStore();
            	ds.restoreState(dataStoreCfg);
            }
            else
            {
            	throw new ConfigException("Failed to load Datastores from workspace configuration version 1. The workspace references a database profile that no longer exists, profile: " + dbName);
            }
        }
    }

    /**
     * A missing name throws. An unknown name builds a DBProfile from the stored config and
     * registers it before its datastores are restored, since the datastore looks the profile up.
     * If building fails the entry is logged and skipped rather than stopping the load.
     */
    public void initialiseFromWorkspaceConfig (Config p_profileCfg) throws ConfigException
    {
        Iterator<Config> profileCfgs = p_profileCfg.getChildrenWithName_iterator (CONFIG_PROFILE);

        while (profileCfgs.hasNext())
        {
            Config cfg = profileCfgs.next();
            String profileName = cfg.getString (CONFIG_PROFILE_NAME);

            if (profileName == null)
            {
                throw new ConfigException ("Failed to retrieve the element: " + CONFIG_PROFILE_NAME + ", from the profile configuration");
            }

            DBProfile profile = m_dbProfiles.get (profileName);

            if (profile == null)
            {
                try
                {
                    profile = new DBProfile (profileName, cfg);
                }
                catch (DBProfileRegistryException e)
                {
                    LOG.log (Level.SEVERE, "Failed to create database profile: " + profileName);
                    continue;
                }
                // Added without the map lock, the save flag or a change event.
                m_dbProfiles.put (profileName, profile);
            }

            //create the reserved dataviews
            profile.restoreDatastoresState(cfg);
        }
    }

 	/**
 	 * Every listener gets the same name and event code through onActiveProfileChange; HashSet
 	 * iteration means the call order is not fixed.
 	 */
 	private void X_notifyProfileChange (String p_profileName, int  eventType)
 	{
   	   synchronized (m_changeListeners)
   	   {
  	        Iterator<DBProfileChangeListener> itr = m_changeListeners.iterator();

  	        while (itr.hasNext())
  	        {
  	        	DBProfileChangeListener listener = itr.next();
  	        	listener.onActiveProfileChange (p_profileName, eventType);
  	        }
   	   }
 	}
}

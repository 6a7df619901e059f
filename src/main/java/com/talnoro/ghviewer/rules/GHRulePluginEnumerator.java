/*
 * Builds lookup tables from a plugin map once, in the constructor, and only reads them afterwards.
 * Each enabled plugin with a datasource factory extension has its browser info asked for subcore
 * details, which are indexed by friendly name and by unique id. The same browser info is recorded
 * as the subsource plugin for each unique id and as the condition plugin under the extension id.
 * Action plugins come from PluginRegistry rather than from the passed map, keyed by action name.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GHRulePluginEnumerator
{
	/**
	 * Both subcore id maps hold the same SubSourceId objects, reachable through either name.
	 */
	private final HashMap<String, IAction>            m_actionPlugins      = new HashMap<String, IAction>();
	private final HashMap<String, SubSourceId>        m_subCoreIdFriendly  = new HashMap<String, SubSourceId>();
	private final HashMap<String, SubSourceId>        m_subCoreIdUnique    = new HashMap<String, SubSourceId>();
	private final HashMap<String, DatasourceBrowserInfo> m_subCorePlugins     = new HashMap<String, DatasourceBrowserInfo>();
	private final HashMap<String, DatasourceBrowserInfo> m_conditionPlugins   = new HashMap<String, DatasourceBrowserInfo>();

	public GHRulePluginEnumerator( Map p_pluginMap )
	{
		X_enumeratePlugins( p_pluginMap );
	}

	public Iterator<IAction> getActionPluginsIterator()
	{
		return m_actionPlugins.values().iterator();
	}

	public IAction getActionPlugin( String p_pluginName )
	{
		return m_actionPlugins.get( p_pluginName );
	}

	public Iterator<DatasourceBrowserInfo> getConditionPluginsIterator()
	{
		return m_conditionPlugins.values().iterator();
	}

	public Iterator<String> getSubCoreDetailFriendlyNames()
	{
		return m_subCoreIdFriendly.keySet().iterator();
	}

	public SubSourceId getSubSourceIdFriendly( String p_friendlyName )
	{
		return m_subCoreIdFriendly.get( p_friendlyName );
	}

	public SubSourceId getSubSourceIdUnique( String p_uniqueName )
	{
		return m_subCoreIdUnique.get( p_uniqueName );
	}

	public DatasourceBrowserInfo getSubsourceConditionPlugin( String p_uniqueName )
	{
		return m_subCorePlugins.get( p_uniqueName );
	}

	/**
	 * A null map returns at once, so the action table is left empty as well.
	 */
	private void X_enumeratePlugins ( Map p_pluginMap ) {
		if ( p_pluginMap == null ) return;

		Iterator itrPlugins = p_pluginMap.entrySet().iterator();

		while ( itrPlugins.hasNext() ) {
			try {

				Map.Entry entry = (Map.Entry)itrPlugins.next();
				String key = (String)entry.getKey();
				Plugin plugin = (Plugin)entry.getValue();
				// Disabled plugins add nothing, not even their condition plugin entry.
				if ( ! plugin.getEnabled() ) continue;

				IPluginExtension extension = plugin.getExtension( DefaultExtensionRegistry.EP_DATASOURCE_FACTORY );
				if ( extension != null ) {
					final DatasourceFactory dsFactory = (DatasourceFactory)extension.getExtensionPointObject();
					final DatasourceBrowserInfo browserInfo = dsFactory.createDatasourceBrowserInfo();

					//fetch the subcores that the plugin claims to serve
					Iterator subCores = browserInfo.getSubCoreDetails().iterator();
					while ( subCores.hasNext() ) {
						SubCoreDetail detail = (SubCoreDetail)subCores.next();
						SubSourceId id = new SubSourceId( detail );

						// Keys are not checked for duplicates, so a later subcore with the same
						// friendly name or unique id overwrites the earlier one, in the map's
						// iteration order.
						m_subCoreIdFriendly.put( detail.friendlyName, id );
						m_subCoreIdUnique.put( detail.uniqueId, id );
						m_subCorePlugins.put( detail.uniqueId, browserInfo );
					}

					//condition plugin (might be same as subsource plugin)
					// The same browser info serves as the condition plugin, keyed by extension id.
					m_conditionPlugins.put( extension.getExtensionId(), browserInfo );
				}
			}
			catch ( DatasourceException e )
			{
				e.printStackTrace();
			}
		}

		// Every plugin registered for the action extension point is instantiated, and an action
		// name already seen is overwritten.
		for ( Plugin p : PluginRegistry.getInstance().getExtensions( DefaultExtensionRegistry.EP_ACTION ) ){
			try
			{
				IPluginExtension ex = p.getExtension( DefaultExtensionRegistry.EP_ACTION );
				if ( ex != null )
				{
					IAction action = (IAction)p.getInstance( ex.getExtensionId() );
					m_actionPlugins.put( action.getActionName(), action );
				}
			}
			catch ( InvalidExtensionException e )
			{

				e.printStackTrace();
			}
		}

	}

}

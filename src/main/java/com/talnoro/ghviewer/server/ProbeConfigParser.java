/*
 * Extracts the probe ids listed under the probesUsed element of a configuration. The small main
 * program loads a configuration file and prints each id it finds.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.utils.throwable.GHException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProbeConfigParser 
{
	public static Set<String> retrieveProbeIDs(Config p_config)
	{
		Set<String> probeIds = new HashSet<String>();
		
		// A null configuration or a missing probesUsed element yields an empty set rather than an
		// error.
		if (p_config == null)
			return probeIds;
		
		// get child node containing list of probe references
		p_config = p_config.getChild(GHProbeServerConfigConstants.CONFIG_PROBES_USED);
		if (p_config == null)
			return probeIds;
		
		// now get the list of probes
		List probes = p_config.getChildrenCalled(GHProbeServerConfigConstants.CONFIG_REFERENCE_PROBE);
		
		Iterator itr = probes.iterator();
		while (itr.hasNext())
		{
			Config refProbe = (Config) itr.next();
			
			String probeId = refProbe.getString(GHProbeServerConfigConstants.CONFIG_REFERENCE_PROBE_ID, null);
			// Probe entries without an id attribute are skipped, and repeated ids collapse into
			// one entry because the result is a set.
			if (probeId != null)
				probeIds.add(probeId);
		}
		
		return probeIds;
	}
	
	public static void main(String[] args)
	{
		SimpleXMLConfig cfg = new SimpleXMLConfig();
		try
		{
			cfg.loadFromFile("C:/ghviewer/bin/probeContainerConfig.txt");
			Set<String> ids = ProbeConfigParser.retrieveProbeIDs(cfg);
			System.out.println("Retrieved the following IDs: ");
			Iterator<String> itr = ids.iterator();
			while (itr.hasNext())
			{
				String id = itr.next();
				System.out.println("ID: "+id);
			}
		}
		catch (GHException e)
		{
			// A load failure only prints a stack trace; nothing is printed as retrieved.
			e.printStackTrace();
		}
	}
}

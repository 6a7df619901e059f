/*
 * Moves configs between a bare core form and a PluginConfig wrapper. processOldConfig nests any
 * config not already named PluginConfig under PluginConfig then CoreConfig. saveCoreState later
 * pulls out either that core node or the VirtualCounters node.
 */
package com.talnoro.ghviewer;

import com.talnoro.config.Config;

public class OldStyleConfigProcessor
{
    public static Config processOldConfig(Config config)
    {
        if(config == null)
            return null;

        // A config already in the new layout is returned as is, so running this twice does not
        // wrap twice.
        if(config.getName().equals("PluginConfig"))
            return config;

        Config newCfg = config.createNew("PluginConfig");
        Config coreNode = newCfg.createNew("CoreConfig");

        coreNode.addChild(config);
        newCfg.addChild(coreNode);
        return newCfg;
    }

    public static Config saveCoreState(Config pluginConfig, boolean saveCoreState)
    {
        if(pluginConfig == null)
            return null;

        if(saveCoreState)
        {
            Config coreCfg = pluginConfig.getChild("CoreConfig");
            // Returns the first child of CoreConfig, which is where processOldConfig placed the
            // original config; if there are no children, next() throws NoSuchElementException.
            return coreCfg.getChildren().iterator().next();
        }
        else
        {
            Config vcCfg = pluginConfig.getChild("VirtualCounters");
            if(vcCfg == null)
                vcCfg = pluginConfig.createNew("VirtualCounters");
            return vcCfg;
        }
    }
}

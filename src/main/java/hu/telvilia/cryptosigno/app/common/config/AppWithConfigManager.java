/*
 * Extends App so that code holding the application can reach its ConfigManager.
 */
package hu.telvilia.cryptosigno.app.common.config;

import telvilia.ext.client.App;

public interface AppWithConfigManager
extends App
{
	public ConfigManager getConfigManager();
}//interface AppWithConfigManager

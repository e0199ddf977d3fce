/*
 * A serializable holder for the list of server configurations, so the whole list can be saved and
 * restored as one object.
 */
package com.seldetra.httpsftpsserver;

import java.io.Serializable;
import java.util.ArrayList;

public final class ServerSettingsStore implements Serializable {

	public ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();
	
}

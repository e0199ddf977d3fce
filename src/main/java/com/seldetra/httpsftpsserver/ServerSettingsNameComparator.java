/*
 * Orders ServerConfig entries alphabetically by server name, ignoring case.
 */
package com.seldetra.httpsftpsserver;

import java.util.Comparator;

final class ServerSettingsNameComparator implements Comparator<Object> {

	final DataAccess dataAccess;
	
	ServerSettingsNameComparator(DataAccess dataAccess) {
		
		this.dataAccess = dataAccess;
		
	}
	
	public final int compare(Object o1, Object o2) {
		
		// The casts are unchecked, so a non-ServerConfig element throws ClassCastException.
		ServerConfig server1 = (ServerConfig)o1;
		ServerConfig server2 = (ServerConfig)o2;
		
		return server1.serverName.compareToIgnoreCase(server2.serverName);
	    
	}
	
};

/*
 * Looks up the device's public IP address in two HTTP POST steps on a worker thread and stores the
 * result on the ServerService. The first reply is split into fields, and its first field is the
 * URL for the second request. The second reply's first field becomes server.publicIp. Exceptions
 * are reported through sendError, and finishIpFetch follows either way.
 */
package com.seldetra.httpsftpsserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class PublicIpFetcher implements Runnable {

	final ServerService server;
	
	PublicIpFetcher(ServerService server) {
		
		this.server = server;
		
	}
	
    public final void run() {

        try  {
        	
        	List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
        	urlParameters.add(new BasicNameValuePair("platform", "android"));
        	urlParameters.add(new BasicNameValuePair("app", server.context.getResources().getString(R.string.app_name)));

        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	
	        String result = HttpClientHelper.post(urlParameters, "http://www.vendor.example/ext_api/android/"+server.context.getResources().getString(R.string.web_unique)+"/data_locations.html", httpclient);
        	// A reply counts only if it ends with the 10-character marker, which is then stripped.
        	// A reply starting with err_ or errquit_ is ignored, which leaves publicIp unchanged.
        	if(result.endsWith("!()()()()!")) {
        		result = result.substring(0, result.length()-10);
        		if(result.startsWith("err_") || result.startsWith("errquit_")) {
        		} else {

        			// Fields are separated by the @####@ delimiter; only the first field is used.
        			String[] templocation = Alerts.split(result, "@####@");

        			urlParameters = new ArrayList<NameValuePair>(2);
        			urlParameters.add(new BasicNameValuePair("platform", "android"));
        			urlParameters.add(new BasicNameValuePair("app", server.context.getResources().getString(R.string.app_name)));
        			
        			// A fresh client is created for the second request.
        			httpclient = new DefaultHttpClient();
        			
        			result = HttpClientHelper.post(urlParameters, templocation[0], httpclient);
        			if(result.endsWith("!()()()()!")) {
        				result = result.substring(0, result.length()-10);
        				if(result.startsWith("err_") || result.startsWith("errquit_")) {
        				} else {
        					String[] tempwherelocation = Alerts.split(result, "@####@");
        					server.publicIp = tempwherelocation[0];
        					if(server.publicIp.equals(""))
        						server.publicIp="";
        				}
        			}
        		}
        	}
	        
        } catch (Exception e) {
        	server.sendError("Error getting public IP: "+e.getMessage(), "");
        }
	    
	    // Runs after both success and failure, because the catch above does not return.
	    server.finishIpFetch();
	    
    }
    
};

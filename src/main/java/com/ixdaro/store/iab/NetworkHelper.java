package com.ixdaro.store.iab;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkHelper {
	public static boolean isOpenNetwork(Context context) {  
        ConnectivityManager connManager = (ConnectivityManager)  
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        // Returns false when there is no active network; otherwise the network's availability
        // decides.
        if (connManager.getActiveNetworkInfo() != null) {  
            return connManager.getActiveNetworkInfo().isAvailable();  
        }  
  
        return false;  
    }  
}

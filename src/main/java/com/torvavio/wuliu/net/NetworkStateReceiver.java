/*
 * Fans connectivity broadcasts out to a static listener list, calling onNetworkAvailable on each
 * non-null listener whenever Tools.checkNetwork reports a connection. NetRequest adds itself after
 * a no-connection error and removes itself before reloading.
 */
package com.torvavio.wuliu.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvavio.wuliu.tools.Tools;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static List<INetworkStateListener> observers = Collections.synchronizedList(new LinkedList<INetworkStateListener>());
	
	public static void register(INetworkStateListener target){
		if(!observers.contains(target)){
			observers.add(target);
		}
	}

	public static void unRegister(INetworkStateListener target){
		if(observers.contains(target)){
			observers.remove(target);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(Tools.checkNetwork(context)){
			// Walks from the end so that a listener which unregisters itself inside its callback
			// does not shift the entries not yet visited.
			for(int i = observers.size() - 1;i>=0;i--){
				if(observers.get(i) != null){
					observers.get(i).onNetworkAvailable();	
				}
			}
		}
		
	}
	
	public interface INetworkStateListener{
		void onNetworkAvailable();
	}
}

/*
 * Tracks whether Wi-Fi and mobile data are connected or connecting. Each constructor reads both
 * states into WIFI and MOBILE, then registers a receiver for the system connectivity-change
 * broadcast on its context. On every broadcast the receiver re-reads both states and emits
 * kSignalNetworkReachabilityChanged, so listeners should read the fields after the signal. Wifi
 * and Mobile query ConnectivityManager again on each call, and finalize unregisters the receiver.
 */
package com.cc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network extends com.rensabex.Object {
	
	public String 		kSignalNetworkReachabilityChanged = "::cc::network::reachability::changed";
	protected Context 	context;
	/**
	 * Both flags are refreshed before the signal is emitted, so a listener reacting to it reads
	 * the states from after the change.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             WIFI = Wifi();
             MOBILE = Mobile();
             emit(kSignalNetworkReachabilityChanged);
         }
     };
     
	public Boolean 		WIFI;		//! Only indicates availability of the service, does not indicates a valid Internet connection
	public Boolean 		MOBILE;		//! Only indicates availability of the service, does not indicates a valid Internet connection
	protected IntentFilter filter;
	
	public Network() {
		// The context comes from HDCocos2dxActivity.getContext(); the second constructor takes it
		// from the caller instead.
		this.context  = HDCocos2dxActivity.getContext();
		this.WIFI 	  = this.Wifi();
		this.MOBILE   = this.Mobile();
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(mReceiver, filter);
	}
	
	public Network(Context ctx) {
		this.context  = ctx;
		this.WIFI 	  = this.Wifi();
		this.MOBILE   = this.Mobile();
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Only CONNECTED and CONNECTING count as available; DISCONNECTED, DISCONNECTING, SUSPENDED and
	 * UNKNOWN all give false. Mobile applies the same rule to TYPE_MOBILE.
	 */
	public Boolean Wifi() {
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// devices without this network type report no info
		if (info == null) {
			return false;
		}
		NetworkInfo.State sta = info.getState();
		if (sta != NetworkInfo.State.CONNECTED && sta != NetworkInfo.State.CONNECTING) {
			return false;
		}
		return true;
	}
	
	public Boolean Mobile() {
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without this network type report no info
		if (info == null) {
			return false;
		}
		NetworkInfo.State sta = info.getState();
		if (sta != NetworkInfo.State.CONNECTED && sta != NetworkInfo.State.CONNECTING) {
			return false;
		}
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		context.unregisterReceiver(mReceiver);
		super.finalize();
	}
}

package com.brisalio.ipower;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Browses the network for SERVICE_TYPE, resolves each service it finds, and reports the resolved
 * list through the callback. Services are deduplicated by name.
 */
public class FindBonjourTool {
	private  boolean beStart = false;
	private  String SERVICE_TYPE ="_ippower._tcp"; 
	private  NsdManager.DiscoveryListener mDiscoveryListener; 
	// Filled on the discovery callback thread while start(), stop() and the callback read them.
	List<NsdServiceInfo> desList = new CopyOnWriteArrayList<NsdServiceInfo>();
	List<NsdServiceInfo> tempServiceList = new CopyOnWriteArrayList<NsdServiceInfo>();
	// tempServiceList entries before this index have been handed to resolveService.
	private volatile int resolveIndex = 0;
	private volatile boolean resolving = false;
	/**
	 * Static, so it is taken from the first instance's context and shared by all later instances.
	 */
	private static NsdManager nsdManager;
	BonjourInfoCallBack bonjourInfoCallBack;
	
    FindBonjourTool(Context context,String service_type,BonjourInfoCallBack mbonjourInfoCallBack) {

        if(nsdManager == null){
        	nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
        SERVICE_TYPE = service_type;
        bonjourInfoCallBack = mbonjourInfoCallBack;
    }
    /**
     * Starts discovery unless it already runs.
     */
    public void start(){
    	if(beStart)
    		return;
    	desList.clear();
    	Log.d("xm--------", "start");
    	tempServiceList.clear();
    	resolveIndex = 0;
    	resolving = false;
    	createDiscoverListener();
  
    }
    public boolean is_start(){
    	return beStart;
    }
    public void stop(){
    	// Only a running discovery has a registered listener to stop.
    	if(beStart)
			nsdManager.stopServiceDiscovery(mDiscoveryListener);	
    	mDiscoveryListener = null;
    	Log.d("xm--------", "stop");
    	// Only the resolved list is cleared here. start() also clears the found list.
    	desList.clear();
    	beStart = false;
    }
    public void refresh(){
    	stop();
    	start();
    }
	private void createDiscoverListener() {
		// The listener is built once and kept until stop() sets it to null, or starting fails.
		if(mDiscoveryListener ==null){
	        mDiscoveryListener = new NsdManager.DiscoveryListener() {
			    @Override
			    public void onStartDiscoveryFailed(String serviceType, int errorCode) {Log.d("xm--------", "onStartDiscoveryFailed");
			    	beStart = false;
			    	mDiscoveryListener = null;
			    }
			    @Override
			    public void onStopDiscoveryFailed(String serviceType, int errorCode) {Log.d("xm--------", "onStopDiscoveryFailed");}
			    @Override
			    public void onDiscoveryStarted(String serviceType) {Log.d("xm--------", "onDiscoveryStarted");}
			    @Override
			    public void onDiscoveryStopped(String serviceType) {Log.d("xm--------", "onDiscoveryStopped");}
			    @Override
			    public void onServiceFound(NsdServiceInfo service) {
			    	Log.d("xm--------", "onServiceFound");
			    	Log.d("xm--------",service.getServiceName());
			    	boolean hasServiceName = false;
			    	// A service name that is already present keeps its first entry, so repeated
			    	// reports add nothing.
			    	for(int i=0;i<tempServiceList.size();i++){
			    		NsdServiceInfo nsdServiceInfo= tempServiceList.get(i);
			    		if(service.getServiceName().equals(nsdServiceInfo.getServiceName())){
			    			hasServiceName= true;
			    			break;
			    		}
			    		
			    	}
			    	if(hasServiceName==false){
			    		tempServiceList.add(service);
			    	}
			    	resolveNext();
			    }
			    @Override
			    public void onServiceLost(NsdServiceInfo service) {
			    	Log.d("xm--------", "onServiceLost");
			    }
			};
		}

    	// Set as soon as discovery is requested, before onDiscoveryStarted; onStartDiscoveryFailed
    	// clears it.
    	beStart = true;
    	nsdManager.discoverServices(
                SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

	/**
	 * Resolves the found services one at a time, each once, in the order found: the next starts
	 * when the current one is resolved or fails.
	 */
	private synchronized void resolveNext() {
		if(resolving || resolveIndex >= tempServiceList.size())
			return;
		resolving = true;
		nsdManager.resolveService(tempServiceList.get(resolveIndex++),new NsdManager.ResolveListener() {

			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo,int errorCode) {
				Log.d("xm--------", "onResolveFailed");
				resolving = false;
				resolveNext();
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {Log.d("xm--------", "onServiceResolved");
				boolean hasServiceName = false;
		    	for(int i=0;i<desList.size();i++){
		    		NsdServiceInfo nsdServiceInfo= desList.get(i);
		    		if(serviceInfo.getServiceName().equals(nsdServiceInfo.getServiceName())){
		    			hasServiceName= true;
		    			break;
		    		}				    		
		    	}
		    	if(hasServiceName==false){
		    		desList.add(serviceInfo);
		    	}
		    	// Receives the live desList, not a copy. It is called on every
		    	// resolve, even when nothing was added.
		    	bonjourInfoCallBack.msgBonjourCallback(desList);
				resolving = false;
				resolveNext();
			}

		});
	}

}

package com.brisalio.ipower;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the network for SERVICE_TYPE, resolves each service it finds, and reports the resolved
 * list through the callback. Services are deduplicated by name.
 */
public class FindBonjourTool {
	private  boolean beStart = false;
	private  String SERVICE_TYPE ="_ippower._tcp"; 
	private  NsdManager.DiscoveryListener mDiscoveryListener; 
	List<NsdServiceInfo> desList = new ArrayList<NsdServiceInfo>();
	List<NsdServiceInfo> tempServiceList = new ArrayList<NsdServiceInfo>();	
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
    public void start(){
    	desList.clear();
    	Log.d("xm--------", "start");
    	tempServiceList.clear();
    	createDiscoverListener();
  
    }
    public boolean is_start(){
    	return beStart;
    }
    public void stop(){
    	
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
		// The listener is built once and kept until stop() sets it to null. Calling start() twice
		// without stop() passes the same listener again.
		if(mDiscoveryListener ==null){
	        mDiscoveryListener = new NsdManager.DiscoveryListener() {
			    @Override
			    public void onStartDiscoveryFailed(String serviceType, int errorCode) {Log.d("xm--------", "onStartDiscoveryFailed");}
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
			    	

			    	// Every known service is resolved again each time any service is found. The
			    	// name check in onServiceResolved keeps desList free of repeats.
			    	for(final NsdServiceInfo nsdServiceInfo:tempServiceList){
		    	
			    		nsdManager.resolveService(nsdServiceInfo,new NsdManager.ResolveListener() {
	
							@Override
							public void onResolveFailed(NsdServiceInfo serviceInfo,int errorCode) {
								Log.d("xm--------", "onResolveFailed");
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
								
							}
	
			    		});
			    		// Blocks this callback thread 10 ms per known service, for example 50 ms
			    		// when five are known.
			    		try {
			     			Thread.sleep(10);
			     		} catch (InterruptedException e) {
			     			e.printStackTrace();
			     		}	    			    		
			    	}
			    }
			    @Override
			    public void onServiceLost(NsdServiceInfo service) {
			    	Log.d("xm--------", "onServiceLost");
			    }
			};
		}

    	nsdManager.discoverServices(
                SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    	// Set as soon as discovery is requested, before onDiscoveryStarted, and left true if
    	// starting fails.
    	beStart = true;
    }

}

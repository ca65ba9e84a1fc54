/*
 * Fetches ads for a view on one background thread and hands results to a Handler. The first resume
 * moves READY to LIVE and starts the thread. pause and resume toggle between LIVE and PAUSE.
 * destroy sets DEAD, interrupts the thread and drops the view and updater. The worker requests
 * only while LIVE and while the view is shown or has no ad. Between passes it sleeps for the
 * view's interval in seconds.
 */
package net.daum.mobilead.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import net.daum.mobilead.AdConfig;
import net.daum.mobilead.MobileAdView;

public class AdRefreshTask{

	private long adRefreshTime = 0;
	
	private AdUpdater updater = null;
	private AdUpdater getUpdater(){return updater;}
	
	private MobileAdView adView = null;
	/**
	 * Volatile because the UI side writes it and the worker reads it on every pass.
	 */
	private volatile RefreshState refreshState = RefreshState.READY;
	private Handler handler = null;
	
	private static final int MSG_MOBILEAD = 1;
	private static final int MSG_ERROR = 0;
	
	private Thread executor = new Thread(new Runnable() {
		
		@Override
		public void run() {
			do {
				try {
					MobileAdView view = adView;
					if (view == null) {
						break;
					}
					
					AdCommon.debug("AdRefreshTask","isShown? "+view.isShown());
					AdCommon.debug("AdRefreshTask","hasAd? "+view.hasAd());
					if(RefreshState.LIVE == refreshState && 
							(view.isShown() || !view.hasAd()) ) {
						refreshAd(handler,view);
					} else if(RefreshState.DEAD == refreshState) {
						break;
					}
					
					// An interrupt during sleep is swallowed, which clears the flag. The loop
					// therefore ends after destroy because of the DEAD state that destroy sets
					// before interrupting.
					Thread.sleep(view.getRequestInterval() * 1000);
				} catch (InterruptedException e) {
					// ignored
				}
				
			} while (!Thread.interrupted() && 
					RefreshState.DEAD != refreshState);
		}
	}, "MobileAdUpdater");
	
	public AdRefreshTask(MobileAdView view, AdUpdater updater) {
		this.adView = view;
		this.updater = updater;
		
		// Created on the constructing thread, so messages run on that thread's Looper. Fields are
		// copied to locals because destroy may null them.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				AdUpdater localUpdater = getUpdater();
				MobileAdView localAdView = adView;
				
				if(msg.what == MSG_MOBILEAD && localUpdater != null) {
					localUpdater.updateAd((MobileAd)msg.obj);
				} else if(msg.what == MSG_ERROR && localAdView != null) {
					Object value = msg.obj;
					if(value instanceof MobileAdSDKException) {
						MobileAdSDKException e = (MobileAdSDKException) value;
						localAdView.failedDownloadAd(e.getSdkError(),e.getMessage());
					} else
					if(value instanceof Throwable) {
						Throwable e = (Throwable) value;
						localAdView.failedDownloadAd(MobileAdSDKError.AD_DOWNLOAD_ERROR_SDKEXCEPTION,e.toString());
					}
				}
			}			
		};
	}
	
	public void pause() {
		if (RefreshState.LIVE == refreshState) {
			refreshState = RefreshState.PAUSE;
		}
	}
	
	/**
	 * A Thread can start only once, and READY is only the initial state, so this starts the worker
	 * at most once.
	 */
	private void startRefresh() {
		if (RefreshState.READY == refreshState) { 
			refreshState = RefreshState.LIVE;
			executor.start();
		} else {
			throw new IllegalStateException("Ad Refresh state is not READY.");
		}
	}

	private void resumeRefresh() {
		if (RefreshState.PAUSE == refreshState) {
			refreshState = RefreshState.LIVE;
		} else {
			throw new IllegalStateException("Ad Refresh state is not PAUSE.");
		}
	}
	
	public void resume() {
		if (RefreshState.READY == refreshState) {
			startRefresh(); 
		} else if (RefreshState.PAUSE == refreshState) {
			resumeRefresh();
		} else if (RefreshState.DEAD == refreshState) {
			throw new IllegalStateException("Ad Refresh state is already dead.");
		} 
	}
	
	public void destroy() {
		refreshState = RefreshState.DEAD;
		if (executor != null && executor.isAlive()) {
			executor.interrupt();
		}
		
		updater = null;
		adView = null;
	}

	private void refreshAd(Handler handler, MobileAdView adView) {
		AdProtocolHandler adProtocolHandler = new AdProtocolHandler();
		try {
			String url = AdCommon.get("protocol")+AdCommon.get("host")+AdCommon.get("path");
			HashMap<String, Object> adparams = 
					AdConfig.makeAdParams(adView);
			
			// The first request sends ft=y. Later requests send rt, the seconds since the previous
			// request began: 30500 ms gives (int)30500/1000 = 30. The timestamp is set before the
			// request, so failed attempts count too.
			long now = System.currentTimeMillis();
			if(adRefreshTime == 0){
				adparams.put("ft", "y");
			} else {
				long rt = now - adRefreshTime;
				adparams.put("rt", (int) rt/1000);
			}
			adRefreshTime = now;
			
			MobileAd ad = adProtocolHandler.requestAd(url,adparams,adView.getUserAgent());
			handler.sendMessage(handler.obtainMessage(MSG_MOBILEAD, ad));
		} catch (MobileAdSDKException e) {
			// no log for no ad
			if (MobileAdSDKError.AD_DOWNLOAD_ERROR_NOAD != e.getSdkError()) {
				Log.e("AdRefreshTask","SDKexception",e);
			}
			handler.sendMessage(handler.obtainMessage(MSG_ERROR, e));
		} catch (Throwable e) {
			Log.e("AdRefreshTask","exception",e);
			handler.sendMessage(handler.obtainMessage(MSG_ERROR, e));
		}
	}
	
}

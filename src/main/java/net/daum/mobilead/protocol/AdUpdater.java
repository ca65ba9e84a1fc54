package net.daum.mobilead.protocol;

/**
 * Receives each downloaded ad on the thread that built the AdRefreshTask.
 */
public interface AdUpdater {
	void updateAd(MobileAd ad);
}

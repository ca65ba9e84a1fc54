package net.daum.mobilead.protocol;

/**
 * Why an ad request failed.
 */
public enum MobileAdSDKError {
	AD_DOWNLOAD_ERROR_HTTPFAILED,
	AD_DOWNLOAD_ERROR_NOAD,
	AD_DOWNLOAD_ERROR_INVALIDAD,
	AD_DOWNLOAD_ERROR_SDKEXCEPTION
}

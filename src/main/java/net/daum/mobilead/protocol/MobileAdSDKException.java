/*
 * An exception for a failed ad request that keeps which MobileAdSDKError caused it; the tests read
 * that error with getSdkError.
 */
package net.daum.mobilead.protocol;

/**
 * A failed ad request, carrying its MobileAdSDKError.
 */
public class MobileAdSDKException extends Exception {

	private final MobileAdSDKError sdkError;

	public MobileAdSDKException(MobileAdSDKError sdkError) {
		// With no message given, the error's name is used, e.g. AD_DOWNLOAD_ERROR_NOAD.
		this(sdkError, sdkError.name());
	}

	public MobileAdSDKException(MobileAdSDKError sdkError, String message) {
		super(message);
		this.sdkError = sdkError;
	}

	public MobileAdSDKError getSdkError() {
		return sdkError;
	}
}

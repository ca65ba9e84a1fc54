package net.daum.mobilead.protocol;

/**
 * States of AdRefreshTask: READY, then LIVE and PAUSE in turn, and DEAD at the end.
 */
public enum RefreshState {
	READY,
	LIVE,
	PAUSE,
	DEAD
}

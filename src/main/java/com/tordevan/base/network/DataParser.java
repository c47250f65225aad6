package com.tordevan.base.network;

/**
 * Parses the replies of one InfoItemUpdater and keeps the state of its info:
 * 1 = not loaded yet (the updater requests it), 2 = a reply has been parsed.
 */
public abstract class DataParser {
	public static final int INFO_STATUS_TO_LOAD = 1;
	public static final int INFO_STATUS_PARSED = 2;

	public int mInfoStaus = INFO_STATUS_TO_LOAD;

	public int getInfoStatus() {
		return mInfoStaus;
	}

	public void setInfoStatus(int status) {
		mInfoStaus = status;
	}

	//return value: 0 is ok, 1 is an error reply, 2 means the reply has been intercepted
	public abstract int parse(ReaderEvent event);
} //public abstract class DataParser {

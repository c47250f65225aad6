package com.tordevan.base.network;

import com.tordevan.base.Debuger;

/**
 * Receives the events of a PageInfoReader: a reply is run through the parser, the parser is marked
 * as parsed (status 2) and handed to updateUIInfo, which the screens override.
 */
public class InfoReaderListener {
	protected PageInfoReader mReader = null;
	protected DataParser mParser = null;

	public InfoReaderListener(PageInfoReader reader, DataParser parser) {
		mReader = reader;
		mParser = parser;
	}

	public int notify(ReaderEvent event) {
		int ret = 1;
		do {
			if (event.mStatus != ReaderEvent.Status.Status_OK) {
				break;
			}
			if (2 == mParser.parse(event)) {
				// intercepted (e.g. login needed): the interceptor has handled it, the info stays to load
				Debuger.printfLog("InfoReaderListener::notify, the reply is intercepted");
				mParser.setInfoStatus(DataParser.INFO_STATUS_TO_LOAD);
				ret = 2;
				break;
			}
			mParser.setInfoStatus(DataParser.INFO_STATUS_PARSED);
			ret = updateUIInfo(mParser);
		} while (false);
		return ret;
	}

	//return value: 0 is ok; the screens return 1 when their fragment is gone, 2 when the reply failed
	public int updateUIInfo(DataParser dataParser) {
		return 0;
	}
} //public class InfoReaderListener {

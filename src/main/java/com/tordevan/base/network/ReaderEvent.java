package com.tordevan.base.network;

/**
 * One event from a PageInfoReader to its InfoReaderListener. Subclasses (PageInfoReader.ReaderJsonEvent)
 * carry the reply itself.
 */
public class ReaderEvent {
	public enum Status {
		Status_OK,
		Status_Error
	} //public enum Status {

	public Status mStatus = Status.Status_Error;
} //public class ReaderEvent {

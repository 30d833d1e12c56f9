/*
 * Declares the calls a progress indicator answers: start loading or submitting, stop and hide, or
 * close all.
 */
package com.ralterex.run.util;

public interface ProcessBarIntf {

	void stopLoadAndHide();
	
	void closeAll();

	void startLoading();	
	
	void startSubmit();
}

/*
 * Lifecycle of a repeating sports timer: start, pause, resume, stop.
 */
package com.talriza.watchbase.service.sportservice.timer;

public interface ISportsTimer {

	void start();

	void pause();

	void resume();

	void stop();

}

package com.ralterex.run.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One uploaded GPS run as the run list returns it. The field names are those of the upload
 * (Client/GpsTrail/setTrail), so Gson fills them from the list reply. The route holds one list per
 * section, each point a map with Double "latitude" and "longitude".
 */
public class History implements Serializable {

	private static final long serialVersionUID = 4651854135522L;

	/** Group header of the history list, the month of the run. */
	private String title;
	/** Run id given by the server at upload. */
	private String identity;
	/** "yyyy.MM.dd HH:mm:ss" */
	private String start_time;
	/** Running time "HH:mm:ss" */
	private String utime;
	/** Metres */
	private String distance;
	private String steps;
	/** Average speed, m/s */
	private String speed;
	private String cal;
	private List<List<Map>> router;

	public String getTitle() {
		return title;
	}

	public String getIdentity() {
		return identity;
	}

	public String getStartTime() {
		return start_time;
	}

	public String getUseTime() {
		return utime;
	}

	public String getDistance() {
		return distance;
	}

	public String getStep() {
		return steps;
	}

	public String getSpeed() {
		return speed;
	}

	public String getCalorie() {
		return cal;
	}

	public List<List<Map>> getRouters() {
		return router;
	}
}

/*
 * Holds one row of the lbs table as public fields, with speeds, distances and times kept as
 * strings, as the table stores them. It is Serializable so a whole point can be passed on; the
 * full constructor leaves _id at 0, and DBManager fills it when reading rows back.
 */
package com.ralterex.run.util;

import java.io.Serializable;

public class Lbs implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized points readable only while this value stays the
	 * same.
	 */
	private static final long serialVersionUID = 465185413551L;
	public int _id;
	public String latitude;
	public String longitude;
	public String speed;
	public int locus_section;
	/**
	 * Maps to the table column named usetime.
	 */
	public String useTime;
	public String cal;
	public String step;
	public String type;
	public String distance;
	public String start_time;
	public String current_end_time;

	public Lbs(String latitude, String longitude, String speed,
			int locus_section, String useTime, String cal, String step,
			String type, String distance, String start_time,
			String current_end_time) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.locus_section = locus_section;
		this.useTime = useTime;
		this.cal = cal;
		this.step = step;
		this.type = type;
		this.distance = distance;
		this.start_time = start_time;
		this.current_end_time = current_end_time;
	}
	
	public Lbs() {
		super();
	}
}

// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): one extra task of an offer (e.g. "open
// the app again tomorrow"), read from the offers data file. Status 0 = waiting, 1 = in progress, 2 = done.
package aga.fdf.grd.os.df;

import java.io.Serializable;

public class AppExtraTaskObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final int points;
	private final String adText;

	AppExtraTaskObject(int status, int points, String adText) {
		this.status = status;
		this.points = points;
		this.adText = adText;
	}

	public int getStatus() {
		return status;
	}

	public int getPoints() {
		return points;
	}

	/** What the user has to do for this extra task. */
	public String getAdText() {
		return adText;
	}
}

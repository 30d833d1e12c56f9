// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): one page of offers.
package aga.fdf.grd.os.df;

import java.util.ArrayList;
import java.util.List;

public class AppSummaryObjectList {

	private final List<AppSummaryObject> list = new ArrayList<AppSummaryObject>();

	void add(AppSummaryObject ad) {
		list.add(ad);
	}

	public int size() {
		return list.size();
	}

	public AppSummaryObject get(int index) {
		return list.get(index);
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}
}

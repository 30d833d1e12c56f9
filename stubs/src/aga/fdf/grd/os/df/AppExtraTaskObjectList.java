// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): the extra tasks of one offer.
package aga.fdf.grd.os.df;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppExtraTaskObjectList implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<AppExtraTaskObject> list = new ArrayList<AppExtraTaskObject>();

	void add(AppExtraTaskObject task) {
		list.add(task);
	}

	public int size() {
		return list.size();
	}

	public AppExtraTaskObject get(int index) {
		return list.get(index);
	}
}

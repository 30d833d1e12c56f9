// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): the points-balance listener interface
// the app implements. The stand-in never awards points, so it never calls it.
package aga.fdf.grd.os;

public interface PointsChangeNotify {
	void onPointBalanceChange(float points);
}

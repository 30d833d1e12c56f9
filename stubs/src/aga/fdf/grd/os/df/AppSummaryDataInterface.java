// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): the callback of
// DiyOfferWallManager.loadOfferWallAdList, delivered on the main thread.
package aga.fdf.grd.os.df;

import android.content.Context;

public interface AppSummaryDataInterface {
	void onLoadAppSumDataSuccess(Context context, AppSummaryObjectList summaryList);

	void onLoadAppSumDataFailed();

	void onLoadAppSumDataFailedWithErrorCode(int errorCode);
}

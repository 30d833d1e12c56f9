// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): the download/install progress listener
// interface the app implements. The stand-in downloads nothing, so it never calls it.
package aga.fdf.grd.os.df;

public interface DiyAppNotify {
	void onDownloadStart(int id);

	void onDownloadProgressUpdate(int id, long totalSizeByte, long currentSizeByte, int percentage, long speedPerByte);

	void onDownloadSuccess(int id);

	void onDownloadFailed(int id);

	void onInstallSuccess(int id);
}

package com.ralterex.run.callback;

import com.ralterex.run.util.PathMap;

import java.util.List;

/**
 * Receives step counts; the second method carries the count with user, device and path data.
 */
public interface PedometerCallBack {
    /**
     *获取当前步数
     * @param step
     */
     void updatePedometer(int step);
    void updatePedometerNet(int step, String userId, String st_count, String hardwareName, String softwareVersion,
    		String deviceLanguage, String deviceId, String token, int st_mileage, int st_time, String st_memo, List<PathMap> pathmaplist);
}

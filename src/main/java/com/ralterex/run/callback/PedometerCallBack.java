package com.ralterex.run.callback;

import com.ralterex.run.util.PathMap;

import java.util.List;

/**
 * Receives step counts; the second method carries the count with the day's and week's figures the
 * server last sent.
 */
public interface PedometerCallBack {
    /**
     *获取当前步数
     * @param step
     */
     void updatePedometer(int step);
    void updatePedometerNet(int step, String kilometres, String kcal, String money, String profit,
    		String weekStep, String weekStepTarget, String weekStepLast, int weekPercent, int status, String message, List<PathMap> bottomList);
}

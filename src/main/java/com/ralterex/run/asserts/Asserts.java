package com.ralterex.run.asserts;

/**
 * 实现测试，当测试失败时产生{@link AssertException}异常类
 *
 */
public class Asserts {

    /**
     * 测试target是否为null
     */
    public static void notNull(Object target, String msg) {
        // Only a null target throws; any other value passes.
        if (target == null) {
            throw AssertException.exption(msg);
        }
    }

}

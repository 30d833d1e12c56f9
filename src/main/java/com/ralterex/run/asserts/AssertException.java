/*
 * Unchecked exception that carries a failure message; Asserts throws it through the static factory
 * when a check fails.
 */
package com.ralterex.run.asserts;

/**
 * {@link Asserts}测试异常类
 *
 */
public class AssertException extends RuntimeException {

    /**
     * 产生一个断言异常类
     */
    public static AssertException exption(String msg) {
        return new AssertException(msg);
    }

    public AssertException(String msg) {
        super(msg);
    }

}

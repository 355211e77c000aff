/*
 * Hands out a new CalDynamicImpl as the ICalDynamic implementation on each call.
 */
package kd.scm.common.util.caldynamic;

/**
 * 单据金额计算的创建
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new CalDynamicImpl();
    }
}

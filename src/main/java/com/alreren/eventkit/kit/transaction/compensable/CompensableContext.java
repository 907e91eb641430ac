package com.alreren.eventkit.kit.transaction.compensable;

import lombok.Data;

import java.lang.reflect.Method;

/**
 * What DxcBeanProcessor records for one @Compensable bean, keyed in Register by serviceName.
 * TransactionProxy reads the flag set, and CallbackHandler invokes confirm or cancel on instance.
 */
@Data
public class CompensableContext {
    /**
     * The bean whose confirm and cancel methods are invoked.
     */
    private Object instance;
    /**
     * Null when the annotation names no confirm method.
     */
    private Method confirmMethod;
    /**
     * Null when the annotation names no cancel method.
     */
    private Method cancelMethod;
    private boolean propagator;
    /**
     * The try method's parameter types, which confirm and cancel share.
     */
    private Class<?>[] parameterTypes;
    private String serviceName;
    /**
     * Bit mask: 1 when a confirm method exists, 2 when a cancel method exists.
     */
    private int compensableFlagSet;
}

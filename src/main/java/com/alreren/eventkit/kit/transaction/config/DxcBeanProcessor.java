/*
 * Checks every bean after initialization and, for classes carrying @Compensable, validates the
 * declared try, confirm and cancel methods and records them for later callbacks. Unannotated beans
 * pass through unchanged. Annotated beans go through checkCompensable first, then saveCompensable,
 * which stores a CompensableContext in Register keyed by serviceName. Any rule violation throws
 * ServiceException, which stops creation of that bean.
 */
package com.alreren.eventkit.kit.transaction.config;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.transaction.annotation.Compensable;
import com.alreren.eventkit.kit.transaction.compensable.CompensableContext;
import com.alreren.eventkit.kit.transaction.register.Register;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

public class DxcBeanProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        // Every method lookup here uses getDeclaredMethods on this runtime class, so it matches
        // only methods declared directly on it, of any visibility, and skips inherited ones.
        Class<?> clazz = bean.getClass();
        // findAnnotation also searches superclasses and interfaces, so the annotation can be found
        // on a supertype of the bean class.
        Compensable compensable = AnnotationUtils.findAnnotation(clazz, Compensable.class);
        if (compensable == null) {
            return bean;
        }

        // tryMethod defaults to an empty string, so a blank value is rejected before any search is
        // made.
        if(StringUtils.isBlank(compensable.tryMethod())) {
            throw new ServiceException("bran:"+bean+", compensable annotation must has tryMethod");
        }

        Method tryMethod = null;
        //获取所有函数
        Method[] methods = clazz.getDeclaredMethods();
        // If several overloads share the name, the last one in the array wins, and
        // getDeclaredMethods returns methods in no fixed order.
        for (Method method : methods) {
            if (StringUtils.equals(method.getName(), compensable.tryMethod())) {
                tryMethod = method;
            }
        }

        if (tryMethod == null) {
            throw new ServiceException("compensable bean:"+bean+"not found tryMethod, tryMethod:"+compensable.tryMethod());
        }

        // Validation runs before registration, so a bean that fails any check is never put in
        // Register.
        checkCompensable(bean, compensable, tryMethod);
        saveCompensable(bean, compensable, tryMethod);
        return bean;

    }

    /**
     * Enforces that serviceName is set, that each named confirm or cancel method exists, and that
     * try, confirm and cancel each take exactly one parameter of the same type.
     */
    private void checkCompensable(Object bean, Compensable compensable, Method tryMethod) {
        Class<?> clazz = bean.getClass();

        // 1、检查必要配置项
        if (StringUtils.isBlank(compensable.serviceName())) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation serviceName is empty");
        }



        // These flags tell "not configured" (blank name) apart from "configured but not found"; a
        // blank name never equals a real method name, so its method stays null.
        boolean isExistConfirmMethod = StringUtils.isNotBlank(compensable.confirmMethod());
        boolean isExistCancelMethod = StringUtils.isNotBlank(compensable.cancelMethod());

        Method confirmMethod = null;
        Method cancelMethod = null;
        //获取所有函数
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            // 2、找到confirm、cancel两个方法
            if (StringUtils.equals(method.getName(), compensable.confirmMethod())) {
                confirmMethod = method;
            }

            if (StringUtils.equals(method.getName(), compensable.cancelMethod())) {
                cancelMethod = method;
            }
        }

        // 3、检查确认、取消方法是否正确
        if (isExistConfirmMethod && confirmMethod == null) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation confirmMethod:"+compensable.confirmMethod()+" not find is this bean");
        }

        if (isExistCancelMethod && cancelMethod == null) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation cancelMethod:"+compensable.cancelMethod()+" not find is this bean");
        }

        // 4、检查参数是否正确
        if (tryMethod.getParameterCount() != 1) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+" parameter nums only one");
        }

        // The isExist guards short-circuit, so a null method for an unconfigured phase is never
        // dereferenced.
        if (isExistConfirmMethod && confirmMethod.getParameterCount() != 1) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation confirmMethod:"+compensable.confirmMethod()+" parameter nums only one");
        }

        if (isExistCancelMethod && cancelMethod.getParameterCount() != 1) {
            throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation cancelMethod:"+compensable.cancelMethod()+" parameter nums only one");
        }

        if ( isExistConfirmMethod) {
            // Types are compared by class name: two identical names match, while int against
            // java.lang.Integer gives "int" versus "java.lang.Integer" and fails.
            Class<?> tryMethodParameterType = tryMethod.getParameterTypes()[0];
            Class<?> confirmMethodParameterType = confirmMethod.getParameterTypes()[0];
            if (!StringUtils.equals(tryMethodParameterType.getName(), confirmMethodParameterType.getName())) {
                throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation confirmMethod:"+compensable.confirmMethod()+", tryMethod and confirmMethod must has sample parameter");
            }
        }

        if (isExistCancelMethod) {
            Class<?> tryMethodParameterType = tryMethod.getParameterTypes()[0];
            Class<?> cancelMethodParameterType = cancelMethod.getParameterTypes()[0];
            if (!StringUtils.equals(tryMethodParameterType.getName(), cancelMethodParameterType.getName())) {
                throw new ServiceException("bean:"+bean+", tryMethod:"+tryMethod.getName()+", compensable annotation cancelMethod:"+compensable.cancelMethod()+", tryMethod and cancelMethod must has sample parameter");
            }
        }

    }

    /**
     * Repeats the name scan and builds the context that CallbackHandler later reads; a phase with
     * a blank name is stored with a null method.
     */
    private void saveCompensable(Object bean, Compensable compensable, Method tryMethod) {
        Class<?> clazz = bean.getClass();
        CompensableContext context = new CompensableContext();

        Method confirmMethod = null;
        Method cancelMethod = null;
        //获取所有函数
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            // 找到confirm、cancel两个方法
            if (StringUtils.equals(method.getName(), compensable.confirmMethod())) {
                confirmMethod = method;
            }

            if (StringUtils.equals(method.getName(), compensable.cancelMethod())) {
                cancelMethod = method;
            }
        }

        context.setInstance(bean);
        context.setConfirmMethod(confirmMethod);
        context.setCancelMethod(cancelMethod);
        context.setPropagator(compensable.isPropagator());

        Class<?> parameterTypes[] = tryMethod.getParameterTypes();
        // The try method's parameter types are stored for all phases, which is sound because
        // checkCompensable required confirm and cancel to take the same single type.
        context.setParameterTypes(parameterTypes);
        context.setServiceName(compensable.serviceName());
        context.setCompensableFlagSet(genCompensableFlag(compensable));
        Register.registerDxcHandler(compensable.serviceName(), context);

    }

    /**
     * 设置补偿信息flag：confirm对应第0位，cancel对应第1位
     */
    private int genCompensableFlag(Compensable compensable) {

        // Bit 0 marks confirm and bit 1 marks cancel: confirm only gives 1, cancel only gives 2,
        // both give 3, and neither gives 0.
        int compensableFlagSet = 0;
        if (StringUtils.isNotBlank(compensable.confirmMethod())) {
            compensableFlagSet |= 1;
        }

        if (StringUtils.isNotBlank(compensable.cancelMethod())) {
            compensableFlagSet |= 2;
        }

        return compensableFlagSet;
    }
}

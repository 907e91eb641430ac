/*
 * Scans each bean after Spring initializes it. For classes carrying EventHandler, RestController
 * or Controller, it registers every declared method annotated with Router into the static
 * EventServiceMapping registry. Proxied beans are unwrapped first, so annotations are read from
 * the real class and the registry holds the real target object. Each Router must name exactly one
 * route kind. A fixed event ID, given directly or through an event key looked up in the service
 * config, goes to the definite table. A matcher expression, prefix or suffix goes to the
 * expression table. Any rule break throws during context startup.
 */
package com.alreren.eventkit.kit.server;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.tuples.Tuple3;
import com.alreren.eventkit.common.tuples.Tuple4;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.enums.RouterType;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 按照用于处理的event事件类型, 将用于处理的方法进行映射
 */


public class RouterRegistrar implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RouterRegistrar.class);
    /**
     * Supplies both the ${...} placeholder values and the eventKey-to-event-ID table used during
     * registration.
     */
    private final ServiceConfigsProperties config;

    public RouterRegistrar(final ServiceConfigsProperties config) {
        this.config = config;
    }

    /**
     * Runs once per bean and returns the bean unchanged on every non-throwing path, so
     * registration is purely a side effect.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        Class<?> targetClass;
        Object targetObject;
        // For an AOP proxy, bean.getClass() would be the proxy class rather than the annotated
        // one, so the advised target class and instance are taken instead; any failure while
        // unwrapping aborts startup.
        if (AopUtils.isAopProxy(bean)) {
            try {
                targetClass = ((Advised) bean).getTargetClass();
                if (targetClass == null) {
                    throw new ServiceException("event start fail, err: targetClass is null");
                }
                // The registry stores this unwrapped instance, while the container keeps the proxy
                // returned at the end.
                targetObject = ((Advised) bean).getTargetSource().getTarget();
            } catch (Exception e) {
                throw new ServiceException("event start fail, err:" + e);
            }
        } else {
            targetClass = bean.getClass();
            targetObject = bean;
        }
        // 找到使用了三种注解的类对象
        EventHandler eventHandler = AnnotationUtils.findAnnotation(targetClass, EventHandler.class);
        // findAnnotation also searches meta-annotations and superclasses, so a class carrying only
        // a composed annotation still qualifies.
        RestController restController = AnnotationUtils.findAnnotation(targetClass, RestController.class);
        Controller controller = AnnotationUtils.findAnnotation(targetClass, Controller.class);
        // 该bean没有相关注解
        if (eventHandler == null && restController == null && controller == null) {
            return bean;
        }
        // 解析出该类声明的所有方法
        Method[] methods = targetClass.getDeclaredMethods();
        // getDeclaredMethods includes private methods but not inherited ones, so Router methods
        // declared on a superclass are not registered here.
        for (Method method : methods) {
            // 若该方法存在Router注解
            Router router = method.getAnnotation(Router.class);
            if (null != router) {
                // 解析其中参数
                if (method.getParameterCount() != 1) {
                    throw new BeanInitializationException("the method[" + method.getName() + "] parameter count expected 1");
                }
                // 每个方法的Router注解中只能设置一个路由key
                TreeMap<RouterType, String> checkMap = new TreeMap<>();
                // Only eventKey and eventID go through placeholder resolution; the expression,
                // prefix and suffix values are stored exactly as written.
                if (StringUtils.hasLength(router.eventKey())) {
                    checkMap.put(RouterType.EVENT_KEY, getValFromConfigIfNecessary(router.eventKey()));
                }

                if (StringUtils.hasLength(router.eventID())) {
                    checkMap.put(RouterType.EVENT_ID, getValFromConfigIfNecessary(router.eventID()));
                }

                if (StringUtils.hasLength(router.matcherExpressionOfEventID())) {
                    checkMap.put(RouterType.EVENT_EXPRESSION, router.matcherExpressionOfEventID());
                }

                if (StringUtils.hasLength(router.prefixOfEventID())) {
                    checkMap.put(RouterType.EVENT_PREFIX, router.prefixOfEventID());
                }

                if (StringUtils.hasLength(router.suffixOfEventID())) {
                    checkMap.put(RouterType.EVENT_SUFFIX, router.suffixOfEventID());
                }

                // key集合为空
                if (checkMap.size() < 1) {
                    throw new BeanInitializationException(String.format("Cannot found any router info, "
                            + "please set one of eventKey/eventID/matcherExpressionOfEventID/prefixOfEventID/suffixOfEventID, target bean:%s", beanName));
                }

                // key集合不能有多个
                if (checkMap.size() > 1) {
                    throw new BeanInitializationException(String.format("Cannot register multiple router key:%s, target bean:%s", checkMap, beanName));
                }

                // 过滤后得到唯一的路由类型与映射的key
                Map.Entry<RouterType, String> firstEntry = checkMap.firstEntry();
                // With exactly one entry left, firstEntry is that entry whatever the TreeMap's
                // enum ordering.
                RouterType routerType = firstEntry.getKey();
                String routerKey = firstEntry.getValue();

                // 映射的key是确定的事件ID或事件key
                if (routerType == RouterType.EVENT_ID || routerType == RouterType.EVENT_KEY) {
                    // For EVENT_ID the routing key already is the event ID; for EVENT_KEY it is
                    // replaced just below.
                    String routerEventID = routerKey;
                    // 查询从event的key -> 从ServiceConfig中得到的value(通过config中的eventKey)
                    if (routerType == RouterType.EVENT_KEY) {
                        // Two-step lookup: eventKey "${order.key}" first becomes
                        // config.getString("order.key"), say "orderCreated", and that string is
                        // then looked up in the eventKey map to give the real event ID.
                        routerEventID = config.getEventKey().get(routerKey);
                        if (!StringUtils.hasLength(routerEventID)) {
                            throw new BeanInitializationException(String.format("Cannot found the eventKey in config:%s, target bean:%s", routerKey, beanName));
                        }
                    }

                    // EventID为空, 找不到Handler
                    if (!StringUtils.hasLength(routerEventID)) {
                        // Reached only for EVENT_ID, e.g. when an eventID placeholder resolves to
                        // a missing or empty config value; an empty EVENT_KEY result has already
                        // thrown above.
                        throw new BeanInitializationException(String.format("Event ID is empty, please check, target bean:%s", beanName));
                    }
                    // Map中已有相关的Event
                    if (EventServiceMapping.isDefiniteEventHandlersContainsKey(routerEventID)) {
                        // The check covers everything registered so far across all beans, so two
                        // methods anywhere claiming the same event ID stop startup.
                        throw new BeanInitializationException(String.format("Duplicate event id:%s", routerEventID));
                    }

                    // The Router annotation is kept with the target and method so later stages can
                    // read its HTTP settings.
                    Tuple3<Object, Method, Router> serviceMethodTuple = new Tuple3<>(targetObject, method, router);
                    logger.info(">>Register event ID:[{}], target service info:[{}]", routerEventID, serviceMethodTuple);
                    // 一个事件ID对应一个处理方法
                    EventServiceMapping.addDefinite(routerEventID, serviceMethodTuple);
                } else {
                    // 若查到了相关的Event表达式, 则报错
                    if (EventServiceMapping.isExpressionEventHandlersContainsKey(routerKey)) {
                        // The check uses the raw text alone, so the same string used once as a
                        // prefix and once as a suffix still counts as a duplicate.
                        throw new BeanInitializationException(String.format("Duplicate expression id:%s", routerKey));
                    }

                    // The route type is stored alongside, since the key text alone does not say
                    // whether it is an expression, prefix or suffix.
                    Tuple4<Object, Method, Router, RouterType> targetService = Tuple4.of(targetObject, method, router, routerType);
                    logger.info(">>Register event expression:[{}], expression type:[{}], target service info:[{}]",
                            routerKey, routerType, targetService);
                    // 一个表达式对应一个处理方法
                    EventServiceMapping.addExpression(routerKey, targetService);
                }
            }
        }
        // Returning the original object keeps any proxy in place for the rest of the container.
        return bean;
    }

    // 判断注解中的值是否为"${属性值}", 若是则使用 "属性值" 去ServiceConfig查询真正用于映射的值
    private String getValFromConfigIfNecessary(String val) {
        // Trims first, so " ${a.b} " and "${a.b}" resolve the same; any value starting with $ then
        // loses every {, } and $ character, e.g. "${event.id}" becomes the config key "event.id",
        // and "$event.id" gives the same key.
        val = val.trim();
        if (val.startsWith("$")) {
            // quoteReplacement("$") yields the escaped form \$, which as a regex matches a literal
            // dollar sign.
            String key = val.replaceAll("\\{|}", "")
                    .replaceAll(Matcher.quoteReplacement("$"), "");
            // A bare "$" or "${}" leaves an empty key, so the trimmed text itself is returned.
            if (StringUtils.hasLength(key)) {
                return config.getString(key);
            }
        }
        return val;
    }
}

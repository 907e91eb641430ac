package com.alreren.eventkit.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Wraps SLF4J loggers. An instance holds no state: every method writes through one of two static
 * loggers, so all Log objects use whichever logger was set last.
 */
public class Log {
    /**
     * Set only by getLogger(String). The *_v2 methods use it and fail with a NullPointerException
     * until that method has been called once.
     */
    private static Logger logger = null;
    /**
     * Set only by getLogger(Class). The plain info, debug, trace, warn and error overloads use it.
     */
    private static Logger logger1 = null;

    /**
     * Replaces the name-based logger for every existing Log, not only the one returned. The
     * class-based logger is left as it was.
     */
    public static Log getLogger(String logName) {
        Log log = new Log();
        logger = LoggerFactory.getLogger(logName);
        return log;
    }

    /**
     * Replaces the class-based logger for every existing Log, not only the one returned. The
     * name-based logger is left as it was.
     */
    public static Log getLogger(Class<?> type) {
        Log log = new Log();
        logger1 = LoggerFactory.getLogger(type);
        return log;
    }


        /**
         * Writes one JSON-shaped line. Values are inserted into the template without escaping, so
         * callers should pass text without double quotes or backslashes.
         */
        public void info_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       // A new formatter on each call, because SimpleDateFormat is not safe to
                       // share between threads.
                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String date1=sdf.format(currentDate);
                       // Argument order must follow the template's placeholders. globalBizSeqNo
                       // fills QJserialNo, time fills cost, txnBizSeqNo fills serialNo and topicId
                       // fills serviceID.
                       logger.info("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"info",msg,retCode,txnBizSeqNo,topicId,date1);}

        /**
         * Same template and argument order as info_v2, sent at debug level of the name-based
         * logger.
         */
        public void debug_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String date1=sdf.format(currentDate);
                       logger.debug("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"debug",msg,retCode,txnBizSeqNo,topicId,date1);}

        /**
         * Same template and argument order as info_v2, sent at trace level of the name-based
         * logger.
         */
        public void trace_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String date1=sdf.format(currentDate);
                       logger.trace("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"trace",msg,retCode,txnBizSeqNo,topicId,date1);}

        /**
         * Same template and argument order as info_v2, sent at warn level of the name-based
         * logger.
         */
        public void warn_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String date1=sdf.format(currentDate);
                       logger.warn("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"warn",msg,retCode,txnBizSeqNo,topicId,date1);}

        /**
         * Same template and argument order as info_v2, sent at error level of the name-based
         * logger.
         */
        public void error_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String date1=sdf.format(currentDate);
                       logger.error("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"error",msg,retCode,txnBizSeqNo,topicId,date1);}

    /**
     * This and the overloads below pass straight through to the class-based logger. They need
     * getLogger(Class) to have been called first.
     */
    public void info(String msg) {
        logger1.info(msg);
    }


    public void info(Marker marker, String msg) {
        logger1.info(marker, msg);
    }


    public void info(String format, Object arg) {
        logger1.info(format, arg);
    }


    /**
     * The array is forwarded unchanged, so SLF4J decides whether a trailing Throwable is logged as
     * an exception.
     */
    public void info(String format, Object... arguments) {
        logger1.info(format, arguments);
    }

    public void info(String msg, Throwable t) {
        logger1.info(msg, t);
    }


    public void info(Marker marker, String format, Object arg) {
        logger1.info(marker, format, arg);
    }


    public void info(Marker marker, String format, Object... arg) {
        logger1.info(marker, format, arg);
    }


    public void info(Marker marker, String msg, Throwable t) {
        logger1.info(marker, msg, t);
    }


    public void info(String format, Object arg1, Object arg2) {
        logger1.info(format, arg1, arg2);
    }


    public void info(Marker marker, String format, Object arg1, Object arg2) {
        logger1.info(marker, format, arg1, arg2);
    }


    public void error(String msg) {
        logger1.error(msg);
    }


    public void error(Marker marker, String msg) {
        logger1.error(marker, msg);
    }


    public void error(String format, Object arg) {
        logger1.error(format, arg);
    }


    public void error(String format, Object... arguments) {
        logger1.error(format, arguments);
    }

    public void error(String msg, Throwable t) {
        logger1.error(msg, t);
    }


    public void error(Marker marker, String format, Object arg) {
        logger1.error(marker, format, arg);
    }


    public void error(Marker marker, String format, Object... arg) {
        logger1.error(marker, format, arg);
    }


    public void error(Marker marker, String msg, Throwable t) {
        logger1.error(marker, msg, t);
    }


    public void error(String format, Object arg1, Object arg2) {
        logger1.error(format, arg1, arg2);
    }


    public void error(Marker marker, String format, Object arg1, Object arg2) {
        logger1.error(marker, format, arg1, arg2);
    }


    public void debug(String msg) {
        logger1.debug(msg);
    }


    public void debug(Marker marker, String msg) {
        logger1.debug(marker, msg);
    }


    public void debug(String format, Object arg) {
        logger1.debug(format, arg);
    }


    public void debug(String format, Object... arguments) {
        logger1.debug(format, arguments);
    }

    public void debug(String msg, Throwable t) {
        logger1.debug(msg, t);
    }


    public void debug(Marker marker, String format, Object arg) {
        logger1.debug(marker, format, arg);
    }


    public void debug(Marker marker, String format, Object... arg) {
        logger1.debug(marker, format, arg);
    }


    public void debug(Marker marker, String msg, Throwable t) {
        logger1.debug(marker, msg, t);
    }


    public void debug(String format, Object arg1, Object arg2) {
        logger1.debug(format, arg1, arg2);
    }


    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        logger1.debug(marker, format, arg1, arg2);
    }


    public void trace(String msg) {
        logger1.trace(msg);
    }


    public void trace(Marker marker, String msg) {
        logger1.trace(marker, msg);
    }


    public void trace(String format, Object arg) {
        logger1.trace(format, arg);
    }


    public void trace(String format, Object... arguments) {
        logger1.trace(format, arguments);
    }

    public void trace(String msg, Throwable t) {
        logger1.trace(msg, t);
    }


    public void trace(Marker marker, String format, Object arg) {
        logger1.trace(marker, format, arg);
    }


    public void trace(Marker marker, String format, Object... arg) {
        logger1.trace(marker, format, arg);
    }


    public void trace(Marker marker, String msg, Throwable t) {
        logger1.trace(marker, msg, t);
    }


    public void trace(String format, Object arg1, Object arg2) {
        logger1.trace(format, arg1, arg2);
    }


    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        logger1.trace(marker, format, arg1, arg2);
    }


    public void warn(String msg) {
        logger1.warn(msg);
    }


    public void warn(Marker marker, String msg) {
        logger1.warn(marker, msg);
    }


    public void warn(String format, Object arg) {
        logger1.warn(format, arg);
    }

    public void warn(String format, Object... arguments) {
        logger1.warn(format, arguments);
    }

    public void warn(String msg, Throwable t) {
        logger1.warn(msg, t);
    }


    public void warn(Marker marker, String format, Object arg) {
        logger1.warn(marker, format, arg);
    }


    public void warn(Marker marker, String format, Object... arg) {
        logger1.warn(marker, format, arg);
    }


    public void warn(Marker marker, String msg, Throwable t) {
        logger1.warn(marker, msg, t);
    }


    public void warn(String format, Object arg1, Object arg2) {
        logger1.warn(format, arg1, arg2);
    }


    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        logger1.warn(marker, format, arg1, arg2);
    }
}

/*
 * Wraps two SLF4J loggers behind instance methods. The *_v2 methods emit one JSON-shaped line with
 * fixed keys through the logger set by getLogger(String). The level-named overloads forward
 * unchanged to the logger set by getLogger(Class). Both loggers live in static fields, so every
 * Log instance shares them, and each getLogger call replaces, for all existing instances, the
 * logger its overload targets. The matching factory must have run before the corresponding methods
 * are used.
 */
package com.alreren.eventkit.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class Log {
    /**
     * Set only by getLogger(String) and read only by the *_v2 methods; null until that factory
     * runs.
     */
    private static Logger logger = null;
    /**
     * Set only by getLogger(Class) and read by every plain level method; null until that factory
     * runs.
     */
    private static Logger classLogger = null;

    /**
     * Returns a fresh instance with no state of its own; the real effect is rebinding the shared
     * named logger for all instances.
     */
    public static Log getLogger(String logName) {
        Log log = new Log();
        logger = LoggerFactory.getLogger(logName);
        return log;
    }

    /**
     * Same pattern for the class-keyed logger: the returned object carries nothing, the static
     * field is what changes.
     */
    public static Log getLogger(Class<?> type) {
        Log log = new Log();
        classLogger = LoggerFactory.getLogger(type);
        return log;
    }


        /**
         * Builds one line whose keys map as follows: QJserialNo from globalBizSeqNo, cost from
         * time, funcName from methodName, serialNo from txnBizSeqNo, serviceID from topicId, and
         * time from the current local time. The level key holds the fixed string info, and the
         * line is written only when INFO is enabled on the named logger.
         */
        public void info_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       // A new SimpleDateFormat is made per call because that class is not
                       // thread-safe and these methods may run on many threads at once.
                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String formattedDate=sdf.format(currentDate);
                       // time is written as given, so the unit of cost is whatever the caller
                       // measured.
                       logger.info("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"info",msg,retCode,txnBizSeqNo,topicId,formattedDate);}

        /**
         * Same layout as info_v2 with level debug; the timestamp is formatted even when DEBUG is
         * disabled for the named logger.
         */
        public void debug_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String formattedDate=sdf.format(currentDate);
                       logger.debug("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"debug",msg,retCode,txnBizSeqNo,topicId,formattedDate);}

        /**
         * Same layout with level trace, emitted only when TRACE is enabled.
         */
        public void trace_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String formattedDate=sdf.format(currentDate);
                       logger.trace("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"trace",msg,retCode,txnBizSeqNo,topicId,formattedDate);}

        /**
         * Same layout with level warn.
         */
        public void warn_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String formattedDate=sdf.format(currentDate);
                       logger.warn("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"warn",msg,retCode,txnBizSeqNo,topicId,formattedDate);}

        /**
         * Same layout with level error; no Throwable parameter exists, so a stack trace can only
         * reach this line through msg.
         */
        public void error_v2(String globalBizSeqNo, String txnBizSeqNo, String topicId, String methodName, long time, String retCode, String msg){

                       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                       Date currentDate=new Date();
                       String formattedDate=sdf.format(currentDate);
                       logger.error("{\"QJserialNo\":\"{}\",\"cost\":\"{}\",\"funcName\":\"{}\",\"level\":\"{}\",\"msg\":\"{}\",\"retCode\":\"{}\",\"serialNo\":\"{}\",\"serviceID\":\"{}\",\"time\":\"{}\"}",globalBizSeqNo, time,methodName,"error",msg,retCode,txnBizSeqNo,topicId,formattedDate);}

    /**
     * The plain overloads from here on mirror the SLF4J Logger signatures one to one and add
     * nothing, so placeholder and argument rules are those of SLF4J.
     */
    public void info(String msg) {
        classLogger.info(msg);
    }


    public void info(Marker marker, String msg) {
        classLogger.info(marker, msg);
    }


    public void info(String format, Object arg) {
        classLogger.info(format, arg);
    }


    /**
     * Varargs form: SLF4J treats a final Throwable argument with no matching placeholder as the
     * exception to print.
     */
    public void info(String format, Object... arguments) {
        classLogger.info(format, arguments);
    }

    /**
     * Logs msg followed by the stack trace of t.
     */
    public void info(String msg, Throwable t) {
        classLogger.info(msg, t);
    }


    public void info(Marker marker, String format, Object arg) {
        classLogger.info(marker, format, arg);
    }


    public void info(Marker marker, String format, Object... arg) {
        classLogger.info(marker, format, arg);
    }


    public void info(Marker marker, String msg, Throwable t) {
        classLogger.info(marker, msg, t);
    }


    public void info(String format, Object arg1, Object arg2) {
        classLogger.info(format, arg1, arg2);
    }


    public void info(Marker marker, String format, Object arg1, Object arg2) {
        classLogger.info(marker, format, arg1, arg2);
    }


    /**
     * Error overloads delegate to the class logger in the same way.
     */
    public void error(String msg) {
        classLogger.error(msg);
    }


    public void error(Marker marker, String msg) {
        classLogger.error(marker, msg);
    }


    public void error(String format, Object arg) {
        classLogger.error(format, arg);
    }


    /**
     * A trailing Throwable in arguments is again printed as a stack trace rather than substituted
     * into the message.
     */
    public void error(String format, Object... arguments) {
        classLogger.error(format, arguments);
    }

    public void error(String msg, Throwable t) {
        classLogger.error(msg, t);
    }


    public void error(Marker marker, String format, Object arg) {
        classLogger.error(marker, format, arg);
    }


    public void error(Marker marker, String format, Object... arg) {
        classLogger.error(marker, format, arg);
    }


    public void error(Marker marker, String msg, Throwable t) {
        classLogger.error(marker, msg, t);
    }


    public void error(String format, Object arg1, Object arg2) {
        classLogger.error(format, arg1, arg2);
    }


    public void error(Marker marker, String format, Object arg1, Object arg2) {
        classLogger.error(marker, format, arg1, arg2);
    }


    /**
     * Debug overloads; SLF4J formats the arguments only when DEBUG is enabled, so passing objects
     * costs less than concatenating strings beforehand.
     */
    public void debug(String msg) {
        classLogger.debug(msg);
    }


    public void debug(Marker marker, String msg) {
        classLogger.debug(marker, msg);
    }


    public void debug(String format, Object arg) {
        classLogger.debug(format, arg);
    }


    public void debug(String format, Object... arguments) {
        classLogger.debug(format, arguments);
    }

    public void debug(String msg, Throwable t) {
        classLogger.debug(msg, t);
    }


    public void debug(Marker marker, String format, Object arg) {
        classLogger.debug(marker, format, arg);
    }


    public void debug(Marker marker, String format, Object... arg) {
        classLogger.debug(marker, format, arg);
    }


    public void debug(Marker marker, String msg, Throwable t) {
        classLogger.debug(marker, msg, t);
    }


    public void debug(String format, Object arg1, Object arg2) {
        classLogger.debug(format, arg1, arg2);
    }


    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        classLogger.debug(marker, format, arg1, arg2);
    }


    /**
     * Trace overloads, forwarded in the same way.
     */
    public void trace(String msg) {
        classLogger.trace(msg);
    }


    public void trace(Marker marker, String msg) {
        classLogger.trace(marker, msg);
    }


    public void trace(String format, Object arg) {
        classLogger.trace(format, arg);
    }


    public void trace(String format, Object... arguments) {
        classLogger.trace(format, arguments);
    }

    public void trace(String msg, Throwable t) {
        classLogger.trace(msg, t);
    }


    public void trace(Marker marker, String format, Object arg) {
        classLogger.trace(marker, format, arg);
    }


    public void trace(Marker marker, String format, Object... arg) {
        classLogger.trace(marker, format, arg);
    }


    public void trace(Marker marker, String msg, Throwable t) {
        classLogger.trace(marker, msg, t);
    }


    public void trace(String format, Object arg1, Object arg2) {
        classLogger.trace(format, arg1, arg2);
    }


    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        classLogger.trace(marker, format, arg1, arg2);
    }


    /**
     * Warn overloads, forwarded in the same way; each of the five levels offers the same ten
     * signatures.
     */
    public void warn(String msg) {
        classLogger.warn(msg);
    }


    public void warn(Marker marker, String msg) {
        classLogger.warn(marker, msg);
    }


    public void warn(String format, Object arg) {
        classLogger.warn(format, arg);
    }

    public void warn(String format, Object... arguments) {
        classLogger.warn(format, arguments);
    }

    public void warn(String msg, Throwable t) {
        classLogger.warn(msg, t);
    }


    public void warn(Marker marker, String format, Object arg) {
        classLogger.warn(marker, format, arg);
    }


    public void warn(Marker marker, String format, Object... arg) {
        classLogger.warn(marker, format, arg);
    }


    public void warn(Marker marker, String msg, Throwable t) {
        classLogger.warn(marker, msg, t);
    }


    public void warn(String format, Object arg1, Object arg2) {
        classLogger.warn(format, arg1, arg2);
    }


    /**
     * Two-argument marker form; the marker lets the backend configuration filter or route this
     * event separately.
     */
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        classLogger.warn(marker, format, arg1, arg2);
    }
}

package com.alreren.eventkit.common.apm;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.utils.FileUtil;

import io.jsonwebtoken.lang.Collections;
import io.jsonwebtoken.lang.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is used to do apm server log, which will be written to the configured log file and rotated by line count.
 *
 * Please keep in mind when use this class:
 * -  please call init method before call doApmLogging method
 */
public class ApmLogger {
    private Logger logger = LoggerFactory.getLogger(ApmLogger.class);

    /**
     * Single shared instance. The protected constructor leaves subclassing open, but getInstance
     * always returns this one object.
     */
    private static final ApmLogger instance = new ApmLogger();
    /**
     * Rotation suffixes wrap modulo this value, so rotated files are numbered 0 to 99, and the
     * number after 99 is 0.
     */
    private int maxNum = 100;

    private AtomicLong currentFileLineCounter = new AtomicLong();
    private AtomicInteger currentFileNumber = new AtomicInteger();

    private File fileLogger;
    private FileWriter fileLoggerWriter;

    private String logFileName;
    private long fileLineLimit;

    /**
     * fileLock is held while the file and writer are swapped during rotation. writeLock is held
     * around each write to the current writer.
     */
    private Lock fileLock = new ReentrantLock();
    private Lock writeLock = new ReentrantLock();

    protected ApmLogger() {
    }

    public static ApmLogger getInstance() {
        return instance;
    }

    /**
     * A blank path, or a limit of zero or less, is rejected with ServiceException before any file
     * or directory is touched.
     */
    public void init(String fullApmLogPath, long fileLineLimit) throws IOException {
        if(!Strings.hasText(fullApmLogPath)){
            throw new ServiceException("SY99999999", "path of APM log is empty, please check.");
        }
        if(fileLineLimit<=0){
            throw new ServiceException("SY99999999", "invalid file line limit:%d", fileLineLimit);
        }

        logFileName = fullApmLogPath;

        // Without a "/" the file lives in the working directory ".".
        int lastSlashIndex = logFileName.lastIndexOf('/');
        String dirPath  = -1 == lastSlashIndex ? "." : logFileName.substring(0, lastSlashIndex);
        // The field keeps the full path; the base name alone is used as the prefix when scanning
        // the directory.
        String logFileBaseName = logFileName.substring(lastSlashIndex+1);

        logger.info("APM log directory path:[{}], log file name:[{}]",dirPath, logFileBaseName);

        currentFileNumber.set(0);
        if(Strings.hasText(dirPath) && FileUtil.isDirectory(dirPath)){
            // the next rotation number follows the highest among existing log files
            List<String> apmFileNames = FileUtil.listAllFileNameWithPrefix(dirPath, logFileBaseName);
            if(!Collections.isEmpty(apmFileNames)){
                apmFileNames.forEach(fileName -> {
                    // Only names ending in a number count, so the base file itself is skipped.
                    // For example, apm.log.3 and apm.log.7 leave the rotation number at 8.
                    int lastDotIndex = fileName.lastIndexOf('.');
                    String numStr = fileName.substring(lastDotIndex+1);
                    if(-1 != lastDotIndex && numStr.matches("\\d+")) {
                        int num = Integer.parseInt(numStr);
                        if(num >= currentFileNumber.get()) {
                            currentFileNumber.set(num + 1);
                        }
                    }
                });
                currentFileNumber.set(currentFileNumber.get() % maxNum);
            }
        }else{
            // Only the last path element is created, so a missing parent directory makes this
            // throw.
            Files.createDirectory(Paths.get(dirPath));
        }

        fileLogger = new File(this.logFileName);
        // Appends, so records already in the file are kept.
        fileLoggerWriter = new FileWriter(fileLogger, true);

        fileLock.lock();
        try{
            currentFileLineCounter.set(FileUtil.getLineNumber(fileLogger));
        }finally {
            fileLock.unlock();
        }
        this.fileLineLimit = fileLineLimit;
    }

    /**
     * Synchronized, so the line check, a rotation and the write of one record never interleave
     * with another thread's.
     */
    public synchronized void doApmLogging(ApmRecord r){
        try {
            String apmRecordString = String.format("%s|%d|%d|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                    r.getLogType(),
                    r.getStartTimestamp(),
                    r.getDurationMicroseconds(),
                    r.getTraceID(),
                    r.getSpanID(),
                    r.getParentSpanID(),
                    r.getOrg(),
                    r.getAz(),
                    r.getSu(),
                    r.getWks(),
                    r.getEnv(),
                    r.getNodeID(),
                    r.getServiceID(),
                    r.getInstanceID(),
                    r.getTopicID(),
                    r.getSrcServiceID(),
                    r.getErrorCode(),
                    r.getErrorMsg(),
                    r.getAttach()
            );

            //write check and rename
            long line = currentFileLineCounter.incrementAndGet();
            // With a limit of 1000, the call that brings the counter to 1000 rotates before
            // writing. The counter restarts at 1, which counts the record about to be written.
            if (line >= fileLineLimit) {
                fileLoggerWriter.close();

                int current = currentFileNumber.get();
                currentFileNumber.set((current + 1) % maxNum);

                String from = logFileName;
                // The suffix is the number from before the increment. With a rotation number of 4,
                // the file becomes name.4 and the next rotation uses 5.
                String to = String.format("%s.%s", logFileName, current);

                logger.info("rename file from[{}] to [{}]", from, to);
                fileLock.lock();
                try{
                    fileLogger.renameTo(new File(to));

                    fileLogger = new File(from);
                    // Appends, so if the rename failed the records stay in the file.
                    fileLoggerWriter = new FileWriter(fileLogger, true);
                    currentFileLineCounter.set(1);
                }finally {
                    fileLock.unlock();
                }
            }

            writeLock.lock();
            try{
                // One record per line, flushed so the file is current.
                fileLoggerWriter.write(apmRecordString + System.lineSeparator());
                fileLoggerWriter.flush();
            }finally {
                writeLock.unlock();
            }
        } catch (Exception e) {
            // Any failure, including I/O errors during rotation, reaches the caller as a
            // ServiceException that carries only the message text.
            throw new ServiceException("SY99999999", "Failed to do apm logging, error:%s", e.getMessage());
        }
    }
}

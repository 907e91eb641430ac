/*
 * Builds serial numbers by concatenating six caller-supplied codes, the current Unix time in
 * seconds, and a six-digit sequence from one JVM-wide counter guarded by a lock.
 */
package com.alreren.eventkit.common.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialNoGenerator {

    private static final int MAXSEQ = 999999;

    private static int seqNo = 0;

    private static final Lock lock = new ReentrantLock();

    private static final String[] ZERO_PADDING_ARRAY = {"", "0", "00", "000", "0000", "00000", "000000"};

    /**
     * 流水号规则： 厂商编码+组织编码+工作组编码+环境编码+子系统编码+实例编码+以秒为单位的时间戳+6位序号
     *
     * @param tp           厂商编码
     * @param org          组织编码
     * @param wks          工作组编码
     * @param env          环境编码
     * @param suNo         子系统编码
     * @param instanceID   实例编码
     * @return 流水号
     */
    public static String generateSerialNo(String tp, String org, String wks, String env,String suNo,
                                          String instanceID) {

            // Read before taking the lock, so two calls in the same second share the timestamp and
            // differ only in the sequence.
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            String serialNo = tp + org + wks + env + suNo + instanceID+timestamp;

            try {
                lock.lock();
                seqNo++;
                // Wraps after 999999 back to 1, so 0 never appears after the first call and the
                // padded part stays six digits.
                if (seqNo > MAXSEQ) {
                    seqNo = 1;
                }
                String seqNoStr = "" + seqNo;

                // The index is the number of missing digits: seqNo 42 has two characters, so index
                // 4 selects 0000, giving 000042.
                final String paddedSeqNo = ZERO_PADDING_ARRAY[6 - seqNoStr.length()] + seqNoStr;

                serialNo = serialNo + paddedSeqNo;
            } finally {
                lock.unlock();
            }

            return serialNo;
    }
}

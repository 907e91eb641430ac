/*
 * Holds the per-call settings for a sharding operation: timing limits, retry counts, a version
 * string, two flags and optional targeting values. Instances can only be made through the nested
 * builder. Options.builder() returns a fresh OptionsBuilder, its chained setters record values
 * over preset defaults, and build() copies all ten of them into a new Options. The built object
 * keeps its public setters, so it stays mutable after build(), and any holder of it can change a
 * value later. Equality and hashing cover all ten fields.
 */
package com.alreren.eventkit.kit.gls.models;

import java.util.Objects;

public class Options {

    private boolean refragmentShardingDataID;

    private OptionalDimension optionalDimension;

    private int timeout;

    private int maxWaitingTime;

    private int retryWaitingMilliseconds;

    private String version;

    private int maxRetryTimes;

    private boolean deleteTransactionPropagationInformation;

    private String targetEventID;

    private String su;

    private Options() {
        // Prevent creating Options instances by the new syntax
        // All Options instances are created by OptionsBuilder
    };

    public boolean isRefragmentShardingDataID() {
        return refragmentShardingDataID;
    }

    public void setRefragmentShardingDataID(boolean refragmentShardingDataID) {
        this.refragmentShardingDataID = refragmentShardingDataID;
    }

    public OptionalDimension getOptionalDimension() {
        return optionalDimension;
    }

    public void setOptionalDimension(OptionalDimension optionalDimension) {
        this.optionalDimension = optionalDimension;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public void setMaxWaitingTime(int maxWaitingTime) {
        this.maxWaitingTime = maxWaitingTime;
    }

    public int getRetryWaitingMilliseconds() {
        return retryWaitingMilliseconds;
    }

    public void setRetryWaitingMilliseconds(int retryWaitingMilliseconds) {
        this.retryWaitingMilliseconds = retryWaitingMilliseconds;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public boolean isDeleteTransactionPropagationInformation() {
        return deleteTransactionPropagationInformation;
    }

    public void setDeleteTransactionPropagationInformation(boolean deleteTransactionPropagationInformation) {
        this.deleteTransactionPropagationInformation = deleteTransactionPropagationInformation;
    }

    public String getTargetEventID() {
        return targetEventID;
    }

    public void setTargetEventID(String targetEventID) {
        this.targetEventID = targetEventID;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    /**
     * Compares all ten fields, primitives with == and references with Objects.equals, so two nulls
     * match. Because of the getClass() test, an instance of a subclass never equals a plain
     * Options, even with identical values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Options options = (Options) o;
        return refragmentShardingDataID == options.refragmentShardingDataID && timeout == options.timeout && maxWaitingTime == options.maxWaitingTime && retryWaitingMilliseconds == options.retryWaitingMilliseconds && maxRetryTimes == options.maxRetryTimes && deleteTransactionPropagationInformation == options.deleteTransactionPropagationInformation && Objects.equals(optionalDimension, options.optionalDimension) && Objects.equals(version, options.version) && Objects.equals(targetEventID, options.targetEventID) && Objects.equals(su, options.su);
    }

    /**
     * Hashes the same ten fields that equals compares, so equal Options always give equal hash
     * codes. An instance works as a map key only while no setter changes it afterwards.
     */
    @Override
    public int hashCode() {
        return Objects.hash(refragmentShardingDataID, optionalDimension, timeout, maxWaitingTime, retryWaitingMilliseconds, version, maxRetryTimes, deleteTransactionPropagationInformation, targetEventID, su);
    }

    @Override
    public String toString() {
        // Prints the three String fields inside single quotes and the rest bare, so a null version
        // shows as version='null'.
        return "Options{" +
                "refragmentShardingDataID=" + refragmentShardingDataID +
                ", optionalDimension=" + optionalDimension +
                ", timeout=" + timeout +
                ", maxWaitingTime=" + maxWaitingTime +
                ", retryWaitingMilliseconds=" + retryWaitingMilliseconds +
                ", version='" + version + '\'' +
                ", maxRetryTimes=" + maxRetryTimes +
                ", deleteTransactionPropagationInformation=" + deleteTransactionPropagationInformation +
                ", targetEventID='" + targetEventID + '\'' +
                ", su='" + su + '\'' +
                '}';
    }

    /**
     * Each call returns a separate builder, so settings made on one never leak into another.
     */
    public static OptionsBuilder builder() {
        return new OptionsBuilder();
    }

    /**
     * Collects option values through setters that return the builder itself, which allows chains
     * such as builder().setTimeout(5000).setMaxRetryTimes(3).build(). A builder can be reused:
     * each build() makes a new Options from its current values, and later setter calls do not
     * change objects already built.
     */
    public static class OptionsBuilder {

        /**
         * These are the defaults when a setter is not called: both flags false, timeout and
         * maxWaitingTime 30000, retryWaitingMilliseconds 100, version "v1" and maxRetryTimes 0,
         * while optionalDimension, targetEventID and su stay null. For example, builder().build()
         * yields an Options whose getTimeout() returns 30000 and getSu() returns null.
         */
        private boolean refragmentShardingDataID = false;
        private OptionalDimension optionalDimension;
        private int timeout = 30000;
        private int maxWaitingTime = 30000;
        private int retryWaitingMilliseconds = 100;
        private String version = "v1";
        private int maxRetryTimes = 0;
        private boolean deleteTransactionPropagationInformation = false;
        private String targetEventID;
        private String su;

        // Builders are obtained through Options.builder()
        private OptionsBuilder() {
        }

        public OptionsBuilder setRefragmentShardingDataID(boolean refragmentShardingDataID) {
            this.refragmentShardingDataID = refragmentShardingDataID;
            return this;
        }

        public OptionsBuilder setOptionalDimension(OptionalDimension optionalDimension) {
            this.optionalDimension = optionalDimension;
            return this;
        }

        public OptionsBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public OptionsBuilder setMaxWaitingTime(int maxWaitingTime) {
            this.maxWaitingTime = maxWaitingTime;
            return this;
        }

        public OptionsBuilder setRetryWaitingMilliseconds(int retryWaitingMilliseconds) {
            this.retryWaitingMilliseconds = retryWaitingMilliseconds;
            return this;
        }

        public OptionsBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public OptionsBuilder setMaxRetryTimes(int maxRetryTimes) {
            this.maxRetryTimes = maxRetryTimes;
            return this;
        }

        public OptionsBuilder setDeleteTransactionPropagationInformation(boolean deleteTransactionPropagationInformation) {
            this.deleteTransactionPropagationInformation = deleteTransactionPropagationInformation;
            return this;
        }

        public OptionsBuilder setTargetEventID(String targetEventID) {
            this.targetEventID = targetEventID;
            return this;
        }

        public OptionsBuilder setSu(String su) {
            this.su = su;
            return this;
        }

        /**
         * Writes every builder field into a new Options through its setters; the fields are
         * independent, so the order of these calls has no effect. Reference values such as
         * optionalDimension are shared with the builder, not copied, so a later change to that
         * object is seen through both.
         */
        public Options build() {
            Options options = new Options();
            options.setOptionalDimension(this.optionalDimension);
            options.setDeleteTransactionPropagationInformation(this.deleteTransactionPropagationInformation);
            options.setMaxWaitingTime(this.maxWaitingTime);
            options.setTimeout(this.timeout);
            options.setMaxRetryTimes(this.maxRetryTimes);
            options.setRefragmentShardingDataID(this.refragmentShardingDataID);
            options.setRetryWaitingMilliseconds(this.retryWaitingMilliseconds);
            options.setTargetEventID(this.targetEventID);
            options.setVersion(this.version);
            options.setSu(this.su);
            return options;
        }

    }

}

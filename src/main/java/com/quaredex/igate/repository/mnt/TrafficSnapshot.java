/*
 * Carries one set of traffic figures for an adapter as a plain serializable bean: request and
 * transaction rates, active counts and rates split into short, middle and long groups, success,
 * error and timeout counts, and minimum, average and maximum elapsed values. It has no logic;
 * callers fill it through setters and read it through getters, and the class keeps no rule tying
 * the fields to one another.
 */
package com.quaredex.igate.repository.mnt;

import java.io.Serializable;

public class TrafficSnapshot implements Serializable {
    
    /**
     * Java serialization compares this id with the one recorded in a stream and refuses a
     * mismatch, so keep it unchanged while older serialized snapshots must still load.
     */
    private static final long serialVersionUID = -203740689596272847L;
    
    private String adapterId;
    
    private int rps;
    private int tps;
    
    /**
     * Current counts in each of three elapsed groups; TransactionSnapshot names the same three
     * groups with ELAPSED_SHORT, ELAPSED_MIDDLE and ELAPSED_LONG.
     */
    private int activeShort;
    private int activeMiddle;
    private int activeLong;
    
    private int success;
    private int error;
    private int timeout;
    
    private int tpsShort; 
    private int tpsMiddle; 
    private int tpsLong;
    
    /**
     * Elapsed values are long while every counter above is int; no unit is fixed by this class.
     */
    private long elapsedMin;
    private long elapsedAvg;
    private long elapsedMax;
    
    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    public int getRps() {
        return rps;
    }

    public void setRps(int rps) {
        this.rps = rps;
    }

    public int getTps() {
        return tps;
    }

    public void setTps(int tps) {
        this.tps = tps;
    }

    public int getActiveShort() {
        return activeShort;
    }

    public void setActiveShort(int activeShort) {
        this.activeShort = activeShort;
    }

    public int getActiveMiddle() {
        return activeMiddle;
    }

    public void setActiveMiddle(int activeMiddle) {
        this.activeMiddle = activeMiddle;
    }

    public int getActiveLong() {
        return activeLong;
    }

    public void setActiveLong(int activeLong) {
        this.activeLong = activeLong;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTpsShort() {
        return tpsShort;
    }

    public void setTpsShort(int tpsShort) {
        this.tpsShort = tpsShort;
    }

    public int getTpsMiddle() {
        return tpsMiddle;
    }

    public void setTpsMiddle(int tpsMiddle) {
        this.tpsMiddle = tpsMiddle;
    }

    public int getTpsLong() {
        return tpsLong;
    }

    public void setTpsLong(int tpsLong) {
        this.tpsLong = tpsLong;
    }

    public long getElapsedMin() {
        return elapsedMin;
    }

    public void setElapsedMin(long elapsedMin) {
        this.elapsedMin = elapsedMin;
    }

    public long getElapsedAvg() {
        return elapsedAvg;
    }

    public void setElapsedAvg(long elapsedAvg) {
        this.elapsedAvg = elapsedAvg;
    }

    public long getElapsedMax() {
        return elapsedMax;
    }

    public void setElapsedMax(long elapsedMax) {
        this.elapsedMax = elapsedMax;
    }
    
}

/*
 * At startup, calls ActivityManager.getActivity for each configured id and discards the result. A
 * failure for one id is printed to standard output and the rest still run. setActivities must be
 * called first, since the loop does not accept a null array.
 */
package com.quaredex.igate.rule.activity;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class ActivityInitializer {

    @Autowired
    protected ActivityManager activityManager;

    protected String[] activities;

    public void setActivities(String[] activities) {
        this.activities = activities;
    }

    @PostConstruct
    public void initialize() {

        for (String id : this.activities) {
            try {
                activityManager.getActivity(id);
            }
            catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }

}

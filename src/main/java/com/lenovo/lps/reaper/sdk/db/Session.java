/*
 * Plain holder for the visit session shared by the events. It carries a row key, a numeric session
 * id, first, previous and current view times and a visit count. SessionDao reads and writes it,
 * and EventDao stamps it onto events.
 */
package com.lenovo.lps.reaper.sdk.db;

import java.io.Serializable;

/**
 * Entity mapped to table session.
 */
public class Session implements Serializable{

    /**
     * Row key of the session table; initSession sets it to the creation time in milliseconds.
     */
    private long id;
    private int sessionId;
    private long firstView;
    private long previousView;
    private long currentView;
    /**
     * Starts at 1, so a blank Session made with the no-arg constructor counts one visit; the
     * six-argument constructor overrides it.
     */
    private int visits = 1;

    public Session() {
    }

    public Session(long id, int sessionId, long firstView, long previousView, long currentView, int visits) {
        this.id = id;
        this.sessionId = sessionId;
        this.firstView = firstView;
        this.previousView = previousView;
        this.currentView = currentView;
        this.visits = visits;
    }

    public long getId() {
        return id;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }

    public void setFirstView(long firstView) {
        this.firstView = firstView;
    }

    public long getFirstView() {
        return firstView;
    }

    public void setPreviousView(long previousView) {
        this.previousView = previousView;
    }

    public long getPreviousView() {
        return previousView;
    }

    public void setCurrentView(long currentView) {
        this.currentView = currentView;
    }

    public long getCurrentView() {
        return currentView;
    }

    public int getVisits() {
        return visits;
    }
}

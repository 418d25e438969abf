/*
 * Mutable holder for one alert's details: its state, source object id, description, and affected
 * and action text, each with a getter and setter.
 */
package com.pelvemex.log;

/**
 * AlertMessage holds the information about an alert: its state, the source
 * object id, a description, and the affected and action strings.
 */
public class AlertMessage {

    /**
     * Defaults to TRIGGERED, so the four-argument and no-argument constructors produce a triggered
     * alert unless setState is called.
     */
    AlertState state = AlertState.TRIGGERED;
    String objId;
    String desc;
    String affected;
    String action;

    public enum AlertState { TRIGGERED, CLEARED };

    /**
     * Stores the state as given, including null, replacing the default.
     */
    public AlertMessage(AlertState state, String sourceObjId, String desc, String affected, String action) {
        this.state = state;
        this.objId = sourceObjId;
        this.desc = desc;
        this.affected = affected;
        this.action = action;
    }

    /**
     * Leaves state at its TRIGGERED default; the source id is stored as objId.
     */
    public AlertMessage(String sourceObjId, String desc, String affected, String action) {
        this.objId = sourceObjId;
        this.desc = desc;
        this.affected = affected;
        this.action = action;
    }

    /**
     * Leaves all text fields null.
     */
    public AlertMessage() {
    }

    public AlertState getState() {
        return state;
    }

    public void setState(AlertState state) {
        this.state = state;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAffected() {
        return affected;
    }

    public void setAffected(String affected) {
        this.affected = affected;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

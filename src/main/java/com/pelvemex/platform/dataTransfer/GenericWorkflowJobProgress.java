/*
 * Extends JobProgress with one mutable cloneSpec string; the id given to the constructor goes
 * straight to the JobProgress constructor.
 */
package com.pelvemex.platform.dataTransfer;

/**
 * Progress of the generic workflow.
 */
public class GenericWorkflowJobProgress extends JobProgress {
    private static final long serialVersionUID = 8774708154569321046L;

    private String cloneSpec;
	
    public GenericWorkflowJobProgress(String id) {
	super(id);
    }

    public String getCloneSpec() {
	return cloneSpec;
    }

    public void setCloneSpec(String cloneSpec) {
	this.cloneSpec = cloneSpec;
    }
}

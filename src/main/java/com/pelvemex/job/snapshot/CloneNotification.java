/*
 * Serializable pairing of a workflow ID with a list of result strings. The list is stored as the
 * reference passed in and exposed through plain getters.
 */
package com.pelvemex.job.snapshot;

import java.io.Serializable;
import java.util.List;

public class CloneNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    private String workflowId;
    private List<String> resultList;

    public CloneNotification(String workflowId, List<String> resultList) {
        this.workflowId = workflowId;
        this.resultList = resultList;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public List<String> getResultList() {
        return resultList;
    }
}

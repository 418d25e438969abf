/*
 * Holds the fixed inputs of one workflow run. Every field is final and set once in the
 * seven-argument constructor, and the getters hand back the stored references without copying
 * them. The six-argument constructor delegates with no post-execution step. Because postExecution
 * is transient, a spec that has been serialized and read back loses that step, while the data map,
 * task chain, targets, job type and tag travel with it.
 */
package com.pelvemex.oms.job;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a StdWorkflow runs: its data map, its task chain, the storage objects it targets, its job
 * type and tag, and an optional step to run after success.
 */
public class WorkflowSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Integer, Object> dataMap;
    private final List<Integer> customDataMapKeys;
    private final TransitionSpec transitionSpec;
    private final List<String> targetTsoIds;
    private final JobType jobType;
    private final String tag;
    // not persisted: it may hold on to its creator
    private final transient WorkflowPostExecution postExecution;

    public WorkflowSpec(Map<Integer, Object> dataMap, List<Integer> customDataMapKeys, TransitionSpec transitionSpec,
            List<String> targetTsoIds, JobType jobType, String tag) {
        // Passing null here makes getPostExecutionInstance() return null and keeps the
        // postExecution part out of toString().
        this(dataMap, customDataMapKeys, transitionSpec, targetTsoIds, jobType, tag, null);
    }

    public WorkflowSpec(Map<Integer, Object> dataMap, List<Integer> customDataMapKeys, TransitionSpec transitionSpec,
            List<String> targetTsoIds, JobType jobType, String tag, WorkflowPostExecution postExecution) {
        this.dataMap = dataMap;
        this.customDataMapKeys = customDataMapKeys;
        this.transitionSpec = transitionSpec;
        this.targetTsoIds = targetTsoIds;
        this.jobType = jobType;
        this.tag = tag;
        this.postExecution = postExecution;
    }

    public Map<Integer, Object> getDataMap() {
        return dataMap;
    }

    public List<Integer> getCustomDataMapKeys() {
        return customDataMapKeys;
    }

    public TransitionSpec getTransitionSpec() {
        return transitionSpec;
    }

    public List<String> getTargetTsoIds() {
        return targetTsoIds;
    }

    public JobType getJobType() {
        return jobType;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Also null on a deserialized spec, because Java serialization leaves a transient field at its
     * default.
     */
    public WorkflowPostExecution getPostExecutionInstance() {
        return postExecution;
    }

    @Override
    public String toString() {
        // The tasks part comes from TransitionSpec.toString(), e.g. "[a -> b]", and a null chain
        // prints as "null"; getDescription() is called only when a step is set.
        return "jobType=" + jobType + ",tag=" + tag + ",targetTsoIds=" + targetTsoIds + ",tasks="
                + transitionSpec + (postExecution == null ? "" : ",postExecution=" + postExecution.getDescription());
    }
}

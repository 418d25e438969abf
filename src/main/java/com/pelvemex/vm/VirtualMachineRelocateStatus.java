/*
 * Mutable record of one VM relocation task: the constructor fixes the two UUIDs, and the task id,
 * state, progress, error, cancel flag and completion time are filled in later through setters.
 * Until they are set, state, taskId and error stay null and progress is zero.
 */
package com.pelvemex.vm;

/**
 * State of a hypervisor task that relocates a VM.
 */
public class VirtualMachineRelocateStatus {

    /**
     * Named as the hypervisors' task states, so they map by name.
     */
    public enum TaskState {
        /**
         * Enum valueOf is case-sensitive, so only exact lowercase strings match these constants.
         */
        queued, running, success, error, acknowledged, cancelled, missing
    }

    private String pelvemexUuid;
    private String instanceUuid;
    private String taskId;
    private TaskState state;
    private float progress;
    private String error;
    private boolean cancelled;
    private long completeTimeInMs;

    public VirtualMachineRelocateStatus(String pelvemexUuid, String instanceUuid) {
        this.pelvemexUuid = pelvemexUuid;
        this.instanceUuid = instanceUuid;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCompleteTimeInMs(long completeTimeInMs) {
        this.completeTimeInMs = completeTimeInMs;
    }

    @Override
    public String toString() {
        // cancelled and completeTimeInMs have no getters and are left out of this string.
        return "VirtualMachineRelocateStatus [pelvemexUuid=" + pelvemexUuid + ", instanceUuid=" + instanceUuid
                + ", taskId=" + taskId + ", state=" + state + ", progress=" + progress + ", error=" + error + "]";
    }
}

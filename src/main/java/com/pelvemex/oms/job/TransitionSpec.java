package com.pelvemex.oms.job;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the task chain of a workflow: a task and the node that runs after it.
 */
public class TransitionSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Task task;
    private TransitionSpec next;

    public TransitionSpec(Task task) {
        this.task = task;
    }

    /**
     * Chains the tasks in list order and returns the first node, or null for no tasks.
     */
    public static TransitionSpec build(List<Task> tasks) {
        TransitionSpec first = null;
        TransitionSpec last = null;
        for (Task t : tasks) {
            TransitionSpec spec = new TransitionSpec(t);
            if (first == null) {
                first = spec;
            } else {
                last.next = spec;
            }
            last = spec;
        }
        return first;
    }

    public Task getTask() {
        return task;
    }

    public TransitionSpec next() {
        return next;
    }

    /**
     * Inserts the tasks, in list order, right after this node.
     */
    public void insertNextTransition(List<Task> tasks) {
        TransitionSpec inserted = build(tasks);
        if (inserted == null) {
            return;
        }
        TransitionSpec last = inserted;
        while (last.next != null) {
            last = last.next;
        }
        last.next = next;
        next = inserted;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("[");
        for (TransitionSpec s = this; s != null; s = s.next) {
            buf.append(s.task == null ? "null" : s.task.getName());
            if (s.next != null) {
                buf.append(" -> ");
            }
        }
        return buf.append("]").toString();
    }
}

/*
 * Tasks get the workflow's id, integer-keyed data and result maps, error list, status reporting
 * and current chain node through this interface; TaskImpl's data helpers all go through
 * getDataMap().
 */
package com.pelvemex.oms.job;

import java.util.List;
import java.util.Map;

/**
 * What a running workflow offers its tasks.
 */
public interface WorkflowContext {

    String getId();

    Map<Integer, Object> getDataMap();

    Map<Integer, Object> getResultMap();

    List<TaskError> getErrors();

    void updateStatusForTask(Task task, String status);

    boolean isSystemRestarted(boolean reset);

    TransitionSpec getCurrentSpec();
}

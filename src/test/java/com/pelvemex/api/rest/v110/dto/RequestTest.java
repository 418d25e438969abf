/*
 * Checks that a Request wrapping a new Task, with no property names given, extracts no new
 * property values.
 */
package com.pelvemex.api.rest.v110.dto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestTest {

    @Test
    public void anEntityWithNoPropertyNamesGivesNoValues() {
        Request<Task> request = new Request<>(new Task());
        assertTrue(request.extractNewPropertyValues().isEmpty());
    }
}

/*
 * Flex endpoints for service groups: list, create, delete, modify, fetch snapshot schedules, and
 * make primary, pause and resume for sync replication. Each endpoint hands its work to the
 * inherited ServiceGroupResource method. Every endpoint except the list turns a
 * WebApplicationException into an error Response. Create writes the new group id back into the
 * posted object, so the reply shows the group with its Uuid. A private helper can look up service
 * group jobs through the task broker.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.TaskBroker;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplMakePrimaryRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.collections.CollectionUtils;

@Path("/v310/flex/servicegroup")
@Produces({MediaType.APPLICATION_JSON+";qs=1", MediaType.APPLICATION_XML+";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON+";qs=1", MediaType.APPLICATION_XML+";qs=0.5"})
public class FlexServiceGroupResource extends ServiceGroupResource {

    @GET
    @Path("/action=fetch")
    public Page getAllServiceGroupsWrapper(@Context HttpServletRequest request) {
        // Unlike the other endpoints, this one does not catch WebApplicationException, so that
        // exception reaches the framework; null is passed as the second argument.
        return getAllServiceGroups(request, null);
    }

    // Builds a filter for service group jobs of one type and one id, then queries the broker for
    // the JOB entity code. Returns an empty list when the broker gives no page or no items;
    // otherwise it returns the page's items cast to Task.
    private List<Task> getJobById(String jobId, Task.TaskType jobType) {
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        TaskFilterSpec taskParams = new TaskFilterSpec();
        taskParams.setJobTarget(EntityTargetType.SERVICE_GROUP);
        taskParams.setJobType(jobType);
        taskParams.setJobId(jobId);
        Page pageOfJobs = taskBroker.getJobs(taskParams);
        List<Task> jobs = new ArrayList<Task>();
        // Covers both a null page and a null or empty item list.
        if (pageOfJobs != null && CollectionUtils.isNotEmpty(pageOfJobs.getItems())) {
            jobs = (List<Task>) pageOfJobs.getItems();
        }
        return jobs;
    }

    @POST
    @Path("/action=create")
    public Response createServiceGroupWrapper(@Context HttpServletRequest request, ServiceGroup svg){
        Response tbr;
        try{
            String groupId = createServiceGroup(request, svg);
            // The posted object is changed in place: its Uuid is built from the returned id and
            // the SERVICE_GROUP code, and the same object is sent back as the response entity.
            svg.setUuid(new Uuid(groupId, ManagedEntity.EntityTypeCode.SERVICE_GROUP));
            tbr = new Response(svg);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{groupId}/action=delete")
    public Response deleteServiceGroupWrapper(@Context HttpServletRequest request, @PathParam("groupId") String groupId){
        Response tbr;
        try{
            // The object returned by the delete becomes the response entity, so the caller gets
            // back the group it removed.
            ServiceGroup deletedGroup = deleteServiceGroup(request, groupId);
            tbr = new Response(deletedGroup);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/action=modify")
    public Response updateServiceGroupWrapper(@Context HttpServletRequest request, ServiceGroup svg){
        Response tbr;
        try{
            // A successful update returns an empty Response without echoing the group.
            updateServiceGroup(request, svg);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{id}/snapshotSchedules/action=fetch")
    public Response getSnapshotSchedulesWrapper(@PathParam("id") String svgId){
        Response tbr;
        try{
            // The schedules for the group in the path are returned as the response's entity
            // collection.
            List<VirtualMachineSnapshotSchedule> schedules = getSnapshotSchedules(svgId);
            tbr = new Response();
            tbr.setEntityCollectionRaw(schedules);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{id}/syncRepl/makePrimary/action=modify")
    public Response makePrimaryWrapper(@Context HttpServletRequest request,
                                       @PathParam("id") String svgId,
                                       SyncReplMakePrimaryRequest makePrimaryRequest){
        Response tbr;
        try{
            // Both the path id and the request body are passed to makePrimary; success gives an
            // empty Response.
            makePrimary(request, svgId, makePrimaryRequest);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{id}/syncRepl/pause/action=modify")
    public Response pauseSyncReplWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            // Pauses sync replication for the group and answers with an empty Response or the
            // caught error.
            pauseSyncRepl(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{id}/syncRepl/resume/action=modify")
    public Response resumeSyncReplWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            // Resumes sync replication for the group and answers with an empty Response or the
            // caught error.
            resumeSyncRepl(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }
}

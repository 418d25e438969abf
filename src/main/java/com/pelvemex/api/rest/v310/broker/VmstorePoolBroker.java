/*
 * Declares management of vmstore pools and of the load-balancing data tied to them. Pools are
 * created, paged, read, updated and deleted, and their members change through a
 * CollectionChangeRequest. Recommendations are created, read, listed per pool and edited by issue
 * selection or dirty-field list. They are also accepted, cancelled, acknowledged or reset by uuid.
 * Predictions, post-relocation usage and engine restart, switchover and state all name the pool by
 * id. Every method declares PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.CollectionChangeRequest;
import com.pelvemex.api.rest.v310.dto.FilterSpec;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VmstorePool;
import com.pelvemex.api.rest.v310.dto.domain.beans.VmstorePoolDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.engine.EngineState;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.FlashMissRatePrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.IOLoadPrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.SpacePrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.VMstoreUsage;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.VmRelocationTemplate;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation.Recommendation;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation.RecommendationIssueSelection;

import java.util.List;

public interface VmstorePoolBroker {
    VmstorePool createVmstorePool(VmstorePool vmstorePool) throws PelvemexException;

    Page getVmstorePools(PageFilterSpec filterSpec) throws PelvemexException;

    VmstorePool getVmstorePool(String uuid) throws PelvemexException;

    /**
     * Takes no uuid, so the target pool is known only through the passed object.
     */
    void updateVmstorePool(VmstorePool vmStorePool) throws PelvemexException;

    void deleteVmstorePool(String uuid) throws PelvemexException;

    /**
     * Members change through a CollectionChangeRequest rather than a full replacement pool object.
     */
    void updateMembers(String uuid, CollectionChangeRequest vMStoresCollectionChange) throws PelvemexException;

    String createVMstorePoolListDownloadableUrl(VmstorePoolDownloadableReportFilter filter) throws PelvemexException;

    Recommendation createRecommendation(Recommendation recommendation) throws PelvemexException;

    Recommendation getRecommendation(String uuid) throws PelvemexException;

    /**
     * Looks up by vdsPoolUuid rather than by the recommendation uuid that getRecommendation takes.
     */
    Recommendation getCurrentRecommendation(String vdsPoolUuid) throws PelvemexException;

    List<Recommendation> getRecommendations(String vmstorePoolUuid, FilterSpec recommendationFilterSpec) throws PelvemexException;

    /**
     * Names the recommendation by both pool id and recommendation id, then applies a list of
     * RecommendationIssueSelection values.
     */
    void updateIssues(String vmstorePoolId, String recommendationId, List<RecommendationIssueSelection> recommendationIssueSelections) throws PelvemexException;

    /**
     * This method and updateRecommendationInternal share one parameter list; dirtyFields is a List
     * here, not the Set taken by other brokers' updates.
     */
    void updateRecommendation(String vmstorePoolUuid, String recommendationId, Recommendation recommendation, List<String> dirtyFields) throws PelvemexException;

    void updateRecommendationInternal(String vmstorePoolUuid, String recommendationId, Recommendation recommendation, List<String> dirtyFields) throws PelvemexException;

    /**
     * Accept, cancel, acknowledge and reset each take one uuid and no pool id.
     */
    void acceptRecommendation(String uuid) throws PelvemexException;

    void cancelRecommendation(String uuid) throws PelvemexException;

    void acknowledgeRecommendation(String uuid) throws PelvemexException;

    void resetRecommendation(String uuid) throws PelvemexException;

    /**
     * Each of the three prediction calls returns one object for one pool.
     */
    SpacePrediction predictSpaceInternal(String vmstorePoolUuid) throws PelvemexException;

    IOLoadPrediction predictIOLoad(String vmstorePoolUuid) throws PelvemexException;

    FlashMissRatePrediction getFlashMissRatePrediction(String vmstorePoolId) throws PelvemexException;

    /**
     * Returns a list of VMstoreUsage for the given relocation templates.
     */
    List<VMstoreUsage> getHypotheticalPostRelocationUsage(String vmstorePoolUuid, List<VmRelocationTemplate> vmRelocationTemplates) throws PelvemexException;

    /**
     * Engine restart, switchover and state queries take only the pool uuid.
     */
    void restartEngine(String vmstorePoolUuid) throws PelvemexException;

    void switchOverEngine(String vmstorePoolUuid) throws PelvemexException;

    EngineState getEngineState(String vmstorePoolUuid) throws PelvemexException;
}

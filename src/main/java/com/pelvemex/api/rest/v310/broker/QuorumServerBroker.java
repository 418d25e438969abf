package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;

import java.util.List;

public interface QuorumServerBroker {
    List<QuorumServerInfo> getQuorumServerList() throws PelvemexException;

    /**
     * Create returns a String, while delete is keyed by the quorum server id.
     */
    String createQuorumServer(QuorumServerInfo quorumServer) throws PelvemexException;

    void deleteQuorumServer(String quorumServerId) throws PelvemexException;
}

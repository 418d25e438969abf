/*
 * Converts generic manager configurations between REST DTOs and the storage objects used for
 * manager records. Going in, each GenericManagerConfig becomes a VcenterConfigSo whose host is
 * derived from the manager id and whose endpoint model is built by
 * adaptToGenericEndpointConfigModel. Coming back, adaptToGenericDtoList keeps only GENERIC-type
 * records with a well-formed host, recovers an id from that host and rebuilds the DTO through
 * adaptToGenericEndpointConfigDto. Every method is static and shares only the logger. Invalid
 * input trips an assertion when assertions are enabled; otherwise it yields null or a skipped
 * element.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.pelvemex.api.rest.v310.dto.GenericManagerConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.GenericEndpointConfig;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Log;
import com.pelvemex.vm.generic.info.Utils;
import com.pelvemex.vm.generic.model.GenericEndpointConfigModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GenericInterfaceAdapter {
    /**
     * Logger named api; only the null-input branches of adaptToGenericEndpointConfigModel write to
     * it.
     */
    private static Logger logger = Logger.getLogger("api");

    /**
     * Builds the model from two levels of the DTO: configInfo and sensitiveConfigInfo come from
     * the nested endpoint config, while managerType comes from the outer DTO. The DTO id is not
     * carried over.
     */
    public static GenericEndpointConfigModel adaptToGenericEndpointConfigModel(GenericManagerConfig dto) {
        if (dto == null) {
            String message = Log.log(Log.Message.UI_GENERIC_MANAGER_CONFIG_ADAPTION_FAILED,
                    new Object[]{"GenericManagerConfig DTO is null"});
            // With assertions enabled this throws AssertionError before anything is logged;
            // without them the message is logged and null is returned.
            assert false : message;
            logger.error(message);
            return null;
        }
        if (dto.getGenericEndpointConfig() == null) {
            String message = Log.log(Log.Message.UI_GENERIC_MANAGER_ENDPOINT_CONFIG_ADAPTION_FAILED,
                    new Object[]{"GenericManagerConfig.genericEndpointConfig is null"});
            assert false : message;
            logger.error(message);
            return null;
        }

        GenericEndpointConfigModel model = new GenericEndpointConfigModel();

        model.setConfigInfo(dto.getGenericEndpointConfig().getConfigInfo());
        model.setSensitiveConfigInfo(dto.getGenericEndpointConfig().getSensitiveConfigInfo());
        model.setManagerType(dto.getManagerType());

        return model;
    }

    public static List<VcenterConfigSo> adaptFromGenericDTOListToVcenter(List<GenericManagerConfig> list) {
        if (list == null) {
            assert false : "GenericManagerConfig list is null";
            return null;
        }

        List<VcenterConfigSo> adapted = new ArrayList<VcenterConfigSo>();

        // The output keeps the input order, and null entries are dropped, so the result can be
        // shorter than the input.
        for (GenericManagerConfig conf : list) {
            if (conf == null) {
                assert false : "GenericManagerConfig is null";
                continue;
            }
            adapted.add(adaptFromGenericManagerConfigDTOToVcenter(conf));
        }

        return adapted;
    }

    public static VcenterConfigSo adaptFromGenericManagerConfigDTOToVcenter(GenericManagerConfig dto) {

        if (dto == null) {
            assert false : "GenericManagerConfig is null";
            return null;
        }

        String hType = "GENERIC";
        // The host name is produced from the id, and it is what adaptToGenericDtoList later parses
        // to recover the id.
        String host = Utils.adaptGenericManagerIdToName(dto.getId());

        VcenterConfigSo model = new VcenterConfigSo(0, host, null, null, hType);

        // This can set a null endpoint model when the DTO has no nested endpoint config, because
        // that method returns null in that case.
        model.setGenericEndpointConfig(adaptToGenericEndpointConfigModel(dto));

        return model;
    }

    public static GenericEndpointConfig adaptToGenericEndpointConfigDto(GenericEndpointConfigModel model) {
        if (model == null) {
            assert false : "model is null";
            return null;
        }

        GenericEndpointConfig dto = new GenericEndpointConfig();
        dto.setConfigInfo(model.getConfigInfo());
        dto.setSensitiveConfigInfo(model.getSensitiveConfigInfo());

        return dto;
    }

    public static List<GenericManagerConfig> adaptToGenericDtoList(List<VcenterConfigSo> list) {
        List<GenericManagerConfig> adapted = new ArrayList<GenericManagerConfig>();

        if (list == null) {
            assert false : "GenericManagerConfig is null";
            return null;
        }

        for (VcenterConfigSo conf : list) {
            if (conf == null) {
                assert false : "VcenterConfigSo is null";
                continue;
            }

            // A record is kept only if its host is non-blank, its type parses to GENERIC and an
            // endpoint config is attached.
            if (StringUtils.isBlank(conf.host)
                    || HypervisorType.fromString(conf.hypervisorType) != HypervisorType.GENERIC) {
                continue; // Not a generic manager
            }
            if (conf.getGenericEndpointConfig() == null) {
                continue;
            }
            // Filtering here.
            String hostName = conf.host;
            // The host must have '<' at index 0 and '-' at index 6; for example "<abcde-xyz"
            // passes both checks below and yields the id "abcde-xyz".
            int indexSeparator = 6;
            int indexUnique = 0;
            if (hostName.charAt(indexSeparator) != "-".charAt(0)) {
                assert false : "VcenterConfigSo hostName: separator not present (for GENERIC Type)";
                continue;
            }
            if (hostName.charAt(indexUnique) != "<".charAt(0)) {
                assert false : "VcenterConfigSo hostName: uniquifier not present (for GENERIC Type)";
                continue;
            }
            String id;
            try {
                // The id is the host with its leading character removed; everything after that
                // character, the separator included, is kept.
                id = hostName.substring(indexUnique + 1);
            } catch (StringIndexOutOfBoundsException e) {
                assert false : "hostname malformed";
                continue;
            }
            // The manager type comes from the stored endpoint model, not from the host.
            GenericManagerConfig so = new GenericManagerConfig(id, conf.getGenericEndpointConfig().getManagerType());
            so.setGenericEndpointConfig(adaptToGenericEndpointConfigDto(conf.genericEndpointConfigModel));
            adapted.add(so);
        }
        return adapted;
    }
}

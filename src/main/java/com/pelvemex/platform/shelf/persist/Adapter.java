/*
 * Converts between the shelf model and its persisted record using static methods.
 * Model-to-persisted copies only the identity fields. Persisted-to-model builds a model whose
 * activated flag is always true, matching its use for stored active enclosures.
 */
package com.pelvemex.platform.shelf.persist;

import com.pelvemex.platform.shelf.model.ShelfConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class Adapter {

    public static ShelfConfig adaptPersistedToModel(PersistedActiveEnclosure persisted) {
        return new ShelfConfig(persisted.getId(), persisted.getEnclosureId(),
                persisted.getSerialNumber(), persisted.getModelName(), persisted.getType(), true);
    }

    public static PersistedActiveEnclosure adaptToNewPersistedFromModel(ShelfConfig shelfConfig) {
        PersistedActiveEnclosure persisted = new PersistedActiveEnclosure();
        adaptToPersistedFromModel(shelfConfig, persisted);
        return persisted;
    }

    /**
     * Overwrites five fields of an existing record in place; the logical ID becomes the record's
     * inherited id, and the activated flag is not copied.
     */
    public static void adaptToPersistedFromModel(ShelfConfig shelfConfig, PersistedActiveEnclosure persisted) {
        persisted.setId(shelfConfig.getLogicalId());
        persisted.setEnclosureId(shelfConfig.getEnclosureId());
        persisted.setModelName(shelfConfig.getModelName());
        persisted.setSerialNumber(shelfConfig.getSerialNumber());
        persisted.setType(shelfConfig.getType());
    }

    public static List<PersistedActiveEnclosure> adaptToPersistedConfigsFromModelList(List<ShelfConfig> shelfConfigs) {
        List<PersistedActiveEnclosure> persistedConfigs = new ArrayList<PersistedActiveEnclosure>();
        // A null or empty input list gives a new empty list, never null.
        if (CollectionUtils.isNotEmpty(shelfConfigs)) {
            for (ShelfConfig config : shelfConfigs) {
                persistedConfigs.add(adaptToNewPersistedFromModel(config));
            }
        }
        return persistedConfigs;
    }
}

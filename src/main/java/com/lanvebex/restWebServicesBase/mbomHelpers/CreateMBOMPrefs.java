package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The options of one MBOM creation run.
 */
public record CreateMBOMPrefs(CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation,
    String mfgItemPrefix, boolean bOneDelmiaAggregationMode, String engConfigFilter) {
}

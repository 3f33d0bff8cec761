package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * A next parent to expand: its product occurrence path, its product reference, and the MBOM
 * reference made for it.
 */
public record EbomMbomInfo(String ebomOccPathStr, String ebomRefPID, String mbomRefPID) {
}

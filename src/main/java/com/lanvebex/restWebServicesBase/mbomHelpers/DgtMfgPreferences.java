/*
 * Carries the DM server's manufacturing preferences as an immutable record; fromDTO copies the
 * three DTO fields, renaming takeIntoAccountRow to isTakeIntoAccountRow.
 */
package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.dto.DgtMfgPreferencesDTO;

/**
 * The manufacturing preferences of the DM server.
 */
public record DgtMfgPreferences(boolean isTakeIntoAccountRow, String allowSingleItem, String newMfgItemType) {

  public static DgtMfgPreferences fromDTO(DgtMfgPreferencesDTO dto) {
    return new DgtMfgPreferences(dto.takeIntoAccountRow, dto.allowSingleItem, dto.newMfgItemType);
  }
}

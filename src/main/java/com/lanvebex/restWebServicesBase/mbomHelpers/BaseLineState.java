package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;

/**
 * The maturity state names of the baseline rules.
 */
public record BaseLineState(String released, String frozen, String inWork, String obsolete) {

  public static BaseLineState fromDTO(BaseLineStateDTO dto) {
    return new BaseLineState(dto.released, dto.frozen, dto.inWork, dto.obsolete);
  }
}

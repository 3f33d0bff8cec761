/*
 * Combines the per-chunk outputs of instance and link creation: fromDTO wraps a chunk's DTO, empty
 * gives a value with no results or failures, and combine joins the result maps through
 * ResultMapContainer.combine and appends the failed paths.
 */
package com.lanvebex.restWebServicesBase.monoids;

import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstsAndLinksOutputDTO;

import java.util.List;
import java.util.stream.Stream;

/**
 * The outputs of createImplementingMfgItemsAndLinks over the chunks of a level, combined.
 */
public record CreateInstsAndLinksOutput(ResultMapContainer resultMapContainer, List<String> failedPrdOccPathStrList) {

  public static CreateInstsAndLinksOutput empty() {
    return new CreateInstsAndLinksOutput(ResultMapContainer.empty(), List.of());
  }

  public static CreateInstsAndLinksOutput fromDTO(CreateInstsAndLinksOutputDTO dto) {
    return new CreateInstsAndLinksOutput(new ResultMapContainer(dto.resultMap), dto.failedPrdOccPathStrList);
  }

  public CreateInstsAndLinksOutput combine(CreateInstsAndLinksOutput other) {
    // Stream.concat keeps this output's failed paths before the other's; toList gives an
    // unmodifiable list.
    return new CreateInstsAndLinksOutput(resultMapContainer.combine(other.resultMapContainer),
        Stream.concat(failedPrdOccPathStrList.stream(), other.failedPrdOccPathStrList.stream()).toList());
  }
}

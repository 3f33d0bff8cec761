package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What to do for one product occurrence, as sent to 3DSpace: create a manufacturing item of a type
 * (named by a virtual ID until it exists), reuse one, or ignore the occurrence, under a target item,
 * with or without scope and implement links. 3DSpace fills mbomRefPID once the reference to
 * instantiate exists.
 */
public class MfgItemInstantiationInformationDTO {

  public CreateMBOMEnums.MfgItemInstantionAction action;
  public String type;
  public String targetMfgItem;
  public String targetMfgVirtualID;
  public String virtualID;
  public String reuseReferenceID;
  public String mbomRefPID;
  public boolean createScope;
  public boolean createImplement;
  public List<Map<String, String>> listEngMadeFrom;
  public Map<String, String> deformedPartMap;
  public boolean bProposedByOOTB;
  public List<String> errorMessages = new ArrayList<>();
  public List<String> warningMessages = new ArrayList<>();

  public MfgItemInstantiationInformationDTO() {
  }
}

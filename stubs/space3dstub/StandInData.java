// Stand-in for 3DSpace and its CAS ticket service, not the real server: test and example code only.
package space3dstub;

import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;
import com.lanvebex.restWebServicesBase.dto.DgtMfgPreferencesDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The data file of the stand-in as JSON-B reads it: engineering products and instances, the
 * manufacturing items already there, and the server settings. The maps keep the file order. Only a
 * product's title and an instance's parent and reference are required.
 */
public final class StandInData {

  public ServiceCredentials serviceCredentials;
  public BaseLineStateDTO baseLineStates = new BaseLineStateDTO();
  public DgtMfgPreferencesDTO dmServerPreferences = new DgtMfgPreferencesDTO();
  public LinkedHashMap<String, List<String>> phantomConditions = new LinkedHashMap<>();
  public LinkedHashMap<String, Product> products = new LinkedHashMap<>();
  public LinkedHashMap<String, Instance> instances = new LinkedHashMap<>();
  public LinkedHashMap<String, MfgItem> mfgItems = new LinkedHashMap<>();
  public LinkedHashMap<String, ProcessTypeBelonging> mfgTypeBelonging = new LinkedHashMap<>();

  public static final class ServiceCredentials {
    public String serviceName;
    public String servicePassword;
  }

  public static final class Product {
    public String title;
    public String revision;
    public String type;
    public Map<String, String> attributes = Map.of();
    public List<Map<String, String>> madeFrom = List.of();
    /** The deformable product this one is deformed from, when it is a deformed part. */
    public String deformedFrom;
    /** When true, instantiating an MBOM item for this product fails. */
    public boolean failInstantiation;
    /** The work-under status of the MBOM references made for this product. */
    public String createdItemWorkUnderStatus = "isValid";
  }

  public static final class Instance {
    public String parent;
    public String reference;
    public Double treeOrder = 0.0;
  }

  public static final class MfgItem {
    public String title;
    public String revision;
    public String type;
    public String current;
    public String originated;
    /** The product references this item has scope links to. */
    public List<String> scopes = new ArrayList<>();
    public String workUnderStatus = "isValid";
    public boolean hasChildren;
  }

  /**
   * Reads and checks the file; a missing section is empty, a missing required field throws.
   */
  static StandInData read(Path file, Jsonb jsonb) throws IOException {
    StandInData data;
    try (Reader reader = Files.newBufferedReader(file)) {
      data = Optional.ofNullable(jsonb.fromJson(reader, StandInData.class)).orElseThrow(() -> new IOException("empty"));
    } catch (JsonbException e) {
      throw new IOException("The data file cannot be read: " + file, e);
    }
    for (var product : data.products.entrySet()) {
      if (product.getValue() == null || product.getValue().title == null) {
        throw new IOException("The data file gives no title for product " + product.getKey());
      }
    }
    for (var instance : data.instances.entrySet()) {
      var value = instance.getValue();
      if (value == null || value.parent == null || value.reference == null) {
        throw new IOException("The data file gives no parent or reference for instance " + instance.getKey());
      }
    }
    data.mfgItems.values().removeIf(Objects::isNull);
    return data;
  }

  /**
   * Whether these are the configured service credentials; never when none are configured.
   */
  boolean acceptsService(Object serviceName, Object servicePassword) {
    return Optional.ofNullable(serviceCredentials)
        .filter(c -> c.serviceName != null && c.serviceName.equals(serviceName))
        .filter(c -> c.servicePassword != null && c.servicePassword.equals(servicePassword)).isPresent();
  }
}

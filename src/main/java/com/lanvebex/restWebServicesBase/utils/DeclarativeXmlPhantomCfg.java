/*
 * Parses the XML string on every call into a map from attribute name to the values that mark a
 * node as phantom, logs that map through the request's log context and returns it. The work runs
 * on the calling thread. The future is already complete when returned, and any exception becomes a
 * failed future instead of being thrown.
 */
package com.lanvebex.restWebServicesBase.utils;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the phantom-node conditions from a declarative XML config: each Condition element names an
 * attribute and a value that marks a node as phantom, e.g.
 * &lt;PhantomNodeConfig&gt;&lt;Condition attribute="V_IsPhantom" value="true"/&gt;&lt;/PhantomNodeConfig&gt;.
 */
public class DeclarativeXmlPhantomCfg {

  private final WebServiceContext4App webServiceContext;
  private final String xmlConfig;

  /**
   * Private, so getInstance is the only way to build one.
   */
  private DeclarativeXmlPhantomCfg(WebServiceContext4App webServiceContext, String xmlConfig) {
    this.webServiceContext = webServiceContext;
    this.xmlConfig = xmlConfig;
  }

  public static DeclarativeXmlPhantomCfg getInstance(WebServiceContext4App webServiceContext, String xmlConfig) {
    return new DeclarativeXmlPhantomCfg(webServiceContext, xmlConfig);
  }

  /**
   * Fails when the config is no well-formed XML.
   */
  public CompletableFuture<NodeConfigXMLAttributeConditions> getNodeAttributeConditionsAsync() {
    try {
      var document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(xmlConfig)));
      // LinkedHashMap keeps attributes in the order in which their first Condition appears in the
      // document.
      Map<String, List<String>> conditions = new LinkedHashMap<>();
      // getElementsByTagName searches the whole document in document order, so Condition elements
      // count at any depth, not only as children of the root.
      var nodes = document.getElementsByTagName("Condition");
      for (int i = 0; i < nodes.getLength(); i++) {
        var condition = (Element) nodes.item(i);
        // Repeated attributes gather their values. For example, two Conditions for V_IsPhantom
        // with values true and yes give {V_IsPhantom=[true, yes]}.
        conditions.computeIfAbsent(condition.getAttribute("attribute"), k -> new ArrayList<>())
            .add(condition.getAttribute("value"));
      }
      webServiceContext.getLogContext().println("Phantom conditions from XML: " + conditions);
      return CompletableFuture.completedFuture(new NodeConfigXMLAttributeConditions(conditions));
    } catch (Exception e) {
      // Catching Exception also covers a null config, since StringReader then throws
      // NullPointerException, as well as parser setup and SAX errors.
      return CompletableFuture.failedFuture(e);
    }
  }
}

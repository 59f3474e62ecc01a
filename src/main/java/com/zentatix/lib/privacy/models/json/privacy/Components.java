package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Button layout of the consent screens, one list of button IDs per layer.
 */
public class Components {

  private List<String> firstLayerButton = null;
  private List<String> secondLayerButton = null;
  /**
   * Collects keys that have no dedicated field. The getter returns this same map, not a copy.
   */
  @SuppressWarnings("unused")
  private Map<String, Object> additionalProperties = new HashMap<>();

  /**
   * A list of the button ID added to the first layer
   *
   */
  @SuppressWarnings("unused")
  public List<String> getFirstLayerButton() {
    return firstLayerButton;
  }

  /**
   * A list of the button ID added to the first layer
   *
   */
  @SuppressWarnings("unused")
  public void setFirstLayerButton(List<String> firstLayerButton) {
    this.firstLayerButton = firstLayerButton;
  }

  /**
   * A list of the button ID added to the second layer
   *
   */
  @SuppressWarnings("unused")
  public List<String> getSecondLayerButton() {
    return secondLayerButton;
  }

  /**
   * A list of the button ID added to the second layer
   *
   */
  @SuppressWarnings("unused")
  public void setSecondLayerButton(List<String> secondLayerButton) {
    this.secondLayerButton = secondLayerButton;
  }

  @SuppressWarnings("unused")
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  /**
   * A repeated name overwrites the earlier value.
   */
  @SuppressWarnings("unused")
  public void setAdditionalProperty(String name, Object value) {
    this.additionalProperties.put(name, value);
  }
}

/*
 * Stores typed values as named child elements of an XmlNode, each value written as the child's
 * text content, and reads them back by child name. Writers turn values into text (booleans as 1 or
 * 0, enums by name, enum sets as comma-joined names) and append a new child through addString, so
 * one name may appear many times. Single getters return the first match, and the all methods
 * collect every match in child order. States that wrap an existing node, including those handed
 * out for nested children, are read-only.
 */
package com.velneria.timapi.internal;

import com.velneria.timapi.protocol.XmlNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Container to store and load saved states.
 */
public class TimSavedState {
  /**
   * Set only by the XmlNode constructor. It is checked by addString and addSavedState, and every
   * other writer goes through one of those two.
   */
  private boolean readOnly = false;
  private XmlNode node;

  public TimSavedState(String xmlPart) {
    this.node = new XmlNode(xmlPart);
  }

  public TimSavedState(XmlNode node) {
    if (node == null) {
      throw new IllegalArgumentException("node is null");
    }
    this.node = node;
    // Wrapping an existing node, as getSavedState and allSavedState do for children, makes the
    // state read-only.
    readOnly = true;
  }

  public XmlNode getNode() {
    return node;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public byte[] getBytes(String name) {
    return getBytes(name, null);
  }

  public Integer getInteger(String name) {
    return getInteger(name, null);
  }

  public Long getLong(String name) {
    return getLong(name, null);
  }

  public Boolean getBoolean(String name) {
    return getBoolean(name, null);
  }

  public <E extends Enum<E>> E getEnum(String name, Class<E> clazz) {
    return getEnum(name, clazz, null);
  }

  public TimSavedState getSavedState(String name) {
    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        return new TimSavedState(child);
      }
    }
    return null;
  }

  public <E extends Enum<E>> EnumSet<E> getEnumSet(String name, Class<E> clazz) {
    // Unlike the other single-value getters, this overload returns an empty set rather than null
    // when the name is absent.
    return getEnumSet(name, clazz, EnumSet.noneOf(clazz));
  }

  public <T> T getSavedState(String name, SavedStateLoader<T> loader) {
    return getSavedState(name, loader, null);
  }

  public <T> T getSavedState(String name, SavedStateLoaderThrows<T> loader) throws Exception {
    return getSavedState(name, loader, null);
  }

  public String getString(String name, String defaultValue) {
    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        // Only the first child with a matching name is read; later duplicates can be reached only
        // through allString.
        return child.getTextContent();
      }
    }
    return defaultValue;
  }

  public byte[] getBytes(String name, byte[] defaultValue) {
    String s = getString(name, null);
    // Text is encoded as UTF-8, and addBytes decodes with UTF-8, so only arrays that hold valid
    // UTF-8 come back unchanged.
    return s != null ? s.getBytes(StandardCharsets.UTF_8) : defaultValue;
  }

  public Integer getInteger(String name, Integer defaultValue) {
    String s = getString(name, null);
    // An absent name yields the default. Non-numeric text, including surrounding spaces, makes
    // parseInt throw NumberFormatException.
    return s != null ? Integer.parseInt(s) : defaultValue;
  }

  public Long getLong(String name, Long defaultValue) {
    String s = getString(name, null);
    return s != null ? Long.parseLong(s) : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    String s = getString(name, null);
    // Only the exact text 1 is true; 0, true or any other text reads as false.
    return s != null ? s.equals("1") : defaultValue;
  }

  public <E extends Enum<E>> E getEnum(String name, Class<E> clazz, E defaultValue) {
    String s = getString(name, null);
    // The text must match a constant name exactly, or Enum.valueOf throws
    // IllegalArgumentException.
    return s != null ? Enum.valueOf(clazz, s) : defaultValue;
  }

  public <E extends Enum<E>> EnumSet<E> getEnumSet(String name, Class<E> clazz, EnumSet<E> defaultValue) {
    String s = getString(name, null);
    if (s == null) {
      return defaultValue;
    }

    EnumSet<E> result = EnumSet.noneOf(clazz);
    // An empty string means an empty set; splitting it would give one empty name, which
    // Enum.valueOf would reject. For example, "A,C" gives a set of A and C.
    if (!s.isEmpty()) {
      String[] parts = s.split(",");
      for (String v : parts) {
        result.add(Enum.valueOf(clazz, v));
      }
    }

    return result;
  }

  public <T> T getSavedState(String name, SavedStateLoader<T> loader, T defaultValue) {
    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        // The loader receives a read-only state for the first matching child, and its result is
        // returned unchanged.
        return loader.load(new TimSavedState(child));
      }
    }
    return defaultValue;
  }

  public <T> T getSavedState(String name, SavedStateLoaderThrows<T> loader, T defaultValue) throws Exception {
    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        return loader.load(new TimSavedState(child));
      }
    }
    return defaultValue;
  }

  /**
   * Returns an empty list, not null, when no child matches.
   */
  public List<String> allString(String name) {
    List<String> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(child.getTextContent());
      }
    }

    return retVal;
  }

  public List<byte[]> allBytes(String name) {
    List<byte[]> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(child.getTextContent().getBytes(StandardCharsets.UTF_8));
      }
    }

    return retVal;
  }

  public List<Integer> allInteger(String name) {
    List<Integer> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        // A single malformed entry throws and discards the values already collected.
        retVal.add(Integer.parseInt(child.getTextContent()));
      }
    }

    return retVal;
  }

  public List<Long> allLong(String name) {
    List<Long> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(Long.parseLong(child.getTextContent()));
      }
    }

    return retVal;
  }

  public List<Boolean> allBoolean(String name) {
    List<Boolean> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(child.getTextContent().equals("1"));
      }
    }

    return retVal;
  }

  public <E extends Enum<E>> List<E> allEnum(String name, Class<E> clazz) {
    List<E> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(Enum.valueOf(clazz, child.getTextContent()));
      }
    }

    return retVal;
  }

  public <E extends Enum<E>> List<EnumSet<E>> allEnumSet(String name, Class<E> clazz) {
    List<EnumSet<E>> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        EnumSet<E> result = EnumSet.noneOf(clazz);
        if (!child.getTextContent().isEmpty()) {
          String[] parts = child.getTextContent().split(",");
          for (String v : parts) {
            result.add(Enum.valueOf(clazz, v));
          }
        }
        retVal.add(result);
      }
    }

    return retVal;
  }

  public List<TimSavedState> allSavedState(String name) {
    List<TimSavedState> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        // Each wrapper is read-only, so the nested states in this list cannot be extended.
        retVal.add(new TimSavedState(child));
      }
    }

    return retVal;
  }

  public <T> List<T> allSavedState(String name, SavedStateLoader<T> loader) {
    List<T> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(loader.load(new TimSavedState(child)));
      }
    }

    return retVal;
  }

  public <T> List<T> allSavedState(String name, SavedStateLoaderThrows<T> loader) throws Exception {
    List<T> retVal = new ArrayList<>();

    for (XmlNode child : node.getChildren()) {
      if (child.getName().equals(name)) {
        retVal.add(loader.load(new TimSavedState(child)));
      }
    }

    return retVal;
  }

  public void addString(String name, String data) {
    // This check comes before the null test, so a read-only state rejects even a null value here.
    if (readOnly) {
      throw new IllegalStateException("read-only");
    }

    if (data != null) {
      XmlNode child = new XmlNode(name);
      child.setTextContent(data);
      // Appends rather than replaces, so adding a name twice keeps both children, and getString
      // then returns the first.
      node.getChildren().add(child);
    }
  }

  public void addBytes(String name, byte[] data) {
    if (data != null) {
      addString(name, new String(data, StandardCharsets.UTF_8));
    }
  }

  public void addInteger(String name, Integer data) {
    // Null returns before reaching addString, so on a read-only state a null value is ignored
    // instead of rejected.
    if (data != null) {
      addString(name, Integer.toString(data));
    }
  }

  public void addLong(String name, Long data) {
    if (data != null) {
      addString(name, Long.toString(data));
    }
  }

  public void addBoolean(String name, Boolean data) {
    if (data != null) {
      // Written as 1 or 0 to match getBoolean, which treats only 1 as true.
      addString(name, data ? "1" : "0");
    }
  }

  public <E extends Enum<E>> void addEnum(String name, E data) {
    if (data != null) {
      addString(name, data.name());
    }
  }

  public <E extends Enum<E>> void addEnumSet(String name, EnumSet<E> data) {
    if (data != null) {
      StringBuilder builder = new StringBuilder();
      // EnumSet iterates in declaration order, so with A declared before C the set {C, A} is
      // written as "A,C". An empty set writes an empty string, which reads back as an empty set
      // rather than the absent default.
      for (E value : data) {
        if (builder.length() > 0) {
          builder.append(',');
        }
        builder.append(value.name());
      }
      addString(name, builder.toString());
    }
  }

  public void addSavedState(TimSavedState data) {
    if (readOnly) {
      throw new IllegalStateException("read-only");
    }

    // Attaches data's own node rather than a copy; a null data throws NullPointerException.
    node.getChildren().add(data.node);
  }

  public void addStrings(String name, List<String> data) {
    // Each element goes through addString, so a read-only state throws on the first element, while
    // a writable one skips null elements. A null list throws NullPointerException, and an empty
    // list changes nothing.
    for (String value : data) {
      addString(name, value);
    }
  }

  public void addBytes(String name, List<byte[]> data) {
    for (byte[] value : data) {
      addBytes(name, value);
    }
  }

  public void addIntegers(String name, List<Integer> data) {
    for (Integer value : data) {
      addInteger(name, value);
    }
  }

  public void addLongs(String name, List<Long> data) {
    for (Long value : data) {
      addLong(name, value);
    }
  }

  public void addBooleans(String name, List<Boolean> data) {
    for (Boolean value : data) {
      addBoolean(name, value);
    }
  }

  public <E extends Enum<E>> void addEnums(String name, List<E> data) {
    for (E value : data) {
      addEnum(name, value);
    }
  }

  public <E extends Enum<E>> void addEnumSets(String name, List<EnumSet<E>> data) {
    for (EnumSet<E> value : data) {
      addEnumSet(name, value);
    }
  }

  public void addSavedStates(List<TimSavedState> data) {
    for (TimSavedState value : data) {
      addSavedState(value);
    }
  }

  /**
   * Turns one nested state into a caller-defined object for the getSavedState and allSavedState
   * overloads.
   */
  public static interface SavedStateLoader<T> {
    public T load(TimSavedState state);
  }

  public static interface SavedStateLoaderThrows<T> {
    /**
     * Works like SavedStateLoader but may throw checked exceptions, which the matching overloads
     * declare and pass on.
     */
    public T load(TimSavedState state) throws Exception;
  }

}

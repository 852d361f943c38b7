/*
 * Turns org.json parse results into its own tree. JSObject holds keyed values in insertion order,
 * and JSArray, JSString and JSNumber extend it, overriding the parts that differ. parse builds the
 * tree through wrap, and toJSON writes it back as text. load and save use files under
 * AdColony.adManager().data_dir, so the manager must be configured first. A JSON null becomes a
 * Java null inside the tree.
 */
package com.jirbo.adcolony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * JSON values as the library keeps them: objects, arrays, strings and numbers, all reached through
 * JSObject. Files are read from and saved to the manager's data folder.
 */
class JSON
{
  static JSObject load(String filename) throws IOException
  {
    File file = new File(AdColony.adManager().data_dir + filename);
    // The buffer is sized from the file length; the loop handles short reads and stops early if
    // the file ends sooner.
    byte[] data = new byte[(int) file.length()];
    FileInputStream in = new FileInputStream(file);
    try
    {
      int n = 0;
      while (n < data.length)
      {
        int r = in.read(data, n, data.length - n);
        if (r < 0) break;
        n += r;
      }
    }
    finally { in.close(); }
    JSObject json = parse(new String(data, "UTF-8"));
    // Text that parse rejects becomes an IOException naming the file.
    if (json == null) throw new IOException("Bad JSON in " + filename);
    return json;
  }

  /** An object or array, or null when the text is neither. */
  static JSObject parse(String text)
  {
    try
    {
      Object value = new JSONTokener(text).nextValue();
      // The top level must be an object or an array: text such as 5 or "x" returns null, as does
      // empty text, which makes the tokener throw.
      if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) return null;
      return wrap(value);
    }
    catch (JSONException err)
    {
      return null;
    }
  }

  private static JSObject wrap(Object value) throws JSONException
  {
    if (value instanceof JSONObject)
    {
      JSONObject in = (JSONObject) value;
      JSObject out = new JSObject();
      for (Iterator<String> keys = in.keys(); keys.hasNext(); )
      {
        String key = keys.next();
        // set with a null value removes the key, so null members disappear from objects:
        // {"a":null,"b":1} keeps only b.
        out.set(key, wrap(in.get(key)));
      }
      return out;
    }
    if (value instanceof JSONArray)
    {
      JSONArray in = (JSONArray) value;
      JSArray out = new JSArray();
      for (int i = 0; i < in.length(); ++i)
        out.add(wrap(in.get(i)));
      return out;
    }
    if (value == JSONObject.NULL) return null;
    // Only Integer and Long become numbers; a Double or Boolean becomes a JSString, so 1.5 is
    // saved back as the quoted string "1.5".
    if (value instanceof Integer || value instanceof Long) return new JSNumber(((Number) value).longValue());
    return new JSString(value.toString());
  }

  /** A keyed object, and the base of the other value types. */
  static class JSObject implements Iterable<JSObject>
  {
    /**
     * Insertion order is kept, and iteration, get(int) and toJSON all follow it.
     */
    LinkedHashMap<String, JSObject> values = new LinkedHashMap<String, JSObject>();

    JSObject get(String key) { return values.get(key); }

    /** The value at that position. */
    JSObject get(int index) { return new ArrayList<JSObject>(values.values()).get(index); }

    String getString(String key) { return getString(key, null); }

    String getString(String key, String default_value)
    {
      JSObject value = get(key);
      // A nested object or array gives its JSON text here.
      return value == null ? default_value : value.toString();
    }

    int getInt(String key) { return getInt(key, 0); }

    int getInt(String key, int default_value)
    {
      // The cast keeps only the low 32 bits: 4294967297 gives 1.
      return (int) getLong(key, default_value);
    }

    long getLong(String key) { return getLong(key, 0); }

    long getLong(String key, long default_value)
    {
      JSObject value = get(key);
      if (value == null) return default_value;
      // Surrounding whitespace is allowed, but text such as 12.5 or 1e3 fails to parse and gives
      // the default.
      try { return Long.parseLong(value.toString().trim()); }
      catch (NumberFormatException err) { return default_value; }
    }

    int toInt()
    {
      // A value that does not parse as an int gives 0; JSNumber overrides this with a plain cast.
      try { return Integer.parseInt(toString().trim()); }
      catch (NumberFormatException err) { return 0; }
    }

    boolean contains(String key) { return values.containsKey(key); }

    int count() { return values.size(); }

    /**
     * Returns a copy, so keys can be removed while looping over it.
     */
    Iterable<String> keys() { return new ArrayList<String>(values.keySet()); }

    void set(String key, String value) { set(key, value == null ? null : new JSString(value)); }

    void set(String key, int value) { set(key, new JSNumber(value)); }

    /** A null value removes the key. */
    void set(String key, JSObject value)
    {
      if (value == null) values.remove(key);
      else values.put(key, value);
    }

    /**
     * Goes through add(JSObject), so on a plain object this throws and on an array it appends.
     */
    void add(String value) { add(value == null ? null : new JSString(value)); }

    /**
     * Object members need keys, so adding without one throws; JSArray overrides this.
     */
    void add(JSObject value) { throw new UnsupportedOperationException("add on a JSON object"); }

    void remove(String key) { values.remove(key); }

    /** The value under the key here or in any nested value, or null. */
    JSObject find(String key)
    {
      // A direct key wins first, then the search goes depth-first in insertion order:
      // {"a":{"k":1},"b":{"k":2}} gives 1.
      if (contains(key)) return get(key);
      for (JSObject value : this)
      {
        // Null array entries are skipped.
        JSObject found = value == null ? null : value.find(key);
        if (found != null) return found;
      }
      return null;
    }

    /**
     * Iterates over a copy, so the object can change during the loop.
     */
    public Iterator<JSObject> iterator() { return new ArrayList<JSObject>(values.values()).iterator(); }

    String toJSON()
    {
      StringBuilder out = new StringBuilder("{");
      for (String key : values.keySet())
      {
        if (out.length() > 1) out.append(',');
        // Values are never null here, because set removes a key instead of storing null.
        out.append(JSONObject.quote(key)).append(':').append(values.get(key).toJSON());
      }
      return out.append('}').toString();
    }

    public String toString() { return toJSON(); }

    void save(String filename) throws IOException
    {
      // The filename is appended to data_dir as it stands, the same as in load.
      FileOutputStream out = new FileOutputStream(AdColony.adManager().data_dir + filename);
      try { out.write(toJSON().getBytes("UTF-8")); }
      finally { out.close(); }
    }
  }

  /**
   * Elements live in list, and the inherited keyed map stays empty.
   */
  static class JSArray extends JSObject
  {
    ArrayList<JSObject> list = new ArrayList<JSObject>();

    /**
     * Arrays have no keys, so getString and getLong on an array return their defaults, and find
     * goes straight to the elements.
     */
    JSObject get(String key) { return null; }

    JSObject get(int index) { return list.get(index); }

    String getString(int index, String default_value)
    {
      // A position out of range or a null entry gives the default instead of throwing.
      if (index < 0 || index >= list.size() || list.get(index) == null) return default_value;
      return list.get(index).toString();
    }

    boolean contains(String key) { return false; }

    int count() { return list.size(); }

    void add(JSObject value) { list.add(value); }

    public Iterator<JSObject> iterator() { return new ArrayList<JSObject>(list).iterator(); }

    String toJSON()
    {
      StringBuilder out = new StringBuilder("[");
      for (JSObject value : list)
      {
        if (out.length() > 1) out.append(',');
        // Null entries are written as null, so the array keeps its length when saved.
        out.append(value == null ? "null" : value.toJSON());
      }
      return out.append(']').toString();
    }
  }

  static class JSString extends JSObject
  {
    String value;

    JSString(String value) { this.value = value; }

    /**
     * quote adds the quotes and escapes the text for JSON output.
     */
    String toJSON() { return JSONObject.quote(value); }

    /**
     * Returns the raw text, so getString gives it unquoted, unlike toJSON.
     */
    public String toString() { return value; }
  }

  static class JSNumber extends JSObject
  {
    long value;

    JSNumber(long value) { this.value = value; }

    /**
     * The cast keeps the low 32 bits, in the same way as getInt.
     */
    int toInt() { return (int) value; }

    String toJSON() { return Long.toString(value); }

    public String toString() { return toJSON(); }
  }
}

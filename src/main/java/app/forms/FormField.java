/*
 * Defines a stored form-field record whose columns are read and written by name through inherited
 * Record accessors. A static block registers four column layouts under the string keys "0" to "3"
 * and builds SCHEMA from them, and every instance is bound to that one SCHEMA. Each newer layout
 * repeats the previous column list and appends columns. Getters derive the effective size, secrecy
 * and a data-type check from stored columns, while a dirty flag lives beside the columns and
 * changes only through setDirty.
 */
package app.forms;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class FormField
  extends Record
{
  /**
   * Keyed by the version number as a string (for example "2"), each value being that version's
   * ordered Column array.
   */
  private static final EnumerableMap definitionsByVersion;
  public static final ObjectType SCHEMA;
  /**
   * Held in a plain field outside every column layout; no shown method other than setDirty changes
   * it.
   */
  private boolean dirty = false;

  static
  {
    definitionsByVersion = new EnumerableMap();
    // Version 3 is version 2 with FONT_SIZE appended as the twentieth column.
    definitionsByVersion.put(Integer.toString(3), new Column[] {
        new Column("ID", (byte) 2, 1),
        new Column("FORM_ID", (byte) 2),
        new Column("NAME", (byte) 7),
        new Column("VALUE", (byte) 7),
        new Column("SIZE", (byte) 2),
        new Column("DATA_TYPE", (byte) 2),
        new Column("SEQUENCE_NUMBER", (byte) 2),
        new Column("REQUIRED", (byte) 6),
        new Column("FIELD_OPTIONS", (byte) 7),
        new Column("DEFAULT_VALUE", (byte) 7),
        new Column("ACTUAL_DATA_TYPE", (byte) 2),
        new Column("EXTRA_DATA", (byte) 7),
        new Column("URL_DATA", (byte) 7),
        new Column("URL_METHOD", (byte) 7),
        new Column("URL_QUERY", (byte) 7),
        new Column("CASCADE_FILE_VERSION", (byte) 7),
        new Column("NEW_FIELD_SIZE", (byte) 2),
        new Column("MIN_NUMBER_OF_LINES", (byte) 2),
        new Column("CALCULATION_FORMULA", (byte) 7),
        new Column("FONT_SIZE", (byte) 2) });
    // Version 2 is version 1 with CALCULATION_FORMULA appended, giving nineteen columns.
    definitionsByVersion.put(Integer.toString(2), new Column[] {
        new Column("ID", (byte) 2, 1),
        new Column("FORM_ID", (byte) 2),
        new Column("NAME", (byte) 7),
        new Column("VALUE", (byte) 7),
        new Column("SIZE", (byte) 2),
        new Column("DATA_TYPE", (byte) 2),
        new Column("SEQUENCE_NUMBER", (byte) 2),
        new Column("REQUIRED", (byte) 6),
        new Column("FIELD_OPTIONS", (byte) 7),
        new Column("DEFAULT_VALUE", (byte) 7),
        new Column("ACTUAL_DATA_TYPE", (byte) 2),
        new Column("EXTRA_DATA", (byte) 7),
        new Column("URL_DATA", (byte) 7),
        new Column("URL_METHOD", (byte) 7),
        new Column("URL_QUERY", (byte) 7),
        new Column("CASCADE_FILE_VERSION", (byte) 7),
        new Column("NEW_FIELD_SIZE", (byte) 2),
        new Column("MIN_NUMBER_OF_LINES", (byte) 2),
        new Column("CALCULATION_FORMULA", (byte) 7) });
    // Version 1 appends the six columns URL_DATA through MIN_NUMBER_OF_LINES to the twelve columns
    // of version 0.
    definitionsByVersion.put(Integer.toString(1), new Column[] {
        new Column("ID", (byte) 2, 1),
        new Column("FORM_ID", (byte) 2),
        new Column("NAME", (byte) 7),
        new Column("VALUE", (byte) 7),
        new Column("SIZE", (byte) 2),
        new Column("DATA_TYPE", (byte) 2),
        new Column("SEQUENCE_NUMBER", (byte) 2),
        new Column("REQUIRED", (byte) 6),
        new Column("FIELD_OPTIONS", (byte) 7),
        new Column("DEFAULT_VALUE", (byte) 7),
        new Column("ACTUAL_DATA_TYPE", (byte) 2),
        new Column("EXTRA_DATA", (byte) 7),
        new Column("URL_DATA", (byte) 7),
        new Column("URL_METHOD", (byte) 7),
        new Column("URL_QUERY", (byte) 7),
        new Column("CASCADE_FILE_VERSION", (byte) 7),
        new Column("NEW_FIELD_SIZE", (byte) 2),
        new Column("MIN_NUMBER_OF_LINES", (byte) 2) });
    definitionsByVersion.put(Integer.toString(0), new Column[] {
        new Column("ID", (byte) 2, 1),
        new Column("FORM_ID", (byte) 2),
        new Column("NAME", (byte) 7),
        new Column("VALUE", (byte) 7),
        new Column("SIZE", (byte) 2),
        new Column("DATA_TYPE", (byte) 2),
        new Column("SEQUENCE_NUMBER", (byte) 2),
        new Column("REQUIRED", (byte) 6),
        new Column("FIELD_OPTIONS", (byte) 7),
        new Column("DEFAULT_VALUE", (byte) 7),
        new Column("ACTUAL_DATA_TYPE", (byte) 2),
        new Column("EXTRA_DATA", (byte) 7) });
    SCHEMA = new ObjectType("FormField", definitionsByVersion, FormField.class) {
      // Splits column indexes into four bands: up to 6 gives 0, 7 to 15 gives 1, 16 to 20 gives 2,
      // and anything higher gives 3. For example, index 12 returns 1, and negative indexes also
      // return 0.
      @Override
      public int getColumnKey(int i)
      {
        if (i <= 6)
          return 0;

        if (i <= 15)
          return 1;

        if (i <= 20)
          return 2;

        return 3;
      }
    };
  }

  public FormField()
  {
    // Leaves every column unset.
    super(SCHEMA);
  }

  /**
   * Fills only the eleven columns from ID through ACTUAL_DATA_TYPE, so EXTRA_DATA, the URL columns
   * and the later columns stay unset.
   */
  public FormField(int id, int formId, String name, String value, int size, int dataType, int seqNumber, boolean required, String options, String defaultValue, int actualDataType)
  {
    super(SCHEMA);
    setInt("ID", id);
    setInt("FORM_ID", formId);
    setObject("NAME", name);
    setObject("VALUE", value);
    setInt("SIZE", size);
    setInt("DATA_TYPE", dataType);
    setInt("SEQUENCE_NUMBER", seqNumber);
    setBoolean("REQUIRED", required);
    setObject("FIELD_OPTIONS", options);
    setObject("DEFAULT_VALUE", defaultValue);
    setInt("ACTUAL_DATA_TYPE", actualDataType);
  }

  // NEW_FIELD_SIZE overrides SIZE when it is set
  public int getSize()
  {
    // -1 doubles as the fallback value, so a stored NEW_FIELD_SIZE of -1 also falls back to SIZE.
    // For example, NEW_FIELD_SIZE 40 with SIZE 20 gives 40, while an unset NEW_FIELD_SIZE gives
    // 20.
    int size = getIntOr("NEW_FIELD_SIZE", -1);
    return (size == -1) ? getInt("SIZE") : size;
  }

  public boolean isDirty()
  {
    return this.dirty;
  }

  /**
   * EXTRA_DATA holds the field's P attribute from the sync; "1" or "true" marks a private value,
   * which is typed hidden and sent wrapped in SECRET tags.
   */
  public boolean isSecret()
  {
    return isTrue(getObject("EXTRA_DATA"));
  }

  public boolean isDataTypeFlag()
  {
    // True only when DATA_TYPE is exactly 34; ACTUAL_DATA_TYPE is not consulted.
    return 34 == getInt("DATA_TYPE");
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }
}

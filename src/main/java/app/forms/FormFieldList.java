/*
 * Stores the fields of one form as a single record holding FORM_ID and a FIELD_LIST column that
 * contains a SortableList of FormField records, under one column layout with version key "0".
 * Every accessor goes through fieldList, so the list is created and stored the first time any of
 * them runs.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import java.util.Enumeration;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class FormFieldList
  extends Record
{
  private static final EnumerableMap definitionsByVersion;
  public static final ObjectType SCHEMA;

  static
  {
    definitionsByVersion = new EnumerableMap();
    definitionsByVersion.put(Integer.toString(0), new Column[] {
        new Column("FORM_ID", (byte) 2, 1),
        new Column("FIELD_LIST", (byte) 9) });
    SCHEMA = new ObjectType("FormFields", definitionsByVersion, FormFieldList.class);
  }

  public FormFieldList()
  {
    super(SCHEMA);
  }

  public FormFieldList(int formId)
  {
    super(SCHEMA);
    setInt("FORM_ID", formId);
  }

  public void addField(FormField field)
  {
    // Appends without checking for duplicates or a matching FORM_ID.
    fieldList().add(field);
  }

  public void clearValues()
  {
    // Each element is cast to FormField, so the list must hold only FormField instances. VALUE
    // becomes an empty string rather than null, and dirty flags are left untouched.
    Enumeration e = fieldList().elements();
    while (e.hasMoreElements())
      ((FormField)e.nextElement()).setObject("VALUE", "");
  }

  public Enumeration getFields()
  {
    return fieldList().elements();
  }

  // creates and stores an empty list on first access
  public SortableList fieldList()
  {
    SortableList list = (SortableList)getObject("FIELD_LIST");
    if (list == null)
    {
      list = new SortableList();
      // Storing the new list keeps later calls returning this same instance, so additions through
      // it persist in the record.
      setObject("FIELD_LIST", list);
    }
    return list;
  }
}

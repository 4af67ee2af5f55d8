package app.job;

import java.util.Enumeration;

import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.ObjectType;
import persistence.Record;

/**
 * This is the abstract base class for a job attribute list object.
 */
public abstract class ListedAttributes extends Record
{
    protected ListedAttributes(ObjectType descriptor)
    {
        super(descriptor);
    }
    
    /**
     * Creates and stores an empty list on first use, so callers never see null.
     */
    private SortableList getAttributeList()
    {
        SortableList al = (SortableList)getObject("ATTRIBUTE_LIST");
        if (al == null)
        {
            al = new SortableList();
            setObject("ATTRIBUTE_LIST", al);
        }
        return al;
    }
    
    public void addAttribute(JobAction attribute)
    {
        // Remove the attribute if it already exists to prevent duplicates
        SortableList al = getAttributeList();
        // Only the first entry with a matching id is removed; this keeps ids unique as long as
        // every insert goes through this method.
        for (int i = 0; i < al.size(); ++i)
        {
            JobAction tmp = (JobAction) al.get(i);
            if (tmp.getId() == attribute.getId())
            {
                al.remove(i);
                break;
            }
        }
        
        // Insert the attribute based on the seq # attribute
        for (int i = 0; i < al.size(); ++i)
        {
            JobAction tmp = (JobAction) al.get(i);
            // Uses >= so a new attribute goes before any existing one with an equal sequence
            // number; with sequences 1, 3, 3, adding 3 puts it at index 1.
            if (tmp.getSequenceNumber() >= attribute.getSequenceNumber())
            {
                al.add(i, attribute);
                return;
            }
        }
        
        // Insert the attribute at the end of the list
        al.add(attribute);
    }
    
    public Enumeration enumerateAttributes()
    {
        // Enumerates the stored list directly, in ascending sequence order.
        return getAttributeList().elements();
    }

    protected void register()
    {
        // Register the ListedAttributes object
        ServiceManager.getInstance().getPollingService().insertRecord(this);
    }
}

package app.job;

import java.util.Enumeration;

import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.ObjectType;
import persistence.Record;

public abstract class AttributeHolder extends Record
{
    /** the list of attributes attached to this object.*/
    private SortableList attributes = null;

    protected AttributeHolder(final ObjectType descriptor)
    {
        super(descriptor);
    }

    private SortableList getAttributeList()
    {
        // Re-reads the stored object every call rather than trusting the cached field, so a list
        // set on the record elsewhere is picked up.
        attributes = (SortableList) getObject("ATTRIBUTE_LIST");
        if (attributes == null)
        {
            attributes = new SortableList();
            setObject("ATTRIBUTE_LIST", attributes);
        }

        return attributes;
    }

    public void addAttribute(final JobAttribute attribute)
    {
        // Remove the attribute if it already exists to prevent duplicates
        SortableList al = getAttributeList();
        // Dropping the old entry with the same id first means re-adding an attribute replaces it
        // and re-sorts it by its new sequence number.
        for (int i = 0; i < al.size(); ++i)
        {
            JobAttribute tmp = (JobAttribute) al.get(i);
            if (tmp.getId() == attribute.getId())
            {
                al.remove(i);
                break;
            }
        }

        // Insert the attribute based on the seq # attribute
        for (int i = 0; i < al.size(); ++i)
        {
            JobAttribute tmp = (JobAttribute) al.get(i);
            // An equal sequence number lands before existing entries: with sequences 2, 5 and a
            // new 5, the result is 2, 5(new), 5.
            if (tmp.getSequenceNumber() >= attribute.getSequenceNumber())
            {
                al.add(i, attribute);
                return;
            }
        }

        // Insert the attribute at the end of the list
        al.add(attribute);
    }

    /**
     * Linear search by id; never returns null, and an unknown id throws IllegalArgumentException
     * instead.
     */
    public JobAttribute getAttribute(final int inAttributeId)
    {
        JobAttribute attr = null;
        for (final Enumeration e = getAttributeList().elements(); e.hasMoreElements(); )
        {
            // Stop when the specified attribute is found
            JobAttribute tmp = (JobAttribute) e.nextElement();
            if (tmp.getId() == inAttributeId)
            {
                attr = tmp;
                break;
            }
        }
        if (attr == null)
        {
            throw new IllegalArgumentException("Unable to locate attribute with id " + inAttributeId);
        }

        return (attr);
    }

    public Enumeration enumerateAttributes()
    {
        return getAttributeList().elements();
    }

    protected void register()
    {
        // register this object with the store
        ServiceManager.getInstance().getPollingService().insertRecord(this);
    }
}

/*
 * Holds key/value nodes in a doubly linked list with head and tail, found by key through findNode.
 * Every iterator handed out is registered as a listener. remove notifies each listener before
 * unlinking the node, so live iterators can step past it. Ascending and descending iterators fix
 * their end node at creation and pull it back on removal, while the cursor follows live links.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedMap<K, V> implements Iterable<Map.Entry<K, V>> 
{
	private Node<K, V> tail;
	
    Node<K, V> head;
    
    private int size = 0;
 
    /**
     * Keys are weak references, so an iterator its caller has dropped stops being notified once it
     * is collected; the Boolean value only marks presence.
     */
    private WeakHashMap<NodeListener<K,V>, Boolean> listeners = new WeakHashMap<NodeListener<K,V>, Boolean>();
 
    public Map.Entry<K,V> getFirst()
    {
    	return this.head;
    }

    /**
     * Scans from head and returns the first node whose key equals the argument, or null; a stored
     * null key makes this throw.
     */
    protected Node<K, V> findNode(K key)
    {
    	Node<K,V> current;
    	
    	current = this.head;
    	while (current != null)
    	{
    		if (current.key.equals(key)) return current;
    		current = current.next;
    	}
    	return null;
    }

    public CursorIterator entryCursor()
    {
    	CursorIterator iterator = new CursorIterator();
    	this.listeners.put(iterator, Boolean.FALSE);
    	return iterator;
    }
    
    public Map.Entry<K,V> getLast()
    {
    	return this.tail;
    }
    
    public Iterator<Map.Entry<K, V>> descendingIterator() 
    {
    	DescendingIterator iterator = new DescendingIterator(this.tail, this.head);
    	this.listeners.put(iterator, Boolean.FALSE);
    	return iterator;
    }
    
    /**
     * Returns null both for an absent key and for a stored null value.
     */
    public V remove(K key)
    {
        Node<K,V> node = findNode(key);
		if (node == null) return null;
 
		this.size--;
		
		// Listeners run while the node still has its prev and next links, which both iterator
		// kinds read to step past it; unlinking first would strand them.
		if (!this.listeners.isEmpty()) 
		{
			for (NodeListener<K,V> listener: this.listeners.keySet())
					listener.nodeRemoved(node);
		}
 
		Node<K,V> prev = node.prev;
		Node<K,V> next = node.next;
		if (prev != null)
			prev.next = next;
		else
			this.head = next;
 
		if (node.next != null)
			node.next.prev = prev;
		else
			this.tail = prev;
 
		node.next = node.prev = null;
 
		return node.value;
	}
 
    @SuppressWarnings("unchecked")
	@Override
    public boolean equals(Object obj) 
    {
        if (obj == this)
        	return true;
        if (!(obj instanceof LinkedMap))
        	return false;
        
        // Equal only when sizes match and entries pair up in the same order under Node.equals;
        // each iterator made here also registers as a listener.
        LinkedMap that = (LinkedMap) obj;
        if (size() != that.size())
        	return false;
        else 
        {
            Iterator p = iterator();
            Iterator q = that.iterator();
            while (p.hasNext() && q.hasNext()) 
            {
                Map.Entry e1 = (Map.Entry) p.next();
                Map.Entry e2 = (Map.Entry) q.next();
                
                if (e1 == null && e2 != null) return false;
                if (e1 != null && !e1.equals(e2)) return false;
            }
            if (p.hasNext() || q.hasNext()) 
            {
                return false;
            }
        }
        
        return true;
    }
 
    @Override
    public int hashCode() 
    {
        // Summing ignores order: entries hashing to 3 and 5 give 8 either way, which stays
        // consistent with the order-sensitive equals.
        int hashCode = 0;
 
        Iterator<Map.Entry<K,V>> it = this.iterator();
        while (it.hasNext()) {
            Map.Entry<K,V> entry = it.next();
            hashCode += entry.hashCode();
        }
 
        return hashCode;
    }
 
    public Iterator<Map.Entry<K, V>> iterator() 
    {
    	// An empty list passes null for both ends, so hasNext is false at once.
    	AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
    	this.listeners.put(iterator, Boolean.FALSE);
    	return iterator;
    }
 
    public int size() 
    {
        return this.size;
    }
 
    @Override
    public String toString() 
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        Iterator<Map.Entry<K,V>> it = iterator();
        while (it.hasNext()) 
        {
            Map.Entry<K, V> entry = it.next();
            buffer.append(entry.toString());
            if (it.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
 
        return buffer.toString();
    }
      
    private static class DescendingIterator<K, V> extends NodeIterator<K, V> 
    {
        DescendingIterator(Node<K, V> start, Node<K, V> end) 
        {
        	super(start, end);
        }

        Node<K,V> stepBackward(Node<K,V> n) { return n.next; }
        Node<K,V> stepForward(Node<K,V> n) { return n.prev; }
    }    

    /**
     * Read-only entry; equals and hashCode dereference key and value, so a null in either throws
     * NullPointerException there.
     */
    static class Node<K,V> implements Map.Entry<K,V> 
    {
        K key;
        V value;
        Node<K,V> next;
        Node<K,V> prev;
 
        @SuppressWarnings("unchecked")
		@Override
        public boolean equals(Object obj) 
        {
            if (obj == this) return true;
            if (!(obj instanceof Node)) return false;
 
            Node that = (Node) obj;
            return this.key.equals(that.key) && this.value.equals(that.value);
        }
 
        @Override
        public K getKey() 
        {
            return this.key;
        }
 
        @Override
        public V getValue() 
        {
            return this.value;
        }
 
        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }
 
        @Override
        public V setValue(V value) 
        {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
 
        @Override
        public String toString() 
        {
            return this.key + "=" + this.value;
        }
    }     
    
    static class AscendingIterator<K, V> extends NodeIterator<K, V>
    {
        AscendingIterator(Node<K, V> start, Node<K, V> end) 
        {
        	super(start, end);
        }

        Node<K,V> stepBackward(Node<K,V> n) { return n.prev; }
        Node<K,V> stepForward(Node<K,V> n) { return n.next; }
    }    
    
    /**
     * Walks from a start node to an end node captured at creation; subclasses only choose which
     * link counts as forward.
     */
    private static abstract class NodeIterator<K, V> implements Iterator<Map.Entry<K, V>>, NodeListener<K,V>
    {
        Node<K,V> end;
        /**
         * The node the next call returns; null once nothing remains.
         */
        Node<K,V> nextNode;
 
        abstract Node<K,V> stepBackward(Node<K,V> node);
 
        abstract Node<K,V> stepForward(Node<K,V> node);
 
        NodeIterator(Node<K, V> start, Node<K, V> end) 
        {
            this.end = end;
            this.nextNode = start;
        }
 
        private Node<K,V> computeNext() 
        {
            // Stops after end: ascending over A,B,C, nextNode at C equals end, so null follows C.
            if (this.nextNode == this.end || this.end == null) return null;
            
            return stepForward(this.nextNode);
        }
 
        @Override
        public void nodeRemoved(Node<K, V> node) 
        {
        	// Removing the only node still to visit finishes the iterator, so both fields clear.
        	if ((this.end == node) && (node == this.nextNode))
        	{
        		this.nextNode = null;
        		this.end = null;
        	}        	
        	// A removed end moves one step back toward start: over A,B,C with C removed, end
        	// becomes B.
        	if (this.end == node)
        		this.end = stepBackward(this.end);        		
        	// A removed next node is skipped through its still-intact forward link: at B over
        	// A,B,C, removing B makes nextNode C.
        	if (this.nextNode == node)
        		this.nextNode = computeNext();
        }
 
        @Override
         public Map.Entry<K, V> next() 
         {
            Map.Entry<K, V> entry = this.nextNode;            
            this.nextNode = computeNext();
            return entry;
        }
 
        @Override
        public boolean hasNext() 
        {
            return this.nextNode != null;
        }
    }            
        
    /**
     * Called by remove with the node about to be unlinked.
     */
    interface NodeListener<K, V> 
    {
        void nodeRemoved(Node<K,V> node);
    }    
    
    /**
     * Reads head and next links at each call instead of fixing an end, so it follows the list as
     * it stands at every step.
     */
    private class CursorIterator implements Iterator<Map.Entry<K, V>>, NodeListener<K, V>
    {
        private Node<K,V> current;
        /**
         * True until the first next, which then yields head; set again when a removal leaves the
         * cursor without a predecessor.
         */
        private boolean atStart = true;
 
        CursorIterator() 
        {
        }
 
        @Override
        public void nodeRemoved(Node<K, V> node) 
        {
            // Backs up to the predecessor so the following next yields the successor: at B over
            // A,B,C, removing B gives current A, then C.
            if (node == this.current) 
            {
            	this.current = this.current.prev;
            	this.atStart = current == null;
            }
        }
 
        public Map.Entry<K, V> next() 
        {
        	Node<K,V> next;
        	if (this.atStart)
        	{
        		this.atStart = false;
        		next = LinkedMap.this.head;
        	}
        	else
        	{
        		next = this.current != null ? this.current.next : null;
        	}
        	this.current = next;
            return this.current;
        }
 
        public boolean hasNext() 
        {
            // Before the first step it asks whether a head exists; afterwards, whether the current
            // node has a successor.
            return this.atStart ? LinkedMap.this.head != null : 
            					(this.current == null) ? false : (this.current.next != null);
        }
    }
}

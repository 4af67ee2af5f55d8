/*
 * Answers key lookups from a hash map of key to node instead of scanning the list.
 */
package collection;

import java.util.HashMap;

public class IndexedLinkedMap<K, V> extends LinkedMap<K, V>
{
	private HashMap<K, Node<K, V>> index;
	
	public IndexedLinkedMap()
	{
		this.index = new HashMap();
	}
	
	protected Node<K, V> findNode(K key)
    {
        return this.index.get(key);
    }
	
    public boolean contains(K key)
    {
    	return this.index.containsKey(key);
    }
    
    @Override
    public V remove(K key)
    {
    	// Runs before the index entry is dropped, because super.remove finds the node through the
    	// overridden findNode.
    	V value = super.remove(key);
    	this.index.remove(key);
    	return value;
    }
}

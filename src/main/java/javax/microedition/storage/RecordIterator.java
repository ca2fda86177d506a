/*
 * Walks a set of Integer record ids, and nextId returns -1 once the set is exhausted.
 */
package javax.microedition.storage;

import java.util.Iterator;
import java.util.Set;

public class RecordIterator{
	Iterator iterator;
	public RecordIterator(Set set){
		iterator=set.iterator();
	}
	public boolean hasMore(){
		return iterator.hasNext();
	}
	public int nextId(){
		if(iterator.hasNext())return ((Integer)iterator.next()).intValue();
		else return -1;
	}
	
}

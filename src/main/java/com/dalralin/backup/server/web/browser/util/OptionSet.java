/*
 * A HashSet of CommandOption that applies pairing rules on insertion. An option is rejected with
 * IllegalArgumentException if the set already holds any option in its cantUseWith collection, or
 * if its mustUseWith options are not all present. add(Object) casts its argument and routes it to
 * add(CommandOption). addAll checks the incoming collection first and only then adds its elements.
 * The static shortCircuit flag, shared by all instances, limits addAll and containsAny to the
 * first element of the collection.
 */
package com.dalralin.backup.server.web.browser.util;

import java.util.Collection;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;

public class OptionSet extends HashSet {
	static final long serialVersionUID = 1L;
	
	static final String cantUseWithErrorFormat;
	static final String mustUseWithErrorFormat;
	

	/** When set, only the first option of a collection is checked */
	public static boolean shortCircuit;
	
	public boolean addAll(Collection c) {
		// shortCircuit is read once, so the number of options checked is fixed for the whole call.
		boolean shortc = shortCircuit;
		if (c.isEmpty()) {
			return false;
		} else {
			// mustUseWith is checked against this union, so options in the same batch can meet
			// each other's needs: adding {A, B} where A requires B passes.
			HashSet combined = new HashSet(this);
			combined.addAll(c);
			
			Iterator iterator = c.iterator();
			 
			do {
				if (!iterator.hasNext()) break;
			 	CommandOption option = (CommandOption)iterator.next();
				
			 	// cantUseWith is checked only against options already in the set, not against the
			 	// rest of the batch.
			 	if (!option.cantUseWith().isEmpty() && !isEmpty() && containsAny(option.cantUseWith())) {
			 		throw new IllegalArgumentException(new Formatter().format(cantUseWithErrorFormat, new Object[] { 
			 				option.toString() 
			 			}).toString());
				} else if (!option.mustUseWith().isEmpty() && !combined.containsAll(option.mustUseWith())) {
					throw new IllegalArgumentException(new Formatter().format(mustUseWithErrorFormat, new Object[] {
							option.toString()	
						}).toString());
				}
				
			} while (!shortc);
		
			// checked above against the whole collection: add without checking each again
			boolean changed = false;
			// changed is combined with |=, so addAll returns true if at least one element was new.
			for (Iterator added = c.iterator(); added.hasNext();) {
				changed |= super.add(added.next());
			}
			return changed;
		}
	}
	
	 public boolean add(CommandOption option){			
		 // Unlike addAll, both checks look only at the current contents, so an option that
		 // requires another one must be added after it.
		 if (!option.cantUseWith().isEmpty() && containsAny(option.cantUseWith())) {
			throw new IllegalArgumentException(new Formatter().format(cantUseWithErrorFormat, new Object[] { 
					option.toString() 
			}).toString());
		} else if (!option.mustUseWith().isEmpty() && (this.isEmpty() || !containsAll(option.mustUseWith()))) {
			throw new IllegalArgumentException(new Formatter().format(mustUseWithErrorFormat, new Object[] {
					option.toString()	
			}).toString());
		} 
		
		return super.add(option);
	}	
	
	
	public boolean containsAny(Collection c) {
		// Same snapshot of shortCircuit as in addAll; when it is set, only the first element of c
		// is tested.
		boolean p = shortCircuit;
		if (!isEmpty()) {
			Iterator iterator = c.iterator();
			
			do {
				if(!iterator.hasNext())	 
					 return false;				
				// An element of c that is not a CommandOption throws ClassCastException here.
				if (this.contains((CommandOption) iterator.next()))
					 return true;
			} while(!p);
				
			return false;
		}
		 else {
		 	return false;
		 }
	}

	
	/**
	 * Sends HashSet's own add, and so any generic collection code that calls it, through the
	 * pairing checks.
	 */
	public boolean add(Object object) {
		return this.add((CommandOption)object);
	}
	
	// Decodes the message formats
	static {
		 
		 // Each format is built by XORing every character with a key picked by position modulo 5,
		 // writing the characters back one at a time. The results are used as Formatter patterns
		 // whose only argument is the option's toString.
		 StringBuilder sb = new StringBuilder();
		 sb.append("");
		 for (int i1 = 0, i2 = sb.length();
		 	i2 > i1;
		 	i1++){
		 	char[] chars = sb.toString().toCharArray();
		 	int index = i1;
			char[] buffer = chars;
			int pos = index;
			char c = buffer[pos];
			int keyIndex = i1;
			char key;
			switch(keyIndex % 5){
				default:
					key = '@';
					break;
				case 0:					
					key = ' ';
					break;
				case 1:
					key = 'w';
					break;
				case 2:
					key = 'v';
					break;
				case 3:
					key = ';';
					break;
			}
			buffer[pos] = (char)(c ^ key);
		 	sb = sb.replace(i1, i1 + 1, String.valueOf(buffer[pos]));
		 }
		cantUseWithErrorFormat = sb.toString().intern();
		
		sb = new StringBuilder();
		sb.append("");
		 for (int i1 = 0, i2 = sb.length();
		 	 i2 > i1;
		 	 i1++){
		 	char[] chars = sb.toString().toCharArray();
		 	int index = i1;
		 	char[] buffer = chars;
		 	int pos = index;
			char c = buffer[pos];
			int keyIndex = i1;
			char key;
			switch(keyIndex % 5){
				default:
					key = '@';
					break;
				case 0:
					key = ' ';
					break;
				case 1:
					key = 'w';
					break;
				case 2:
					key = 'v';
					break;
				case 3:
					key = ';';
					break;
			}
			buffer[pos] = (char)(c ^ key);
			sb = sb.replace(i1, i1 + 1, String.valueOf(buffer[pos]));
		 }
		 mustUseWithErrorFormat = sb.toString().intern();
	 }
}

/*
 * Moves back and forth over the list of PagedFile blocks taken from a PartitionFileLayer. It keeps
 * one position that next, previous, first and last move, and it also allows direct indexed reads
 * with get.
 */
package com.dalralin.backup.server.filelayer.cache3;

import com.dalralin.backup.server.filelayer.freelist.PagedFile;

import java.util.List;

public class RecordCursor {
	private PartitionFileLayer source;
	private List items;
	/**
	 * -1 means before the first item, so the first next() returns index 0.
	 */
	private int position=-1;
	
	protected RecordCursor(PartitionFileLayer source){
		this.source=source;		
		
		// The list is taken once at construction; hasNext and the moves use this reference.
		this.items=source.getBlocks();
		this.position=-1;
	}
	
	public PartitionFileLayer getSource(){
		return source;
	}
	
	public int getCount(){
		return items.size();
	}
	
	public PagedFile get(int index){
		
		return (PagedFile) items.get(index);
	}

	/**
	 * The item is read before position moves, so calling it past the end throws
	 * IndexOutOfBoundsException and leaves the cursor unchanged.
	 */
	public PagedFile next() {
		PagedFile file=(PagedFile) items.get(position+1);
		position++;
		return file;
	}
	
	public PagedFile first() {
		PagedFile file=(PagedFile) items.get(0);
		position=0;
		return file;
	}
	
	public PagedFile last() {
		
		PagedFile file=(PagedFile) items.get(items.size()-1);
		position=items.size()-1;
		return file;
	}
	
	/**
	 * Goes to position-1. From position 0 this asks for index -1, which throws, and position stays
	 * put.
	 */
	public PagedFile previous() {
		PagedFile file=(PagedFile) items.get(position-1);
		position--;
		return file;
	}

	/**
	 * True only while an item lies after the current position. For example, with 3 items it is
	 * true at positions -1, 0 and 1.
	 */
	public boolean hasNext() {
		return !this.isEmpty()&&position<(items.size()-1);
	}
	
	public boolean isEmpty(){
		return items.isEmpty();
	}
	
	/**
	 * Checks only the upper bound, so a negative index still returns true.
	 */
	public boolean hasIndex(int index){
		return items.size()>index;
	}
}

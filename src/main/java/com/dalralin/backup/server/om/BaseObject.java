/*
 * Base for persistable objects. It tracks whether an instance is new and whether it has unsaved
 * changes, and saves it through the shared peer client. Subclasses supply their peer and a
 * toString.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;

public abstract class BaseObject implements Persistent, Serializable 
{
	protected abstract Peer getPeer(); 
	public abstract String toString(); 

    public boolean isModified()
    {
        return modified;
    }
    
    public boolean isNew()
    {
        return isNew;
    }

    public void setNew( boolean isNew )
    {
        this.isNew = isNew;
    }
    
    public void setModified( boolean modified )
    {
        this.modified = modified;
    }
    
    
    public void resetModified()
    {
        this.modified = false;
    }

    /**
     * The flags are cleared only after doSave returns; if doSave throws OMException, both keep
     * their values and the object still counts as unsaved. The method synchronizes on the
     * instance, so two saves of the same object do not overlap.
     */
    public synchronized void save() throws OMException
    {
    	PeerClientFactory.getPeerClientFactory().getPeerClient().doSave( this );
        setNew( false );
        setModified( false );
    } // END save()

    /**
     * Both flags start true, so a newly built object counts as new and modified until its first
     * successful save().
     */
    private boolean isNew = true;

    private boolean modified = true;

    private static final long serialVersionUID = 1L;
    

} // END CLASS

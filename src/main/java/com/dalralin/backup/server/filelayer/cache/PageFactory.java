/*
 * Abstract commons-pool factory for cache pages: the pool's makeObject hands back whatever
 * createPage builds. Subclasses report their PageType and must implement passivateObject, which
 * the pool calls on objects being returned.
 */
package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.DirtyFileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;

import org.apache.commons.pool.BasePoolableObjectFactory;

public abstract class PageFactory extends BasePoolableObjectFactory {
	
	abstract public PageType getPageType();
	
    @Override
    public Object makeObject() throws Exception {
        return createPage();
    }	

    abstract public DirtyFileLayer createPage() throws FileLayerException;

    @Override
    abstract public void passivateObject(Object o) throws Exception;
}

/*
 * Callback applied to each DirtyFileLayer page handed to visit.
 */
package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.DirtyFileLayer;

public interface PageVisitor {
	public void visit(DirtyFileLayer page);
}

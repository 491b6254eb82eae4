/*
 * An entry whose data and meta content are read as block streams.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.stream.BlockInputStream;

public interface FsDataEntry extends FsEntry {

	public BlockInputStream getData();
	public BlockInputStream getMeta();
	

}

package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.FileLayer;

public abstract class RecordFile extends FileLayer
{
}

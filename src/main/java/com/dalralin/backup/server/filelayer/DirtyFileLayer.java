package com.dalralin.backup.server.filelayer;

public abstract class DirtyFileLayer extends FileLayer
{
}

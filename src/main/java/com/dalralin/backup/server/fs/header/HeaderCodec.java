/*
 * Codec implementation that declares no fields or methods of its own.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.Codec;

public class HeaderCodec
  implements Codec
{
}

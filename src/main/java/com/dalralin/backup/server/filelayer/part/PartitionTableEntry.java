/*
 * Holds one partition record: status, type code, first and last sector as cylinder-head-sector
 * arrays, first sector, length in sectors and sector size, plus a derived length in bytes. The
 * arrays are stored and returned by reference, so callers share them with the entry.
 */
package com.dalralin.backup.server.filelayer.part;

import java.io.Serializable;

public class PartitionTableEntry
  implements Serializable
{
  static final long serialVersionUID = 1L;

  protected Short status;
  
  protected Short type;
  
  protected long[] firstSectorCHS;
  
  protected long[] lastSectorCHS;
  
  protected Long firstSector;
  
  protected Long lengthInSectors;
  
  protected Long sectorSize;
  
  /**
   * The parameters come in a different order from the fields: status, first CHS, type, last CHS,
   * then the three sector values.
   */
  public PartitionTableEntry(Short status, long[] firstSectorCHS, Short type, long[] lastSectorCHS, Long firstSector, Long lengthInSectors, Long sectorSize)
  {
    this.status = status;
    this.firstSectorCHS = firstSectorCHS;
    this.type = type;
    this.lastSectorCHS = lastSectorCHS;
    this.firstSector = firstSector;
    this.lengthInSectors = lengthInSectors;
    this.sectorSize = sectorSize;
  }
  
  public Short getStatus()
  {
    return this.status;
  }
  
  public void setStatus(Short status)
  {
    this.status = status;
  }
  
  public Short getType()
  {
    return this.type;
  }
  
  public void setType(Short type)
  {
    this.type = type;
  }
  
  public long[] getFirstSectorCHS()
  {
    return this.firstSectorCHS;
  }
  
  public void setFirstSectorCHS(long[] firstSectorCHS)
  {
    this.firstSectorCHS = firstSectorCHS;
  }
  
  public long[] getLastSectorCHS()
  {
    return this.lastSectorCHS;
  }
  
  public void setLastSectorCHS(long[] lastSectorCHS)
  {
    this.lastSectorCHS = lastSectorCHS;
  }
  
  public Long getFirstSector()
  {
    return this.firstSector;
  }
  
  public void setFirstSector(Long firstSector)
  {
    this.firstSector = firstSector;
  }
  
  public Long getLengthInSectors()
  {
    return this.lengthInSectors;
  }
  
  public void setLengthInSectors(Long lengthInSectors)
  {
    this.lengthInSectors = lengthInSectors;
  }
  
  public Long getSectorSize()
  {
    return this.sectorSize;
  }
  
  public void setSectorSize(Long sectorSize)
  {
    this.sectorSize = sectorSize;
  }
  
  /**
   * Both values are unboxed, so a null length or sector size throws NullPointerException. For
   * example, 2048 sectors of 512 bytes give 1048576.
   */
  public Long getLengthInBytes()
  {
    return Long.valueOf(this.lengthInSectors.longValue() * this.sectorSize.longValue());
  }
}

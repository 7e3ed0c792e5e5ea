package com.dorrerio.topology.bean;

/**
 * Holds one database instance. Its record has the same fields as an instance record; DB instances
 * are kept in DBInstance.conf.
 */
public class DBInstance extends Instance
{
  public DBInstance(boolean isDateConverttoDate)
  {
    super(isDateConverttoDate);
  }
}

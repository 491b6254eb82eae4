package com.dalralin.backup.server.web.option;

import java.io.Serializable;

/**
 * Represents a password string input user prompt 
 * 
 * @see StringUIInputOption
 *
 */
public class PasswordUIInputOption  extends StringUIInputOption implements Serializable{
  static final long serialVersionUID = 1L;


  public PasswordUIInputOption(String paramName, String paramLabel, Boolean optional) {
    super(paramName, paramLabel, optional, null);
  }
 
 
}

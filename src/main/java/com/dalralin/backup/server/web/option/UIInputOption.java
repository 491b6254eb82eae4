/*
 * Common contract for every parameter kind: name, label, default and optional flag, plus validate,
 * which turns submitted text into a typed value or throws.
 */
package com.dalralin.backup.server.web.option;

public interface UIInputOption {

  public abstract String getParamName(); 
  public abstract String getParamLabel();
  public abstract Object getDefaultValue();
  public abstract Object validate( String paramValue) throws UIInputValidationException;
  public abstract Boolean isOptional();
   
}

package com.dalralin.util.key;

/** Marks the class that checks the installed licence.
 */
public interface LicenseChecker
{
}

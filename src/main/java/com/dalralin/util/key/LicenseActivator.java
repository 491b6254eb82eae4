package com.dalralin.util.key;

/** Marks a class that activates a licence key.
 */
public interface LicenseActivator
{
}

/*
 * Holds the app's custom permission names as string constants in a nested class.
 */
package com.alravia.dm2widget;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.alravia.dm2widget.permission.C2D_MESSAGE";
    public static final String UA_DATA = "com.alravia.dm2widget.permission.UA_DATA";
  }
}

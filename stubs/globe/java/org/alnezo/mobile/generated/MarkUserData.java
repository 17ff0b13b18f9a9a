package org.alnezo.mobile.generated;

// Stand-in for the globe library's MarkUserData: app data carried by a Mark.
public abstract class MarkUserData
{
}

package org.alnezo.mobile.generated;

// Stand-in for the globe library's MarkWidget: only the type is used.
public class MarkWidget
{
}

package org.alnezo.mobile.generated;

// Stand-in for the globe library's ChangedRendererInfoListener: only the type is used.
public interface ChangedRendererInfoListener
{
}

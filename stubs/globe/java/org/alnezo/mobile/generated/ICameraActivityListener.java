package org.alnezo.mobile.generated;

// Stand-in for the globe library's ICameraActivityListener: only the type is used.
public interface ICameraActivityListener
{
}

package org.alnezo.mobile.generated;

// Stand-in for the globe library's TileTessellator: only the type is used.
public interface TileTessellator
{
}

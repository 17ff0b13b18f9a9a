package org.alnezo.mobile.generated;

// Stand-in for the globe library's Tile: one web-mercator tile, level z, column x, row y.
public class Tile
{
	final int _level;
	final int _column;
	final int _row;

	Tile(int level, int column, int row)
	{
		_level = level;
		_column = column;
		_row = row;
	}
}

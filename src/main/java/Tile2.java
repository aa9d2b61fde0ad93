public final class Tile2 extends Tile {

	/**
	 * Type of cell the tile is used for.
	 */
	byte cellType;	
}

/*
 * Runs one battlefield: it moves entries through a 400-slot ring, applies hits and splash damage
 * to grid cells, and keeps pooled units and effects linked per cell. Nearly all state is shared
 * with GameData, because the constructor copies its array references. advance walks the ring and,
 * when an entry resolves, calls updateCell, updateUnit, areaDamage and spawnEffect. updateCell
 * either wears down a structure, lowers a unit's hit points, or marks an attacker, and may start
 * retaliation through applyTarget and scanNeighbors. Scratch fields such as cell, selected,
 * targetIndex, targetX and targetZ carry values between these calls, so they must be set before
 * the method that reads them.
 */
import java.util.Random;

public final class Battlefield
{
	private GameData gameData;

	/**
	 * Receives sound and sprite requests; it is used without a null check whenever a change falls
	 * inside the view window.
	 */
	GameCanvas canvas;

	byte width;

	byte height;

	/**
	 * Left and top cell of the visible window. The window checks treat it as 8 columns wide and
	 * viewHeight rows tall.
	 */
	byte viewX;

	byte viewY;

	byte viewHeight = 16;

	/**
	 * Each use masks nextInt() with 0xffff before %, so the remainder is never negative.
	 */
	Random random = new Random();

	private byte[] byteTable;

	private short[] tableOffsets;

	private short[] spriteRanges;

	private short[] rangeIndexes;

	/**
	 * Values read here are 1..100 for positive ids, -1..-100 for negative ids, and 1001..1200 for
	 * damageable structures; 121..123 triggers areaDamage.
	 */
	private short[][] cellGrid;

	/**
	 * Head of each cell's singly linked list of unitData slots. Slot 0 is never allocated, so 0
	 * ends a chain.
	 */
	private byte[][] cellHeads;

	private byte[] nextLinks;

	/**
	 * Rows by slot: 0,1 cell x,y; 2,3 sub-position; 4 timer (negative means free); 5 type; 6 frame
	 * offset.
	 */
	private byte[][] unitData;

	private byte[] cellState;

	/**
	 * Rows by index: 0 type, 1 age (-1 means free), 2,3 view-relative cell, 4,5 jittered
	 * sub-position, 6 next index in the effectHeads chain.
	 */
	private byte[][] effectData;

	private byte[][] effectHeads;

	private byte[][] unitStats;

	private byte[][] damageTable;

	/**
	 * Indexed by the type from byteTable; it sets the width of the random spread added to
	 * spawnBase.
	 */
	private byte[] costs = { 16, 10, 10, 3, 2 };

	/**
	 * Consecutive entries bound a random roll. Index k yields a value in [tiers[k], tiers[k+1]),
	 * so index 0 gives 11..14.
	 */
	private byte[] tiers = { 11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59 };

	/**
	 * Indexed by kind*3 + mode, with mode 0..2 picked in advance, giving a tiers index.
	 */
	private byte[] unitTypes = {
		14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3,
		14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11,
		14, 10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1,
		1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2,
		2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
		2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12,
		14, 10, 12
	};

	private byte[] levels = { 6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8 };

	private byte[] kinds = { 1, 4, 0 };

	/**
	 * With costs, this gives the byte stored at slot+1414. For type 0 that is 231 + r%16 + 10 -
	 * 231, which is 10..25.
	 */
	private short[] spawnBase;

	/**
	 * First sprite frame per unit type. The gap to the next entry is the number of frames, so type
	 * 6 has 1867 - 1856 = 11.
	 */
	private short[] frameStart;

	/**
	 * ringStart is the oldest live ring position (0..399) and count is how many positions follow
	 * it.
	 */
	private int ringStart;

	private int count;

	/**
	 * Used as armor for negative grid ids, indexed by (-id - 1)/50, so -1..-50 use entry 0 and
	 * -51..-100 use entry 1.
	 */
	private byte[] hitPoints;

	byte[] buffer6;

	byte[] buffer2;

	byte[] buffer14;

	long tickCount;

	/**
	 * Set to 0..2 from grid values 121..123 just before areaDamage, which indexes its tables with
	 * it.
	 */
	private int selected;

	private int idleTimer;

	private int index;

	private int cell;

	private int moved;

	private int offsetX;

	private int offsetY;

	private int rowY;

	private int colX;

	private int layer;

	private int current;

	private int slot;

	private int cap;

	private int distance;

	private int srcX;

	private int srcY;

	private int deltaX;

	private int deltaY;

	private int minX;

	private int maxX;

	private int minY;

	private int maxY;

	private int targetX;

	private int targetZ;

	private int targetIndex;

	public Battlefield( GameData data )
	{
		short[][] frameTable = { { 142, 134, 231 }, { 142, 134, 231 }, { 166, 158, 231 }, { 166, 158,
				231 }, { 206, 198, 231, 214 },
				  {
					  190, 182, 231
				  }, { 75, 67, 75 }, { 8, 0, 8 }, { 91, 83, 91 },
				  {
					  24, 16, 24
				  }, { 107, 99, 107, 115 }, { 40, 32, 40 }, { 126, 118, 126 },
				  {
					  56, 48, 56, 64
				  }, { 230, 230, 230, 222 }, { 117, 117, 117, 116 }, { 66, 66, 66, 65 }, { 40, 32, 40 },
				  {
					  8, 0, 8
				  } };
		spawnBase = new short[] { 231, 249, 249, 259, 247 };
		frameStart = new short[]
		{ 1824, 1830, 1836, 1842, 1847, 1852, 1856, 1867, 1876, 1885, 1894 };
		hitPoints = new byte[2];
		buffer6 = new byte[6];
		buffer2 = new byte[2];
		buffer14 = new byte[14];
		// References are shared, not copied, so every write below changes GameData's arrays as
		// well.
		gameData = data;
		byteTable = gameData.byteTable;
		tableOffsets = gameData.tableOffsets;
		spriteRanges = gameData.spriteRanges;
		rangeIndexes = gameData.rangeIndexes;
		cellState = gameData.cellState;
		effectData = gameData.effectData;
		effectHeads = gameData.effectHeads;
		unitStats = gameData.unitStats;
		damageTable = gameData.damageTable;
		cellGrid = gameData.cellGrid;
		cellHeads = gameData.cellHeads;
		nextLinks = gameData.nextLinks;
		unitData = gameData.unitData;
	}

	/**
	 * Finds the first run of length zero entries within 60 positions and returns its start, or -1.
	 * After a blocked attempt it restarts just past the nonzero entry. For example, with length 3
	 * and entry 2 nonzero, the next start is 3.
	 */
	final byte findFreeSlot( int length )
	{
		byte result = -1;
		byte run;
		for ( byte start = 0; start <= 60 - length; start = (byte) ( (byte) ( start + run ) + 1 ) )
		{
			for ( run = 0; ( run < length ) && ( ( (byte[]) null )[start + run] == 0 ); run++ )
			{
				;
			}
			if ( run >= length )
			{
				result = start;
				break;
			}
		}
		return result;
	}

	/**
	 * Processes every live ring position once per call. active stays 1 only until the first entry
	 * still in flight, so moved counts just the leading run of finished entries, and only that run
	 * is dropped from the ring at the end.
	 */
	final void advance( boolean flag )
	{
		int active = 1;

		moved = 0;
		index = 0;
		for ( ; index < count; ++index )
		{
			// Wraps by 400, so a run starting at 398 continues at 0.
			cell = ( ringStart + index ) % 400;
			if ( ((byte[]) null)[cell] == 0 )
			{
				if ( active != 0 )
				{
					++moved;
				}
			}
			else
			{
				// The counter climbs one step per call and stops at 10.
				if ( ((byte[]) null)[cell] != 10 )
				{
					++((byte[]) null)[cell];
				}
				if ( ((byte[]) null)[cell] == 10 )
				{
					if ( ((byte[]) null)[cell] <= 6 )
					{
						;
					}
				}
				else
				{
					((byte[]) null)[cell] += ((byte[]) null)[cell];
					((byte[]) null)[cell] += ((byte[]) null)[cell];
					if ( this.byteTable[this.tableOffsets[48] + ((byte[]) null)[cell]] == 2 )
					{
						for ( int pass = 3; pass > 0; --pass )
						{
							((byte[]) null)[cell] = ((byte[]) null)[cell];
							((byte[]) null)[cell] = ((byte[]) null)[cell];
						}
						((byte[]) null)[ cell] = (byte)-( (byte[]) null)[cell];((byte[]) null)[cell] =(byte) -( (byte[]) null)[cell];
					}
					if ( this.byteTable[this.tableOffsets[39] + ((byte[]) null)[cell]] != 0 )
					{
						((byte[]) null)[ cell] += random.nextInt() & 1;((byte[]) null)[cell] += random.nextInt() & 1;
					}
					// Rounds a sub-position to the nearest whole cell. The +3000 keeps the
					// dividend positive so integer division floors. For 14, (3029)/30 - 100 = 0;
					// for 15, 1; for -16, -1. Subtracting offsetX*30 then leaves a remainder in
					// -15..14.
					this.offsetX = ( ( ( (byte[]) null)[cell] + 3000 + 15 ) / 30 - 100 );
					// Same rounding with 20-unit rows, leaving a remainder in -10..9.
					this.offsetY = ( ( ( (byte[]) null)[cell] + 2000 + 10 ) / 20 - 100 );
					((byte[]) null)[cell] += this.offsetX;((byte[]) null)[cell] +=this.offsetY;((byte[]) null)[cell] -=this.offsetX * 30;((byte[]) null)[cell] -=this.offsetY * 20;
				}
				// An entry that leaves the grid is zeroed; it is counted as moved only while still
				// inside the leading run.
				if ( !( ( (byte[]) null)[cell] >= 0 && ( (byte[]) null)[cell] >= 0 && ( (byte[]) null)[cell] < this.width && ( (byte[]) null)[cell] < this.height ) )
				{
					if ( active != 0 )
					{
						++moved;
					}
					((byte[]) null)[cell] = 0;
				}
				else
				{
					if ( ( (byte[]) null)[cell] > ( (byte[]) null)[cell] )
					{
						if ( active != 0 )
						{
							++moved;
						}

						Battlefield bf = this;
						
						if ( ( (byte[]) null)[bf.cell] != 10 )
						{
							// Mode 1 covers a valid positive target that is dead or outside the
							// reach pair read from byteTable at index type*2. Mode 2 covers a
							// non-positive target or a type in mask 0x403f (types 0..5 and 14).
							// Otherwise mode is 0.
							int mode = bf.byteTable[bf.tableOffsets[47] + ( (byte[]) null)[bf.cell]] == 0
							    && ( (byte[]) null)[bf.cell] > 0 && ( (byte[]) null)[bf.cell] <= 100 && (
							    bf.cellState[1616 + ( (byte[]) null)[bf.cell]] <= 0 || Math.abs(
							        ( bf.cellState[0 + ( (byte[]) null)[bf.cell]] - ( (byte[]) null)[bf.cell] )
							            * 30 + bf.cellState[202 + ( (byte[]) null)[bf.cell]]
							            - ( (byte[]) null)[bf.cell]
							    ) > bf.byteTable[
							        bf.tableOffsets[56] + ( bf.cellState[2323
							            + ( (byte[]) null)[bf.cell]] << 1 )
							    ] || Math.abs(
							        ( bf.cellState[101 + ( (byte[]) null)[bf.cell]] - ( (byte[]) null)[bf.cell] )
							            * 20 + bf.cellState[303 + ( (byte[]) null)[bf.cell]]
							            - ( (byte[]) null)[bf.cell]
							    ) > bf.byteTable[
							        bf.tableOffsets[56] + ( bf.cellState[2323
							            + ( (byte[]) null)[bf.cell]] << 1 ) + 1
							    ] ) ? 1
							          : ( ( (byte[]) null)[bf.cell] >= 0 && ( (byte[]) null)[bf.cell] <= 100 ) && (
							              ( (byte[]) null)[bf.cell] <= 0 || (
							                  0x403f & ( ( 1 << bf.cellState[2323
							                      + ( (byte[]) null)[bf.cell]] ) ) ) != 0 )
							          ? 2
							          : 0;
							// Picks an effect id from the tiers range chosen through unitTypes. If
							// the range index is 0, the result is 11 + r%4.
							int roll = bf.tiers[bf.unitTypes[( (byte[]) null)
							    [bf.cell] * 3 + mode]]
							    + ( bf.random.nextInt() & 0xffff ) % ( bf.tiers[bf.unitTypes[( (byte[]) null)
							        [bf.cell] * 3 + mode] + 1] - bf.tiers[bf.unitTypes[( (byte[]) null)
							            [bf.cell] * 3 + mode]] );
							if ( bf.byteTable[bf.tableOffsets[47] + ( (byte[]) null)[bf.cell]] == 0 )
							{
								if ( ( (byte[]) null)[bf.cell] > 100
								        || ( (byte[]) null)[bf.cell] == ( ( (byte[]) null)[bf.cell] > 0
								            ? bf.cellState[3030
								                + ( (byte[]) null)[bf.cell]]
								            : bf.cellState[5858
								                - ( (byte[]) null)[bf.cell]] ) )
								{
									// Rolls 45..50 are drawn at the target's stored position
									// rather than at the entry's own position.
									if ( roll >= 45 && roll < 51 )
									{
										bf.spawnEffect( bf.cellState[0 + ( (byte[]) null)[bf.cell]],
										    bf.cellState[101 + ( (byte[]) null)[bf.cell]],
										    bf.cellState[202 + ( (byte[]) null)[bf.cell]],
										    bf.cellState[303 + ( (byte[]) null)[bf.cell]],
										    roll );
									}
									else
									{
										bf.spawnEffect( ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell],
										    ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell], roll );
									}
									// Structures take no armor reduction. Positive ids take their
									// type's armor; negative ids take their group's hitPoints
									// byte.
									byte armor = ( (byte[]) null)[bf.cell] > 100 ? 0
									    : ( ( (byte[]) null)[bf.cell] > 0
									        ? bf.unitStats[2][bf.cellState[2323
									            + ( (byte[]) null)[bf.cell]]]
									        : bf.hitPoints[( -( (byte[]) null)[bf.cell] - 1 ) / 50] );
									// Damage is max(min(d*(10-a)/10, d-a), 1), so it is never
									// below 1. With d=20 and a=3 it is min(14,17) = 14; with d=5
									// and a=4 it is 1.
									bf.updateCell( ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell],
									    ( (byte[]) null)[bf.cell],
									    Math.max( Math.min( bf.damageTable[0][( (byte[]) null)[bf.cell]]
									        * ( 10 - armor ) / 10,
									        bf.damageTable[0][( (byte[]) null)[bf.cell]]
									            - armor ),
									        1 ),
									    ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell] );
								}
							}
							else
							{
								if ( ( bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] >= 0
								        && bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] < 124 )
								        || bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] == 127 )
								{
									bf.updateUnit( ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell] );
								}
								// Splash covers the 3x3 block around the impact, clipped to the
								// grid edges.
								for ( int cellY = Math.max(( (byte[]) null)[bf.cell] - 1, 0 ); cellY <= Math.min(
								    ( (byte[]) null)[bf.cell] + 1,
								    bf.height - 1 ); cellY++ )
								{
									for ( int cellX = Math.max( ( (byte[]) null)[bf.cell] - 1, 0 ); cellX <= Math
									        .min( ( (byte[]) null)[bf.cell] + 1,
									            bf.width - 1 ); cellX++ )
									{
										if ( ( ( bf.cellGrid[cellY][cellX] >= 1 && bf.cellGrid[cellY][cellX] <= 100 ) || (
										    -bf.cellGrid[cellY][cellX] >= 1 && -bf.cellGrid[cellY][cellX] <= 100 ) || (
										        bf.cellGrid[cellY][cellX] >= 1001
										            && bf.cellGrid[cellY][cellX] <= 1200 ) ) )
										{
											byte armor = bf.cellGrid[cellY][cellX] > 100 ? 0
											    : ( bf.cellGrid[cellY][cellX] > 0
											        ? bf.unitStats[2][bf.cellState[2323
											            + bf.cellGrid[cellY][cellX]]]
											        : bf.hitPoints[( -bf.cellGrid[cellY][cellX] - 1 )
											            / 50] );
											// The centre cell gets the full 12/12 share.
											// Neighbours are scaled by the byteTable factor /12
											// before the floor of 1 applies.
											bf.updateCell( bf.cellGrid[cellY][cellX],
											    ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell],
											    Math.max(
											        Math.min( bf.damageTable[0][( (byte[]) null)[bf.cell]]
											            * ( 10 - armor ) / 10,
											            bf.damageTable[0][( (byte[]) null)[bf.cell]]
											                - armor )
											            * ( cellX == ( (byte[]) null)[bf.cell]
											                && cellY == ( (byte[]) null)[bf.cell]
											                    ? (byte) 12
											                    : bf.byteTable[
											                        bf.tableOffsets[47] + ( (byte[]) null)[bf.cell]] )
											            / 12,
											        1 ),
											    cellX, cellY );
										}
									}
								}
								// Grid values 121..123 map to selected 0..2. The cell is cleared
								// after areaDamage so it cannot fire again.
								if ( ( bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] >= 121
								        && bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] <= 123 ) )
								{
									bf.selected = bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]]
									    - 121;
									bf.areaDamage( ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell] );
									bf.cellGrid[( (byte[]) null)[bf.cell]][( (byte[]) null)[bf.cell]] = 0;
								}
								bf.spawnEffect( ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell],
								    ( (byte[]) null)[bf.cell], ( (byte[]) null)[bf.cell],
								    roll );
							}
						}

						((byte[]) null)[cell] = 0;
					}
					else
					{
						active = 0;
					}
				}
			}
		}
		// Only the leading finished run is released. Later finished entries stay as zero slots
		// until they reach the front.
		ringStart = ( ringStart + moved ) % 400;
		count -= moved;
	}

	/**
	 * Branches on the sign of target: above 100 is a structure cell at (x,y), 1..100 a positive
	 * unit id, and non-positive a negative id. kind 22 marks area damage, which never triggers
	 * retaliation.
	 */
	private void updateCell( int target, int source, int kind, int damage, int x,
	int y )
	{
		Battlefield bf = this;

		if ( target > 100 )
		{
			if ( ( bf.cellGrid[y][x] >= 1001
			        && bf.cellGrid[y][x] <= 1200 ) )
			{
				// The structure is damaged only under the level whose spriteRanges pair contains
				// its value, and the damage is divided by that level's speed divisor.
				for ( int level = 0; level < 2; level++ )
				{
					if ( ( ( bf.cellGrid[y][x] >= bf.spriteRanges[bf.rangeIndexes
					    [2] + ( level << 1 )] )
					    && ( bf.cellGrid[y][x] <= bf.spriteRanges[bf.rangeIndexes[2]
					        + ( level << 1 ) + 1] ) ) )
					{
						// The value counts wear in its last two digits. If adding the damage wraps
						// past a multiple of 100, the structure is destroyed. For example, 1090
						// plus 15 gives (104 % 100) = 4, which is less than 89.
						if ( ( bf.cellGrid[y][x]
						    + damage / bf.gameData.speedDivisors[level] - 1001 ) % 100 < (
						        bf.cellGrid[y][x] - 1001 ) % 100 )
						{
							bf.cellGrid[y][x] = 0;
							spawnUnit( (byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6 );
							if ( x >= bf.viewX && y >= bf.viewY && x < ( bf.viewX + 8 )
							    && y < ( bf.viewY + bf.viewHeight ) )
							{
								bf.canvas.sound = 4;
							}
						}
						else
						{
							bf.cellGrid[y][x] += damage / bf.gameData.speedDivisors[level];
							// Redraws when the hit is 20 or more or crosses a 20-step boundary.
							// The stage (v-1001)%100/20 is 0..4, and the base is picked by v/1101:
							// 0 for 1001..1100, 1 above.
							if ( ( damage / bf.gameData.speedDivisors[level] >= 20 ) || ( ( bf.cellGrid[y][x]
							    - damage / bf.gameData.speedDivisors[level] - 1001 ) % 20 > ( bf.cellGrid[y][x] - 1001 )
							        % 20 ) )
							{
								bf.canvas.dirtyFlag = 0;
								bf.canvas.addSprite(
								    bf.canvas.spriteBases[
								        ( ( bf.cellGrid[y][x] / 1101 ) )
								    ] + ( ( bf.cellGrid[y][x] - 1001 ) % 100 ) / 20,
								    ( x - bf.gameData.scrollX ) * 30, ( y - bf.gameData.scrollY ) * 20, 0, 0 );
							}
						}
					}
				}
				return;
			}
		}
		else if ( target > 0 )
		{
			byte type = bf.byteTable[bf.tableOffsets[48] + kind];
			int dmg = damage;
			byte slot = (byte) target;
			
			// Only a living unit (value at slot+1616 above 0) takes damage. Reaching 0 or below
			// marks it dead with -1 and unlinks it.
			if ( ( bf.cellState[slot + 1616] > 0 ) )
			{
				bf.cellState[slot + 1616] -= dmg;
				if ( bf.cellState[slot + 1616] <= 0 )
				{
					bf.cellState[slot + 1616] = -1;
					// Types in mask 0x403f (0..5 and 14) get a randomised value from spawnBase and
					// costs. Other types get 2 and, below, two effects and a type 6 unit at their
					// spot.
					bf.cellState[slot + 1414] = (byte) ( ( ( 0x403f
					    & ( 1 << bf.cellState[slot + 2323] ) ) != 0 ) ? ( bf.spawnBase[type]
					        + ( bf.random.nextInt() & 0xffff ) % bf.costs[type] + 10 - 231 ) : 2 );
					bf.cellState[slot + 1313] = 0;
					if ( ( ( 0x403f & ( 1 << bf.cellState[slot + 2323] ) ) ) == 0 )
					{
						bf.spawnEffect( bf.cellState[slot + 0], bf.cellState[slot + 101],
						    bf.cellState[slot + 202], bf.cellState[slot + 303],
						    11 + ( bf.random.nextInt() & 0xffff ) % 3 );
						bf.spawnEffect( bf.cellState[slot + 0], bf.cellState[slot + 101],
						    bf.cellState[slot + 202], bf.cellState[slot + 303],
						    27 + ( bf.random.nextInt() & 0xffff ) % 5 );
						bf.spawnUnit( bf.cellState[slot + 0], bf.cellState[slot + 101],
						    bf.cellState[slot + 202], bf.cellState[slot + 303], (byte) 6 );
					}
					bf.unlink( slot );
				}
				// Ids 1..50 form group 0; damage to that group resets idleTimer.
				if ( ( slot - 1 ) / 50 == 0 )
				{
					bf.idleTimer = 0;
				}
			}
			// Retaliation happens only against a hit from another group, by a still-living target
			// whose slots 1515 and 1919 are both zero. targetX and targetZ are filled in first
			// because applyTarget reads them.
			if ( ( kind != 22 && ( ( target - 1 ) / 50 ) != ( ( source - 1 ) / 50 ) )
			    && ( bf.cellState[target + 1616] > 0 && bf.cellState[target + 1515] == 0
			        && bf.cellState[target + 1919] == 0 ) )
			{
				bf.targetIndex = source;
				bf.targetX = (int) ( ( bf.targetIndex > 0 ) ? bf.cellState[0
				    + bf.targetIndex]
				        : bf.cellState[5252 - bf.targetIndex] );
				bf.targetZ = (int) ( ( bf.targetIndex > 0 ) ? bf.cellState[101
				    + bf.targetIndex]
				        : bf.cellState[5353 - bf.targetIndex] );
				bf.applyTarget( target, 0, true );
				return;
			}
		}
		else {
			int dmg = damage;
			byte slot = (byte) -target;
			
			// Addition binds before &, so this tests (1+v)&0xff > 1. It is false for stored -1
			// (dead) and 0, and true otherwise.
			if ( ( ( 1 + bf.cellState[slot + 5454] & 0xff ) > 1 ) )
			{
				// Hit points are compared unsigned, 0..255. A hit that reaches them marks the id
				// dead with -1, unlinks it, and spawns a debris effect from its levels entry.
				if ( ( bf.cellState[slot + 5454] & 0xff ) <= dmg )
				{
					bf.cellState[slot + 5454] = -1;
					
					bf.cellState[slot + 6565] = 0;
					
					bf.unlink( -slot );
					bf.spawnEffect( bf.cellState[slot + 6363], bf.cellState[slot + 6464], (byte) 0, (byte) 0,
					    bf.tiers[bf.levels[bf.cellState[slot + 5656]]]
					        + ( bf.random.nextInt() & 0xffff ) % ( bf.tiers[bf.levels[bf.cellState[slot + 5656]] + 1]
					            - bf.tiers[bf.levels[bf.cellState[slot + 5656]]] ) );
					if ( ( slot - 1 ) / 50 == 0 )
					{
						bf.canvas.hudBuffer[9] = 0;
						bf.idleTimer = 0;
					}
				}
				else
				{
					bf.cellState[slot + 5454] -= dmg;
				}
				if ( ( slot - 1 ) / 50 == 0 )
				{
					bf.idleTimer = 0;
				}
			}
			// Remembers the first attacker from another group; later hits do not overwrite it.
			if ( kind != 22 && ( ( -target - 1 ) / 50 ) != ( ( source - 1 ) / 50 ) &&
			    bf.cellState[5555 - target] == 0  )
			{
				bf.cellState[5555 - target] = (byte) source;
			}
		}
	}

	final void rebuildIndex()
	{
		for ( index = 0; index < 10; index++ )
		{
			for ( cell = 0; cell < 18; cell++ )
			{
				( (short[]) null)[index] = -1;
			}
		}
		for ( index = 0; index < count; index++ )
		{
			cell = ( ringStart + index ) % 400;
			// Only entries within one cell outside the view on each side are indexed. The column
			// index x - viewX + 1 is therefore 0..9.
			if ( ( ( (byte[]) null)[cell] != 0 ) && ( ( (byte[]) null)[cell] >= ( this.viewX - 1 ) ) && ( ( (byte[]) null)[cell] <= ( this.viewX + 8 ) ) && ( ( (byte[]) null)[cell] >= ( this.viewY - 1 ) ) && ( ( (byte[]) null)[cell] <= ( this.viewY + viewHeight ) ) )
			{
				( (short[]) null)[cell] = ( (short[]) null)[( (byte[]) null)[cell] - this.viewX + 1];
				( (short[]) null)[( (byte[]) null)[cell] - this.viewX + 1] = (short) cell;
			}
		}
	}

	/**
	 * Takes the first free slot (timer below 0) in 1..89 and pushes it onto the head of its cell's
	 * list. If none is free, the highest type above 6 outside the view is evicted and the loop
	 * restarts at that slot. With no such victim, nothing is spawned.
	 */
	private void spawnUnit( byte x, byte y, byte subX, byte subY, byte type )
	{
		byte bestTier = 6;
		byte victim = 0;
		for ( byte slot = 1; slot < 90; slot++ )
		{
			if ( unitData[4][slot] < 0 )
			{
				unitData[0][slot] = x;
				unitData[1][slot] = y;
				unitData[2][slot] = subX;
				unitData[3][slot] = subY;
				// Starting timers are spread over 0..29 so units do not all tick over together.
				unitData[4][slot] = (byte) ( ( random.nextInt() & 0xffff ) % 30 );
				unitData[5][slot] = type;
				// Types below 6 start on their first frame; others start on a random frame within
				// their frameStart range.
				unitData[6][slot] = (byte) ( ( type < 6 ) ? 0
				    : ( ( this.random.nextInt() & 0xffff )
				        % ( frameStart[type + 1] - frameStart[type] ) ) );
				nextLinks[slot] = cellHeads[y][x];
				cellHeads[y][x] = slot;
				if ( ( x >= ( this.viewX - 1 ) ) && ( y >= ( this.viewY - 1 ) ) && ( x <= ( this.viewX + 8 ) ) && ( y <= ( this.viewY + this.viewHeight ) ) )
				{
					this.canvas.dirtyFlag = 0;
					this.canvas.addSprite( this.frameStart[type] + unitData[6][slot],
					    ( x - this.gameData.scrollX ) * 30 + subX - 90,
					    ( y - this.gameData.scrollY ) * 20 + subY - 60 );
				}
				return;
			}
			// Remember the highest-tier off-screen entry as a candidate for eviction
			if ( unitData[5][slot] > bestTier && ( unitData[0][slot] < this.viewX || unitData[0][slot] > this.viewX + 8
			    || unitData[1][slot] < this.viewY || unitData[1][slot] > this.viewY + this.viewHeight ) )
			{
				victim = slot;
				bestTier = unitData[5][slot];
			}
			// On the last slot, the victim is removed from its cell chain. Setting slot to
			// victim-1 makes the loop increment land on the now-free victim slot.
			if ( slot == 89 && victim != 0 )
			{
				unitData[4][victim] = -1;
				if ( cellHeads[unitData[1][victim]][unitData[0][victim]] != victim )
				{
					for ( byte link = cellHeads[unitData[1][victim]][unitData[0][victim]]; nextLinks[link] != 0; link = nextLinks[link] )
					{
						if ( nextLinks[link] == victim )
						{
							nextLinks[link] = nextLinks[victim];
							break;
						}
					}
				}
				else
				{
					cellHeads[unitData[1][victim]][unitData[0][victim]] = nextLinks[victim];
				}
				nextLinks[victim] = 0;
				slot = (byte) ( victim - 1 );
			}
		}
	}

	/**
	 * Empty cells get a new type 8 unit. Otherwise only the head unit, if its type is 7 or more,
	 * loses 15 timer. When the timer goes negative, types above 7 step down one type and gain 30,
	 * so a timer of 10 becomes 25 at the lower type. Type 7 stays at 0.
	 */
	private void updateUnit( byte x, byte y )
	{
		Battlefield bf = this;
		if (bf.cellHeads[y][x] == 0)
		{
			bf.spawnUnit(x, y, ((byte[]) null)[cell], ((byte[]) null)[cell], (byte) 8);
			return;
		}
		if ( bf.unitData[5][bf.cellHeads[y][x]] >= 7 )
		{
			bf.unitData[4][bf.cellHeads[y][x]] -=15;
			if (bf.unitData[4][bf.cellHeads[y][x]] < 0)
			{
				if (bf.unitData[5][bf.cellHeads[y][x]] > 7)
				{
					bf.unitData[5][bf.cellHeads[y][x]] -= 1;
					bf.unitData[4][bf.cellHeads[y][x]] += 30;
					if ((x >= (bf.viewX - 1))&& (y >= (bf.viewY - 1))&& (x <= (bf.viewX + 8))&& (y <= (bf.viewY + bf.viewHeight)))
					{
						bf.canvas.dirtyFlag = 0;
						bf.canvas.addSprite(bf.frameStart[bf.unitData[5][bf.cellHeads[y][x]]]
							+ (bf.unitData[6][bf.cellHeads[y][x]]),(x
								- bf.gameData.scrollX)* 30 + (((byte[]) null)[cell])- 90,(y - bf.gameData.scrollY)* 20 + (((byte[]) null)[cell])- 60);
						return;
						}
					}
				else
				{
					bf.unitData[4][bf.cellHeads[y][x]] = 0;
					}
				}
			}
		}

	/**
	 * Effects are kept only from three columns left and two rows above the view to its far edges,
	 * so the offsets +3 and +2 make the stored indices start at 0. When all 50 entries are busy,
	 * the effect is dropped.
	 */
	private void spawnEffect( byte x, byte y, byte subX, byte subY,
	int type )
	{
		Battlefield bf = this;
		if ( ( x >= ( bf.viewX - 3 ) ) && ( y >= ( bf.viewY - 2 ) ) && ( x < ( bf.viewX + 8 ) ) && ( y < ( bf.viewY + bf.viewHeight ) ) )
		{
			for ( byte idx = 0; idx < 50; idx++ )
			{
				if ( bf.effectData[1][idx] == -1 )
				{
					bf.effectData[1][idx] = 0;
					bf.effectData[0][idx] = (byte)type;
					bf.effectData[2][idx] = (byte) ( x - bf.viewX + 3 );
					bf.effectData[3][idx] = (byte) ( y - bf.viewY + 2 );
					// Jitters the sub-position by -1, 0 or +1.
					bf.effectData[4][idx] = (byte) ( subX - 1 + ( ( bf.random.nextInt() & 0xffff ) % 3 ) );
					bf.effectData[5][idx] = (byte) ( subY - 1 + ( ( bf.random.nextInt() & 0xffff ) % 3 ) );
					bf.effectData[6][idx] = bf.effectHeads[bf.effectData[3][idx]][bf.effectData[2][idx]];
					bf.effectHeads[bf.effectData[3][idx]][bf.effectData[2][idx]] = idx;
					return;
				}
			}
		}
	}

	/**
	 * Hits the square of radius r read from byteTable for the current selected value, so r=1
	 * covers 3x3. Each cell's damage is base*falloff/12 and then the armor formula. Passing source
	 * 0 and kind 22 suppresses retaliation. Afterwards it adds an effect and updates the centre's
	 * unit.
	 */
	private void areaDamage( byte x, byte y )
	{
		for (int dy = -byteTable[tableOffsets[69] + selected]; dy <= byteTable[tableOffsets[69] + selected]; dy++)
		{
			for (int dx = -byteTable[tableOffsets[69] + selected]; dx <= byteTable[tableOffsets[69] + selected]; dx++)
			{
				int nx = x + dy;
				int ny = y + dx;
				if ((nx >= 0) && (ny >= 0) && (nx < width) && (ny < height)
					&&
					((((cellGrid[ny][nx] >= 1) && (cellGrid[ny][nx] <= 100)) || ((-cellGrid[ny][nx] >= 1) && (-cellGrid[ny][nx] <= 100)) || ((cellGrid[ny][nx] >= 1001) && (cellGrid[ny][nx] <= 1200)))))
				{
					byte armor = cellGrid[ny][nx] > 100 ? 0 : cellGrid[ny][nx] > 0 ? unitStats[2][cellState[2323 + cellGrid[ny][nx]]] : hitPoints[(-cellGrid[ny][nx] - 1) / 50];
					int dmg = byteTable[tableOffsets[68] + selected]
						* byteTable[tableOffsets[70 + selected] + Math.abs(dx) * (byteTable[tableOffsets[69] + selected] + 1) + Math.abs(dy)] / 12;
					updateCell(cellGrid[ny][nx], 0, 22, Math.max(Math.min(dmg * (10 - armor) / 10, dmg - armor), 1), nx, ny);
				}
			}
		}
		spawnEffect(x, y, (byte) 0, (byte) 0, tiers[kinds[selected]] + (random.nextInt() & 0xffff) % (tiers[kinds[selected] + 1] - tiers[kinds[selected]]));
		updateUnit(x, y);
	}

	/**
	 * Values at or above high return high, so clamp(7,0,5) is 5. The low test runs first, so low
	 * wins if low > high.
	 */
	static int clamp( int value, int low, int high )
	{
		if ( value < low )
		{
			return low;
		}
		if ( value < high )
		{
			return value;
		}
		return high;
	}

	/**
	 * Types whose unitStats[3] is 0 or below store no target. When scan is true, nearby allies of
	 * the same layer are alerted either way. scanNeighbors passes false, so the alert spreads only
	 * one level.
	 */
	private void applyTarget( int unit, int ignored, boolean scan )
	{
		Battlefield bf = this;

		if ( bf.unitStats[3][bf.cellState[unit + 2323]] <= 0 )
		{
			if ( scan )
			{
				bf.scanNeighbors( bf.cellState[unit + 0], bf.cellState[unit + 101],
				    bf.unitStats[1][bf.cellState[unit + 2323]],
				    ( unit - 1 ) / 50 );
			}
			return;
		}
		// Stores the target id from targetIndex and the position from targetX and targetZ. All
		// three must already be set by the caller.
		bf.cellState[unit + 1919] = (byte) targetIndex;
		if ( targetIndex <= 100 )
		{
			bf.cellState[unit + 3131] = targetIndex > 0 ? bf.cellState[3030 + targetIndex]
			    : bf.cellState[5858 - targetIndex];
		}
		bf.cellState[unit + 1717] = (byte) targetX;
		bf.cellState[unit + 1818] = (byte) bf.targetZ;
		bf.cellState[unit + 1111] = 0;
		bf.cellState[unit + 707] = bf.cellState[unit + 404];
		if ( scan )
		{
			bf.scanNeighbors( bf.cellState[unit + 0], bf.cellState[unit + 101],
			    bf.unitStats[1][bf.cellState[unit + 2323]], ( unit - 1 ) / 50 );
		}
	}

	/**
	 * Positive ids map to groups 0 and 1 (1..50, 51..100) and negative ids to groups 2 and 3. The
	 * bucket is the x coordinate divided by 16, and entry is the id minus the group's base offset
	 * from byteTable.
	 */
	private void unlink( int id )
	{
		int reserved = 0;
		int padding = 0;
		int group;
		int bucket;

		if ( id > 0 )
		{
			group = ( id - 1 ) / 50;
			bucket = cellState[id + 0] >> 4;
		}
		else
		{
			group = ( ( id = -id ) - 1 ) / 50 + 2;
			bucket = cellState[id + 5252] >> 4;
		}
		int entry = id - byteTable[tableOffsets[10] + group];
		if ( ( (byte[]) null)[bucket] != entry )
		{
			for ( byte link = ( (byte[]) null)[bucket] ; link != -1; link = ( (byte[]) null)[link] )
			{
				if ( ( (byte[]) null)[link] == entry )
				{
					( (byte[]) null)[link] = ( (byte[]) null)[entry];
					break;
				}
			}
		}
		else
		{
			( (byte[]) null)[bucket] = ( (byte[]) null)[entry];
		}
		( (byte[]) null)[entry] = -1;
	}

	/**
	 * Looks for units in layer within range of (x,y) and hands each eligible one the current
	 * target through applyTarget. Buckets span 16 cells and are clamped to 0..5, so x 40 with
	 * range 20 searches buckets 1..3.
	 */
	private void scanNeighbors( byte x, byte y, int range, int layer )
	{
		Battlefield bf = this;
		bf.cap = 127;
		bf.minX = clamp(x - range >> 4, 0, 5);
		bf.maxX = clamp(x + range >> 4, 0, 5);
		bf.minY = clamp(y - range >> 4, 0, 5);
		bf.maxY = clamp(y + range >> 4, 0, 5);
		bf.layer = layer;

		int reserved = 0;
		int limit = range;
		int step = 1;
		byte ty = y;
		byte tx = x;
		int i5 = bf.layer < 2 ? 0 : 5252;
		int i6 = bf.layer < 2 ? 101 : 5353;

		for (bf.rowY = bf.minX; bf.rowY <= bf.maxX; bf.rowY++) {
			for (bf.colX = bf.minY; bf.colX <= bf.maxY; bf.colX++) {
				for (bf.current = ((byte[]) null)[bf.rowY]; bf.current >= 0; bf.current = ((byte[]) null)[bf.current]) {
					bf.slot = bf.current + bf.byteTable[bf.tableOffsets[10] + bf.layer];
					// Layers 2 and up measure to the nearest cell of a footprint sized by
					// frameSizes rows 18 and 19, found by clamping the origin into that rectangle.
					bf.srcX = bf.layer >= 2 ? clamp(tx, bf.cellState[6363 + bf.slot],
						bf.cellState[6363 + bf.slot] + bf.gameData.frameSizes[18][bf.cellState[5656 + bf.slot]] - 1)
						: (int) bf.cellState[i5 + bf.slot];
					bf.srcY = bf.layer >= 2 ? clamp(ty, bf.cellState[6464 + bf.slot],
						bf.cellState[6464 + bf.slot] + bf.gameData.frameSizes[19][bf.cellState[5656 + bf.slot]] - 1)
						: (int) bf.cellState[i6 + bf.slot];
					bf.deltaX = bf.srcX - tx;
					bf.deltaY = bf.srcY - ty;
					// Distance lookup in a 31x31 table centred on the origin
					bf.distance = (bf.byteTable[bf.tableOffsets[4] + (
						bf.deltaY >= -15 && bf.deltaY <= 15 ? 15 + bf.deltaY : 0) * 31
						+ (bf.deltaX >= -15 && bf.deltaX <= 15 ? 15 + bf.deltaX : 0)] & 0xff) >> 3;
					// Only units in range whose slots 1515 and 1919 are not set, and whose slot
					// 2929 has neither bit 0x20 nor 0x40 set, are given the target.
					if ((bf.distance <= limit) && (bf.cellState[1515 + bf.slot] <= 0) && (bf.cellState[1919 + bf.slot] == 0)
						&& ((bf.cellState[2929 + bf.slot] & 0x60) == 0)) {
						bf.applyTarget(bf.slot, 0, false);
					}
				}
			}
		}
		if (bf.cap < 127) {
		}
	}
}

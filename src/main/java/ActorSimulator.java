/*
 * Simulates short-lived moving actors held in a 400-entry ring buffer and applies their hits to
 * the shared unit map. Each tick, updateActors moves each live actor and carries whole cells out
 * of its pixel offsets. It drops actors that leave the map and hands expired ones to processActor.
 * processActor rolls an effect value and damages either its single target or a 3x3 neighbourhood
 * through updateObject, and may chain into explodeAt for explosive cells. updateObject changes
 * tile values or slot records in stateTable, spawns creatures and effects, and can make a hit unit
 * pursue its attacker via moveActor and scanVisibleActors. The arrays are references taken from
 * GameScreen, so all changes are seen by the screen, and several int fields carry scratch state
 * between the private methods.
 */
import java.util.Random;

public final class ActorSimulator {
	private GameScreen screen;
	/**
	 * Not assigned by the constructor; it must be set before any actor impact, because
	 * updateObject, addCreature and updateCreatureAt draw through it.
	 */
	GameScreen2 editor;
	/**
	 * Cells with x outside 0..mapWidth-1 or y outside 0..mapHeight-1 are treated as off the map;
	 * every unitMap access is guarded by these bounds.
	 */
	byte mapWidth, mapHeight, stage;
	/**
	 * Top-left visible cell; the visible window spans six columns (x < viewCol + 6) and viewRows
	 * rows, with margins added by each caller.
	 */
	byte viewCol, viewRow, viewRows = 11;
	Random random = new Random();
	private byte[] dataTable;
	private short[] offsets;
	private short[] itemValues; //范围表
	private short[] valueOffsets; //偏移表
	/**
	 * Indexed [y][x]; 1..100 holds a positive slot, -1..-100 a negated slot, 1001..1200 a tile
	 * object, and 121..123 an explosive cell.
	 */
	private short[][] unitMap; //地图动态数据数组
	/**
	 * Per-cell head of a creatureSlots list; 0 ends a list, which is why addCreature never uses
	 * slot 0.
	 */
	private byte[][] objectHeads; //地图对象头数组
	private byte[] objectNext; //地图对象链表
	/**
	 * Rows are cell x, cell y, pixel x, pixel y, timer (negative means free), type and frame
	 * offset.
	 */
	private byte[][] creatureSlots;
	private byte[] stateTable;
	/**
	 * Rows are type, state (-1 means free), grid column, grid row, pixel x, pixel y and next slot
	 * in the same effectGrid cell.
	 */
	private byte[][] effectSlots;
	private byte[][] effectGrid;
	private short[] nextInCell = new short[400]; //下一个单位对象
	private short[][] cellHeads = new short[13][8]; //单位格列表数组
	private byte[][] unitStats;
	private byte[][] actorStats;
	/**
	 * Per-layer 8x8 buckets indexed [layer][y >> 4][x >> 4]; heads and pathNext links hold slot
	 * numbers minus the layer base, with -1 ending a list.
	 */
	private byte[][][] pathHeads = new byte[5][8][8];
	private byte[][] pathNext = new byte[5][50];
	/**
	 * Indexed by the cost read from dataTable[48 + hits]; gives the random span added to
	 * spawnBase.
	 */
	private byte[] levelBonus = { 16, 10, 10, 3, 2 };
	/**
	 * Consecutive entries bound a range: a roll for index i is damageRange[i] + rand %
	 * (damageRange[i+1] - damageRange[i]), so i = 0 yields 11..14.
	 */
	private byte[] damageRange = { 11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59 };
	/**
	 * Three entries per hits value, read at hits * 3 + moveMode to pick a damageRange index.
	 */
	private byte[] attackTable = { 14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11,
			14, 10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
			2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12 };
	private byte[] typeClass = { 6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8 };
	private byte[] levelClass = { 1, 4, 0 };
	private short[] spawnBase = { 231, 249, 249, 259, 247 };
	/**
	 * Type t has frames animFrames[t] to animFrames[t+1] - 1, so a type must be below 10 to have a
	 * frame count.
	 */
	private short[] animFrames = { 1824, 1830, 1836, 1842, 1847, 1852, 1856, 1867, 1876, 1885, 1894 }; //动画帧数组
	//行动物属性数组
	private byte[] actorX, actorY; //行动物单元格位置数组
	/**
	 * Offsets inside a cell, which is 30 pixels wide and 20 tall.
	 */
	private byte[] actorPixelX, actorPixelY; //行动物像素级位置数组
	/**
	 * actorTarget 0 marks a finished entry; otherwise it uses the same encoding as unitMap values.
	 * actorHits indexes the dataTable tables, and 10 marks an actor that never moves.
	 */
	private byte[] actorSource, actorTarget, actorFlags;
	byte[] actorDx, actorDy, actorTimer;
	byte[] actorAge, actorLimit;
	private byte[] actorHits;
	/**
	 * [axis][age][actor] keeps the last four negated velocities, newest at age 0.
	 */
	private byte[][][] actorHistory;
	private int ringStart, liveCount; //环形队列的起点与数量
	/**
	 * occupancy has 60 entries, searched by findFreeCell for zero runs.
	 */
	byte[] slotsA, slotsB, occupancy;
	/**
	 * Cost for negated slots, indexed by group (-target - 1) / 50.
	 */
	private byte[] levelCounts;
	byte[] stepBuffer;
	byte[] pairBuffer;
	byte[] nameBuffer;
	long tickCounter;
	//临时数据
	private int currentLevel, idleCounter, loopIndex, actorIndex, removedCount, deltaX, deltaY, relX, relY;
	private int scanX, scanY, minCellX, maxCellX, minCellY, maxCellY, layer, tileX, tileY, distance;
	private int objectIndex, objectSlot, rangeLimit, targetCol, targetRow, targetSlot;

	public ActorSimulator(GameScreen screen) {
		actorX = new byte[400];
		actorY = new byte[400];
		actorPixelX = new byte[400];
		actorPixelY = new byte[400];
		actorSource = new byte[400];
		actorTarget = new byte[400];
		actorFlags = new byte[400];
		actorDx = new byte[400];
		actorDy = new byte[400];
		actorTimer = new byte[400];
		actorAge = new byte[400];
		actorLimit = new byte[400];
		actorHits = new byte[400];
		actorHistory = new byte[2][4][400];
		slotsA = new byte[60];
		slotsB = new byte[60];
		occupancy = new byte[60];
		levelCounts = new byte[2];
		stepBuffer = new byte[6];
		pairBuffer = new byte[2];
		nameBuffer = new byte[14];
		this.screen = screen;
		this.dataTable = screen.dataTable;
		this.offsets = screen.offsets;
		this.itemValues = screen.itemValues;
		this.valueOffsets = screen.valueOffsets;
		this.stateTable = screen.stateTable;
		this.effectSlots = screen.effectSlots;
		this.effectGrid = screen.effectGrid;
		this.unitStats = screen.unitStats;
		this.actorStats = screen.actorStats;
		this.unitMap = screen.unitMap;
		this.objectHeads = screen.objectHeads;
		this.objectNext = screen.objectNext;
		this.creatureSlots = screen.creatureSlots;
	}

	/**
	 * Returns the start of the first run of length zero entries in occupancy, or -1. After a clash
	 * at start + run the search resumes just past it. For length 3 with occupancy[1] nonzero,
	 * start 0 fails and the next try is start 2.
	 */
	final byte findFreeCell(int length) {
		byte result = -1;
		for (byte run, start = 0; start <= 60 - length; start = (byte) (start + run + 1)) {
			for (run = 0; run < length; run++)
				if (occupancy[start + run] != 0)
					break;
			if (run >= length) {
				result = start;
				break;
			}
		}
		return result;
	}

	/**
	 * Walks the ring in order. removedCount only grows across the leading run of finished actors
	 * (keepRunning stays 1 until a still-flying actor is seen), so the ring start skips exactly
	 * that prefix. Later finished entries stay in the ring with target 0 and are skipped on later
	 * passes.
	 */
	final void updateActors(boolean unusedFlag) {
		int keepRunning = 1;
		removedCount = 0;
		for (loopIndex = 0; loopIndex < liveCount; loopIndex++) {
			actorIndex = (ringStart + loopIndex) % 400;
			if (actorTarget[actorIndex] == 0) {
				if (keepRunning != 0)
					removedCount++;
				continue;
			}
			if (actorHits[actorIndex] != 10) {
				actorAge[actorIndex]++;
				actorPixelX[actorIndex] += actorDx[actorIndex];
				actorPixelY[actorIndex] += actorDy[actorIndex];
				// A trail type (value 2) shifts the history back one age and stores the new
				// negated step at age 0.
				if (dataTable[offsets[48] + actorHits[actorIndex]] == 2) {
					for (int histIndex = 3; histIndex > 0; histIndex--) {
						actorHistory[0][histIndex][actorIndex] = actorHistory[0][histIndex - 1][actorIndex];
						actorHistory[1][histIndex][actorIndex] = actorHistory[1][histIndex - 1][actorIndex];
					}
					actorHistory[0][0][actorIndex] = (byte) -actorDx[actorIndex];
					actorHistory[1][0][actorIndex] = (byte) -actorDy[actorIndex];
				}
				// Jitter adds 0 or 1 pixel to each axis.
				if (dataTable[offsets[39] + actorHits[actorIndex]] != 0) {
					actorPixelX[actorIndex] += (random.nextInt() & 1);
					actorPixelY[actorIndex] += (random.nextInt() & 1);
				}
				// Rounds the pixel offset to the nearest cell; the +3000 and -100 keep the
				// dividend positive, because Java division truncates toward zero. For example, 16
				// gives 3031 / 30 - 100 = 1 cell and leaves -14 pixels, and -16 gives -1 cell and
				// leaves 14, so x offsets stay in -15..14 and y offsets in -10..9.
				deltaX = (actorPixelX[actorIndex] + 3000 + 15) / 30 - 100;
				deltaY = (actorPixelY[actorIndex] + 2000 + 10) / 20 - 100;
				actorX[actorIndex] += deltaX;
				actorY[actorIndex] += deltaY;
				actorPixelX[actorIndex] -= deltaX * 30;
				actorPixelY[actorIndex] -= deltaY * 20;
			}
			// Leaving the map ends the actor with no impact.
			if (actorX[actorIndex] < 0 || actorY[actorIndex] < 0 || actorX[actorIndex] >= mapWidth
					|| actorY[actorIndex] >= mapHeight) {
				if (keepRunning != 0)
					removedCount++;
				actorTarget[actorIndex] = 0;
			} else {
				// Reaching the age limit triggers the impact; an actor still flying stops the ring
				// start from advancing further.
				if (actorAge[actorIndex] > actorLimit[actorIndex]) {
					if (keepRunning != 0)
						removedCount++;
					processActor();
				} else {
					keepRunning = 0;
				}
			}
		}
		ringStart = (ringStart + removedCount) % 400;
		liveCount -= removedCount;
	}

	private void processActor() {
		if (actorHits[actorIndex] != 10) {
			// moveMode 1 is for a direct hitter whose positive target slot is dead (health 1616
			// not above 0) or lies beyond the per-type pixel tolerance at dataTable[56 + type * 2]
			// for x and +1 for y. Mode 2 is for a target slot 1..100 whose type has a bit set in
			// 0x403f (types 0..5 and 14). Every other case is mode 0.
			int moveMode = dataTable[offsets[47] + actorHits[actorIndex]] == 0
					&& actorTarget[actorIndex] > 0
					&& actorTarget[actorIndex] <= 100
					&& (stateTable[1616 + actorTarget[actorIndex]] <= 0
							|| Math.abs((stateTable[0 + actorTarget[actorIndex]] - actorX[actorIndex]) * 30
									+ stateTable[202 + actorTarget[actorIndex]] - actorPixelX[actorIndex]) > dataTable[offsets[56]
									+ (stateTable[2323 + actorTarget[actorIndex]] << 1)]
							|| Math.abs((stateTable[101 + actorTarget[actorIndex]] - actorY[actorIndex]) * 20
									+ stateTable[303 + actorTarget[actorIndex]] - actorPixelY[actorIndex]) > dataTable[offsets[56]
									+ (stateTable[2323 + actorTarget[actorIndex]] << 1) + 1]) ? 1
					: actorTarget[actorIndex] >= 0 && actorTarget[actorIndex] <= 100
							&& (actorTarget[actorIndex] <= 0 || (0x403f & 1 << stateTable[2323 + actorTarget[actorIndex]]) != 0) ? 2
							: 0;
			// For example, hits 0 with mode 0 reads attackTable[0] = 14, and damageRange[14..15]
			// gives a roll of 55..58.
			int rollValue = (damageRange[attackTable[actorHits[actorIndex] * 3 + moveMode]]
					+ (random.nextInt() & 0xffff)
					% (damageRange[attackTable[actorHits[actorIndex] * 3 + moveMode] + 1]
							- damageRange[attackTable[actorHits[actorIndex] * 3 + moveMode]]));
			if (dataTable[offsets[47] + actorHits[actorIndex]] == 0) {
				// The direct hit lands only on a tile object, or when the actor's flags still
				// match the target's side byte (3030 + t, or 5858 - t for negated slots).
				if (actorTarget[actorIndex] > 100
						|| actorFlags[actorIndex] == (actorTarget[actorIndex] > 0 ? stateTable[3030 + actorTarget[actorIndex]]
								: stateTable[5858 - actorTarget[actorIndex]])) {
					// Rolls 45..50 are drawn at the target's position rather than the actor's.
					if (rollValue >= 45 && rollValue < 51) {
						addEffect(stateTable[0 + actorTarget[actorIndex]], stateTable[101 + actorTarget[actorIndex]],
								stateTable[202 + actorTarget[actorIndex]], stateTable[303 + actorTarget[actorIndex]],
								rollValue);
					} else {
						addEffect(actorX[actorIndex], actorY[actorIndex], actorPixelX[actorIndex],
								actorPixelY[actorIndex], rollValue);
					}
					// Damage is max(min(base * (10 - cost) / 10, base - cost), 1). For example,
					// base 20 and cost 3 give min(14, 17) = 14, and base 2 with cost 5 gives 1.
					byte cost = actorTarget[actorIndex] > 100 ? (byte) 0
							: actorTarget[actorIndex] > 0 ? unitStats[2][stateTable[2323 + actorTarget[actorIndex]]]
									: levelCounts[(-actorTarget[actorIndex] - 1) / 50];
					updateObject(actorTarget[actorIndex], actorSource[actorIndex], actorHits[actorIndex],
							Math.max(
									Math.min(
											actorStats[0][actorHits[actorIndex]] * (10 - cost) / 10,
											actorStats[0][actorHits[actorIndex]] - cost),
									1),
							actorX[actorIndex], actorY[actorIndex]);
				}
			} else {
				// Splash hitters first touch the creature list of the impact cell when it is empty
				// or holds a value below 124 or exactly 127.
				if (unitMap[actorY[actorIndex]][actorX[actorIndex]] >= 0
						&& (unitMap[actorY[actorIndex]][actorX[actorIndex]] < 124 || unitMap[actorY[actorIndex]][actorX[actorIndex]] == 127))
					updateCreatureAt(actorX[actorIndex], actorY[actorIndex]);
				for (int cy = Math.max(actorY[actorIndex] - 1, 0); cy <= Math.min(actorY[actorIndex] + 1,
						this.mapHeight - 1); cy++) {
					for (int cx = Math.max(actorX[actorIndex] - 1, 0); cx <= Math.min(actorX[actorIndex] + 1,
							mapWidth - 1); cx++) {
						if ((unitMap[cy][cx] >= 1 && unitMap[cy][cx] <= 100)
								|| (-unitMap[cy][cx] >= 1 && -unitMap[cy][cx] <= 100)
								|| (unitMap[cy][cx] >= 1001 && unitMap[cy][cx] <= 1200)) {
							byte cost = unitMap[cy][cx] > 100 ? (byte) 0
									: unitMap[cy][cx] > 0 ? unitStats[2][stateTable[2323 + unitMap[cy][cx]]]
											: levelCounts[(-unitMap[cy][cx] - 1) / 50];
							// The impact cell takes the full 12/12 share; neighbours are scaled by
							// dataTable[47 + hits] / 12 before the floor of 1.
							updateObject(unitMap[cy][cx], actorSource[actorIndex], actorHits[actorIndex],
									Math.max(
											Math.min(
													actorStats[0][actorHits[actorIndex]] * (10 - cost) / 10,
													actorStats[0][actorHits[actorIndex]] - cost)
													* (cx == actorX[actorIndex] && cy == actorY[actorIndex] ? (byte) 12
															: dataTable[offsets[47] + actorHits[actorIndex]])
													/ 12,
											1),
									cx, cy);
						}
					}
				}
				// Explosive cells 121..123 select level 0..2 for explodeAt and are cleared
				// afterwards, so they detonate once.
				if (unitMap[actorY[actorIndex]][actorX[actorIndex]] >= 121
						&& unitMap[actorY[actorIndex]][actorX[actorIndex]] <= 123) {
					currentLevel = unitMap[actorY[actorIndex]][actorX[actorIndex]] - 121;
					explodeAt(actorX[actorIndex], actorY[actorIndex]);
					unitMap[actorY[actorIndex]][actorX[actorIndex]] = 0;
				}
				addEffect(actorX[actorIndex], actorY[actorIndex], actorPixelX[actorIndex], actorPixelY[actorIndex],
						rollValue);
			}
		}
		// Every processed actor is finished here, whether or not any damage applied.
		actorTarget[actorIndex] = 0;
	}

	/**
	 * Routes on the sign and size of target. Above 100 is a tile object, 1..100 is a positive slot,
	 * and 0 or below is a negated slot. Hits 22 with source 0 marks blast damage, which never
	 * triggers retaliation.
	 */
	private void updateObject(int target, int source, int hits, int value, int cellX, int cellY) {
		if (target > 100) {
			if (unitMap[cellY][cellX] >= 1001 && unitMap[cellY][cellX] <= 1200) {
				for (int part = 0; part < 2; part++) {
					// itemValues holds two [low, high] ranges; the matching part chooses the
					// divisor that scales damage.
					if (unitMap[cellY][cellX] >= itemValues[valueOffsets[2] + (part << 1)]
							&& unitMap[cellY][cellX] <= itemValues[valueOffsets[2] + (part << 1) + 1]) {
						// The last two digits of value - 1001 count damage. If adding would wrap
						// them past a hundred, the object is destroyed; for example, 1090 plus 15
						// gives (104 % 100) = 4 < 89.
						if ((unitMap[cellY][cellX] + value / screen.damageDivisors[part] - 1001) % 100 < (unitMap[cellY][cellX] - 1001) % 100) {
							unitMap[cellY][cellX] = 0;
							addCreature((byte) cellX, (byte) cellY, (byte) 0, (byte) 0, (byte) 6);
							if ((cellX >= viewCol && cellY >= viewRow && cellX < viewCol + 6 && cellY < viewRow + viewRows))
								editor.scrollState = 4;
						} else {
							unitMap[cellY][cellX] += value / screen.damageDivisors[part];
							// A redraw happens when the gain is 20 or more or the value crosses a
							// multiple of 20, since the drawn stage is (v - 1001) % 100 / 20. For
							// example, 1015 plus 10 moves from stage 0 to stage 1. resources is
							// picked by v / 1101: 0 for 1001..1100 and 1 for 1101..1200.
							if (value / screen.damageDivisors[part] >= 20 || (unitMap[cellY][cellX]
								- value / screen.damageDivisors[part] - 1001) % 20 > (unitMap[cellY][cellX] - 1001)
								% 20) {
								editor.bufferIndex = 0;
								editor.drawObjects(editor.resources[unitMap[cellY][cellX] / 1101]
										+ (unitMap[cellY][cellX] - 1001) % 100 / 20, (cellX - screen.viewCol) * 30,
										(cellY - screen.viewRow) * 20, 0, 0);
							}
						}
					}
				}
			}
		} else if (target > 0) {
			// This byte indexes spawnBase and levelBonus below, so it must be 0..4.
			byte cost = dataTable[offsets[48] + hits];
			int damage = value;
			byte slot = (byte) target;
			if (stateTable[slot + 1616] > 0) {
				stateTable[slot + 1616] -= damage;
				if (stateTable[slot + 1616] <= 0) {
					// Health -1 marks the slot dead so later hits skip it.
					stateTable[slot + 1616] = -1;
					// Types in mask 0x403f get a random value, spawnBase[cost] + rand %
					// levelBonus[cost] + 10 - 231; for cost 0 this is 10..25. Other types get 2.
					stateTable[slot + 1414] = (byte) (((0x403f & 1 << stateTable[slot + 2323]) != 0)
							? spawnBase[cost] + (random.nextInt() & 0xffff) % levelBonus[cost] + 10 - 231 : 2);
					stateTable[slot + 1313] = 0;
					if ((0x403f & 1 << stateTable[slot + 2323]) == 0) {
						addEffect(stateTable[slot + 0], stateTable[slot + 101], stateTable[slot + 202],
								stateTable[slot + 303], 11 + (random.nextInt() & 0xffff) % 3);
						addEffect(stateTable[slot + 0], stateTable[slot + 101], stateTable[slot + 202],
								stateTable[slot + 303], 27 + (random.nextInt() & 0xffff) % 5);
						addCreature(stateTable[slot + 0], stateTable[slot + 101], stateTable[slot + 202],
								stateTable[slot + 303], (byte) 6);
					}
					removeActor(slot); //当场撤除数据
				}
				// Slots 1..50 form group 0, and any hit on a living group-0 slot resets
				// idleCounter.
				if ((slot - 1) / 50 == 0) {
					idleCounter = 0;
				}
			}
			// Retaliation needs a non-blast hit from a different group of 50 on a target that
			// survived, with fields 1515 and 1919 both zero. targetSlot, targetCol and targetRow
			// must be set before moveActor, which reads them.
			if (hits != 22 && (target - 1) / 50 != (source - 1) / 50 && stateTable[target + 1616] > 0
					&& stateTable[target + 1515] == 0 && stateTable[target + 1919] == 0) {
				targetSlot = source;
				targetCol = targetSlot > 0 ? (int) stateTable[0 + targetSlot] : (int) stateTable[5252 - targetSlot];
				targetRow = targetSlot > 0 ? (int) stateTable[101 + targetSlot] : (int) stateTable[5353 - targetSlot];
				moveActor(target, 0, true);
			}
		} else {
			int damage = value;
			byte slot = (byte) -target;
			// Health is read as unsigned, so 1..254 counts as alive while -1 (dead) and 0 are
			// skipped.
			if (((stateTable[slot + 5454] + 1 & 0xff)) > 1) {
				if ((stateTable[slot + 5454] & 0xff) <= damage) {
					stateTable[slot + 5454] = -1;
					stateTable[slot + 6565] = 0;
					removeActor(-slot); //当场撤除数据
					// The removal effect appears at the slot's cell, with a roll drawn from the
					// type's typeClass range.
					addEffect(stateTable[slot + 6363], stateTable[slot + 6464], (byte) 0, (byte) 0,
							(damageRange[typeClass[stateTable[slot + 5656]]] + (random.nextInt() & 0xffff)
									% (damageRange[typeClass[stateTable[slot + 5656]] + 1]
											- damageRange[typeClass[stateTable[slot + 5656]]])));
					if ((slot - 1) / 50 == 0) {
						editor.cooldowns[9] = 0;
						idleCounter = 0;
					}
				} else {
					stateTable[slot + 5454] -= damage;
				}
				if ((slot - 1) / 50 == 0) {
					idleCounter = 0;
				}
			}
			// Only the first attacker from another group is remembered, in field 5555 - target.
			if (hits != 22 && (-target - 1) / 50 != (source - 1) / 50 && stateTable[5555 - target] == 0) {
				stateTable[5555 - target] = (byte) source;
			}
		}
	}

	/**
	 * The 13x8 grid covers the view with a one-cell margin: columns viewCol-1..viewCol+6 and rows
	 * viewRow-1..viewRow+11 (with viewRows 11). Each cell is a singly linked list through
	 * nextInCell ending at -1, with later ring entries at the head.
	 */
	final void rebuildCellHeads() {
		for (int loopIndex2 = 0; loopIndex2 < 8; loopIndex2++)
			for (actorIndex = 0; actorIndex < 13; actorIndex++)
				cellHeads[actorIndex][loopIndex2] = -1;
		for (loopIndex = 0; loopIndex < liveCount; loopIndex++) {
			actorIndex = (ringStart + loopIndex) % 400;
			if (actorTarget[actorIndex] != 0 && (actorX[actorIndex] >= viewCol - 1) && (actorY[actorIndex] >= viewRow - 1)
					&& (actorX[actorIndex] <= viewCol + 6) && (actorY[actorIndex] <= viewRow + viewRows)) {
				// Pushes the ring index onto the head of its cell list; the +1 moves the margin
				// row and column to index 0.
				nextInCell[actorIndex] = cellHeads[actorY[actorIndex] - viewRow + 1][actorX[actorIndex] - viewCol + 1];
				cellHeads[actorY[actorIndex] - viewRow + 1][actorX[actorIndex] - viewCol + 1] = (short) actorIndex;
			}
		}
	}

	/**
	 * Fills the first free slot in 1..89 and pushes it onto the cell's list. While scanning, it
	 * remembers the busy slot of highest type above 6 that lies outside the view. If slot 89 is
	 * reached without a free slot, that remembered slot is unlinked and freed, and the loop
	 * restarts on it so it is reused. If nothing can be evicted, the creature is dropped.
	 */
	private void addCreature(byte cellX, byte cellY, byte offX, byte offY, byte type) {
		byte bestType = 6;
		byte oldSlot = 0;
		for (byte slot = 1; slot < 90; slot++) {
			if (creatureSlots[4][slot] < 0) {
				creatureSlots[0][slot] = cellX;
				creatureSlots[1][slot] = cellY;
				creatureSlots[2][slot] = offX;
				creatureSlots[3][slot] = offY;
				creatureSlots[4][slot] = (byte) ((random.nextInt() & 0xffff) % 30);
				creatureSlots[5][slot] = type;
				// Types 6 and up start on a random frame within their frame count; lower types
				// start on frame 0.
				creatureSlots[6][slot] = (byte) (type < 6 ? 0 : (random.nextInt() & 0xffff)
						% (animFrames[type + 1] - animFrames[type]));
				objectNext[slot] = objectHeads[cellY][cellX];
				objectHeads[cellY][cellX] = slot;
				if ((cellX >= viewCol - 1) && (cellY >= viewRow - 1) && (cellX <= viewCol + 6)
						&& (cellY <= viewRow + viewRows)) {
					editor.bufferIndex = 0;
					// Draw coordinates are relative to the screen's view origin, shifted back 90
					// and 60 pixels.
					editor.drawLayer(animFrames[type] + creatureSlots[6][slot], (cellX - screen.viewCol) * 30 + offX
							- 90, (cellY - screen.viewRow) * 20 + offY - 60);
				}
				break;
			} else if (creatureSlots[5][slot] > bestType) {
				if ((creatureSlots[0][slot] < viewCol) || (creatureSlots[0][slot] > viewCol + 6)
						|| (creatureSlots[1][slot] < viewRow) || (creatureSlots[1][slot] > viewRow + viewRows)) {
					oldSlot = slot;
					bestType = creatureSlots[5][slot];
				}
			}
			//槽位已满时回收可视范围外的旧对象
			if ((slot == 89) && (oldSlot != 0)) {
				creatureSlots[4][oldSlot] = -1;
				// When the evicted slot is not the head, the list is walked until the link
				// pointing at it is found and bypassed.
				if (objectHeads[creatureSlots[1][oldSlot]][creatureSlots[0][oldSlot]] != oldSlot) {
					byte node = objectHeads[creatureSlots[1][oldSlot]][creatureSlots[0][oldSlot]];
					while (objectNext[node] != 0) {
						if (objectNext[node] == oldSlot) {
							objectNext[node] = objectNext[oldSlot];
							break;
						}
						node = objectNext[node];
					}
				} else {
					objectHeads[creatureSlots[1][oldSlot]][creatureSlots[0][oldSlot]] = objectNext[oldSlot];
				}
				objectNext[oldSlot] = 0;
				// Setting slot to oldSlot - 1 makes the loop's increment revisit the freed slot.
				slot = (byte) (oldSlot - 1);
			}
		}
	}

	/**
	 * Uses the current actor's pixel offsets, so actorIndex must be valid. On an empty cell it
	 * spawns a type 8 creature. Otherwise the head creature, if of type 7 or more, loses 15 from
	 * its timer. When the timer drops below zero, a type above 7 steps down one type and gains 30
	 * (10 becomes -5, then 25), while type 7 stops at 0.
	 */
	private void updateCreatureAt(byte cellX, byte cellY) {
		if (objectHeads[cellY][cellX] == 0) {
			addCreature(cellX, cellY, actorPixelX[actorIndex], actorPixelY[actorIndex], (byte) 8);
			return;
		}
		if (creatureSlots[5][objectHeads[cellY][cellX]] >= 7) {
			creatureSlots[4][objectHeads[cellY][cellX]] -= 15;
			if (creatureSlots[4][objectHeads[cellY][cellX]] < 0) {
				if (creatureSlots[5][objectHeads[cellY][cellX]] > 7) {
					creatureSlots[5][objectHeads[cellY][cellX]]--;
					creatureSlots[4][objectHeads[cellY][cellX]] += 30;
					if ((cellX >= viewCol - 1) && (cellY >= viewRow - 1) && (cellX <= viewCol + 6)
							&& (cellY <= viewRow + viewRows)) {
						editor.bufferIndex = 0;
						editor.drawLayer(
								animFrames[creatureSlots[5][objectHeads[cellY][cellX]]]
										+ creatureSlots[6][objectHeads[cellY][cellX]], (cellX - screen.viewCol) * 30
										+ actorPixelX[actorIndex] - 90, (cellY - screen.viewRow) * 20
										+ actorPixelY[actorIndex] - 60);
					}
				} else {
					creatureSlots[4][objectHeads[cellY][cellX]] = 0;
				}
			}
		}
	}

	//在可视范围附近登记一个特效,挂入所在格的链表
	private void addEffect(byte cellX, byte cellY, byte offX, byte offY, int type) {
		// The effect grid origin is 3 columns left of and 2 rows above viewCol/viewRow. Effects
		// outside this window, or arriving while all 50 slots are busy, are dropped.
		if (cellX >= viewCol - 3 && cellY >= viewRow - 2 && cellX < viewCol + 6 && cellY < viewRow + viewRows) {
			for (byte slot = 0; slot < 50; slot++) {
				if (effectSlots[1][slot] == -1) {
					// The state is set first so the slot is taken, then the slot is pushed onto
					// the effectGrid cell list with a ±1 pixel jitter.
					effectSlots[1][slot] = 0;
					effectSlots[0][slot] = (byte) type;
					effectSlots[2][slot] = (byte) (cellX - viewCol + 3);
					effectSlots[3][slot] = (byte) (cellY - viewRow + 2);
					effectSlots[4][slot] = (byte) (offX - 1 + (random.nextInt() & 0xffff) % 3);
					effectSlots[5][slot] = (byte) (offY - 1 + (random.nextInt() & 0xffff) % 3);
					effectSlots[6][slot] = effectGrid[effectSlots[3][slot]][effectSlots[2][slot]];
					effectGrid[effectSlots[3][slot]][effectSlots[2][slot]] = slot;
					return;
				}
			}
		}
	}

	/**
	 * Damages a square of radius r = dataTable[69 + level] around the cell. Falloff is read at
	 * |dy|*(r+1)+|dx| and divided by 12.
	 */
	private void explodeAt(byte cellX, byte cellY) {
		for (int offsetX = -dataTable[offsets[69] + currentLevel]; offsetX <= dataTable[offsets[69]
				+ currentLevel]; offsetX++) {
			for (int offsetY = -dataTable[offsets[69] + currentLevel]; offsetY <= dataTable[offsets[69]
					+ currentLevel]; offsetY++) {
				int tx = cellX + offsetX;
				int ty = cellY + offsetY;
				if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight
						&& ((unitMap[ty][tx] >= 1 && unitMap[ty][tx] <= 100)
								|| (-unitMap[ty][tx] >= 1 && -unitMap[ty][tx] <= 100) || (unitMap[ty][tx] >= 1001 && unitMap[ty][tx] <= 1200))) {
					byte cost = unitMap[ty][tx] > 100 ? (byte) 0
							: unitMap[ty][tx] > 0 ? unitStats[2][stateTable[2323 + unitMap[ty][tx]]]
									: levelCounts[(-unitMap[ty][tx] - 1) / 50];
					// Blast damage is dataTable[68 + level] times the falloff entry, divided by
					// 12. With r = 1, the entries read are index 0 for the centre, 1 for the sides
					// and 3 for the corners.
					int scaled = dataTable[offsets[68] + currentLevel] * dataTable[offsets[70 + currentLevel]
							+ Math.abs(offsetY) * (dataTable[offsets[69] + currentLevel] + 1) + Math.abs(offsetX)]
							/ 12;
					// Source 0 with hits 22 marks the hit as blast damage, so updateObject records
					// no retaliation.
					updateObject(unitMap[ty][tx], 0, 22, Math.max(
							Math.min(scaled * (10 - cost) / 10, scaled - cost), 1), tx, ty);
				}
			}
		}
		addEffect(cellX, cellY, (byte) 0, (byte) 0, (damageRange[levelClass[currentLevel]]
				+ (random.nextInt() & 0xffff)
				% (damageRange[levelClass[currentLevel] + 1] - damageRange[levelClass[currentLevel]])));
		// The creature update takes its pixel offsets from whatever actorIndex currently holds.
		updateCreatureAt(cellX, cellY);
	}

	/**
	 * Returns min below min, max at or above max, and value otherwise; clampValue(7, 0, 5) is 5.
	 */
	static int clampValue(int value, int min, int max) {
		if (value < min)
			return min;
		else if (value < max)
			return value;
		return max;
	}

	/**
	 * Without the capability in unitStats[3] the target is not recorded, but neighbours may still be
	 * alerted.
	 */
	private void moveActor(int slot, int unusedParam, boolean alertNeighbours) {
		if (unitStats[3][stateTable[slot + 2323]] <= 0) {
			if (alertNeighbours) {
				scanVisibleActors(stateTable[slot + 0], stateTable[slot + 101], unitStats[1][stateTable[slot + 2323]], (slot - 1) / 50);
			}
			return;
		}
		// Stores the pursued slot, that slot's side byte (only for slot numbers up to 100) and its
		// target cell, resets field 1111, and copies field 404 into 707.
		stateTable[slot + 1919] = (byte) targetSlot;
		if (targetSlot <= 100) {
			stateTable[slot + 3131] = targetSlot > 0 ? stateTable[3030 + targetSlot] : stateTable[5858 - targetSlot];
		}
		stateTable[slot + 1717] = (byte) targetCol;
		stateTable[slot + 1818] = (byte) targetRow;
		stateTable[slot + 1111] = 0;
		stateTable[slot + 707] = stateTable[slot + 404];
		if (alertNeighbours) {
			scanVisibleActors(stateTable[slot + 0], stateTable[slot + 101], unitStats[1][stateTable[slot + 2323]], (slot - 1) / 50);
		}
	}

	/**
	 * Unlinks a slot from its position bucket in pathHeads. Positive slots use layers 0..1 and
	 * negated slots use layers 2..3, one per group of 50. The bucket comes from the current
	 * position >> 4, so this must run before the position changes. List entries are stored
	 * relative to the layer base at dataTable[10 + layer].
	 */
	private void removeActor(int slot) {
		int cellXIndex = 0;
		int cellYIndex = 0;
		int layerIndex = 0;
		int cellLayer;
		int cellRow;
		int cellCol;
		if (slot > 0) {
			cellLayer = (slot - 1) / 50;
			cellRow = (stateTable[slot + 0]) >> 4;
			cellCol = (stateTable[slot + 101]) >> 4;
		} else {
			cellLayer = (((slot = -slot) - 1) / 50) + 2;
			cellRow = (stateTable[slot + 5252]) >> 4;
			cellCol = (stateTable[slot + 5353]) >> 4;
		}
		int pathSlot = slot - dataTable[offsets[10] + cellLayer];
		if (pathHeads[cellLayer][cellCol][cellRow] != pathSlot) {
			for (byte node = pathHeads[cellLayer][cellCol][cellRow]; node != -1; node = pathNext[cellLayer][node]) {
				if (pathNext[cellLayer][node] == pathSlot) {
					pathNext[cellLayer][node] = pathNext[cellLayer][pathSlot];
					break;
				}
			}
		} else {
			pathHeads[cellLayer][cellCol][cellRow] = pathNext[cellLayer][pathSlot];
		}
		// The removed entry ends with -1 so it links nowhere.
		pathNext[cellLayer][pathSlot] = -1;
	}

	private void scanVisibleActors(byte cellX, byte cellY, int radius, int fromLevel) {
		rangeLimit = 127;
		// Gives the bucket range of the square of the given radius, clamped to 0..5.
		minCellX = clampValue(cellX - radius >> 4, 0, 5);
		maxCellX = clampValue(cellX + radius >> 4, 0, 5);
		minCellY = clampValue(cellY - radius >> 4, 0, 5);
		maxCellY = clampValue(cellY + radius >> 4, 0, 5);
		layer = fromLevel;
		int xArrayBase = layer < 2 ? 0 : 5252;
		int yArrayBase = layer < 2 ? 101 : 5353;
		// The outer loop covers the x bucket range and the inner loop covers the y range, so the
		// lookup below indexes [layer][y][x] as removeActor does.
		for (scanY = minCellX; scanY <= maxCellX; scanY++) {
			for (scanX = minCellY; scanX <= maxCellY; scanX++) {
				for (objectIndex = pathHeads[layer][scanX][scanY]; objectIndex >= 0; objectIndex = pathNext[layer][objectIndex]) {
					objectSlot = objectIndex + dataTable[offsets[10] + layer];
					// Layers 2 and up measure to the nearest cell of the object's rectangle, whose
					// width and height come from tableA rows 18 and 19. Lower layers use the
					// slot's own cell.
					tileX = layer >= 2 ? clampValue(cellX,
							stateTable[6363 + objectSlot],
							stateTable[6363 + objectSlot] + screen.tableA[18][stateTable[5656
									+ objectSlot]] - 1) : (int) stateTable[xArrayBase + objectSlot];
					tileY = layer >= 2 ? clampValue(cellY,
							stateTable[6464 + objectSlot],
							stateTable[6464 + objectSlot] + screen.tableA[19][stateTable[5656
									+ objectSlot]] - 1) : (int) stateTable[yArrayBase + objectSlot];
					if ((screen.screenMode >= 2 || ((screen.tileLayers[1][tileX >> 5][tileY] >> (tileX & 31)) & 1) != 0)
							&& (screen.screenMode != 2 || ((((int[]) null)[tileY] >> (tileX & 31)) & 1) != 0)) {
						relX = tileX - cellX;
						relY = tileY - cellY;
						// The 31x31 distance table is centred on offset 15, and an offset beyond
						// ±15 reads column or row 0. For example, relX 3 and relY -2 read index 13
						// * 31 + 18, which is shifted right by 3.
						distance = (dataTable[offsets[4] + ((relY >= -15 && relY <= 15 ? 15 + relY
								: 0)) * 31 + ((relX >= -15 && relX <= 15 ? 15 + relX : 0))] & 255) >> 3;
						// Only idle slots are woken: field 1515 must not be above 0, no target may
						// be recorded, and bits 0x60 of field 2929 must be clear.
						if (distance <= radius && stateTable[1515 + objectSlot] <= 0
								&& stateTable[1919 + objectSlot] == 0
								&& (stateTable[2929 + objectSlot] & 0x60) == 0) {
							// alertNeighbours is false here so a woken actor does not start another
							// scan.
							moveActor(objectSlot, 0, false);
						}
					}
				}
			}
		}
	}
}

/*
 * Runs a 7-column by 8-row sliding-block puzzle. Each update tick reads key bits from
 * Game.keyState, slides a whole row or column 5 px per tick with wrap-around, then scans for runs
 * of at least minRunLength equal blocks, animates their removal, lets blocks fall one cell per
 * tick and refills columns from the top. State is static apart from the Game reference, and it is
 * shared by update, render and the sprite callback onAnimEnd. resetBoard must run first, because
 * it creates the sprites and generates the board that advanceStage then feeds in from the top.
 * render repaints only cells flagged in dirtyCells, so a change that should appear must flag its
 * cell.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayField {

	/**
	 * The sprite frame for base block type t is 3*t; blockFrameNext and blockFrameLast hold the
	 * two following frames, used only while a sliding line wraps.
	 */
	private static final byte[] blockFrameBase = {
		0, 3, 6, 9, 12, 15
	};
	private static final byte[] blockFrameNext = {
		1, 4, 7, 10, 13, 16
	};
	private static final byte[] blockFrameLast = {
		2, 5, 8, 11, 14, 17
	};

	/**
	 * Cells to repaint in the next render, indexed [x][y]. render clears each flag after drawing
	 * the cell, and redrawAll makes the next update flag every cell.
	 */
	public static boolean[][] dirtyCells = new boolean[7][8];
	public static boolean redrawAll;

	/**
	 * Block type per cell [x][y]. -1 is empty, and obstacle cells also hold -1; 0..5 are drawn
	 * directly, while 6 and 7 reuse the art of 3 and 5 with tint 2.
	 */
	private static byte[][] blockTypes = new byte[7][8];
	/**
	 * Holds the board generated by resetBoard, which stage 2 of advanceStage replays into
	 * blockTypes.
	 */
	private static byte[][] savedBlockTypes = new byte[7][8];
	/**
	 * Pixel offsets of the blocks in the sliding line. They change in steps of 5 and go back to 0
	 * when the slide finishes.
	 */
	private static byte[][] offsetX = new byte[7][8];
	private static byte[][] offsetY = new byte[7][8];
	private static int[][] blockStamps = new int[7][8];
	private static byte bounceCount;
	// per row: bit (x + 1) is set where an obstacle sprite occupies the cell
	private static byte[] obstacleMask = new byte[8];
	private static Sprite[] activeSprites;
	private static Sprite blockSprite;
	private static int spriteCount;
	/**
	 * blockTypeCount must be non-zero before resetBoard, which divides by it; random types are
	 * drawn from 0..blockTypeCount-1.
	 */
	public static byte blockTypeCount;
	public static byte minRunLength;
	public static int boardX;
	public static int boardY;
	/**
	 * Counts started slides and is the divisor of the final score in triggerGameOver; a blocked
	 * row slide takes its count back.
	 */
	private static int dropCount;
	private static int cursorX;
	private static int cursorY;
	private static int statusX;
	private static int statusY;
	private static byte cursorRow;
	private static byte cursorColumn;
	private static boolean isHorizontal;
	private static boolean isDropping;
	private static boolean movesNegative;
	private static boolean lineMode;
	/**
	 * Ticks that dropCountdown waits before a slide's first step. The countdown already drops in
	 * the tick that starts the slide, so with 5 the first step comes on the fifth tick.
	 */
	private static byte delayRight = 4;
	private static byte delayLeft = 5;
	private static byte delayUp = 4;
	private static byte delayDown = 5;
	private static byte dropCountdown;
	/**
	 * Bitmask per row with bit (x + 1) set for each cell being cleared, the same layout as
	 * obstacleMask.
	 */
	public static byte[] completedRows = new byte[8];
	public static byte[] clearMask = new byte[8];
	/**
	 * While this is true, update runs animateClear instead of slide steps, and handleInput accepts
	 * only cursor moves.
	 */
	public static boolean hasMatches;
	private static byte clearFrame;
	private static boolean cascading;
	private static boolean fellThisTick;
	private static int settleTicks;
	public static int gravityDelayMs;
	public static byte energyGain;
	public static byte energyCost;
	public static byte baseScore;
	public static byte scorePerExtra;
	public static int maxEnergy;
	public static int initialEnergy;
	public static int energy;
	private static int lastFallTime;
	private static boolean energyDrainActive;
	private static int energyTimer;
	/**
	 * Counts consecutive scans that found matches; points are multiplied by combo + 1, and
	 * handleInput resets it when the board is idle.
	 */
	private static int combo = 0;
	/**
	 * Weighted count per block type. Each placed block adds blockWeight and each cleared one
	 * subtracts it; canPlaceBlock compares it with blockLimit.
	 */
	private static int[] blockCounts = new int[8];
	private static int blockLimit;
	private static int blockWeight;
	private static Sprite cursorSprite;
	public static Sprite statusSprite;
	private static Sprite barSprite;
	private static byte holdState;
	/**
	 * Sequence stage: 1 to 3 run the intro, -1 is normal play, and 10 and 11 follow
	 * triggerGameOver.
	 */
	private static byte stage;
	private static byte replayStep;
	public static boolean gameOver;
	private Game game;
	private static byte introColumn;
	private static int overTimer = 0;
	private static boolean isEnding;

	/**
	 * Within this class the Game instance is read only for its paused flag.
	 */
	public PlayField(Game game) {
		this.game = game;
	}

	/**
	 * Runs one tick unless paused or frozen, in this order: intro step, input, then either a slide
	 * step or the clear animation, then falling and refilling, the energy timer, the game-over
	 * check and dirty marks. handleInput runs before the countdown, so a slide started this tick
	 * already counts down.
	 */
	public final void update() {
		if(!this.game.paused && !Game.frozen) {
			cursorSprite.nextFrame();
			statusSprite.nextFrame();
			if(stage != -1) {
				advanceStage();
			}

			// Game.dirty is set when a move or slide starts and cleared in onAnimEnd, so one
			// action plays out before the next key is read.
			if(!Game.dirty) {
				handleInput();
			}

			int now;
			// Once dropCountdown reaches 0 it only goes further below, so slideLine runs every
			// later tick until it sets isDropping to false.
			if(!hasMatches) {
				if(isDropping && --dropCountdown <= 0) {
					slideLine();
				}
			} else {
				animateClear();
				energyDrainActive = false;
				lastFallTime = (int)System.currentTimeMillis();
			}

			// animateClear sets settleTicks to 8, so falling starts four ticks after the blocks
			// vanish. settleTicks is not reset, so after that blocks fall one cell every tick.
			// When nothing falls, the board is rescanned for runs made by the fall, and it is
			// refilled only if none are found.
			if(cascading && ++settleTicks >= 12 && !isEnding) {
				fallBlocks();
				if(!fellThisTick) {
					scanMatches();
					if(!hasMatches) {
						spawnBlocks();
						fellThisTick = true;
					}
				}
			}

			// energyTimer is set 1000 ms back so energyGain applies on the first tick, then once
			// per elapsed second, with a floor of 0. For example, gravityDelayMs 3000 gives a
			// first change 3 s after the last clear or reset.
			if(!isDropping) {
				if((now = (int)System.currentTimeMillis()) > lastFallTime + gravityDelayMs && !energyDrainActive) {
					energyDrainActive = true;
					energyTimer = now - 1000;
				}

				if(energyDrainActive && now - energyTimer >= 1000) {
					energy += energyGain;
					energyTimer = now;
					if(energy < 0) {
						energy = 0;
					}
				}
			}

			// Reaching maxEnergy ends the game only while a cascade runs or the ending is under
			// way. Once overTimer is positive, triggerGameOver runs every tick.
			if((cascading && !isEnding || overTimer > 0) && holdState == 0) {
				if(energy >= maxEnergy) {
					energy = maxEnergy;
					triggerGameOver();
				}

				if(energy <= 0) {
					energy = 0;
				}
			}

			if(gameOver) {
				Game.dirty = false;
				Game.frozen = true;
			}

			// Returns before the cursor marks below, because every cell is already flagged.
			if(redrawAll) {
				redrawAll = false;

				for(int x = 0; x < 7; ++x) {
					boolean[] column = dirtyCells[x];

					for(int y = 0; y < 8; ++y) {
						column[y] = true;
					}
				}

				return;
			}

			if(movesNegative && lineMode && cursorRow > 0) {
				dirtyCells[0][cursorRow - 1] = true;
			}

			// Row 7 cells in and beside the cursor column are repainted every tick, clamped to
			// columns 0..6.
			dirtyCells[cursorColumn][7] = true;
			if(cursorColumn < 6) {
				dirtyCells[cursorColumn + 1][7] = true;
			}

			if(cursorColumn > 0) {
				dirtyCells[cursorColumn - 1][7] = true;
			}

		}
	}

	/**
	 * Stage 1 waits one tick. Stage 2 runs one fall step and places one saved block in row 0,
	 * walking the columns left to right and taking saved row 7 first, so 56 placing ticks pass
	 * before stage 3. Stage 3 clears Game.dirty, which resetBoard set, and that lets input be read
	 * again.
	 */
	private static void advanceStage() {
		switch(stage) {
		case 1:
			stage = 2;
			return;
		case 2:
			// intro: feed the saved board in from the top, one cell per tick
			fallBlocks();

			// Row 0 is repainted every intro tick, since blocks are placed there and fall out of
			// it.
			for(int x = 7; --x >= 0; dirtyCells[x][0] = true) {
				;
			}

			blockTypes[introColumn][0] = savedBlockTypes[introColumn][7 - replayStep];
			++introColumn;
			if(introColumn >= 7) {
				introColumn = 0;
				++replayStep;
				if(replayStep >= 8) {
					stage = 3;
					return;
				}
			}
			break;
		case 3:
			stage = -1;
			Game.dirty = false;
			return;
		// Waits until the full-board clear from triggerGameOver has finished; no case handles
		// stage 11, so the stage then stays there.
		case 10:
			if(!hasMatches) {
				stage = 11;
				return;
			}
		default:
		}

	}

	/**
	 * Paints the obstacle sprites, the background and HUD images, then blanks every dirty cell.
	 * Unless Game.frozen is set, it then draws the blocks on dirty cells with their offsets, the
	 * energy bar, the obstacle sprites again and finally the cursor and status sprites.
	 */
	public static final void render(Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		int index = spriteCount;
		while(--index >= 0) {
			Sprite sprite;
			if((sprite = activeSprites[index]) == null) {
				continue;
			}

			sprite.nextFrame();
			sprite.paint(0, 0);
		}

		int drawX = boardX;
		int drawY = boardY;
		graphics.setColor(7551782);
		graphics.fillRect(drawX, 0, 176, drawY);
		// In MIDP Graphics, anchor 20 is TOP|LEFT and 40 is BOTTOM|RIGHT, so the HUD image ends at
		// (176, 220).
		graphics.drawImage(Game.background, 0, 0, 20);
		graphics.drawImage(Game.hudImage, 176, 220, 40);

		// The colour set above stays current, so each dirty cell is blanked before its block is
		// redrawn.
		for(int x = 0; x < 7; ++x) {
			boolean[] column = dirtyCells[x];

			for(int y = 0; y < 8; ++y) {
				if(column[y]) {
					graphics.fillRect(drawX, drawY, 20, 20);
				}

				drawY += 20;
			}

			drawX += 20;
			drawY = boardY;
		}

		if(Game.frozen) {
			return;
		}

		int cellX = boardX;
		int cellY = boardY;

		for(int y = 0; y < 8; ++y) {
			for(int x = 0; x < 7; ++x) {
				byte type = blockTypes[x][y];
				int px = cellX + offsetX[x][y];
				int py = cellY + offsetY[x][y];
				boolean dirty;
				if((dirty = dirtyCells[x][y]) && type != -1) {
					if(type < 6) {
						blockSprite.tint = 0;
						blockSprite.setFrame(blockFrameBase[type], 0);
					} else if(type == 6) {
						blockSprite.tint = 2;
						blockSprite.setFrame(blockFrameBase[3], 0);
						type = 3;
					} else if(type == 7) {
						blockSprite.tint = 2;
						blockSprite.setFrame(blockFrameBase[5], 0);
						type = 5;
					}

					// Blocks in the sliding line get tint 1, or 3 if they already had tint 2. The
					// block leaving an edge is drawn a second time on the opposite side using its
					// next frame, 140 px (7 cells) or 160 px (8 cells) away, and its own copy uses
					// the last frame. bounceCount, at most 3, is passed to setFrame.
					if(isDropping) {
						if(lineMode) {
							if(y == cursorRow) {
								if(blockSprite.tint == 0) {
									blockSprite.tint = 1;
								} else {
									blockSprite.tint = 3;
								}

								// block wrapping around the board edge is also drawn on the opposite side
								if(x == 0 && movesNegative) {
									blockSprite.setFrame(blockFrameNext[type], bounceCount);
									blockSprite.paint(px + 140, py);
									blockSprite.setFrame(blockFrameLast[type], bounceCount);
								}

								if(x == 6 && !movesNegative) {
									blockSprite.setFrame(blockFrameNext[type], bounceCount);
									blockSprite.paint(px - 140, py);
									blockSprite.setFrame(blockFrameLast[type], bounceCount);
								}
							}
						} else if(x == cursorColumn) {
							if(blockSprite.tint == 0) {
								blockSprite.tint = 1;
							} else {
								blockSprite.tint = 3;
							}

							if(y == 0 && movesNegative) {
								blockSprite.setFrame(blockFrameNext[type], bounceCount);
								blockSprite.paint(px, py + 160);
								blockSprite.setFrame(blockFrameLast[type], bounceCount);
							}

							if(y == 7 && !movesNegative) {
								blockSprite.setFrame(blockFrameNext[type], bounceCount);
								blockSprite.paint(px, py - 160);
								blockSprite.setFrame(blockFrameLast[type], bounceCount);
							}
						}
					}

					// The selected row or column is tinted even when no slide runs.
					if(isHorizontal && y == cursorRow || !isHorizontal && x == cursorColumn) {
						if(blockSprite.tint < 2) {
							blockSprite.tint = 1;
						} else {
							blockSprite.tint = 3;
						}
					}

					blockSprite.paint(px, py);
					dirtyCells[x][y] = false;
				}

				cellX += 20;
			}

			cellX = boardX;
			cellY += 20;
		}

		// Scales 141 px by energy / maxEnergy, multiplying first so integer division keeps
		// precision. For example, energy 50 of 200 gives 141*50/200 = 35 px.
		int barWidth = 141;
		barWidth *= energy;
		barWidth /= maxEnergy;
		if(energy == maxEnergy) {
			barWidth = 141;
		}

		barSprite.paint(GameScreen.screenWidth >> 1, 1);
		int green = 168;
		int blue = 194;

		// Five 1 px lines at y 4..8, shading from (255,168,194) to (255,72,130).
		for(int line = 0; line < 5; ++line) {
			graphics.setColor(255, green, blue);
			graphics.drawLine(14, 4 + line, 14 + barWidth, 4 + line);
			green -= 24;
			blue -= 16;
		}

		// Obstacle sprites are painted last over their blanked cell, so blocks never cover them.
		// While one animates, its neighbouring cells are flagged for the next render.
		index = spriteCount;

		while(true) {
			if(--index < 0) {
				cursorSprite.paint(cursorX - 8, cursorY);
				statusSprite.paint(statusX, statusY);
				return;
			}

			Sprite sprite = activeSprites[index];
			graphics.setColor(7551782);
			// A slot with x >= 7 or y >= 8 got no sprite in resetBoard, so its entry is null and
			// it is skipped.
			byte slotX = Game.slotXs[GameScreen.currentLevel][index];
			byte slotY = Game.slotYs[GameScreen.currentLevel][index];
			if(slotX < 7 && slotY < 8) {
				graphics.fillRect(boardX + slotX * 20, boardY + slotY * 20, 20, 20);
				dirtyCells[slotX][slotY] = false;
				sprite.nextFrame();
				sprite.paint(0, 0);
				if(sprite.animation != 0) {
					dirtyCells[slotX][slotY - 1] = true;
					dirtyCells[slotX + 1][slotY - 1] = true;
					dirtyCells[slotX + 1][slotY] = true;
					dirtyCells[slotX - 1][slotY] = true;
					dirtyCells[slotX - 1][slotY - 1] = true;
					if(slotY + 1 < 8) {
						dirtyCells[slotX][slotY + 1] = true;
						dirtyCells[slotX + 1][slotY + 1] = true;
						dirtyCells[slotX - 1][slotY + 1] = true;
					}
				}
			}
		}
	}

	/**
	 * Prepares a round for GameScreen.currentLevel. It creates the sprites, puts the cursor on row
	 * 4 and column 3 in horizontal mode, and resets energy and counters. It then builds
	 * obstacleMask and obstacle sprites from the level tables, generates a board with no three
	 * equal blocks in a line, and moves that board to savedBlockTypes for the intro. Game.dirty
	 * stays true until stage 3.
	 */
	public static final void resetBoard() {
		blockSprite = Game.createSprite(Game.blockSheetImage);
		cursorSprite = Game.createSprite(Game.cursorImage);
		statusSprite = Game.createSprite(Game.statusImage);
		barSprite = Game.createSprite(Game.barImage);
		boardX = GameScreen.screenWidth - 140;
		boardY = 20;
		cursorRow = 4;
		cursorX = boardX;
		cursorY = boardY + cursorRow * 20;
		cursorSprite.setAnimation(0);
		cursorColumn = 3;
		statusX = boardX + cursorColumn * 20 + 10;
		statusY = boardY + 160 + 32;
		statusSprite.transform = 1;
		statusSprite.setAnimation(3);
		isHorizontal = true;
		Game.dirty = true;
		isDropping = false;
		hasMatches = false;
		cascading = false;
		gameOver = false;
		dropCountdown = 0;
		energy = initialEnergy;
		energyDrainActive = false;
		combo = 0;
		// With blockTypeCount 5, blockLimit is 20000. A type passes freely up to its twelfth
		// block, which brings it to 12*1785 = 21420; after that it passes only on a 10% roll in
		// canPlaceBlock.
		blockLimit = 100000 / blockTypeCount;
		blockWeight = 1785;

		int index;
		for(index = 0; index < blockTypeCount; blockCounts[index++] = 0) {
			;
		}

		for(index = 0; index < 8; obstacleMask[index++] = 0) {
			;
		}

		spriteCount = Game.spriteLayouts[GameScreen.currentLevel].length;
		activeSprites = new Sprite[spriteCount];

		byte slotX;
		byte slotY;
		for(index = 0; index < spriteCount; ++index) {
			slotX = Game.slotXs[GameScreen.currentLevel][index];
			slotY = Game.slotYs[GameScreen.currentLevel][index];
			if(slotX < 7 && slotY < 8) {
				// Bit (slotX + 1) marks the obstacle in its row.
				obstacleMask[slotY] |= 2 << slotX;
				blockStamps[slotX][slotY] = -1;
				activeSprites[index] = Game.createSprite(Game.fallingBlockImage);
				activeSprites[index].setAnimation(0);
				activeSprites[index].x = boardX + slotX * 20;
				activeSprites[index].y = boardY + slotY * 20;
			}
		}

		int stamp = (int)System.currentTimeMillis();

		// Filling from the bottom-right means the cells to the right of and below each new cell
		// are already set, and those are the only neighbours that canPlaceBlock checks.
		for(int y = 7; y >= 0; --y) {
			for(int x = 6; x >= 0; --x) {
				dirtyCells[x][y] = false;
				if((obstacleMask[y] & 2 << x) != 0) {
					blockTypes[x][y] = -1;
					savedBlockTypes[x][y] = -1;
				} else {
					blockStamps[x][y] = stamp;

					byte type;
					while(!canPlaceBlock(type = (byte)GameScreen.randomRange(0, blockTypeCount - 1), x, y)) {
						;
					}

					blockTypes[x][y] = type;
					offsetX[x][y] = 0;
					offsetY[x][y] = 0;
					blockCounts[type] += blockWeight;
				}
			}
		}

		introColumn = 0;

		// keep the generated board for the intro and start from an empty one
		for(int y = 7; y >= 0; --y) {
			for(int x = 6; x >= 0; --x) {
				savedBlockTypes[x][y] = blockTypes[x][y];
				blockTypes[x][y] = -1;
			}
		}

		holdState = 0;
		Game.centerX = GameScreen.screenWidth >> 1;
		Game.centerY = GameScreen.screenHeight >> 1;
		lastFallTime = (int)System.currentTimeMillis();
		stage = 1;
		replayStep = 0;
		Game.timerSprite = Game.createSprite(Game.timerImage);
		Sprite.loadImages();
		gameOver = false;
		isEnding = false;
		overTimer = 0;
		dropCount = 0;
	}

	/**
	 * Releases each sprite this class created through its id, then calls Sprite.loadImages; the
	 * null checks let it run before any resetBoard.
	 */
	public static final void release() {
		if(activeSprites != null) {
			for(int index = 0; index < activeSprites.length; ++index) {
				if(activeSprites[index] != null) {
					Sprite.release(activeSprites[index].id);
				}
			}
		}

		if(statusSprite != null) {
			Sprite.release(statusSprite.id);
		}

		if(blockSprite != null) {
			Sprite.release(blockSprite.id);
		}

		if(Game.timerSprite != null) {
			Sprite.release(Game.timerSprite.id);
		}

		if(barSprite != null) {
			Sprite.release(barSprite.id);
		}

		if(cursorSprite != null) {
			Sprite.release(cursorSprite.id);
		}

		Sprite.loadImages();
	}

	/**
	 * While a clear or cascade runs, only cursor moves are read; slides start only when the board
	 * is idle, and bit 8 toggles the orientation in any state. A cursor move sets keyState to 0
	 * and Game.dirty, so input waits until onAnimEnd clears Game.dirty. A slide clears only its
	 * own bit.
	 */
	private void handleInput() {
		if(hasMatches || cascading) {
			if((Game.keyState & 16) != 0 && isHorizontal) {
				if(cursorRow > 0) {
					markRowDirty(cursorRow);
					markRowDirty(cursorRow - 1);
					--cursorRow;
					cursorSprite.setAnimation(4);
					Game.keyState = 0;
					Game.dirty = true;
				}

				// Masking with -17 (~16) consumes the key even at row 0; the masks -33, -5, -3 and
				// -9 clear bits 32, 4, 2 and 8 the same way.
				Game.keyState &= -17;
			}

			if((Game.keyState & 32) != 0 && isHorizontal && cursorRow < 7) {
				markRowDirty(cursorRow);
				markRowDirty(cursorRow + 1);
				++cursorRow;
				cursorSprite.setAnimation(5);
				Game.keyState = 0;
				Game.dirty = true;
			}

			if((Game.keyState & 4) != 0 && !isHorizontal && cursorColumn > 0) {
				markColumnDirty(cursorColumn);
				markColumnDirty(cursorColumn - 1);
				--cursorColumn;
				statusSprite.transform = 1;
				statusSprite.setAnimation(4);
				Game.keyState = 0;
				Game.dirty = true;
			}

			if((Game.keyState & 2) != 0 && !isHorizontal && cursorColumn < 6) {
				markColumnDirty(cursorColumn);
				markColumnDirty(cursorColumn + 1);
				++cursorColumn;
				statusSprite.transform = 3;
				statusSprite.setAnimation(4);
				Game.keyState = 0;
				Game.dirty = true;
			}
		}

		// In horizontal mode, bits 16 and 32 move cursorRow within 0..7, and bits 4 and 2 slide
		// the line at cursorRow along x. In vertical mode the roles swap and cursorColumn stays
		// within 0..6. Each slide adds energyCost and counts in dropCount.
		if(!hasMatches && !isDropping && !cascading) {
			// combo is reset only here, so all clears chained from one slide keep raising the
			// multiplier.
			combo = 0;
			if((Game.keyState & 16) != 0) {
				if(isHorizontal) {
					if(cursorRow > 0) {
						markRowDirty(cursorRow);
						markRowDirty(cursorRow - 1);
						--cursorRow;
						cursorSprite.setAnimation(4);
						Game.keyState = 0;
						Game.dirty = true;
					}
				} else {
					// The status sprite animation started here ends in onAnimEnd, which clears
					// Game.dirty.
					isDropping = true;
					movesNegative = true;
					lineMode = false;
					energy += energyCost;
					if(energy < 0) {
						energy = 0;
					}

					statusSprite.setAnimation(1);
					Game.dirty = true;
					dropCountdown = delayUp;
					bounceCount = 0;
					++dropCount;
				}

				Game.keyState &= -17;
			}

			if((Game.keyState & 32) != 0) {
				if(isHorizontal) {
					if(cursorRow < 7) {
						markRowDirty(cursorRow);
						markRowDirty(cursorRow + 1);
						++cursorRow;
						cursorSprite.setAnimation(5);
						Game.keyState = 0;
						Game.dirty = true;
					}
				} else {
					isDropping = true;
					movesNegative = false;
					lineMode = false;
					energy += energyCost;
					if(energy < 0) {
						energy = 0;
					}

					statusSprite.setAnimation(2);
					Game.dirty = true;
					dropCountdown = delayDown;
					bounceCount = 0;
					++dropCount;
				}

				Game.keyState &= -33;
			}

			if((Game.keyState & 4) != 0) {
				if(!isHorizontal) {
					if(cursorColumn > 0) {
						markColumnDirty(cursorColumn);
						markColumnDirty(cursorColumn - 1);
						--cursorColumn;
						statusSprite.transform = 1;
						statusSprite.setAnimation(4);
						Game.keyState = 0;
						Game.dirty = true;
					}
				} else {
					isDropping = true;
					movesNegative = true;
					lineMode = true;
					energy += energyCost;
					if(energy < 0) {
						energy = 0;
					}

					cursorSprite.setAnimation(2);
					Game.dirty = true;
					dropCountdown = delayLeft;
					bounceCount = 0;
					++dropCount;
				}

				Game.keyState &= -5;
			}

			if((Game.keyState & 2) != 0) {
				if(!isHorizontal) {
					if(cursorColumn < 6) {
						markColumnDirty(cursorColumn);
						markColumnDirty(cursorColumn + 1);
						++cursorColumn;
						statusSprite.transform = 3;
						statusSprite.setAnimation(4);
						Game.keyState = 0;
						Game.dirty = true;
					}
				} else {
					isDropping = true;
					movesNegative = false;
					lineMode = true;
					energy += energyCost;
					if(energy < 0) {
						energy = 0;
					}

					cursorSprite.setAnimation(1);
					Game.dirty = true;
					dropCountdown = delayRight;
					bounceCount = 0;
					++dropCount;
				}

				Game.keyState &= -3;
			}
		}

		// The old row and column are repainted so the selection tint moves.
		if((Game.keyState & 8) != 0) {
			markColumnDirty(cursorColumn);
			markRowDirty(cursorRow);
			isHorizontal = !isHorizontal;
			Game.keyState &= -9;
			if(isHorizontal) {
				cursorSprite.setAnimation(0);
				statusSprite.setAnimation(3);
			} else {
				cursorSprite.setAnimation(3);
				statusSprite.setAnimation(0);
			}
		}

	}

	/**
	 * Moves the selected row (lineMode) or column 5 px per call. Starting from 0, the offsets pass
	 * 5, 10, 15 and 20; on the fifth call the start value is ±20, so the blocks shift one cell
	 * with wrap-around, the offsets reset and scanMatches runs. A line holding an obstacle snaps
	 * back on the second call without moving any blocks.
	 */
	private static void slideLine() {
		byte wrapped;
		if(lineMode) {
			boolean blocked = false;

			int x;
			for(x = 6; x >= 0; --x) {
				// For each obstacle in the row, every sprite on this row's y starts animation 1,
				// which onAnimEnd resets to 0.
				if((obstacleMask[cursorRow] & 2 << x) != 0) {
					blocked = true;

					int index = spriteCount;
					while(--index >= 0) {
						if(activeSprites[index] == null || activeSprites[index].y != cursorRow * 20 + boardY) {
							continue;
						}

						activeSprites[index].setAnimation(1);
					}
				}
			}

			// Read before this step's change, so it is 0, ±5, ±10, ±15 or ±20 on the first to
			// fifth call.
			byte start = offsetX[0][cursorRow];

			for(x = 6; x >= 0; --x) {
				offsetX[x][cursorRow] += movesNegative ? -5 : 5;
				dirtyCells[x][cursorRow] = true;
			}

			++bounceCount;
			if(bounceCount > 3) {
				bounceCount = 3;
			}

			// a blocked line only bounces once and snaps back
			if(blocked && (start == -5 || start == 5)) {
				// On the second call start is ±5, so a blocked line stops after 10 px, its offsets
				// reset, its blocks are not shifted and the move is not counted.
				start = movesNegative ? (byte)-20 : (byte)20;
				--dropCount;
			}

			// Each block takes the type of its right neighbour, and column 0 wraps into column 6.
			if(start == -20) {
				wrapped = blockTypes[0][cursorRow];

				for(x = 0; x < 6; ++x) {
					offsetX[x][cursorRow] = 0;
					if(!blocked) {
						blockTypes[x][cursorRow] = blockTypes[x + 1][cursorRow];
					}
				}

				offsetX[6][cursorRow] = 0;
				if(!blocked) {
					blockTypes[6][cursorRow] = wrapped;
					scanMatches();
				}

				isDropping = false;
			}

			// Mirror case: column 6 wraps into column 0.
			if(start == 20) {
				wrapped = blockTypes[6][cursorRow];

				for(x = 6; x > 0; --x) {
					offsetX[x][cursorRow] = 0;
					if(!blocked) {
						blockTypes[x][cursorRow] = blockTypes[x - 1][cursorRow];
					}
				}

				offsetX[0][cursorRow] = 0;
				if(!blocked) {
					blockTypes[0][cursorRow] = wrapped;
					scanMatches();
				}

				isDropping = false;
			}
		} else {
			// Same steps for the selected column, using y offsets over 8 cells.
			boolean blocked = false;

			int y;
			for(y = 7; y >= 0; --y) {
				if((obstacleMask[y] & 2 << cursorColumn) != 0) {
					blocked = true;

					int index = spriteCount;
					while(--index >= 0) {
						if(activeSprites[index] == null || activeSprites[index].x != cursorColumn * 20 + boardX) {
							continue;
						}

						activeSprites[index].setAnimation(1);
					}
				}
			}

			byte start = offsetY[cursorColumn][0];

			for(y = 7; y >= 0; --y) {
				offsetY[cursorColumn][y] += movesNegative ? -5 : 5;
				dirtyCells[cursorColumn][y] = true;
			}

			++bounceCount;
			if(bounceCount > 3) {
				bounceCount = 3;
			}

			if(blocked && (start == -5 || start == 5)) {
				start = movesNegative ? (byte)-20 : (byte)20;
			}

			// Row 0 wraps into row 7; the case at 20 below wraps row 7 into row 0.
			if(start == -20) {
				wrapped = blockTypes[cursorColumn][0];

				for(y = 0; y < 7; ++y) {
					offsetY[cursorColumn][y] = 0;
					if(!blocked) {
						blockTypes[cursorColumn][y] = blockTypes[cursorColumn][y + 1];
					}
				}

				offsetY[cursorColumn][7] = 0;
				if(!blocked) {
					blockTypes[cursorColumn][7] = wrapped;
					scanMatches();
				}

				isDropping = false;
			}

			if(start == 20) {
				wrapped = blockTypes[cursorColumn][7];

				for(y = 7; y > 0; --y) {
					offsetY[cursorColumn][y] = 0;
					if(!blocked) {
						blockTypes[cursorColumn][y] = blockTypes[cursorColumn][y - 1];
					}
				}

				offsetY[cursorColumn][0] = 0;
				if(!blocked) {
					blockTypes[cursorColumn][0] = wrapped;
					scanMatches();
				}

				isDropping = false;
			}

		}
	}

	/**
	 * Rebuilds clearMask, scanning each row from x 6 down and each column from row 7 toward row 0.
	 * Every scored line adds score * (combo + 1) to energy (capped at maxEnergy) and to
	 * Game.roundScore, and spawns a number at the run's centre. Cells are only marked here;
	 * animateClear removes them.
	 */
	private static void scanMatches() {
		hasMatches = false;

		for(int y = 7; y >= 0; clearMask[y--] = 0) {
			;
		}

		for(int y = 7; y >= 0; --y) {
			byte current = blockTypes[6][y];
			byte run = 1;
			int score = 0;
			int textX = 0;

			// Bits x..x+run-1 are set each time the run grows. score is overwritten, so a line
			// scores once, with the last qualifying run found. For example, with minRunLength 3,
			// baseScore 10 and scorePerExtra 5, a run of four gives 10 + 1*5 = 15, doubled on the
			// second chained scan.
			for(int x = 5; x >= 0; --x) {
				byte type;
				if((type = blockTypes[x][y]) == current && type != -1) {
					++run;
				} else {
					current = type;
					run = 1;
				}

				if(run >= minRunLength) {
					for(int bit = x; bit < x + run; ++bit) {
						clearMask[y] |= 2 << bit;
					}

					hasMatches = true;
					clearFrame = 0;
					score = baseScore + (run - minRunLength) * scorePerExtra;
					// Centre of the run: a run of 4 ending at column 2 gives boardX + 40 + 40.
					textX = boardX + x * 20 + (run * 20 >> 1);
				}
			}

			if(score > 0) {
				int points = score * (combo + 1);
				GameScreen.spawnDamageText(textX, boardY + y * 20 + 10, points);
				energy += points;
				Game.roundScore += points;
				if(energy > maxEnergy) {
					energy = maxEnergy;
				}
			}
		}

		for(int x = 6; x >= 0; --x) {
			byte current = blockTypes[x][7];
			byte run = 1;
			int score = 0;
			int textY = 0;

			for(int y = 6; y >= 0; --y) {
				byte type;
				if((type = blockTypes[x][y]) == current && type != -1) {
					++run;
				} else {
					current = type;
					run = 1;
				}

				if(run >= minRunLength) {
					for(int row = y; row < y + run; ++row) {
						clearMask[row] |= 2 << x;
					}

					hasMatches = true;
					score = baseScore + (run - minRunLength) * scorePerExtra;
					textY = boardY + y * 20 + (run * 20 >> 1);
				}
			}

			if(score > 0) {
				int points = score * (combo + 1);
				GameScreen.spawnDamageText(boardX + x * 20 + 10, textY, points);
				energy += points;
				Game.roundScore += points;
				if(energy > maxEnergy) {
					energy = maxEnergy;
				}
			}

			if(hasMatches) {
				// completedRows now refers to the clearMask array itself, so the next scan's reset
				// also clears completedRows.
				completedRows = clearMask;
			}
		}

		if(hasMatches) {
			++combo;
			clearFrame = 0;
		}

	}

	/**
	 * Flags the marked cells dirty each tick for eight ticks. On the eighth it removes the blocks,
	 * lowers blockCounts, clears the marks and starts the cascade with settleTicks 8, or 0 during
	 * the ending.
	 */
	private static void animateClear() {
		int y;
		for(y = 7; y >= 0; --y) {
			for(int x = 6; x >= 0; --x) {
				if((completedRows[y] & 2 << x) != 0) {
					dirtyCells[x][y] = true;
				}
			}
		}

		++clearFrame;
		if(clearFrame == 8) {
			for(y = 7; y >= 0; --y) {
				for(int x = 6; x >= 0; --x) {
					byte type;
					// type >= 0 skips cells that are already empty, such as obstacle cells.
					if((completedRows[y] & 2 << x) != 0 && (type = blockTypes[x][y]) >= 0) {
						blockCounts[type] -= blockWeight;
						blockTypes[x][y] = -1;
					}

					cascading = true;
					hasMatches = false;
					settleTicks = 8;
					if(isEnding) {
						settleTicks = 0;
					}
				}
			}

			for(y = 7; y >= 0; completedRows[y--] = 0) {
				;
			}

			hasMatches = false;
			clearFrame = 0;
		}

	}

	/**
	 * Walks rows from 6 up to 0, so each block moves at most one cell per call while a whole stack
	 * sinks together. A call that moves nothing ends the cascade.
	 */
	private static void fallBlocks() {
		fellThisTick = false;

		for(int y = 6; y >= 0; --y) {
			for(int x = 6; x >= 0; --x) {
				// an obstacle cell below is skipped over when the cell beneath it is free
				if(blockTypes[x][y + 1] == -1 && blockTypes[x][y] != -1 && ((obstacleMask[y + 1] & 2 << x) != 0 && y + 2 < 8 && blockTypes[x][y + 2] == -1 || (obstacleMask[y + 1] & 2 << x) == 0)) {
					fellThisTick = true;
					blockTypes[x][y + 1] = blockTypes[x][y];
					blockTypes[x][y] = -1;
					dirtyCells[x][y] = true;
					dirtyCells[x][y + 1] = true;
				}
			}
		}

		if(!fellThisTick) {
			cascading = false;
		}

	}

	/**
	 * Each call places at most one random block in row 0 of each column whose top is empty. The
	 * run check uses the column's lowest empty cell, found by keeping the last empty y.
	 */
	private static void spawnBlocks() {
		for(int x = 6; x >= 0; --x) {
			if(blockTypes[x][0] == -1) {
				int lowestEmpty = 0;

				for(int y = 0; y < 8; ++y) {
					if(blockTypes[x][y] == -1) {
						lowestEmpty = y;
					}
				}

				byte type;
				while(!canPlaceBlock(type = (byte)GameScreen.randomRange(0, blockTypeCount - 1), x, lowestEmpty)) {
					;
				}

				cascading = true;
				blockTypes[x][0] = type;
				blockCounts[type] += blockWeight;
			}
		}

	}

	/**
	 * Rolls 0..99 once per call. A type at or above blockLimit passes only on a roll below 10, and
	 * it also fails if the two cells to the right or the two below already hold it; x < 5 and y <
	 * 6 keep those lookups on the board.
	 */
	private static boolean canPlaceBlock(byte type, int x, int y) {
		int roll = GameScreen.randomRange(0, 99);
		// over-represented types are only allowed occasionally
		if(blockCounts[type] < blockLimit || roll < 10) {
			boolean horizontalOk = true;
			boolean verticalOk = true;
			if(x < 5 && type == blockTypes[x + 1][y] && type == blockTypes[x + 2][y]) {
				horizontalOk = false;
			}

			if(y < 6 && type == blockTypes[x][y + 1] && type == blockTypes[x][y + 2]) {
				verticalOk = false;
			}

			return verticalOk && horizontalOk;
		} else {
			return false;
		}
	}

	/**
	 * The cursor and status sprites go back to animation 0 and clear Game.dirty, which lets update
	 * read input again; sprites with id Game.fallingBlockImage go back to animation 0.
	 */
	public static final void onAnimEnd(Sprite sprite) {
		if(sprite == cursorSprite) {
			cursorSprite.setAnimation(0);
			cursorSprite.nextFrame();
			Game.dirty = false;
		} else if(sprite == statusSprite) {
			if(cursorColumn == 6) {
				statusSprite.transform = 1;
			}

			statusSprite.reset();
			statusSprite.setAnimation(0);
			statusSprite.nextFrame();
			Game.dirty = false;
		} else {
			if(sprite.id == Game.fallingBlockImage) {
				sprite.setAnimation(0);
			}

		}
	}

	/**
	 * The first call scales the score. For example, 200 points over 10 slides gives 200*43/10 + 1
	 * = 861. That call also stores the score as a record if it beats the level's slot score, sets
	 * stage 10 and marks every cell for clearing. The sixteenth call sets gameOver, and update
	 * then freezes the game.
	 */
	public static final void triggerGameOver() {
		energy = maxEnergy;
		if(overTimer == 0) {
			Game.newRecord = false;
			if(Game.roundScore > 0) {
				Game.roundScore = Game.roundScore * 43 / dropCount + 1;
			}

			if(Game.roundScore > GameScreen.slotScores[1][GameScreen.currentLevel]) {
				Game.newRecord = true;
				GameScreen.slotScores[1][GameScreen.currentLevel] = Game.roundScore;
				GameScreen.updateTotalScore();
			}

			isEnding = true;
			replayStep = 0;
			stage = 10;
			clearFrame = 0;
			cascading = false;

			// clear the whole board
			for(int y = 7; y >= 0; --y) {
				for(int x = 6; x >= 0; --x) {
					// hasMatches runs animateClear, and isEnding keeps the cascade off, so no
					// refill follows.
					completedRows[y] |= 2 << x;
					hasMatches = true;
				}
			}
		}

		if(++overTimer >= 16) {
			gameOver = true;
			if(Game.soundMode == 1) {
				GameScreen.panelSprites.setAnimation(1);
			}
		}

	}

	private static void markRowDirty(int y) {
		// The pre-decrement runs x from 6 down to 0.
		for(int x = 7; --x >= 0; dirtyCells[x][y] = true) {
			;
		}

	}

	private static void markColumnDirty(int x) {
		// The pre-decrement runs y from 7 down to 0.
		for(int y = 8; --y >= 0; dirtyCells[x][y] = true) {
			;
		}

	}
}

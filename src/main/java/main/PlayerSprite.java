/*
 * Loads, draws and drives the player-controlled actor on the tile map. load fills the Actor fields
 * from a packed short record, and render draws at the camera offset. updateBehavior turns key
 * input into walking, mounting, dismounting and climbing states with velocities, and
 * advancePosition moves the actor with collision. Both return false while flags[3] is clear, frame
 * is -1, or a dialog or message is up. Positions keep 8 fractional bits, so posX>>8 is the pixel
 * column.
 */
package main;

import unnamed.TileMap;

public final class PlayerSprite extends Actor
{
	/**
	 * Record from off: type, state, flag bits, action flags, argument, two links, pixel X and Y
	 * shifted into the <<8 scale, then camera values; flag bits 0 to 3 land in flags[0] to
	 * flags[3].
	 */
	final void load(short data[], int off, int spawn)
	{
		effects=new BubbleLayer();
		effects.clearBubbles();
		index=spawn;
		type=data[off++];
		sprite=GameState2.layers[type];
		state=data[off++];
		int flagBits=data[off++];
		flags[0]=((flagBits&0x01) != 0);
		flags[1]=((flagBits&0x02) != 0);
		flags[2]=((flagBits&0x04) != 0);
		flags[3]=((flagBits&0x08) != 0);
		cameraOffsetX=0;
		actionFlags=data[off++];
		argument=data[off++];
		links[0]=data[off++];
		links[1]=data[off++];
		posX=(data[off++]<<8);
		posY=(data[off++]<<8);
		cameraOffsetX=(data[off++]<<8);
		cameraOffsetX=data[off];
		setState(state, true);
		// Read after setState, so baseY takes bounds as they stand once the loaded state is
		// applied.
		baseY=bounds[1];
		scriptIndex=-1;
	}

	final void render(int offsetX, int offsetY)
	{
		if (Camera.isInView(this)) {
			// posX 5120 is pixel 20; with offsetX 8 the sprite draws at x 12.
			int x=(posX>>8)-offsetX;
			int y=(posY>>8)-offsetY;
			sprite.drawGroup(x, y, flags[0], flags[1], frame);
			effects.drawBubbles(this);
		}
		// Animation advances only in screenState 7, even for actors outside the view.
		if (GameState2.screenState == 7) {
			advanceFrame(false);
		}
	}

	final boolean advancePosition()
	{
		if (flags[3] == false) {
			return false;
		}
		if (frame == -1) {
			return false;
		}
		if (GameState2.dialogOpen || GameScreen.itemScreen.messagesQueued) {
			return false;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Moves before acceleration is added, so accelX and accelY first affect the next call.
		moveWithCollision(false);
		velX+=accelX;
		velY+=accelY;
		return true;
	}

	final boolean updateBehavior()
	{
		if (flags[3] == false) {
			return false;
		}
		if (frame == -1) {
			return false;
		}
		// Scripts run before the dialog check, so they still run while a dialog or message is
		// showing.
		runScript();
		if (GameState2.dialogOpen || GameScreen.itemScreen.messagesQueued) {
			return false;
		}
		// Only type 0 reads input: states 0–3 idle, 4–7 walking, 8 mounting, 9–12 mounted idle,
		// 13–16 mounted walking, each group ordered up, down, left, right.
		switch (type) {
			case 0:
				if (!GameState2.storyPlaying) {
					switch (state) {
						case 0:
						case 1:
						case 2:
						case 3:
							// Key 7 starts mounting unless the game is paused outside battle,
							// where it selects shop item 9; key 0 uses up the tick; vertical keys
							// win because each branch breaks.
							if (GameScreen.key7Pressed(true)) {
								if (!GameState.paused || GameState.inBattle) {
									setState(8, true);
								} else {
									RewardShop.selectItem(9);
								}
								break;
							} else if (GameScreen.key0Pressed(true)) {
								break;
							}
							if (GameScreen.upPressed(false)) {
								setState(4, true);
								// In the same <<8 scale as posX, 2048 is 8 px, while the mounted
								// 2560 is 10 px.
								velY=-2048;
								break;
							} else if (GameScreen.downPressed(false)) {
								setState(5, true);
								velY=2048;
								break;
							}
							if (GameScreen.leftPressed(false)) {
								setState(6, true);
								velX=-2048;
								break;
							} else if (GameScreen.rightPressed(false)) {
								setState(7, true);
								velX=2048;
								break;
							}
							break;
						case 4:
						case 5:
						case 6:
						case 7:
						case 13:
						case 14:
						case 15:
						case 16:
							if (!GameState2.storyPlaying) {
								// Nudge around wall corners when a side is blocked
								final boolean walking=(state <= 8) || (state >= 13);
								if (walking && ((hitLeft == 3) || (hitRight == 3) || (hitUp == 3) || (hitDown == 3))) {
									// Grid cells one pixel outside each side of the bounds box.
									int tw=TileMap.getTileWidth(), th=TileMap.getTileHeight();
									int gridLeft=((posX>>8)+bounds[0]-1)/tw;
									int gridTop=((posY>>8)+bounds[1]-1)/th;
									int gridBottom=((posY>>8)+bounds[3]+1)/th;
									int gridRight=((posX>>8)+bounds[2]+1)/tw;
									// Java division truncates toward 0, so an edge at -5 px gives
									// -5/16 = 0 with 16-px tiles; values in (-16, 0) are forced to
									// -1 to test the cell past the map edge.
									if ((posY>>8)+bounds[1]-1<0 && (posY>>8)+bounds[1]-1>-16) {
										gridTop=-1;
									}
									if ((posX>>8)+bounds[0]-1<0 && (posX>>8)+bounds[0]-1>-16) {
										gridLeft=-1;
									}
									// Blocked walking left: if wall type 3 continues above the top
									// corner, the actor slides down 4 px (1024) when the bottom
									// corner cell or the one under it is open; otherwise it slides
									// up 4 px. Each shift is followed by a collision pass, and the
									// other branches mirror this.
									if (hitLeft == 3 && state == 6) {
										if (TileMap.getTileType(gridLeft, gridTop) == 3 && (TileMap.getTileType(gridLeft, gridTop) != 3 || TileMap.getTileType(gridLeft, gridTop-1) == 3)) {
											if (TileMap.getTileType(gridLeft, gridBottom) != 3 || (TileMap.getTileType(gridLeft, gridBottom) == 3 && TileMap.getTileType(gridLeft, gridBottom+1) != 3)) {
												posY+=1024;
												collideVertical(1, false);
											}
										} else {
											posY-=1024;
											collideVertical(-1, false);
										}
									} else if (hitRight == 3 && state == 7) {
										if (TileMap.getTileType(gridRight, gridTop) == 3 && (TileMap.getTileType(gridRight, gridTop) != 3 || TileMap.getTileType(gridRight, gridTop-1) == 3)) {
											if (TileMap.getTileType(gridRight, gridBottom) != 3 || (TileMap.getTileType(gridRight, gridBottom) == 3 && TileMap.getTileType(gridRight, gridBottom+1) != 3)) {
												posY+=1024;
												collideVertical(1, false);
											}
										} else {
											posY-=1024;
											collideVertical(-1, false);
										}
									} else if (hitUp == 3 && state == 4) {
										if (TileMap.getTileType(gridLeft, gridTop) == 3 && (TileMap.getTileType(gridLeft, gridTop) != 3 || TileMap.getTileType(gridLeft-1, gridTop) == 3)) {
											if (TileMap.getTileType(gridRight, gridTop) != 3 || (TileMap.getTileType(gridRight, gridTop) == 3 && TileMap.getTileType(gridRight+1, gridTop) != 3)) {
												posX+=1024;
												collideHorizontal(1, false);
											}
										} else {
											posX-=1024;
											collideHorizontal(-1, false);
										}
									} else if (hitDown == 3 && state == 5) {
										if (TileMap.getTileType(gridLeft, gridBottom) == 3 && (TileMap.getTileType(gridLeft, gridBottom) != 3 || TileMap.getTileType(gridLeft-1, gridBottom) == 3)) {
											if (TileMap.getTileType(gridRight, gridBottom) != 3 || (TileMap.getTileType(gridRight, gridBottom) == 3 && TileMap.getTileType(gridRight+1, gridBottom) != 3)) {
												posX+=1024;
												collideHorizontal(1, false);
											}
										} else {
											posX-=1024;
											collideHorizontal(-1, false);
										}
									}
								}
								// Releasing the held direction drops to the matching idle state: 4
								// to 0, 13 to 9.
								if (((state == 4 || state == 13) && !GameScreen.upPressed(false)) || ((state == 5 || state == 14) && !GameScreen.downPressed(false)) || ((state == 6 || state == 15) && !GameScreen.leftPressed(false)) || ((state == 7 || state == 16) && !GameScreen.rightPressed(false))) {
									setState(state-4, true);
								}
							}
							break;
						case 8:
							// When the mount animation finishes, the actor becomes state 11,
							// non-solid, with GameState.mounted set.
							if (isFinished()) {
								setState(11, true);
								solid=false;
								GameState.mounted=true;
							}
							break;
						case 9:
						case 10:
						case 11:
						case 12:
							if (GameScreen.key7Pressed(true)) {
								// Dismount probe: the actor turns solid and tests 2 units each
								// way; any hit shows gameTerms[129] and leaves it mounted and
								// non-solid, otherwise state-9 keeps the facing, e.g. 12 to 3.
								solid=true;
								if (collideHorizontal(-2, false) || collideHorizontal(2, false) || collideVertical(-2, false) || collideVertical(2, false)) {
									GameScreen.itemScreen.showMessage(GameStrings.gameTerms[129]);
									solid=false;
									break;
								}
								GameState.mounted=false;
								setState(state-9, true);
								break;
							} else if (GameScreen.key0Pressed(true)) {
								break;
							}
							if (GameScreen.upPressed(false)) {
								setState(13, true);
								velY=-2560;
								break;
							} else if (GameScreen.downPressed(false)) {
								setState(14, true);
								velY=2560;
								break;
							}
							if (GameScreen.leftPressed(false)) {
								setState(15, true);
								velX=-2560;
								break;
							} else if (GameScreen.rightPressed(false)) {
								setState(16, true);
								velX=2560;
								break;
							}
							break;
						case 23:
							velY=-2048;
							// Post-increment from 0 makes the check fire on the 17th tick; with no
							// collision above the actor stands in state 0, otherwise it goes to
							// state 25.
							if (stepCounter++ >= 16) {
								GameScreen.itemScreen.setKeyHint(-1, -1);
								stepCounter=0;
								solid=true;
								if (!collideVertical(-1, false)) {
									setState(0, true);
									break;
								} else {
									setState(25, true);
									velX=0;
									velY=0;
								}
							}
							if (GameScreen.leftPressed(false)) {
								velX=-2048;
							} else if (GameScreen.rightPressed(false)) {
								velX=2048;
							} else {
								velX=0;
							}
							break;
						case 24:
							velY=2048;
							// Mirrors state 23 downward, landing in idle state 1.
							if (stepCounter++ >= 16) {
								GameScreen.itemScreen.setKeyHint(-1, -1);
								stepCounter=0;
								solid=true;
								if (!collideVertical(1, false)) {
									setState(1, true);
									break;
								} else {
									setState(25, true);
									velX=0;
									velY=0;
								}
							}
							if (GameScreen.leftPressed(false)) {
								velX=-2048;
							} else if (GameScreen.rightPressed(false)) {
								velX=2048;
							} else {
								velX=0;
							}
							break;
						case 25:
							// Clearing flags[3] makes both update methods return false from then
							// on.
							if (isFinished()) {
								flags[3]=false;
								GameScreen.itemScreen.showPage(0);
							}
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
		// True means the actor was active and not held by a dialog, whatever its type.
		return true;
	}
}

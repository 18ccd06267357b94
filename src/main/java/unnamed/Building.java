/*
 * Runs a building as a phase machine that updateState steps once per frame: phase 0 idles (target
 * scans when armed, income for type 2), phase 1 tracks and fires at a target, phase 3 counts down
 * a collapse, and phase 2 waits for the animation and then removes the building. refreshStats
 * loads a 20-column faction stat row, snaps the position to the 6-pixel grid and books power;
 * place then stamps the footprint, reveals fog and counts the building. Within this class only
 * onStateChange sets phase. Funds, power and counts are shared GameWorld statics split by side 0
 * and 1.
 */
package unnamed;

import com.ea.sdk.Painter;

/**
 * A building entity.
 *
 * Buildings can train units, regenerate health, attack, support units and
 *  can be destroyed.
 *  
 */
public final class Building extends Actor implements Config {
	
	/**
	 * Rectangle cached by place from getBounds; draw positions the bar and label from bounds[1],
	 * and removal marks it dirty.
	 */
	int[] bounds;
	/**
	 * -1 after reset; selects the stat row, the teamCooldowns[side][type] slot, the sprite frame
	 * and the label text.
	 */
	byte type;
	/**
	 * 0 is the player and 1 the enemy; any other value changes neither side's funds, power or
	 * building tally.
	 */
	byte side;
	byte faction;
	private byte offsetX;
	private byte offsetY;
	private byte spawnDirection;
	short abilities;
	short health;
	private short maxHealth;
	long lastHitTime;
	long lastHealTime;
	/**
	 * Set only for type 5 in refreshStats, so only that type scans for targets.
	 */
	private boolean armed;
	private boolean needsPower;
	private int range;
	private int reloadTime;
	private int attackPower;
	int armorClass;
	private int weaponType;
	private int targetId;
	boolean selected;
	boolean pendingHit;
	/**
	 * Only type 5 increments it, capped at twice reloadTime; phase 1 fires once it exceeds
	 * reloadTime.
	 */
	private int chargeTimer;
	public Building (int key) {
		super(key);
		resetState();
	}
	
	/**
	 * Resets the building for reuse.
	 */
	public final void resetState() {
		tag = 0;
		type = -1;
		side = 0;
		offsetX = 0;
		offsetY = 0;
		spawnDirection = 0;
		abilities = 0;
		health = 0;
		maxHealth = 0;
		armed = false;
		needsPower = false;
		range = 0;
		reloadTime = 0;
		attackPower = 0;
		armorClass = 0;
		weaponType = 0;
		targetId = -1;
		selected = false;
		// 6 is the category this class passes to incrementCount, decrementCount and countEntities.
		kind = 6;
		bounds = new int[4];
		pendingHit = false;
		chargeTimer = 0;
		flags = 0;
	}
	
	/**
	 * Refreshes stats from config tables.
	 */
	public final void refreshStats() {
		layer = 2;
		flags |= 0x10000;
		animId = 0;
		// Snaps the footprint point to a multiple of 6: posX 45 with footprint offset 2 gives (47
		// / 6) * 6 - 2 = 40.
		int footprintX = GameWorld.footprintParam(type, 0);
		int footprintY = GameWorld.footprintParam(type, 1);
		int gridX = (posX + footprintX) / 6;
		int gridY = (posY + footprintY) / 6;
		posX = gridX * 6 - footprintX;
		posY = gridY * 6 - footprintY;
		short[] table = faction == 0 ? GameWorld.faction0BuildingStats : GameWorld.faction1BuildingStats;
		// Each type owns 20 shorts: columns 0-2 spawn offset and direction, 6 the trainable-unit
		// bitmask, 9 max health, 10-14 combat stats, 16 power points.
		int base = type * 20;
		offsetX = (byte) table[base + 0];
		offsetY = (byte) table[base + 1];
		spawnDirection = (byte) table[base + 2];
		abilities = table[base + 6];
		health = maxHealth = table[base + 9];
		range = table[base + 10];
		reloadTime = table[base + 11];
		attackPower = table[base + 12];
		armorClass = table[base + 13];
		weaponType = table[base + 14];
		armed = false;
		needsPower = false;
		counter = 0;
		targetId = -1;
		selected = false;
		// Type 1 subtracts column 16 from its side's supply, and any positive value is added to
		// demand; the phase 2 step reverses both, so a second call without removal books the
		// points twice.
		short points = table[base + 16];
		switch (type) {
		case 1:
			if (side == 0) {
				GameWorld.playerPowerSupply -= points;
				break;
			}
			if (side == 1) {
				GameWorld.enemyPowerSupply -= points;
			}
			break;
		case 5:
			armed = true;
			needsPower = true;
			break;
		}
		if (side == 0) {
			if (points > 0) {
				GameWorld.playerPowerDemand += points;
			}
		} else if (side == 1 && points > 0) {
			GameWorld.enemyPowerDemand += points;
		}
		pendingHit = false;
	}
	
	/**
	 * Places the building on the map and registers it with its side.
	 */
	public final void place() {
		GameWorld.stampFootprint(posX, posY, type);
		revealFog(true);
		GameWorld.incrementCount(6, type, side);
		SkirmishScreen.refreshItems();
		// onStateChange ignores a request for the current phase, so the frame is reset only when
		// coming from another phase.
		onStateChange(0);
		chargeTimer = 0;
		setFactionImage(GameEngine.sprites[animId]);
		if (side == 0) {
			GameWorld.playerBuildings++;
		}
		if (side == 1) {
			GameWorld.enemyBuildings++;
		}
		bounds = GameEngine.copyBounds(bounds, getBounds());
	}
	
	/**
	 * Advances internal state each frame.
	 */
	public final void updateState() {
		if ((flags & 8) != 0) {
			return;
		}
		// Heals 10 per step, at most once per 2000 units of SDKCanvas.now() and only 8000 after
		// the last hit: 95 of 100 becomes 100.
		if (health < maxHealth && com.ea.sdk.SDKCanvas.now() - lastHitTime > 8000L && com.ea.sdk.SDKCanvas.now() - lastHealTime > 2000L) {
			health = (short) Math.min(maxHealth, health + 10);
			lastHealTime = com.ea.sdk.SDKCanvas.now();
		}
		// Charging also runs while idle, so with a positive reloadTime a type 5 can fire on its
		// first phase 1 step.
		if (type == 5 && chargeTimer < (reloadTime << 1)) {
			chargeTimer++;
		}
		switch (phase) {
		case 0: {
			if (armed) {
				// Scans once every 9 steps: counter runs from 8 down to -1 before the next scan.
				counter--;
				if (counter < 0) {
					counter = 8;
					Actor candidate;
					if ((flags & 0x4000) == 0 && (candidate = findTarget(side, range, range, -1, 10)) != null) {
						// Requires positive health and, for power users on side 0 or 1, demand not
						// above supply and teamCooldowns[side][1] at zero or below.
						if (health > 0 && (!needsPower || (side == 0
								? GameWorld.playerPowerDemand <= GameWorld.playerPowerSupply && GameWorld.teamCooldowns[0][1] <= 0
								: side != 1 || GameWorld.enemyPowerDemand <= GameWorld.enemyPowerSupply && GameWorld.teamCooldowns[1][1] <= 0))) {
							targetId = candidate.getHandle();
							onStateChange(1);
						}
					}
				}
			}
			// Type 2 pays every 33rd step while its cooldown is zero or below: 100, or 50 when
			// canBuy fails; counter is free here because type 2 is not armed.
			if (type == 2) {
				if (side != 2 && GameWorld.teamCooldowns[side][type] <= 0) {
					counter++;
					if (counter > 32) {
						counter = 0;
						int income = 100;
						if (!GameWorld.canBuy(side)) {
							income = 50;
						}
						if (side == 0) {
							GameWorld.playerFunds += income;
							break;
						}
						if (side == 1) {
							GameWorld.enemyFunds += income;
						}
					}
				}
				break;
			}
			if (type == 5 && faction == 0) {
				int surplus;
				if (side == 0) {
					surplus = GameWorld.playerPowerSupply - GameWorld.playerPowerDemand;
				} else {
					if (side != 1) {
						break;
					}
					surplus = GameWorld.enemyPowerSupply - GameWorld.enemyPowerDemand;
				}
				if (surplus > 0 && GameWorld.teamCooldowns[side][1] <= 0) {
					if (frame != 5) {
						setFrame(5);
					}
					break;
				} else {
					if (frame != 5) {
						setFrame(5);
					}
					break;
				}
			}
			if (type == 5 && faction == 1) {
				int surplus;
				if (side == 0) {
					surplus = GameWorld.playerPowerSupply - GameWorld.playerPowerDemand;
				} else {
					if (side != 1) {
						break;
					}
					surplus = GameWorld.enemyPowerSupply - GameWorld.enemyPowerDemand;
				}
				if (surplus > 0 && GameWorld.teamCooldowns[side][1] <= 0) {
					if (frame != 5) {
						setFrame(5);
					}
					break;
				} else {
					if (frame != 5) {
						setFrame(5);
					}
					break;
				}
			}
			break;
		}
		case 1: {
			// Power loss drops target and charge; a live target within Manhattan range (dx 10, dy
			// -7 gives 17) is kept; otherwise the target is dropped, leaving phase 1 once the
			// animation ends.
			Actor target = GameWorld.findEntityByHandle(targetId);
			int lost;
			if (needsPower && !GameWorld.canBuy(side)) {
				counter = 0;
				chargeTimer = 0;
				targetId = -1;
				onStateChange(0);
				lost = 1;
			} else if (target != null && target.getHealth() > 0) {
				int distance;
				if ((distance = Math.abs(target.posX - posX) + Math.abs(target.posY - posY)) > range) {
					counter = 0;
					targetId = -1;
					onStateChange(0);
					lost = 1;
				} else {
					lost = 0;
				}
			} else {
				counter = 0;
				targetId = -1;
				if (isAnimationDone()) {
					onStateChange(0);
				}
				lost = 1;
			}
			Actor current;
			// Faces the target and fires when chargeTimer exceeds reloadTime, restarting the
			// charge; otherwise restarts the frame after each animation cycle.
			if (lost == 0 && (current = GameWorld.findEntityByHandle(targetId)) != null) {
				direction = Actor.directionOf(current.posX - posX, current.posY - posY);
				if (chargeTimer > reloadTime) {
					if ((flags & 0x4000) == 0) {
						chargeTimer = 0;
						resetFrame();
						fireAttack(side, weaponType, attackPower, targetId, posX, posY);
					}
					break;
				}
				if (isAnimationDone()) {
					resetFrame();
				}
			}
			break;
		}
		case 2: {
			if (isAnimationDone()) {
				// After the animation ends, returns the column 16 power, refreshes the panel when
				// the player has none of this type left, marks the cached bounds dirty and removes
				// itself.
				int amount = GameWorld.buildingStat(faction, type, 16);
				if (type == 1) {
					if (side == 0) {
						GameWorld.playerPowerSupply += amount;
					} else if (side == 1) {
						GameWorld.enemyPowerSupply += amount;
					}
				}
				if (side == 0) {
					if (amount > 0) {
						GameWorld.playerPowerDemand -= amount;
					}
					if (GameWorld.countEntities(6, type, side) == 0) {
						SkirmishScreen.refreshItems();
					}
				} else if (side == 1 && amount > 0) {
					GameWorld.enemyPowerDemand -= amount;
				}
				GameWorld.markDirty(bounds);
				GameWorld.removeEntity(this);
				GameEngine.vibrate(500);
			}
			break;
		}
		case 3: {
			// Collapse lasts 11 steps: counter starts at 0 from onStateChange(3) and phase 2
			// begins at 11.
			counter++;
			if (counter > 10) {
				onStateChange(2);
			}
			break;
		}
		}
		if (animId >= 0) {
			advanceAnimation();
		}
	}
	
	/**
	 * Draws the building sprite, blinking while it collapses.
	 */
	public final void paint(Painter g) {
		if ((flags & 16) != 0) {
			return;
		}
		setFactionImage(GameEngine.sprites[animId]);
		// During collapse, steps where counter is a multiple of 3 are not drawn, so the sprite
		// blinks.
		if (phase != 3 || counter % 3 != 0) {
			drawFrame();
		}
	}
	
	/**
	 * Draws the health bar and the selection label.
	 */
	public final void draw(Painter g) {
		if (selected || health < maxHealth || GameWorld.teamCooldowns[side][type] > 0 || type != 0 && !GameWorld.canBuy(side) && side != 2) {
			int coolingDown;
			int locked;
			// locked means no cooldown, type other than 0 and canBuy false; a locked bar shows
			// only while tickCount / 3 is odd.
			if ((locked = (coolingDown = GameWorld.teamCooldowns[side][type] > 0 ? 1 : 0) == 0 && type != 0 && !GameWorld.canBuy(side) ? 1 : 0) == 0
					|| GameEngine.tickCount / 3 % 2 != 0) {
				int barX;
				// A 40-pixel bar centred on posX, clamped inside the map width.
				if ((barX = posX - 20) < 0) {
					barX = 0;
				} else if (barX + 40 > GameWorld.mapPixelWidth) {
					barX = GameWorld.mapPixelWidth - 40 - 1;
				}
				int screenX = barX + (0 - CameraController.viewX);
				int barY;
				if ((barY = bounds[1] - 4 - 1) < 0) {
					barY = 0;
				}
				// Subtracts the camera and adds 31, the strip Config removes from the view height.
				int screenY = barY + (31 - CameraController.viewY);
				int shownHealth = health;
				if (phase == 3) {
					// During collapse the bar drains with the countdown: counter 5 shows maxHealth
					// * 5 / 10.
					shownHealth = maxHealth * (10 - counter) / 10;
				}
				int color = 16776960;
				if (side == 0) {
					color = 65280;
				} else if (side == 1) {
					color = 16711680;
				}
				g.setColor(color);
				if (maxHealth != 0 || locked != 0) {
					if (coolingDown != 0) {
						g.setColor(4210752);
					}
					// Fill width scales health to 40 pixels: 50 of 200 gives 10.
					g.fillRect(screenX, screenY, shownHealth * 40 / maxHealth, 4);
				}
				g.setColor(color);
				g.drawRect(screenX, screenY, 40, 4);
				if (GameWorld.teamCooldowns[side][type] > 0) {
					g.setColor(16777215);
					com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
					GameEngine.drawNumber(GameWorld.teamCooldowns[side][type] / 12, screenX + (shownHealth * 40 / maxHealth >> 1), screenY, 33);
				}
			}
		}
		if (selected) {
			int labelX = this.posX;
			int labelY = bounds[1];
			if (labelX - 40 < 0) {
				labelX = 40;
			}
			if (labelX + 40 > GameWorld.mapPixelWidth) {
				labelX = GameWorld.mapPixelWidth - 40;
			}
			if (labelY - 4 - 1 < 0) {
				labelY = 5;
			}
			int screenX = labelX + -CameraController.viewX;
			int screenY = labelY + (1 - CameraController.viewY + 31);
			// Text id is 33 + faction * 8 + type: faction 1, type 2 gives 43.
			labelTextId = 33 + (faction << 3) + type;
			Actor.textBuffer = com.ea.sdk.Text.get(labelTextId, Actor.textBuffer);
			g.setColor(16777215);
			com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
			Actor.lineBuffer = com.ea.sdk.Text.wrap(Actor.textBuffer, Actor.lineBuffer, 80, (short) 124);
			com.ea.sdk.Text.drawLines(Actor.textBuffer, Actor.lineBuffer, 1, Actor.lineBuffer[0], screenX, screenY, 1);
		}
		// Cleared after each draw, so selection must be set again every frame for the label to
		// stay.
		selected = false;
	}
	
	/**
	 * Selects the sprite image of the building's faction.
	 */
	private void setFactionImage(Sprite sp) {
		sp.setImageIndex(faction);
	}
	
	/**
	 * Trains a unit of the given kind next to the building and charges its cost.
	 */
	public final void trainUnit(int unitType) {
		// abilities is a bitmask of trainable unit types: unitType 3 needs bit value 8.
		if ((1 << unitType & abilities) == 0) {
			return;
		}
		int spawnX = posX + offsetX;
		int spawnY = posY + offsetY;
		// When the spawn tile's value exceeds 4, the tile is clamped into the map and
		// findPathTarget chooses another; the unit appears at its centre, tile 5 giving pixel 33.
		if (GameWorld.tileAtPixel(spawnX, spawnY) > 4) {
			int tileX = spawnX / 6;
			int tileY = spawnY / 6;
			if (tileX < 0) {
				tileX = 0;
			} else if (tileX >= GameWorld.mapTilesWide) {
				tileX = GameWorld.mapTilesWide - 1;
			}
			if (tileY < 0) {
				tileY = 0;
			} else if (tileY >= GameWorld.mapTilesHigh) {
				tileY = GameWorld.mapTilesHigh - 1;
			}
			if (!GameWorld.findPathTarget(tileX, tileY, 8)) {
				return;
			}
			spawnX = GameWorld.pathTileX * 6 + 3;
			spawnY = GameWorld.pathTileY * 6 + 3;
		}
		Actor unit;
		if (side == 0) {
			unit = GameWorld.spawnUnit(unitType, spawnX, spawnY, side, spawnDirection, (byte) SkirmishScreen.selectedGroup);
		} else {
			unit = GameWorld.spawnUnit(unitType, spawnX, spawnY, side, spawnDirection, (byte) 0);
		}
		// The cost, unit stat column 9, is charged only when spawnUnit returned a unit.
		if (unit != null) {
			if (side == 0) {
				GameWorld.playerFunds -= GameWorld.unitStat(unitType, 9);
				return;
			}
			if (side == 1) {
				GameWorld.enemyFunds -= GameWorld.unitStat(unitType, 9);
			}
		}
	}
	
	/**
	 * Updates fog of war around the building.
	 */
	public final void revealFog(boolean reveal) {
		int cx = posX / 6;
		int cy = posY / 6;
		// Covers tiles from centre - radius to centre + radius - 1 on each axis, radius being stat
		// 8 plus 1: stat 2 at tile 10 gives tiles 7 through 12.
		int radius = GameWorld.buildingStat(faction, type, 8) + 1;
		int tile = 1 + side;
		if (!reveal) {
			tile = 0;
		}
		for (int j = cy - radius; j < cy + radius; j++) {
			for (int i = cx - radius; i < cx + radius; i++) {
				if (GameWorld.tileAt(i, j) <= 4) {
					GameWorld.setTile(i, j, tile);
				}
			}
		}
	}

	/**
	 * Switches the building to the given phase.
	 */
	public final void onStateChange(int state) {
		// Re-entering the current phase is a no-op, so phase 2's decrements and effect run once.
		if (phase == state) {
			return;
		}
		// Every switch restores layer 2 and clears flag 2048 (-2049 is ~2048); only phase 2 sets
		// them again.
		layer = 2;
		flags &= -2049;
		switch (state) {
		case 0:
			counter = 0;
			resetFrame();
			break;
		case 1:
			counter = 0;
			resetFrame();
			break;
		case 2: {
			layer = 3;
			flags |= 2048;
			if (health > 0) {
				health = 0;
			}
			GameWorld.decrementCount(6, type, side);
			if (side == 0) {
				GameWorld.playerBuildings--;
			}
			if (side == 1) {
				GameWorld.enemyBuildings--;
			}
			Actor effect;
			if ((effect = GameWorld.allocEntity(2)) != null) {
				effect.setState(posX, posY, 5, 3, 512, 4);
			}
			break;
		}
		case 3:
			counter = 0;
			resetFrame();
			break;
		default:
			break;
		}
		phase = state;
	}
	
	/**
	 * Syncs the visible frame with the current building state.
	 */
	private void resetFrame() {
		// The frame index equals the type; setFrame is skipped when already on it.
		int frameIndex = type;
		if (frame != frameIndex) {
			setFrame(frameIndex);
		}
	}
}

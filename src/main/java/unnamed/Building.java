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
	
	int[] path;
	byte type;
	byte side;
	byte team;
	private byte offsetX;
	private byte offsetY;
	private byte attackRange;
	short abilities;
	short health;
	private short maxHealth;
	long lastHealTime;
	long lastMoveTime;
	private boolean attacking;
	private boolean retreating;
	private int range;
	private int sightRange;
	private int attackPower;
	int speed;
	private int buildTime;
	private int targetId;
	boolean selected;
	boolean moved;
	private int chargeTimer;
	public Building (int typeId) {
		super(typeId);
		drawSelf();
	}
	
	/**
	 * Resets the building for reuse.
	 */
	public final void drawSelf() {
		subState = 0;
		type = -1;
		side = 0;
		offsetX = 0;
		offsetY = 0;
		attackRange = 0;
		abilities = 0;
		health = 0;
		maxHealth = 0;
		attacking = false;
		retreating = false;
		range = 0;
		sightRange = 0;
		attackPower = 0;
		speed = 0;
		buildTime = 0;
		targetId = -1;
		selected = false;
		kind = 6;
		path = new int[4];
		moved = false;
		chargeTimer = 0;
		flags = 0;
	}
	
	/**
	 * Refreshes stats from config tables.
	 */
	public final void refreshStats() {
		delay = 2;
		flags |= 0x10000;
		animId = 0;
		int width = GameWorld.tileFrameValue(0 + type, 0);
		int height = GameWorld.tileFrameValue(0 + type, 1);
		int gridX = (posX + width) / 6;
		int gridY = (posY + height) / 6;
		posX = gridX * 6 - width;
		posY = gridY * 6 - height;
		short[] table = team == 0 ? GameWorld.costTableB : GameWorld.costTableA;
		int base = type * 20;
		offsetX = (byte) table[base + 0];
		offsetY = (byte) table[base + 1];
		attackRange = (byte) table[base + 2];
		abilities = table[base + 6];
		health = maxHealth = table[base + 9];
		range = table[base + 10];
		sightRange = table[base + 11];
		attackPower = table[base + 12];
		speed = table[base + 13];
		buildTime = table[base + 14];
		attacking = false;
		retreating = false;
		counter = 0;
		targetId = -1;
		selected = false;
		short points = table[base + 16];
		switch (type) {
		case 1:
			if (side == 0) {
				GameWorld.team0Max -= points;
				break;
			}
			if (side == 1) {
				GameWorld.team1Max -= points;
			}
			break;
		case 5:
			attacking = true;
			retreating = true;
			break;
		}
		if (side == 0) {
			if (points > 0) {
				GameWorld.team0Used += points;
			}
		} else if (side == 1 && points > 0) {
			GameWorld.team1Used += points;
		}
		moved = false;
	}
	
	/**
	 * Places the building on the map and registers it with its side.
	 */
	public final void beginTurn() {
		Building building = this;
		GameWorld.stampTile(posX, building.posY, 0 + building.type);
		revealFog(true);
		GameWorld.incrementCount(6, type, side);
		SkirmishScreen.refreshItems();
		onStateChange(0);
		chargeTimer = 0;
		notifyTeam(GameEngine.sprites[animId]);
		if (side == 0) {
			GameWorld.reserveCount++;
		}
		if (side == 1) {
			GameWorld.startUnitLimit++;
		}
		Building self = this;
		path = GameEngine.copyBounds(self.path, self.getBounds());
	}
	
	/**
	 * Advances internal state each frame.
	 */
	public final void update3() {
		if ((flags & 8) != 0) {
			return;
		}
		if (health < maxHealth && com.ea.sdk.SDKCanvas.now() - lastHealTime > 8000L && com.ea.sdk.SDKCanvas.now() - lastMoveTime > 2000L) {
			health = (short) Math.min(maxHealth, health + 10);
			lastMoveTime = com.ea.sdk.SDKCanvas.now();
		}
		if (type == 5 && chargeTimer < (sightRange << 1)) {
			chargeTimer++;
		}
		switch (phase) {
		case 0: {
			Building building = this;
			Building scanner = this;
			if (attacking) {
				scanner.counter--;
				if (scanner.counter < 0) {
					scanner.counter = 8;
					Actor candidate;
					if ((scanner.flags & 0x4000) == 0 && (candidate = scanner.findTarget(scanner.side, scanner.range, scanner.range, -1, 10)) != null) {
						Actor target = candidate;
						Building attacker = scanner;
						if (scanner.health > 0 && (!attacker.retreating || (attacker.side == 0
								? GameWorld.team0Used <= GameWorld.team0Max && GameWorld.teamCooldowns[0][1] <= 0
								: attacker.side != 1 || GameWorld.team1Used <= GameWorld.team1Max && GameWorld.teamCooldowns[1][1] <= 0))) {
							attacker.targetId = target.getStat();
							attacker.onStateChange(1);
						}
					}
				}
			}
			if (building.type == 2) {
				if (building.side != 2 && GameWorld.teamCooldowns[building.side][building.type] <= 0) {
					building.counter++;
					if (building.counter > 32) {
						building.counter = 0;
						int income = 100;
						if (!GameWorld.canBuy(building.side)) {
							income = 50;
						}
						if (building.side == 0) {
							GameWorld.startFunds += income;
							break;
						}
						if (building.side == 1) {
							GameWorld.startCredits += income;
						}
					}
				}
				break;
			}
			if (building.type == 5 && building.team == 0) {
				int deficit;
				if (building.side == 0) {
					deficit = GameWorld.team0Max - GameWorld.team0Used;
				} else {
					if (building.side != 1) {
						break;
					}
					deficit = GameWorld.team1Max - GameWorld.team1Used;
				}
				if (deficit > 0 && GameWorld.teamCooldowns[building.side][1] <= 0) {
					if (building.frame != 5) {
						building.setFrame(5);
					}
					break;
				} else {
					if (building.frame != 5) {
						building.setFrame(5);
					}
					break;
				}
			}
			if (building.type == 5 && building.team == 1) {
				int deficit;
				if (building.side == 0) {
					deficit = GameWorld.team0Max - GameWorld.team0Used;
				} else {
					if (building.side != 1) {
						break;
					}
					deficit = GameWorld.team1Max - GameWorld.team1Used;
				}
				if (deficit > 0 && GameWorld.teamCooldowns[building.side][1] <= 0) {
					if (building.frame != 5) {
						building.setFrame(5);
					}
					break;
				} else {
					if (building.frame != 5) {
						building.setFrame(5);
					}
					break;
				}
			}
			break;
		}
		case 1: {
			Building building = this;
			Building tracker = this;
			Actor target = GameWorld.findEntityByHandle(targetId);
			int lost;
			if (tracker.retreating && !GameWorld.canBuy(tracker.side)) {
				tracker.counter = 0;
				tracker.chargeTimer = 0;
				tracker.targetId = -1;
				tracker.onStateChange(0);
				lost = 1;
			} else if (target != null && target.getHealth() > 0) {
				int distance;
				if ((distance = Math.abs(target.posX - tracker.posX) + Math.abs(target.posY - tracker.posY)) > tracker.range) {
					tracker.counter = 0;
					tracker.targetId = -1;
					tracker.onStateChange(0);
					lost = 1;
				} else {
					lost = 0;
				}
			} else {
				tracker.counter = 0;
				tracker.targetId = -1;
				if (tracker.isAnimationDone()) {
					tracker.onStateChange(0);
				}
				lost = 1;
			}
			Actor current;
			if (lost == 0 && (current = GameWorld.findEntityByHandle(building.targetId)) != null) {
				building.direction = Actor.directionOf(current.posX - building.posX, current.posY - building.posY);
				Building shooter = building;
				if (building.chargeTimer > shooter.sightRange) {
					if ((shooter.flags & 0x4000) == 0) {
						shooter.chargeTimer = 0;
						shooter.updateMode();
						shooter.fireAttack(shooter.side, shooter.buildTime, shooter.attackPower, shooter.targetId, shooter.posX, shooter.posY);
					}
					break;
				}
				if (shooter.isAnimationDone()) {
					shooter.updateMode();
				}
			}
			break;
		}
		case 2: {
			Building building = this;
			if (isAnimationDone()) {
				int amount = GameWorld.unitStatAt(building.team, building.type, 16);
				if (building.type == 1) {
					if (building.side == 0) {
						GameWorld.team0Max += amount;
					} else if (building.side == 1) {
						GameWorld.team1Max += amount;
					}
				}
				if (building.side == 0) {
					if (amount > 0) {
						GameWorld.team0Used -= amount;
					}
					int remaining;
					if ((remaining = GameWorld.countUnits(6, building.type, building.side)) == 0) {
						SkirmishScreen.refreshItems();
					}
				} else if (building.side == 1 && amount > 0) {
					GameWorld.team1Used -= amount;
				}
				GameWorld.markDirty(building.path);
				GameWorld.removeEntity(building);
				GameEngine.playSound(500);
			}
			break;
		}
		case 3: {
			Building building = this;
			counter++;
			if (building.counter > 10) {
				building.onStateChange(2);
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
	public final void onTick(Painter g) {
		if ((flags & 16) != 0) {
			return;
		}
		notifyTeam(GameEngine.sprites[animId]);
		if (phase != 3 || counter % 3 != 0) {
			drawFrame();
		}
	}
	
	/**
	 * Draws the health bar and the selection label.
	 */
	public final void draw(Painter g) {
		if (selected || health < maxHealth || GameWorld.teamCooldowns[side][type] > 0 || type != 0 && !GameWorld.canBuy(side) && side != 2) {
			Painter painter = g;
			Building building = this;
			int coolingDown;
			int locked;
			if ((locked = (coolingDown = GameWorld.teamCooldowns[side][type] > 0 ? 1 : 0) == 0 && type != 0 && !GameWorld.canBuy(side) ? 1 : 0) == 0
					|| GameEngine.tickCount / 3 % 2 != 0) {
				int barX;
				if ((barX = building.posX - 20) < 0) {
					barX = 0;
				} else if (barX + 40 > GameWorld.mapPixelWidth) {
					barX = GameWorld.mapPixelWidth - 40 - 1;
				}
				int screenX = barX + (0 - CameraController.viewX);
				int barY;
				if ((barY = building.path[1] - 4 - 1) < 0) {
					barY = 0;
				}
				int screenY = barY + (31 - CameraController.viewY);
				int shownHealth = building.health;
				if (building.phase == 3) {
					shownHealth = building.maxHealth * (10 - building.counter) / 10;
				}
				int color = 16776960;
				if (building.side == 0) {
					color = 65280;
				} else if (building.side == 1) {
					color = 16711680;
				}
				painter.setColor(color);
				if (building.maxHealth != 0 || locked != 0) {
					if (coolingDown != 0) {
						painter.setColor(4210752);
					}
					painter.fillRect(screenX, screenY, shownHealth * 40 / building.maxHealth, 4);
				}
				painter.setColor(color);
				painter.drawRect(screenX, screenY, 40, 4);
				if (GameWorld.teamCooldowns[building.side][building.type] > 0) {
					painter.setColor(16777215);
					com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
					GameEngine.drawNumber(GameWorld.teamCooldowns[building.side][building.type] / 12, screenX + (shownHealth * 40 / building.maxHealth >> 1), screenY, 33);
				}
			}
		}
		if (selected) {
			Painter painter = g;
			Building building = this;
			int labelX = this.posX;
			int labelY = building.path[1];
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
			building.spare = 33 + (building.team << 3) + building.type;
			Actor.canvas = com.ea.sdk.Text.get(building.spare, Actor.canvas);
			painter.setColor(16777215);
			com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
			Actor.tileBuffer = com.ea.sdk.Text.wrap(Actor.canvas, Actor.tileBuffer, 80, (short) 124);
			com.ea.sdk.Text.drawLines(Actor.canvas, Actor.tileBuffer, 1, Actor.tileBuffer[0], screenX, screenY, 1);
		}
		selected = false;
	}
	
	/**
	 * Selects the sprite frame matching the building's team.
	 */
	private void notifyTeam(Sprite sp) {
		sp.setFrameIndex(team);
	}
	
	/**
	 * Trains a unit of the given kind next to the building and charges its cost.
	 */
	public final void setColor(int kind) {
		if ((1 << kind & abilities) == 0) {
			return;
		}
		int spawnX = posX + offsetX;
		int spawnY = posY + offsetY;
		if (GameWorld.coarseTileAt(spawnX, spawnY) > 4) {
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
			unit = GameWorld.spawnUnit(kind, spawnX, spawnY, side, attackRange, (byte) SkirmishScreen.column);
		} else {
			unit = GameWorld.spawnUnit(kind, spawnX, spawnY, side, attackRange, (byte) 0);
		}
		if (unit != null) {
			if (side == 0) {
				GameWorld.startFunds -= GameWorld.tileCost(kind, 9);
				return;
			}
			if (side == 1) {
				GameWorld.startCredits -= GameWorld.tileCost(kind, 9);
			}
		}
	}
	
	/**
	 * Updates fog of war around the building.
	 */
	public final void revealFog(boolean reveal) {
		int cx = posX / 6;
		int cy = posY / 6;
		int radius = GameWorld.unitStatAt(team, type, 8) + 1;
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
		if (phase == state) {
			return;
		}
		delay = 2;
		flags &= -2049;
		switch (state) {
		case 0:
			counter = 0;
			updateMode();
			break;
		case 1:
			counter = 0;
			updateMode();
			break;
		case 2: {
			delay = 3;
			flags |= 2048;
			if (health > 0) {
				health = 0;
			}
			GameWorld.decrementCount(6, type, side);
			if (side == 0) {
				GameWorld.reserveCount--;
			}
			if (side == 1) {
				GameWorld.startUnitLimit--;
			}
			Actor effect;
			if ((effect = GameWorld.allocEntity(2)) != null) {
				effect.setState(posX, posY, 5, 3, 512, 4);
			}
			break;
		}
		case 3:
			counter = 0;
			updateMode();
			break;
		default:
			break;
		}
		phase = state;
	}
	
	/**
	 * Syncs the visible frame with the current building state.
	 */
	private void updateMode() {
		int frameIndex = 0 + type;
		if (frame != frameIndex) {
			setFrame(frameIndex);
		}
	}
}

import app.resource.Actor;
import app.resource.TileMap;

/**
 * Drives several sprite behaviours; per-sprite data lives in the short array from getStates(id),
 * while the fields below are one set for the whole controller.
 */
public class ActionController extends Actor
{
	World world;

	// constants

	final static byte					STATE_DEATH				= 15;
	/**
	 * STATE_SHOOT, STATE_HURT and STATE_ATTACK are indices into the per-sprite states array;
	 * STATE_CHASE2 is stored as a value in it.
	 */
	final static byte					STATE_SHOOT				= 16;
	final static byte					STATE_HURT				= 14;
	final static byte					STATE_FLEE				= 15;
	
	final static byte					STATE_CHARGE			= 32;
		
	final static byte					STATE_ALERT				= 30;
	
	final static byte					KIND_PATROL				= 21;
	final static byte					KIND_GUARD				= 9;

	final static byte					STATE_ATTACK			= 5;
	final static byte					STATE_CHASE2			= 10;
	
	final static byte EVENT_TOUCH							= 34;
	final static byte ACTION_TICK							= 111;

	final static byte MOVE_SPEED							= 8;
	
	int elapsedTicks						= 0;

	int pendingCount						= 0;
	int spawnCount							= 0;

	// number of bullets left to spawn
	int bulletsLeft							= 0;

	// region set for the current zone
	int minX								= 0;
	int minY								= 0;
	int maxX								= 0;
	int maxY								= 0;
	
	byte spawnSize							= 0;

	
	/**
	 * One tick of the charging and spawning behaviour: idle picks a mode, each mode counts its own
	 * ticks in STATE_SHOOT and returns to idle.
	 */
	private void updateState  ( int id )
	{
		short states[] = getStates(id);
		
		// Once nonzero, the hurt counter runs up each tick and clears after passing 5; starting at
		// 1 it clears on the fifth tick.
		if ( states[STATE_HURT] != 0 )
		{
			states[STATE_HURT] ++;
			
			if ( states[STATE_HURT] > 5 )
				states[STATE_HURT] = 0;
		}
		
		// idle state, pick the next action after a while
		if ( states[STATE_ATTACK] == 0 )
		{
			states[STATE_SHOOT] ++;
			
			if ( states[STATE_SHOOT] > 20 )
			{
				// nextInt() % 10 keeps the sign of nextInt, so it spans -9..9 and result is 0..9:
				// 0..7 picks the charge (mode 1), 8 the spawn (mode 2), 9 the halt (mode 5).
				byte result = (byte)GameShop.abs(world.random.nextInt() % 10);
				if ( result >= 0 && result <= 7 )
					states[STATE_ATTACK] = 1;
				
				else if ( result > 7 && result <= 8 )
					states[STATE_ATTACK] = 2;
				
				else
				{
					states[STATE_ATTACK] = 5;
				}
				
				// states[4] is a one-time flag: the first idle pick is always forced to the halt
				// mode, whatever result was.
				if ( states[4] == 0 )
				{
					states[STATE_ATTACK] = 5;
					states[4]   = 1;
				}
				
				states[STATE_SHOOT]	 = 0;
				
			}
		}
		else
		{
			if ( states[STATE_ATTACK] == 1 )
			{
				if ( states[2] == 0 )
				{
					// angle towards the hero
					int angle = FixedMath.angleBetween(getX(id), getY(id), world.hero.getX(0), world.hero.getY(0) - 12);

					// calculate moving offset
					int[] tmp = FixedMath.angleOffset(angle, 6);
					
					// store speed
					states[21] = (short) tmp[0];
					states[22] = (short) tmp[1];
					
					// moving started
					states[2] = 1;
					
					// compute movement direction
					if ( angle < 40 || angle >= 310 ) 
						states[6] = 3;
					
					else if ( angle >= 130 && angle < 220 )
						states[6] = 2;
					
					else if ( angle >= 40 && angle < 130 )
						states[6] = 0;
					
					else if ( angle >= 220 && angle < 310 )
						states[6] = 1;
					
					if ( angle >= 40 && angle < 130 )
					{
						setFlip(id, false);
						
						if ( !isBusy(id) )
							setAnimation(id, 4, 0);
					}
					
					else if ( angle >= 130 && angle < 220 )
					{
						setFlip(id, true);
						
						if ( !isBusy(id) )
							setAnimation(id, 5, 0);
					}
						
					else if ( angle >= 220 && angle < 310 )
					{
						setFlip(id, false);
						
						if ( !isBusy(id) )
							setAnimation(id, 3, 0);
					}
					
					else
					{
						setFlip(id, false);
						
						if ( !isBusy(id) )
							setAnimation(id, 5, 0);
					}
				}
				else if ( states[2] == 1 )
					{
						// STATE_SHOOT was reset before this mode began, so the first 20 ticks hold
						// still before moving.
						states[STATE_SHOOT]  ++;
						
						// wait before moving
						if ( states[STATE_SHOOT] < 20 )
							setVelocity(id, (byte) 0, (byte) 0);
						
						// moving part of the attack
						else moveToPoint(id, getX(id) + states[21], getY(id) + states[22]);
						
						// when one speed component is zero, nudge the sprite
						// depending on which sides are free
						if ( states[21] == 0 || states[22] == 0 )
						{
							boolean right = canRight(0);
							boolean left  = canLeft(0);
							boolean down  = canDown(0);
							boolean up    = canUp(0);
							
							switch ( states[6] )
							{
								case 0:
								{
									if ( right == true && down == false && up == false && left == false )
										moveToPoint(id, getX(id) + 1, getY(id));
										
									else if ( down == true && right == false && left == false && up == false )
										moveToPoint(id, getX(id) - 1, getY(id));
								}
								break;
								
								case 1:
								{
									if ( left == true && up == false && down == false && right == false )
										moveToPoint(id, getX(id) + 1, getY(id));
									
									else if ( up == true && left == false && down == false && right == false )
										moveToPoint(id, getX(id) - 1, getY(id));
								}
								break;
								
								case 2:
								{
									if ( right == true && left == false && down == false && up == false )
										moveToPoint(id, getX(id), getY(id) + 1);
										
									else if ( left == true && right == false && down == false && up == false )
										moveToPoint(id, getX(id), getY(id) - 1);
								}
								break;
								
								case 3:
								{
									if ( down == true && up == false && right == false && left == false )
										moveToPoint(id, getX(id), getY(id) + 1);
										
									else if ( up == true && down == false && right == false && left == false )
										moveToPoint(id, getX(id), getY(id) - 1);
								}
								break;
							}
						}
						
						// check for wall collision
						if ( states[6] == 0 && hitsFloor(id) )
						{
							if ( !isBusy(id) )
								setAnimation(id, 10, 0);
							
							// Phase 2 ends the charge; it returns to idle only once the animation
							// is back to 0, 1 or 2.
							states[2] = 2;
						}
						
						else if ( states[6] == 1 && hitsCeiling(id) )
						{
							if ( !isBusy(id) )
								setAnimation(id, 9, 0);
							
							states[2] = 2;
						}
						
						else if ( states[6] == 2 && hitsRightWall(id) )
						{
							if ( !isBusy(id) )
								setAnimation(id, 11, 0);
							
							states[2] = 2;
						}
						
						else if ( states[6] == 3 && hitsLeftWall(id) )
						{
							if ( !isBusy(id) )
								setAnimation(id, 11, 0);
							
							states[2] = 2;
						}
						
						// snap the sprite next to the tile it hit
						if ( hitsFloor    (id) ) moveToPoint(id, getX(id), TileMap.tileToPixelY((short) (TileMap.pixelToTileY(getY(id) + getOffsetY(id)) + 1)) + 1 - getOffsetY(id));
						if ( hitsCeiling  (id) ) moveToPoint(id, getX(id), TileMap.tileToPixelY((short) TileMap.pixelToTileY(getY(id) + getOffsetY(id) + getHeight(id))) - 1 - (getHeight(id) + getOffsetY(id)));
						if ( hitsRightWall(id) ) moveToPoint(id, TileMap.tileToPixelX((short) (TileMap.pixelToTileX(getX(id) + getOffsetX(id)) + 1)) + 1 - getOffsetX(id), getY(id));
						if ( hitsLeftWall (id) ) moveToPoint(id, TileMap.tileToPixelX((short) TileMap.pixelToTileX(getX(id) + getOffsetX(id) + getWidth(id))) - 1 - (getWidth(id) + getOffsetX(id)),  getY(id));
						
						// Runs on every tick of the moving phase, not only on impact; the shaking
						// check keeps an active shake from restarting.
						if ( world.shaking == false ) world.triggerShake();
					}
					else if ( states[2] == 2 && (getAnimation(id) == 0 || getAnimation(id) == 1 || getAnimation(id) == 2 ) )
					{
						states[2] = 0;
						states[STATE_ATTACK] = 0;
						states[STATE_SHOOT] = 0;
					}
				
				// Contact damage of 6 applies in every phase of the charge: waiting, moving and
				// recovering.
				if ( GameShop.overlapsTile(this, id, world.hero, 0) ) world.hero.takeDamage((byte)6);
			}
			// spawn
			else if ( states[STATE_ATTACK] == 2 )
			{
				switch ( states[2] )
				{
					// pick target points around the hero
					case 0:
					{
						int distance = 50;
						
						// number of points picked
						byte tmp = 0;
						
						// 3..5 points, e.g. remainder -2 gives abs 2 + 3 = 5.
						states[27] = (short) (GameShop.abs(world.random.nextInt() % 3) + 3);
						
						for ( int i = 0; i < world.targets.length; i ++ )
						{
							// A (0,0) entry counts as a free slot; if fewer are free than
							// states[27], fewer points are picked.
							if ( world.targets[i][0] == 0 && world.targets[i][1] == 0 )
							{
								// nextInt() % distance lies in -49..49, so points scatter up to 49
								// px around the hero on each axis.
								world.targets[i][0] = (short)(world.hero.getX(0) + world.random.nextInt() % distance);
								world.targets[i][1] = (short)(world.hero.getY(0) + world.random.nextInt() % distance);
								
								tmp ++;
								
								if ( tmp >= states[27] ) break;
							}
						}
						
						updateDirection(id);
						setFlip(id, false);
						
						// animation depends on the direction
						switch ( states[6] )
						{
							case 0: setAnimation(id, 1, 0); break;
							case 1: setAnimation(id, 0, 0); break;
							case 2: setFlip(id, true); setAnimation(id, 2, 0); break;
							case 3: setAnimation(id, 2, 0); break;
						}
						
						states[2] = 1;
					}
					break;
					
					// spawn bits
					case 1:
					{
						states[STATE_SHOOT] ++;
						
						// One effect every 10 ticks, so 3..5 points take 30..50 ticks; states[20]
						// indexes the point each spawn uses.
						if ( states[STATE_SHOOT] % 10 == 0 )
						{
							world.effectLayer.spawn(getX(id), getY(id) - 40, (short)1, (byte)2, (byte)0, false, "", (byte)states[20], (byte)0);
							states[20] ++;
						}
						
						if ( states[20] >= states[27] )
						{
							states[2] = 2;
							states[STATE_SHOOT] = 0;
							states[20] = 0;
						}
					}
					break;
					
					// wait for a while
					case 2:
					{
						states[STATE_SHOOT]++;
						
						if ( states[STATE_SHOOT] > 50 )
						{
							states[STATE_SHOOT] = 0;
							states[STATE_ATTACK] = 0;
							states[2] = 0;
							states[27] = 0;
						}
					}
					break;
				}
			}
			else if ( states[STATE_ATTACK] == 3 )
			{
				if ( states[2] == 0 )
				{
					world.cutscene.reader.playSequence("dead");
					states[2] = 1;
				}
			}
			else if ( states[STATE_ATTACK] == 4 )
			{
				if ( states[2] == 0 )
				{
					world.cutscene.reader.playSequence("dead1");
					states[2] = 1;
				}
			}
			else if ( states[STATE_ATTACK] == 5 )
			{
				states[STATE_SHOOT] ++;
				
				updateDirection(id);
				halt(id, (byte) 0, 0);
				
				if ( states[STATE_SHOOT] > 30 )
				{
					states[STATE_ATTACK] = 0;
					states[STATE_SHOOT] = 0;
					states[2] = 0;
					
					// After the 30-tick halt, states[0] at or below zero sends level 9 to mode 3
					// ("dead") and any other level to mode 4 ("dead1"); each sequence is started
					// once, guarded by states[2].
					if ( states[0] <= 0 )
					{
						if ( GameShop.savedLevel == 9 )
						{
							states[STATE_ATTACK] = 3;
						}
						else
						{
							states[STATE_ATTACK] = 4;
						}
					}
				}
			}
		}
		
		// death start effect
		if ( world.hero.exiting == false && states[0] <= 0 )
		{
			if ( states[STATE_ATTACK] != 5 && states[STATE_ATTACK] != 3 && states[STATE_ATTACK] != 4 )
			{
				world.hero.frozen = true;

				// The value 10 matches no mode branch above, so while states[0] stays at or below
				// zero the sprite only counts states[23] up; after 21 ticks it moves to mode 5
				// with a fresh timer.
				states[STATE_ATTACK] = STATE_CHASE2;
				states[23] ++;
				
				if ( states[23] > 20 )
				{
					states[STATE_SHOOT]  = 0;
					states[STATE_ATTACK] = 5;
				}
			}
		}
		
		// Charge (mode 1) moves the sprite itself and mode 3 plays a sequence, so the AI update is
		// skipped for both.
		if ( states[STATE_ATTACK] != 1 && states[STATE_ATTACK] != 3 ) 
			updateAi(id);
			
		updateSprite(id);

		// update graph.
		if ( states[STATE_ATTACK] != 3 ) 
			updateAnimation(id);

	}
	
	/**
	 * One tick of the slam and spawn behaviour, ending in a level change after the death path.
	 */
	private void updateAttack  ( int id )
	{
		short states[] = getStates(id);
		
		// idle state
		if ( states[STATE_ATTACK] == 0 )
		{
			states[STATE_SHOOT] ++;
			
			if ( states[STATE_SHOOT] > 20 )
			{
				states[STATE_SHOOT] = 0;
				// Picks attack mode 1, 2 or 3; modes 4 and 5 are reached only through the death
				// path.
				states[STATE_ATTACK] = (short) (GameShop.abs(world.random.nextInt() % 3) + 1); 
			}
		}
		else if ( states[STATE_ATTACK] == 1 )
		{
			if ( states[2] == 0 )
			{
				setAnimation(id, 7, 0);
				
				int distance = 50;
				
				// number of points picked
				byte tmp = 0;
				
				states[27] = (short) (GameShop.abs(world.random.nextInt() % 3) + 3);
				
				for ( int i = 0; i < world.targets.length; i ++ )
				{
					if ( world.targets[i][0] == 0 && world.targets[i][1] == 0 )
					{
						world.targets[i][0] = (short)(world.hero.getX(0) + world.random.nextInt() % distance);
						world.targets[i][1] = (short)(world.hero.getY(0) + world.random.nextInt() % distance);
						
						tmp ++;
						
						if ( tmp >= states[27] ) break;
					}
				}
				
				states[2] = 1;
			}
			else if ( states[2] == 1 )
				{
					// The spawn count only advances while animation 9 plays.
					if ( getAnimation(id) == 9 )
					{
						states[STATE_SHOOT] ++;
						
						if ( states[STATE_SHOOT] % 10 == 0 )
						{
							world.effectLayer.spawn(getX(id), getY(id) - 60, (short)38, (byte)0, (byte)0, false, "", (byte)states[20], (byte)0);
							states[20] ++;
						}
						
						if ( states[20] >= states[27] )
						{
							states[2] = 2;
							states[STATE_SHOOT] = 0;
							states[20] = 0;
						}
					}
				}
				else if ( states[2] == 2 )
					{
						states[STATE_SHOOT]++;
						
						if ( states[STATE_SHOOT] > 50 )
						{
							states[STATE_SHOOT] = 0;
							states[STATE_ATTACK] = 0;
							states[2] = 0;
							states[27] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
		}
		else if ( states[STATE_ATTACK] == 2 )
			{
				int distance = 50;
				
				switch ( states[2] )
				{
					case 0:
					{
						states[STATE_SHOOT]++;
						
						if ( states[STATE_SHOOT] > distance )
						{
							setAnimation(id, 8, 0);
							states[2] = 1;
							states[STATE_SHOOT] = 0;
						}
						
						// A nonzero states[17] sends this mode back to idle before it fires; case
						// 1 sets it to 4.
						if ( states[17] != 0 )
						{
							states[STATE_SHOOT] = 0;
							states[2] = 0;
							states[STATE_ATTACK] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
					break;
					
					case 1:
					{
						states[17] = 4;
						
						// Four hazards at 40 and 80 px on each side, 50 px below the sprite, each
						// passing this sprite's id.
						world.hazardLayer.spawn(getX(id) - 40, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						world.hazardLayer.spawn(getX(id) - 80, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						
						world.hazardLayer.spawn(getX(id) + 40, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						world.hazardLayer.spawn(getX(id) + 80, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						
						world.effectLayer.spawn(getX(id) - 40, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(getX(id) - 80, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						
						world.effectLayer.spawn(getX(id) + 40, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(getX(id) + 80, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						
						states[2] = 2;
					}
					break;
					
					case 2:
					{
						states[STATE_SHOOT]++;
						
						if ( states[STATE_SHOOT] > distance )
						{
							states[STATE_SHOOT] = 0;
							states[2] = 0;
							states[STATE_ATTACK] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
					break;
				}
			}
		else if ( states[STATE_ATTACK] == 3 )
		{
			switch ( states[2] )
			{
				case 0:
					// abs(nextInt() % 2) + 1 picks slam variant 1 or 2 with no other value
					// possible.
					states[2] = (short) (GameShop.abs(world.random.nextInt() % 2) + 1);
					break;
				
				case 1:
				{
					if ( getAnimation(id) != 10 ) setAnimation(id, 10, 0);
					
					if ( getTile(id) == 23 ) world.triggerShake();
					
					states[STATE_SHOOT]++;
					
					if ( states[STATE_SHOOT] > 50 )
					{
						states[2] = 3;
						states[STATE_SHOOT] = 0;
					}
					
					// states[9] limits the burst of five effects to one per slam; case 3 clears it
					// for the next one.
					if ( getAnimation(id) == 10 && getTile(id) == 23 && states[9]  == 0 )
					{
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						
						states[9] = 1;
					}
				}
				break;
				
				case 2:
				{
					if ( getAnimation(id) != 11 ) setAnimation(id, 11, 0);
					
					if ( getTile(id) == 29 ) world.triggerShake();
					
					states[STATE_SHOOT]++;
					
					if ( states[STATE_SHOOT] > 50 )
					{
						states[2] = 3;
						states[STATE_SHOOT] = 0;
					}
					
					if ( getAnimation(id) == 11 && getTile(id) == 29 && states[9]  == 0 )
					{
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						world.effectLayer.spawn(world.hero.getX(0) + world.random.nextInt() % 50, world.hero.getY(0) + world.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						
						states[9] = 1;
					}
				}
				break;
				
				case 3:
				{
					states[STATE_SHOOT] = 0;
					states[2] = 0;
					states[STATE_ATTACK] = 0;
					
					states[9] = 0;
					
					setAnimation(id, 6, 0);
				}
				break;
			}
		}
		else if ( states[STATE_ATTACK] == 4 )
			{
				// Timeline: ticks 11..49 play animation 8, ticks above 50 play animation 5, tick
				// 50 changes nothing.
				if ( states[STATE_SHOOT] > 10 && states[STATE_SHOOT] < 50 )
				{
					if ( getAnimation(id) != 8 ) setAnimation(id, 8, 0);
				}
				else if ( states[STATE_SHOOT] > 50 )
				{
					if ( getAnimation(id) != 5 ) setAnimation(id, 5, 0);
				}

				// Checked before the increment, so tick 0 also bursts; tmpy lands 21..59 px above
				// the sprite.
				if ( states[STATE_SHOOT] % 10 == 0 )
				{
					int tmpx = getX(id) + world.random.nextInt() % 20;
					int tmpy = getY(id) + world.random.nextInt() % 20 - 40;
					
					world.effectLayer.spawn(tmpx, tmpy, (short)4, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
					world.triggerShake();
				}
				
				states[STATE_SHOOT] ++;
				
				if ( states[STATE_SHOOT] > 100 )
				{
					states[STATE_ATTACK] = 5;
					states[STATE_SHOOT] = 0;

					setAnimation(id, 12, 0);
				}
			}
			else if ( states[STATE_ATTACK] == 5 )
				{
					// After each 50 ticks the level change is tried again; it starts only when no
					// fade is running.
					world.cutscene.focusIndex = -1;
					
					states[STATE_SHOOT] ++;
					
					if ( states[STATE_SHOOT] > 50 )
					{
						states[STATE_SHOOT] = 0;
						
						if ( world.fading == false )
						{
							GameShop.savedStage = 17;
							GameShop.savedLevel = 22;
							
							world.fadeIn  (true);
							world.beginLoading((byte)16,  (byte)2);
						}
					}
				}
			
		// death start effect
		if ( world.hero.exiting == false && states[0] <= 0 )
		{
			// Death path for this behaviour: freezes the hero, focuses the cutscene on this
			// sprite, and after 21 ticks starts mode 4 with "dead2".
			if ( states[STATE_ATTACK] != 4 && states[STATE_ATTACK] != 5 )
			{
				world.hero.frozen = true;

				states[STATE_ATTACK] = STATE_CHASE2;
				states[23] ++;
				
				world.cutscene.focusIndex = id;
				
				if ( states[23] > 20 )
				{
					states[STATE_ATTACK] = 4;
					states[STATE_SHOOT] = 0;

					world.cutscene.reader.playSequence("dead2");
				}
			}
		}
		
		// update graph.
		updateSprite(id);
	}

	/**
	 * Phase 0 wanders until the hero touches the sprite; phase 1 follows the hero and fires the
	 * zone's shots.
	 */
	private void updateChase  ( int id )
	{
		// Another sprite in the same zone already holds the hero's lastHitId, so this one ends at
		// once; the zone fields are shared by the whole controller.
		if ( world.hero.lastHitId != -1 && world.hero.lastHitId != id && getZone(world.hero.lastHitId) == getZone(id) )
		{
			finishAction(id, true);
		}
		else 
		{
			short states[] = getStates(id);
			
			int tmpx = 0;
			int tmpy = 0;
			
			if ( states[2] == 0 )
			{
				setDirectionByTile(id, (byte) -1);

				setVelocity(id, (byte)states[0], (byte)states[1]);
				
				// The hero's point inside the sprite claims the zone for this sprite.
				if ( GameShop.overlapsRectSprite(world.hero.getX(0), world.hero.getY(0), 1, 1, this, id) )
				{
					// set up the zone for the current level
					world.hero.lastHitId = id;
					states[2] = 1;
					
					setupLevel(id);
				}
			}
			else if ( states[2] == 1 )
			{
				tmpx = 0;
				tmpy = 0;
				
				int x = getX(id);
				// Vertical tracking uses the middle of the sprite's box, horizontal uses its x as
				// is.
				int y = getY(id) + getOffsetY(id) + (getHeight(id) >> 1);
				
				// A 2-px dead zone keeps the sprite from jittering around the hero; speed is 2 per
				// axis, so approach can be diagonal.
				if ( GameShop.abs(x - world.hero.getX(0)) > 2 )
				{
					if ( x > world.hero.getX(0) )
					{
						tmpx = -2;
					}
					else if ( x < world.hero.getX(0) )
					{
						tmpx = 2;
					}
				}
				
				if ( GameShop.abs(y - world.hero.getY(0)) > 2 )
				{
					if ( y > world.hero.getY(0) )
					{
						tmpy = -2;
					}
					else if ( y < world.hero.getY(0) )
					{
						tmpy = 2;
					}
				}
				
				setVelocity(id, (byte)tmpx, (byte)tmpy);
				
				// there is some more bullet to fire on the player
				if ( bulletsLeft > 0 )
				{
					// Counter 0 fires at once, then one shot every 50 ticks; the counter stops
					// moving once bulletsLeft reaches zero.
					if ( states[23] % 50 == 0 )
					{
						// pendingCount and spawnCount fill the first two spawn arguments, the
						// slots that take x and y in the getX/getY calls elsewhere; setupLevel
						// sets them per zone.
						this.spawn(pendingCount, spawnCount, (short)spawnSize, (byte)0, (byte)0, false, "", (byte)ACTION_TICK, (byte)0);
						
						bulletsLeft --;
					}
					
					states[23] ++;
				}
				
				// setupLevel is what sets elapsedTicks above zero; a level or zone it does not
				// list leaves it as it was.
				if ( elapsedTicks <= 0 ) finishAction(id, true);
			}
			
			updateSprite(id);
		}
	}
	
	/**
	 * Loads shot origin, count and zone bounds for the current level and this sprite's zone.
	 */
	private void setupLevel ( int id )
	{
		// Only levels 4 and 5, zones 1 and 2, are configured; other cases leave all fields
		// unchanged.
		switch ( GameShop.savedLevel )
		{
			case 4:
			{
				switch ( getZone(id) )
				{
					case 1:
					{
						elapsedTicks = 5;
						// Five shots per zone, matching elapsedTicks.
						bulletsLeft = elapsedTicks;
						
						pendingCount = 165;
						spawnCount = 100;
						spawnSize = 10;
						
						minX = 0;
						minY = 0;
						// Bounds are in 16-px tiles: 26*16 = 416, 23*16 = 368.
						maxX = 26 * 16;
						maxY = 23 * 16;
					}
					break;
					
					case 2:
					{
						elapsedTicks = 5;
						bulletsLeft = elapsedTicks;
						
						pendingCount = 695;
						spawnCount = 100;
						spawnSize = 10;
						
						minX = 26 * 16;
						minY = 0;
						// 2*(16*15) = 480, so zone 2 spans x 416..480.
						maxX = 2 * (16 * 15);
						maxY = 23 * 16;
					}
					break;
				}
			}
			break;
			
			case 5:
			{
				switch ( getZone(id) )
				{
					case 1:
					{
						elapsedTicks = 5;
						bulletsLeft = elapsedTicks;
						
						pendingCount = 50;
						spawnCount = 570;
						spawnSize = 10;
						
						minX = 0;
						minY = 25 * 16;
						maxX = 380;
						maxY = 300;
					}
					break;
					
					case 2:
					{
						elapsedTicks = 5;
						bulletsLeft = elapsedTicks;
						
						pendingCount = 50;
						spawnCount = 250;
						spawnSize = 10;
						
						minX = 0;
						minY = 5 * 16;
						maxX = 380;
						maxY = 320;
					}
					break;
				}
			}
			break;
		}
	}
}

import javax.microedition.lcdui.Graphics;
import app.resource.Actor;
import app.resource.TileMap;

public class ActionController extends Actor
{
  GameWorld world;

  // Ghost states
  static final byte STATE_CHASE = 2;
  static final byte STATE_SCATTER = 3;
  static final byte STATE_EATEN = 9;

  static final byte FRIGHT_TICKS = 37;
  int initialScore = 0;
  
  // Randomly switches the actor to state 3 and picks a new value for slot 27 from its direction
  private void chooseTurn(int index)
  {
    short[] data = getActorData(index);
    // Fires on an even random draw, with health at or below half of slot 15, and only if not
    // already scattering. Example: slot 15 = 100 allows the switch at 50 or less.
    if ( world.random.nextInt() % 2 == 0 && data[0] <= data[15] >> 1 && data[2] != STATE_SCATTER) {
      data[2] = STATE_SCATTER;
      data[23] = 0;
    
      switch ( data[6] ) {
        case 0:
          // nextInt can be negative, so abs keeps the remainder in 0..2.
          if (GameShop.abs(world.random.nextInt() % 3) == 0) {
            data[27] = 0;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 1) {
            data[27] = 1;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 2) {
            data[27] = 2;
          }

          break;
        case 1:
          if (GameShop.abs(world.random.nextInt() % 3) == 0) {
            data[27] = 0;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 1) {
            data[27] = 1;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 2) {
            data[27] = 3;
          }

          break;
        case 2:
          if (GameShop.abs(world.random.nextInt() % 3) == 0) {
            data[27] = 2;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 1) {
            data[27] = 3;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 2) {
            data[27] = 0;
          }

          break;
        case 3:
          if (GameShop.abs(world.random.nextInt() % 3) == 0) {
            data[27] = 2;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 1) {
            data[27] = 3;
          } else if (GameShop.abs(world.random.nextInt() % 3) == 2) {
            data[27] = 1;
          }

          break;
      }
    }
  }

  // Handles a defeated actor and advances the hit timer kept in slot 14
  private void updateGhost(int index)
  {
    short[] data = getActorData(index);
    
    // Health used up and not already in the eaten state
    if (data[0] <= 0 && data[3] != STATE_EATEN) {
      data[0] = -1;
      world.propLayer.addEvent(getX(index), getY(index), getKind(index), getParam(index), (byte)0, false, "", (byte)data[6], (byte)0);
      // Counts down once per defeated actor with code 111 while the hero carries something. At
      // zero or below, the carry is cleared.
      if (world.hero.carried != -1 && getCode(index)  ==  111) {
        initialScore--;
        if (initialScore <= 0)
          world.hero.carried = -1;
      }
      
      setActive(index, true);
    }
    if (data[14] != 0) {
      data[14]++;
      // Slot 14 is the hit timer that checkTargetCollision starts at 1. Each call adds one, so the
      // chase reset fires on the fourth call after the hit. The timer clears once it passes 10,
      // and only then can the actor take damage again.
      if (data[14] == 5) {
        setActorState(index, (byte)0, (byte)STATE_CHASE);
        if (! world.hero.locked) {
          chooseTurn(index);
        }
      }
      if (data[14] > 10)
        data[14] = 0;
    }
  }

  // Checks whether the hero touches the actor; while the hero is in state 23 the actor takes damage
  private void checkTargetCollision(int index)
  {
    short[] data = getActorData(index);
    // An eaten actor neither collides nor attacks, because tryAttack below is skipped too.
    if (data[3]  ==  STATE_EATEN)
      return;

    if (GameShop.isColliding(world.hero, 0, this, index) ) {
      world.hero.focusTarget = (short)index;
      if (world.hero.animState  ==  23) {
        // A running effect is not restarted; it starts only from 0.
        if (data[12] == 0)
          data[12] = 1;
        
        // Damage is applied only while the hit timer in slot 14 is idle, so a touch of several
        // frames costs 35 only once per timer cycle.
        if (data[14] == 0) {
          data[0] -= 35;
          data[14] = 1;
          setActorState(index, (byte)9, (byte)1);
        }
      }
    } else if (world.hero.focusTarget == index) {
      world.hero.focusTarget = -1;
    } else if (world.hero.focusTarget != -1 && isOccupied(world.hero.focusTarget) ) {
      world.hero.focusTarget = -1;
    }

    tryAttack(index, (byte)0, true, true, true, true);
  }

  public void moveTo(int index, int state, int safeX, int safeY)
  {
    // safeX and safeY are cast to byte, so values outside -128..127 wrap; for example, 200 becomes
    // -56.
    emitEvent(index, state, (short)30, (byte)0, (byte)0, false, "", (byte)safeX, (byte)safeY);
  }

  // Returns true when the actor lies behind the hero's facing or is in the given state;
  // clears the hero's target if it was this actor
  private boolean isTargetInvalid(int index, byte state)
  {
    short[] data = getActorData(index);
    if ((world.hero.facing == 0 && getY(index) > world.hero.getY(0) ) ||(data[3] == state) ) {
      if (index == world.hero.targetIndex) {
        world.hero.bestDx = -1;
        world.hero.bestDy = -1;
        world.hero.targetIndex = -1;
      }
      return true;
    } else if ((world.hero.facing == 1 && getY(index) < world.hero.getY(0) ) ||(data[3] == state) ) {
      if (index == world.hero.targetIndex) {
        world.hero.bestDx = -1;
        world.hero.bestDy = -1;
        world.hero.targetIndex = -1;
      }
       return true;
    } else if ((world.hero.facing == 2 && getX(index) > world.hero.getX(0) ) ||(data[3] == state) ) {
      if (index == world.hero.targetIndex) {
        world.hero.bestDx = -1;
        world.hero.bestDy = -1;
        world.hero.targetIndex = -1;
      }
       return true;
    } else if ((world.hero.facing == 3 && getX(index) < world.hero.getX(0) ) ||(data[3] == state) ) {
      if (index == world.hero.targetIndex) {
        world.hero.bestDx = -1;
        world.hero.bestDy = -1;
        world.hero.targetIndex = -1;
      }
       return true;
    }
    
    return false;
  }

  // The hero's target becomes this actor when it is closer than the current best
  private void updateNearestTarget(int index)
  {
    int dx = GameShop.abs(world.hero.getX(0)-getX(index));
    int dy = GameShop.abs(world.hero.getY(0)-getY(index));
    
    // Both -1 means no candidate yet this pass; otherwise the smaller dx + dy wins. Example: dx
    // 30, dy 40 gives 70. On a tie the earlier actor is kept.
    if (world.hero.bestDx == -1 && world.hero.bestDy == -1) {
      world.hero.bestDx = dx;
      world.hero.bestDy = dy;
      world.hero.targetIndex = index;
    } else if (dx + dy < world.hero.bestDx + world.hero.bestDy) {
      world.hero.bestDx = dx;
      world.hero.bestDy = dy;
      world.hero.targetIndex = index;
    }
  }
  
  // Considers the actor as a target when it lies within the angle range of the hero's facing
  private void checkNearbyTarget(Graphics g, int index)
  {
    if (isTargetInvalid(index, (byte)11) )
      return;

    // With a fixed aim every actor in front qualifies, whatever its angle.
    if (! world.hero.fixedAim) {
      int angle = FixedMath.angleBetween(world.hero.getX(0), world.hero.getY(0)-15, getX(index), getY(index)-15);
      
      // Angles are in degrees: 90 for facing 0 (up), 270 for 1 (down), 180 for 2 (left), 0/360 for
      // 3 (right). Each window is 40 wide with open ends, so exactly 70 or 110 is rejected for
      // facing 0.
      switch ( world.hero.facing ) {
        case 0:
          if (angle <= 70 ||  angle >= 110)
            return;
            break;
        case 1:
          if (angle <= 250 ||  angle >= 290)
            return;
            break;
        case 2:
          if (angle <= 160 ||  angle >= 200)
            return;
            break;
        case 3:
            if (!((angle > 340 && angle <= 360) || (angle >= 0 && angle <20)))
                return;
            break;
      }
    }
    
    updateNearestTarget(index);
  }

  // Like checkNearbyTarget, but only for actors within 180 pixels of the hero
  private void checkTargetInRange(int index)
  {
    if (isTargetInvalid(index, (byte)11) )
      return;

    if (! GameShop.circlesOverlap(world.hero.getX(0), world.hero.getY(0), 180, getX(index), getY(index), 1) )
      return;

    int angle = FixedMath.angleBetween(world.hero.getX(0), world.hero.getY(0)-15, getX(index), getY(index)-15);
    switch ( world.hero.facing ) {
      case 0:
        if (angle <= 70 ||  angle >= 110)
          return;
        break;
      case 1:
        if (angle <= 250 ||  angle >= 290)
          return;
        break;
      case 2:
        if (angle <= 160 ||  angle >= 200)
          return;
        break;
      case 3:
        if (!((angle > 340 && angle <= 360) || (angle >= 0 && angle <20)))
          return;
        break;
    }
    
    updateNearestTarget(index);
  }

  // Cycles the hero's target among actors within 120 pixels and draws the marker on the current one
  private void drawTargetMarker(Graphics g, int index)
  {
    // (byte)255 is -1, so actors are skipped here only when slot 3 holds -1 or they are behind the
    // hero's facing.
    if (isTargetInvalid(index, (byte)255) )
      return;

    if (! GameShop.circlesOverlap(world.hero.getX(0), world.hero.getY(0), 120, getX(index), getY(index), 1) )
      return;

    if (index > world.hero.maxIndex)
      world.hero.maxIndex = index;
    
    if (index < world.hero.minIndex)
      world.hero.minIndex = index;
    
    if (world.hero.targetIndex == -1)
      world.hero.targetIndex = index;
    
    // Scan mode 1 moves to the next index, scan mode 2 to the previous one
    if (world.hero.scanMode == 1) {
      if (world.hero.scanFlag &&(index > world.hero.targetIndex) ) {
        world.hero.targetIndex = index;
        world.hero.scanMode = 0;
        world.hero.scanFlag = false;
    } else if (index == world.hero.targetIndex) {
        if (world.hero.targetIndex == world.hero.maxIndex) {
          world.hero.targetIndex = world.hero.minIndex;
          world.hero.scanMode = 0;
          world.hero.scanFlag = false;
        } else {
          world.hero.scanFlag = true;
    }
      }
    } else if (world.hero.scanMode == 2) {
      if (index == world.hero.targetIndex) {
        if (world.hero.targetIndex == world.hero.minIndex) {
          world.hero.scanMode = 0;
          world.hero.targetIndex =    world.hero.maxIndex;
    } else {
          world.hero.scanMode = 0;
          world.hero.targetIndex =    world.hero.prevIndex;
    }
      }
      world.hero.prevIndex = index;
    }if (world.hero.targetIndex == index) {
      // Example: x 100, offset 0, width 20 and view x 40 give a centre at 70.
      int dx = getX(index) + getOffsetX(index)+ (getWidth(index) >> 1) - TileMap.getViewX();// Screen position of the actor's center
      int dy = getY(index) + getOffsetY(index)+ (getHeight(index) >> 1) - TileMap.getViewY();
      
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      // The marker image is a strip of 19 pixel frames; shifting it left by frame * 19 shows one
      // frame through the 19x19 clip centred on the actor.
      g.setClip(dx-9, dy-9, 19, 19);
      g.drawImage( world.gameImages[2], (dx-9) - (world.hero.frame *19), (dy-9), 0);
    }
  }

  // Runs the targeting checks and draws the actor's hit effect animation
  private void drawEffect(Graphics g, int index)
  {
    if (!isActive(index))
      return;
    
    if ( world.hero.showTargets ) {
      switch ( GameShop.savedSlot ) {
        case 0:
          checkNearbyTarget(g, index);
          break;
        case 3:
          checkTargetInRange(index);
          break;
        case 4:
          drawTargetMarker(g, index);
          break;
      }
    }
    
    short[] data = getActorData(index);
    // Kinds 14 and 15 never show the hit effect.
    if (data[12] == 0 || getKind(index) == 15 || getKind(index) ==  14)
      return;

    if (GameShop.soundEnabled) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      int svx = 0;
      int svy = 0;
      
      // Pick one of the two effect animations at random
      if (data[12] == 1) {
        // abs(nextInt % 2) is 0 or 1, so the effect becomes 2 or 3.
        data[12] = (short) (GameShop.abs(world.random.nextInt() % 2) + 2);
      }
          
      if (data[12] == 2) {
        // Frame data: 0,1 = source x/y, 2,3 = width/height, 4,5 = draw offset
        svx = getX(index) - TileMap.getViewX() + world.heroFrameData[data[13]][4];
        svy = getY(index) - TileMap.getViewY() + world.heroFrameData[data[13]][5];
        g.setClip(svx, svy, world.heroFrameData[data[13]][2], world.heroFrameData[data[13]][3]);

        g.drawImage( world.gameImages[0], svx - world.heroFrameData[data[13]][0], svy - world.heroFrameData[data[13]][1], 0);
        
        data[13]++;
        
        // The effect plays its frame table once: after the last row, slot 13 returns to 0 and slot
        // 12 clears. Example: 6 rows play frames 0..5.
        if(data[13] > world.heroFrameData.length - 1) {
          data[13] = 0;
          data[12] = 0;
        }
      } else if (data[12] == 3) {
        svx = getX(index) - TileMap.getViewX() + world.npcFrameData[data[13]][4];
        svy = getY(index) - TileMap.getViewY() + world.npcFrameData[data[13]][5];
        g.setClip(svx, svy, world.npcFrameData[data[13]][2], world.npcFrameData[data[13]][3]);

        g.drawImage( world.gameImages[1], svx - world.npcFrameData[data[13]][0], svy - world.npcFrameData[data[13]][1], 0);
        data[13]++;
        
        if(data[13] > world.npcFrameData.length - 1) {
          data[13] = 0;
          data[12] = 0;
        }
      }
    }
  }

  // Tile attributes 6-9 set either the velocity (state -1) or the direction
  private void setDirectionByTile(int index, byte state)
  {  

    byte speed = 4;
    short[] data = getActorData(index);
    // Direction codes are 0 up, 1 down, 2 left, 3 right. State -1 sets slots 0/1 to a speed of 4
    // along that axis instead of setting the direction. Other tile attributes leave the actor
    // unchanged.
    switch ( TileMap.getAttribute(getX(index), getY(index) ) ) {
      case 6:
        if (state  ==  -1) {
          data[0] = 0;
          data[1] = (short) -speed;
        } else {
          data[6] = 0;
        }

        break;
      case 7:
        if (state  ==  -1) {
          data[0] = 0;
          data[1] = (short)speed;
        } else {
          data[6] = 1;
        }

        break;
      case 8:
        if (state  ==  -1) {
          data[0] = (short) -speed;
          data[1] = 0;
        } else {
          data[6] = 2;
        }

        break;
      case 9:
        if (state  ==  -1) {
          data[0] = (short)speed;
          data[1] = 0;
        } else {
          data[6] = 3;
        }

        break;
    }
  }

  public void moveByDirection(int index, int targetX, int targetY, byte speed)
  {
    // Each actor approaches the target from its own side, chosen by index
    switch ( index % 8 ) {
      case 0:
        targetX -= speed;
        targetY -= speed;
        break;
      case 1:
        targetY -= speed;
        break;
      case 2:
        targetX += speed;
        targetY -= speed;
        break;
      case 3:
        targetX += speed;
        break;
      case 4:
        targetX += speed;
        targetY += speed;
        break;
      case 5:
        targetY += speed;
        break;
      case 6:
        targetX -= speed;
        targetY += speed;
        break;
      case 7:
        targetX -= speed;
        break;
    }

    // Arrival within 5 pixels on both axes stops the actor and skips path work.
    if (GameShop.abs(getX(index) - targetX) < 5 && GameShop.abs(getY(index) - targetY) < 5) {
      setActorState(index, (byte)0, (byte)0);
      return;
    }

    boolean canUp = true;
    boolean canDown = true;
    boolean canLeft = true;
    boolean canRight = true;
    // Each side is probed 4 pixels outside the hit box at both corners and the middle. Any blocked
    // probe closes that side.
    if(isTileBlocked(getX(index) + getHitLeft(index) - 4, getY(index) + getHitTop(index))
        ||isTileBlocked(getX(index) + getHitLeft(index) - 4, getY(index) + getHitTop(index) + getHitHeight(index))
        ||isTileBlocked(getX(index) + getHitLeft(index) - 4, getY(index) + getHitTop(index) + (getHitHeight(index) >> 1))) {  
      canLeft = false;
    }

    if(isTileBlocked(getX(index) + getHitLeft(index) + getHitWidth(index) + 4, getY(index) + getHitTop(index))
        ||isTileBlocked(getX(index) + getHitLeft(index) + getHitWidth(index) + 4, getY(index) + getHitTop(index) + getHitHeight(index))
        ||isTileBlocked(getX(index) + getHitLeft(index) + getHitWidth(index) + 4, getY(index) + getHitTop(index) + (getHitHeight(index) >> 1))) {  
      canRight = false;
    }

    if (isTileBlocked(getX(index) + getHitLeft(index), getY(index) + getHitTop(index) - 4)
      ||isTileBlocked(getX(index) + getHitLeft(index) + getHitWidth(index), getY(index) + getHitTop(index) - 4)
      ||isTileBlocked(getX(index) + getHitLeft(index) + (getHitWidth(index) >> 1), getY(index) + getHitTop(index) - 4)) {
      canUp = false;
    }
    
    if (isTileBlocked(getX(index) + getHitLeft(index), getY(index) + getHitTop(index) + getHitHeight(index) + 4)
      ||isTileBlocked(getX(index) + getHitLeft(index) + getHitWidth(index), getY(index) + getHitTop(index) + getHitHeight(index) + 4)
      ||isTileBlocked(getX(index) + getHitLeft(index) + (getHitWidth(index)>> 1), getY(index) + getHitTop(index) + getHitHeight(index) + 4)) {
      canDown = false;
    }
    
    // Fully enclosed: return without changing direction or state.
    if (! canUp && ! canDown && ! canLeft && ! canRight)
      return;
    
    planPath(index, targetX, targetY, canUp, canDown, canLeft, canRight);
    
    short[] data = getActorData(index);
    // Slot 24 is the move mode: 0 aligns X and then switches to Y, 1 aligns Y and then switches
    // back, and 2 follows the detour point in slots 28/29. Any other value resets to 0.
    switch ( data[24] ) {
      case 0:
        if (getX(index) > targetX && canLeft)
          data[6] = 2;
        else if (getX(index) < targetX && canRight)
          data[6] = 3;
        
        chooseDirection(index, targetX, targetY, canUp, canDown, canLeft, canRight);
        
        if (GameShop.abs(getX(index) - targetX) < 5)
          data[24] = 1;// MoveSwitch = MoveY
        break;
      case 1:
        if (getY(index) > targetY && canUp)
          data[6] = 0;
        else if (getY(index) < targetY && canDown)
          data[6] = 1;
        
        chooseDirection(index, targetX, targetY, canUp, canDown, canLeft, canRight);
        
        if (GameShop.abs(getY(index) - targetY) < 5)
          data[24] = 0;
        break;
      case 2:
        data[23]++;
    
      if (GameShop.abs(getX(index) - data[28]) < 10 && GameShop.abs(getY(index) - data[29]) < 10) {
          // Detour point reached
          data[24] = 0;
          data[4] = 0;
          return;
        } else {
          // Target no longer matches the detour point on either axis: drop the detour
          if (targetX != data[28] && targetY != data[29]) {
            data[23] = 0;
            data[24] = 0;
            data[4] = 0;
            return;
          }
          
          // Give up on the detour after 1000 steps
          if (data[23] > 1000) {
            data[23] = 0;
            data[24] = 0;
            data[4] = 0;
            return;
          }if (data[4] == 1) {
            if (getX(index) > data[28] && canLeft)
              data[6] = 2;
            else if (getX(index) < data[28] && canRight)
              data[6] = 3;
            
            if (GameShop.abs(getX(index) - data[28]) < 2) {
              data[4] = 2;
            }
          } else if (data[4] == 2) {
            if (getY(index) > data[29] && canUp)
              data[6] = 0;
            else if (getY(index) < data[29] && canDown)
              data[6] = 1;
          
            if (GameShop.abs(getY(index) - data[29]) < 2) {
              data[4] = 1;
            }
          }
          
          chooseDirection(index, data[28], data[29], canUp, canDown, canLeft, canRight);
        }
        break;
      default:
        data[24] = 0;
        break;
    }
    
    setActorState(index, (byte)1, (byte)0);
  }

  // When blocked on both sides facing the target, sets a detour point in slots 28/29
  private void planPath(int index, int targetX, int targetY, boolean canUp, boolean canDown, boolean canLeft, boolean canRight)
  {
    try {
      // Keep the target inside the map
      int maxX = ( targetX >= TileMap.getMapPixelWidth() ) ? TileMap.getMapPixelWidth() - 32 : targetX;
      maxX = ( maxX <= 0 ) ? maxX + 32 : maxX;
      int maxY = ( targetY >= TileMap.getMapPixelHeight() ) ? TileMap.getMapPixelHeight() - 32 : targetY;
      maxY = ( maxY <= 0 ) ? maxY + 32 : maxY;

      short[] data = getActorData(index);
      // A detour is planned only when none is active (slot 4 is 0) and both sides facing the
      // target are closed.
      if ( maxX > getX(index) && maxY < getY(index) && ! canUp &&! canRight && data[4]  ==  0 ) { 
        // The vertical leg, at the actor's X and the target's Y, is preferred. Only that end tile
        // is checked, and it must be more than 10 pixels away. Otherwise the horizontal leg is
        // tried. If neither qualifies, no detour is set.
        if ( ! isTileBlocked(getX(index), maxY) && GameShop.abs(maxY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) maxY;
          data[4] = 1;// MovePath, TempXY
          data[24] = 2;// MoveSwitch
        } else {
          if ( ! isTileBlocked(maxX, getY(index)) && GameShop.abs(maxX - getX(index)) > 10 ) {
            data[28] = (short) maxX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( maxX < getX(index) && maxY < getY(index) && ! canUp &&! canLeft && data[4]  ==  0 ) {
        if ( ! isTileBlocked(getX(index), maxY) && GameShop.abs(maxY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) maxY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isTileBlocked(maxX, getY(index)) && GameShop.abs(maxX - getX(index)) > 10 ) {
            data[28] = (short) maxX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( maxX < getX(index) && maxY > getY(index) && ! canDown &&! canLeft && data[4]  ==  0 ) {
      if ( ! isTileBlocked(getX(index), maxY) && GameShop.abs(maxY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) maxY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isTileBlocked(maxX, getY(index)) && GameShop.abs(maxX - getX(index)) > 10 ) {
            data[28] = (short) maxX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( maxX > getX(index) && maxY > getY(index) && ! canDown &&! canRight && data[4]  ==  0 ) {
        if ( ! isTileBlocked(getX(index), maxY) && GameShop.abs(maxY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) maxY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isTileBlocked(maxX, getY(index)) && GameShop.abs(maxX - getX(index)) > 10 ) {
            data[28] = (short) maxX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      }
    } catch (Exception e) {
      System.out.println("MovePathSwitch Error Index:"+index);
    }
  }

  // Turns the actor when its current direction is blocked
  private void chooseDirection(int index, int targetX, int targetY, boolean canUp, boolean canDown, boolean canLeft, boolean canRight)
  {    
    short[] data = getActorData(index);
    // The direction changes only when the current one is blocked. The open side toward the target
    // comes first, then the only open side. If both sides are open with the target level, or both
    // are closed, slot 6 stays as it is.
    if ( data[6]  ==  0  && ! canUp  ) {
      if (getX(index) > targetX && canLeft) { // Left
        data[6] = 2;
      } else if (getX(index) < targetX && canRight) { // Right
        data[6] = 3;
      } else if (canLeft &&! canRight) {
        data[6] = 2;
      } else if (! canLeft && canRight) {
        data[6] = 3;
      }
    } else if (data[6]  ==  1  && ! canDown  ) {
      if (getX(index) > targetX && canLeft) { // Left
        data[6] = 2;
      } else if (getX(index) < targetX && canRight) { // Right
        data[6] = 3;
      } else if (canLeft &&! canRight) {
        data[6] = 2;
      } else if (! canLeft && canRight) {
        data[6] = 3;
      }
    } else if (data[6]  ==  2  && ! canLeft  ) {
      if (getY(index) > targetY && canUp) { // Up
        data[6] = 0;
      } else if (getY(index) < targetY && canDown) { // Down
        data[6] = 1;
      } else if (canUp &&! canDown) {
        data[6] = 0;
      } else if (! canUp && canDown) {
        data[6] = 1;
      }
    } else if (data[6]  ==  3  && ! canRight  ) {
      if (getY(index) > targetY && canUp) { // Up
        data[6] = 0;
      } else if (getY(index) < targetY && canDown) { // Down
        data[6] = 1;
      } else if (canUp &&! canDown) {
        data[6] = 0;
      } else if (! canUp && canDown) {
        data[6] = 1;
      }
    }
  }
}

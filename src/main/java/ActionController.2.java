import javax.microedition.lcdui.Graphics;
import app.resource.Actor;
import app.resource.TileMap;

/**
 * 动作角色控制器：负责动作节奏、寻路移动和角色状态机。
 */
public class ActionController extends Actor {

   GameCanvas game;

   // 战斗和行为状态
   static final byte STATE_HURT = 14; // 受击
   static final byte STATE_FLEE = 15; // 逃跑
   static final byte STATE_PATROL = 4; // 巡逻
   static final byte STATE_ATTACK = 5; // 攻击
   static final byte STATE_REMOVE = 10;
   static final byte STATE_DEATH = 15; // 死亡
   static final byte STATE_WAIT = 11; // 等待
   static final byte STATE_SHOOT = 16; // 射击
   static final byte STATE_RETREAT = 24; // 后撤

   // 敌人/脚本种类与触发事件
   static final byte KIND_PATROL = 21; // 巡逻
   static final byte EVENT_TOUCH = 34; // 碰触
   static final byte EVENT_PRESS = 35; // 按压
   static final byte ACTION_TICK = 111; // 循环命令

   // 计时和移动速度
   static final byte MOVE_SPEED = 8; // 移动速度
   int elapsedTicks = 0; // 已用计时
   int pendingCount = 0; // 待生成数量
   int spawnCount = 0; // 已生成数量

   private void drawHealthBar(Graphics g, int actorIdx) {
      short[] actorState = getStats(actorIdx);
      short barWidth = 15;
      short barHeight = 3;
      // World position minus the view origin gives screen coordinates; the 15 px bar is centred on
      // the actor's width and sits 25 px above it.
      int barX = getX(actorIdx) + getOffsetX(actorIdx) - TileMap.getViewX() + (getWidth(actorIdx) >> 1) - (barWidth >> 1);
      int barY = getY(actorIdx) + getOffsetY(actorIdx) - TileMap.getViewY() - 25;

      // Drawn only while actorState[14] is nonzero and HP is positive, so an actor at 0 HP gets no
      // bar.
      if (actorState[14] != 0 && actorState[0] > 0) {
         // Integer percent-of-max scaled by 1000 keeps precision before multiplying by the width:
         // 37 of 120 HP gives 37*1000/120 = 308, then 308*15/1000 = 4 px. actorState[15] holds the
         // maximum and must be nonzero.
         int hpFill = actorState[0] * 1000 / actorState[15] * barWidth / 1000;
         // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut the
         // bar off.
         g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
         g.setColor(0, 0, 0);
         g.fillRect(barX, barY, barWidth, barHeight);
         g.setColor(145, 195, 39);
         g.fillRect(barX, barY, hpFill, barHeight);
         g.setColor(255, 255, 255);
         g.drawRect(barX, barY, barWidth, barHeight);
      }
   }

   private void drawBossBar(Graphics g, int actorIdx) {
      int barWidth = 150;
      short barHeight = 3;
      short[] actorState = getStats(actorIdx);
      // Same scaling as the small bar, over 150 px: 60 of 200 HP gives 300*150/1000 = 45 px.
      int hpFill = actorState[0] * 1000 / actorState[15] * barWidth / 1000;
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0, 0, 0);
      // Shift binds looser than minus, so this is (screenWidth - 150) / 2; on a 240 px screen the
      // bar starts at x = 45.
      g.fillRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, barWidth, barHeight);
      g.setColor(16711680);
      g.fillRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, hpFill, barHeight);
      g.setColor(255, 255, 255);
      g.drawRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, barWidth, barHeight);
   }

   /**
    * Runs once per tick while actorState[2] is 0. On the 21st call it moves to phase 1 and clears
    * the per-attack fields, including this counter.
    */
   private void expireCooldown(int actorIdx) {
      short[] actorState = getStats(actorIdx);
      actorState[23]++;
      if (actorState[23] > 20) {
         actorState[2] = 1;
         setAction(actorIdx, (byte) 0, 0);
         actorState[5] = 0;
         actorState[16] = 0;
         actorState[17] = 0;
         actorState[18] = 0;
         actorState[21] = 0;
         actorState[22] = 0;
         actorState[27] = 0;
         actorState[19] = 0;
         actorState[30] = 0;
         actorState[23] = 0;
         actorState[24] = 0;
      }
   }

   /**
    * Phase 1. Direction 1 closes on the hero only inside a circle of twice actorState[1], stopping
    * within 50 px on both axes. Direction ACTION_TICK heads for the hero's lastHitId actor and
    * stops within 10 px. Both return to phase 0 with the counter at zero so the cooldown starts
    * over.
    */
   private void steerTowardTarget(int actorIdx) {
      short[] actorState = getStats(actorIdx);
      if (getDirection(actorIdx) == 1) {
         if (GameShop.circlesOverlap(getX(actorIdx), getY(actorIdx), actorState[1] << 1, game.hero.getX(0), game.hero.getY(0), 1)) {
            moveByDirection(actorIdx, game.hero.getX(0), game.hero.getY(0), (byte) 0);
            if (GameShop.abs(getX(actorIdx) - game.hero.getX(0)) < 50 && GameShop.abs(getY(actorIdx) - game.hero.getY(0)) < 50) {
               actorState[2] = 0;
               actorState[23] = 0;
               setAction(actorIdx, (byte) 0, 0);
            }
         }
      } else if (getDirection(actorIdx) == ACTION_TICK) {
         if (GameShop.abs(getX(actorIdx) - getX(game.hero.lastHitId)) < 10 && GameShop.abs(getY(actorIdx) - getY(game.hero.lastHitId)) < 10) {
            setAction(actorIdx, (byte) 0, 0);
            actorState[2] = 0;
            actorState[23] = 0;
         } else {
            moveByDirection(actorIdx, getX(game.hero.lastHitId), getY(game.hero.lastHitId), (byte) 0);
         }
      }
   }

   /**
    * Phase 2. Losing the target switches actorState[5] to 3 and starts counting; after more than
    * 20 ticks the actor drops back to phase 0.
    */
   private void updateRetreat(int actorIdx) {
      short[] actorState = getStats(actorIdx);
      if (actorState[5] == 3) {
         actorState[16]++;
         if (actorState[3] != 0 && actorState[3] != 11) {
            setAction(actorIdx, (byte) 0, 0);
         }
         if (actorState[16] > 20) {
            actorState[2] = 0;
            actorState[23] = 0;
            setAction(actorIdx, (byte) 0, 0);
         }
      } else if (!hasTarget(actorIdx)) {
         actorState[5] = 3;
         actorState[16] = 0;
      }
   }

   private void resetFlags(int actorIdx) {
      short[] actorState = getStats(actorIdx);
      actorState[2] = 0;
      actorState[23] = 0;
   }

   private void updateByType(int actorIdx) {
      if (!hasTarget(actorIdx)) {
         return;
      }

      short[] actorState = getStats(actorIdx);
      switch (getType(actorIdx)) {
         case 7:
            updateChase(actorIdx);
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 20:
            // A stored target of (0,0) counts as unset, so a real target at the origin would be
            // refreshed again every tick.
            if (actorState[25] == 0 && actorState[26] == 0) {
               refreshTarget(actorIdx);
            }
            updateGhost(actorIdx);
            if (actorState[2] == 0 && !hasTarget(actorIdx)) {
               return;
            }
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
               onContact(actorIdx);
            }
            applyMotion(actorIdx);
            // Extra movement is applied only while the aim or fire timer is running.
            if (getAimTimer(actorIdx) != 0 || getFireTimer(actorIdx) != 0) {
               applyMove(actorIdx);
            }
            // Phase in actorState[2]: 0 cooldown, 1 steer, 2 retreat, 3 reset. Contact and motion
            // are applied before the phase step.
            switch (actorState[2]) {
               case 0:
                  expireCooldown(actorIdx);
                  break;
               case 1:
                  steerTowardTarget(actorIdx);
                  break;
               case 2:
                  updateRetreat(actorIdx);
                  break;
               case 3:
                  resetFlags(actorIdx);
                  break;
            }
            break;
         case 14:
            if (actorState[25] == 0 && actorState[26] == 0) {
               refreshTarget(actorIdx);
            }
            // Once action 10 (same value as STATE_REMOVE) is set, nothing else runs for this
            // actor.
            if (actorState[3] == 10) {
               return;
            }
            if (!hasTarget(actorIdx)) {
               // With no target it walks back to its stored point and stops within 10 px.
               if (GameShop.abs(getX(actorIdx) - actorState[25]) < 10 && GameShop.abs(getY(actorIdx) - actorState[26]) < 10) {
                  if (actorState[3] != 0) {
                     setAction(actorIdx, (byte) 0, 0);
                  }
               } else {
                  moveByDirection(actorIdx, actorState[25], actorState[26], (byte) 0);
               }
            } else if (GameShop.circlesOverlap(getX(actorIdx), getY(actorIdx), actorState[1] << 1, game.hero.getX(0), game.hero.getY(0), 1)) {
               moveByDirection(actorIdx, game.hero.getX(0), game.hero.getY(0), (byte) 0);
            }
            if (getCommand(actorIdx) == 100 && !hasTarget(actorIdx)) {
               setAction(actorIdx, (byte) 10, 0);
            }
            // Touching the hero or reaching 0 HP also sets action 10, the same as losing the
            // target under command 100.
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0) || actorState[0] <= 0) {
               setAction(actorIdx, (byte) 10, 0);
            }
            applyMotion(actorIdx);
            applyMove(actorIdx);
            break;
         case 37:
            updateAttack(actorIdx);
            break;
         case 19:
            if (actorState[25] == 0 && actorState[26] == 0) {
               refreshTarget(actorIdx);
            }
            if (actorState[27] != 0 && getKindOf(actorState[27]) == 100 && isAlive(actorState[27])) {
               actorState[27] = 0;
            }
            if (actorState[28] != 0 && getKindOf(actorState[28]) == 101 && isAlive(actorState[28])) {
               actorState[28] = 0;
            }
            if (actorState[29] != 0 && getKindOf(actorState[29]) == 102 && isAlive(actorState[29])) {
               actorState[29] = 0;
            }
            // Slots 27 to 29 hold actor indices and 0 means empty, so index 0 can never be held.
            // Each slot is cleared after action 10 is sent, so it is sent only once.
            if (!hasTarget(actorIdx) && (actorState[27] != 0 || actorState[28] != 0 || actorState[29] != 0)) {
               if (actorState[27] != 0) {
                  setAction(actorState[27], (byte) 10, 0);
                  actorState[27] = 0;
               }
               if (actorState[28] != 0) {
                  setAction(actorState[28], (byte) 10, 0);
                  actorState[28] = 0;
               }
               if (actorState[29] != 0) {
                  setAction(actorState[29], (byte) 10, 0);
                  actorState[29] = 0;
               }
            }
            updateGhost(actorIdx);
            if (actorState[2] == 0 && !hasTarget(actorIdx)) {
               return;
            }
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
               onContact(actorIdx);
            }
            applyMotion(actorIdx);
            if (getAimTimer(actorIdx) != 0 || getFireTimer(actorIdx) != 0) {
               applyMove(actorIdx);
            }
            switch (actorState[2]) {
               case 0:
                  expireCooldown(actorIdx);
                  break;
               case 1:
                  steerTowardTarget(actorIdx);
                  break;
               case 2:
                  updateRetreat(actorIdx);
                  break;
               case 3:
                  resetFlags(actorIdx);
                  break;
            }
            break;
         case 15:
            updateBehaviorState(actorIdx);
            break;
         case 16:
            updateState(actorIdx);
            break;
         case 34:
            // First tick picks a corner 50 px outside the current view: direction 1 top-left, 2
            // top-right, 3 bottom-left, 4 bottom-right. Other directions leave the stored point
            // unchanged.
            if (actorState[2] == 0) {
               switch (getDirection(actorIdx)) {
                  case 1:
                     setTargetPos(actorIdx, TileMap.getViewX() - 50, TileMap.getViewY() - 50);
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 2:
                     setTargetPos(actorIdx, TileMap.getViewX() + GameShop.screenWidth + 50, TileMap.getViewY() - 50);
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 3:
                     setTargetPos(actorIdx, TileMap.getViewX() - 50, TileMap.getViewY() + GameShop.screenHeight + 50);
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
                  case 4:
                     setTargetPos(actorIdx, TileMap.getViewX() + GameShop.screenWidth + 50, TileMap.getViewY() + GameShop.screenHeight + 50);
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
               }
               actorState[2] = 1;
            } else if (actorState[2] == 1) {
               switch (getDirection(actorIdx)) {
                  case 1:
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 2:
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 3:
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
                  case 4:
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
               }
            }
            int chaseTargetX = actorState[25];
            int chaseTargetY = actorState[26];
            // While the hero has no tracked target this actor chases the hero instead. On overlap
            // it deals 1 damage on every 10th tick of actorState[16].
            if (game.hero.trackedTarget == -1) {
               chaseTargetX = game.hero.getX(0);
               chaseTargetY = game.hero.getY(0);
               if (actorState[16] % 10 == 0 && GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
                  game.hero.takeDamage((byte) 1);
               }
               actorState[16]++;
            }
            int stepX = 0;
            int stepY = 0;
            // Each axis always steps 6 px, never 0; equal coordinates give -6, so the actor does
            // not rest on the target.
            if (chaseTargetX > getX(actorIdx)) {
               stepX = 6;
            } else {
               stepX = -6;
            }
            if (chaseTargetY > getY(actorIdx)) {
               stepY = 6;
            } else {
               stepY = -6;
            }
            setVelocity(actorIdx, (byte) stepX, (byte) stepY);
            applyMotion(actorIdx);
            break;
      }
   }

   private void updateBehaviorState(int actorIdx) {
      short[] actorState = getStats(actorIdx);
      switch (getMode(actorIdx)) {
         case 0:
            // Intro delay: 11 ticks of actorState[13] pass before the pattern logic starts.
            if (actorState[12] == 0) {
               actorState[13]++;
               if (actorState[13] > 10) {
                  actorState[13] = 0;
                  actorState[12] = 1;
               }
               return;
            }
            if (actorState[14] != 0) {
               actorState[14]++;
               if (actorState[14] > 5) {
                  actorState[14] = 0;
               }
            }
            if (actorState[5] == 0) {
               // abs of nextInt() % 4 is 0..3, so the pattern is 1..4. Pattern 1 has no branch
               // here and stays until something else clears it.
               actorState[5] = (short) (GameShop.abs(game.random.nextInt() % 4) + 1);
            } else if (actorState[5] != 1) {
               if (actorState[5] == 2) {
                  // Pattern 2: animation 3, then 51 ticks later animation 5. It waits for the
                  // state to return to 0 before choosing again.
                  switch (actorState[2]) {
                     case 0:
                        setAnimation(actorIdx, 3, 0);
                        actorState[2] = 1;
                        break;
                     case 1:
                        actorState[20]++;
                        if (actorState[20] > 50) {
                           setAnimation(actorIdx, 5, 0);
                           actorState[20] = 0;
                           actorState[16] = 0;
                           actorState[2] = 2;
                        }
                        break;
                     case 2:
                        if (getStateOf(actorIdx) == 0) {
                           actorState[2] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
               } else if (actorState[5] == 3) {
                  switch (actorState[2]) {
                     case 0:
                        // Pattern 3 chooses a sub-attack 1..3: an effect on the left, the right or
                        // both at ±25, -57. Sub-step 4 then waits 51 ticks.
                        actorState[2] = (short) (GameShop.abs(game.random.nextInt() % 3) + 1);
                        break;
                     case 1:
                        if (getStateOf(actorIdx) != 6) {
                           setAnimation(actorIdx, 6, 0);
                           game.effectLayer.spawnEffect(getX(actorIdx) - 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, true, "", (byte) 1, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 2:
                        if (getStateOf(actorIdx) != 7) {
                           setAnimation(actorIdx, 7, 0);
                           game.effectLayer.spawnEffect(getX(actorIdx) + 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 3:
                        if (getStateOf(actorIdx) != 8) {
                           setAnimation(actorIdx, 8, 0);
                           game.effectLayer.spawnEffect(getX(actorIdx) - 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, true, "", (byte) 1, (byte) 101);
                           game.effectLayer.spawnEffect(getX(actorIdx) + 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 4:
                        actorState[16]++;
                        if (actorState[16] > 50) {
                           actorState[2] = 0;
                           actorState[16] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
               } else if (actorState[5] == 4) {
                  switch (actorState[2]) {
                     case 0:
                        if (getStateOf(actorIdx) != 1) {
                           setAnimation(actorIdx, 1, 0);
                        }
                        if (canSeeTarget(actorIdx) || canFireAtTarget(actorIdx)) {
                           setAnimation(actorIdx, 2, 0);
                           actorState[2] = 1;
                        }
                        break;
                     case 1:
                        if (isTargetClose(actorIdx) || isTargetAdjacent(actorIdx)) {
                           setAnimation(actorIdx, 0, 0);
                           actorState[2] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
                  // Pattern 4 keeps the screen shaking and deals 10 damage on each overlapping
                  // tick. It ends when the target is close or adjacent.
                  if (!game.shaking) {
                     game.triggerShake();
                  }
                  if (GameShop.overlapsTile(game.hero, 0, this, actorIdx)) {
                     game.hero.takeDamage((byte) 10);
                  }
               } else if (actorState[5] == 5) {
                  if (actorState[16] % 10 == 0) {
                     // nextInt() % 20 is -19..19, so effects scatter around the actor, 60 px up.
                     int effectX = getX(actorIdx) + game.random.nextInt() % 20;
                     int effectY = getY(actorIdx) + game.random.nextInt() % 20 - 60;
                     game.effectLayer.spawnEffect(effectX, effectY, (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                     game.triggerShake();
                  }
                  actorState[16]++;
                  if (actorState[16] > 50) {
                     actorState[5] = 6;
                     actorState[16] = 0;
                     setAnimation(actorIdx, 9, 0);
                  }
               } else if (actorState[5] == 6) {
                  // When both save slots have 0 in index 13 the scene changes and the death wait
                  // stops here.
                  if (GameShop.slotData[0][13] == 0 && GameShop.slotData[1][13] == 0) {
                     game.sceneState = 50;
                     game.menuPage = 5;
                     game.cursorRow = 13;
                     return;
                  }
                  game.scriptLayer.focusIndex = -1;
                  actorState[16]++;
                  if (actorState[16] > 50) {
                     actorState[16] = 0;
                     // The fading check lets the load start only once even if the counter passes
                     // 50 again.
                     if (!game.fading) {
                        GameShop.savedStage = 17;
                        GameShop.savedLevel = 14;
                        game.fadeIn(true);
                        game.beginLoading((byte) 16, (byte) 2);
                     }
                  }
               }
            }

            // Pattern 4 applies its own overlap damage above, so onContact is skipped for it.
            if (actorState[5] != 4) {
               onContact(actorIdx);
            }
            // Runs after the pattern step. Excluding patterns 5 and 6 stops the death sequence
            // from restarting each tick.
            if (!game.hero.exiting && actorState[0] <= 0 && actorState[5] != 5 && actorState[5] != 6) {
               game.hero.frozen = true;
               game.scriptLayer.focusIndex = actorIdx;
               actorState[5] = 5;
               actorState[16] = 0;
               setAnimation(actorIdx, 0, 0);
            }
            break;
         case 1:
         {
            // Mode 1 is a part attached to the parent index in actorState[27]. It hides once the
            // parent reaches stage 6.
            short parentIdx = actorState[27];
            short[] parentState = getStats(parentIdx);
            if (parentState[5] == 6) {
               setHidden(actorIdx, true);
               return;
            }

            int slotOffset = 60;
            // Follows the parent at the offset stored in actorState[28] and actorState[29].
            setTargetPos(actorIdx, getX(parentIdx) + actorState[28], getY(parentIdx) + actorState[29]);
            // Any parent pattern other than 1 resets the sweep, so the next pattern 1 starts from
            // a new origin.
            if (parentState[5] != 1) {
               actorState[21] = 0;
               actorState[22] = 0;
               actorState[2] = 0;
               actorState[16] = 0;
               setAnimation(actorIdx, 0, 0);
            } else {
               if (parentState[5] == 1) {
                  if (actorState[2] == 0) {
                     if (getDirection(actorIdx) == 1) {
                        // Sweep origin is 60 px from the hero: left and 20 px up for direction 1,
                        // right and level otherwise.
                        actorState[21] = (short) (game.hero.getX(0) - slotOffset);
                        actorState[22] = (short) (game.hero.getY(0) - 20);
                     } else {
                        actorState[21] = (short) (game.hero.getX(0) + slotOffset);
                        actorState[22] = (short) game.hero.getY(0);
                     }
                     actorState[2] = 1;
                  } else if (actorState[2] == 1) {
                     if (getStateOf(actorIdx) != 3) {
                        setAnimation(actorIdx, 3, 0);
                     }

                     if (getDirection(actorIdx) == 1) {
                        actorState[21] += 2;
                     } else {
                        actorState[21] -= 2;
                     }
                     // Stepping by 2 makes % 10 true every 5th tick. Each hit fires three 5x5
                     // probes at y-25, y and y+25.
                     actorState[16] += 2;

                     if (actorState[16] % 10 == 0) {
                        // Hero state 25 is never hit; the probe shows an effect instead.
                        if (game.hero.currentState != 25 && GameShop.rectsOverlap(actorState[21], actorState[22], 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.takeDamage((byte) 2);
                        } else {
                           game.effectLayer.spawnEffect(actorState[21], actorState[22], (byte) GameShop.abs(game.random.nextInt() % 2));
                        }

                        int rayOffset = 25;
                        if (game.hero.currentState != 25 && GameShop.rectsOverlap(actorState[21], actorState[22] - rayOffset, 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.takeDamage((byte) 2);
                        } else {
                           game.effectLayer.spawnEffect(actorState[21], actorState[22] - rayOffset, (byte) GameShop.abs(game.random.nextInt() % 2));
                        }

                        if (game.hero.currentState != 25 && GameShop.rectsOverlap(actorState[21], actorState[22] + rayOffset, 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.takeDamage((byte) 2);
                        } else {
                           game.effectLayer.spawnEffect(actorState[21], actorState[22] + rayOffset, (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                     }

                     // Ends when actorState[16] passes 120, after 61 ticks and 122 px of travel.
                     // The parent returns to pattern 0, which resets this part on the next tick.
                     if (actorState[16] > slotOffset << 1) {
                        getStats(parentIdx)[5] = 0;
                     }
                  }
               }
            }
            break;
         }
      }
      // Skipped by the early returns (intro delay, hidden part, scene change).
      applyMotion(actorIdx);
   }

}

/**
 * Runs one scripted fighter per frame: it loads compiled state tables, finds the current state's
 * controllers in a shared or its own table, tests each controller's trigger with a small
 * fixed-point postfix interpreter, and applies the controller's effect to itself, its opponent or
 * GameCanvas fields. update is the per-frame entry: it settles round results, ticks timers,
 * gathers input (keyboard, random presses or character shortcuts), runs the state's controllers,
 * then moves and clamps the body. Hits flow from checkHit and checkExplodHits into applyHit, which
 * writes a hit record onto the opponent that the opponent's own controllers and readFunction read
 * back later. Script numbers are fixed point with two fraction bits (4 means 1 and is also the
 * true value), and a raw 1 marks an argument left unset. load must run before update, because it
 * fills the tables and the trigger stacks, and the two fighters reach into each other's fields
 * directly through opponent.
 */
public final class Fighter {
   /**
    * Each row holds the state number at [0], the entry controller index at [1] and the controller
    * count at [2], then one (controller index, controller type) pair per controller from [3].
    * update matches column 0 against stateNo and runs the rest in order. Rows whose [0] is -1, -2
    * or -3 are copied by loadOverrideStates.
    */
   short[][] stateDefs;
   /**
    * Fixed-point fraction bits: script numbers are stored times 4, so >> shiftBits takes the whole
    * part and << shiftBits turns a plain field into script scale, e.g. 3 becomes 12.
    */
   int shiftBits;
   /**
    * Fixed-point 1 (raw 4). Every true condition, key press and operator result uses it, so script
    * comparisons against 1 work.
    */
   int trueValue;
   /**
    * Indexed by controller. Each controller has rows of expression tokens, and row[0] of each row
    * is its group number into hitCounters, which must lie in 0..5.
    */
   short[][][] triggerTable;
   /**
    * Indexed by controller, with one token row per argument that evaluateArgs turns into the
    * values array. Argument 0 feeds the run-once mark in stateVars, and a nonzero argument 1 lets
    * the controller act during hitStun.
    */
   short[][][] dataTable;
   /**
    * Fixed-point constants: [0] starting life, [3]/[4] and [5]/[6] the two horizontal body extents
    * for normal and poseType 8 bodies, and [7] the body's vertical offset and height. Scripts can
    * read any entry raw through readFunction case 1.
    */
   int[] constTable;
   /**
    * Three marker rows (-1, -2, -3) copied from the state tables, with column 0 replaced by the
    * tag of the table they came from (2 own, 1 common).
    */
   short[][] overrideStates;
   int spritePriority;
   /**
    * Per-hit juggle cost set from argument 0 of the state's entry controller. applyHit adds it to
    * powerGained on hits against an opponent with counterHitFlag 1 and checks the sum against 21.
    */
   int powerCost;
   Fighter opponent;
   int life;
   int maxLife;
   Sprite animation;
   /**
    * Set by every state change. The next update clears it and zeroes moveContact, moveGuarded and
    * moveHit, so contact flags belong to the state that earned them.
    */
   boolean stateChanged;
  /**
   * Frame numbers at which keyUp ([0]) and keyLeft ([1]) were last held when keys were cleared.
   * readKey mode 15 measures the release gap from these.
   */
  int[] keyFrames;
  /**
   * While positive, updateKeyBits keeps keys that are already set latched, readKey mode 0 stops
   * requiring a change in key state, and the end-of-frame clear is skipped. applyHit sets it to
   * hitStun + 2, so presses buffer through the hit pause.
   */
  int keyTimer;
   /**
    * Pending state number. changeState stores it here while inUpdate is set, and update copies it
    * into stateNo at the start of its next pass at depth 0.
    */
   int startState;
   int timeOver;
   /**
    * Life captured every frame while phase is 3 and written back at the end of update and in
    * applyHit, so any life change after the round ends is undone.
    */
   int savedLife;
   Sprite[] explods;
   int[] explodIds;
   int[] explodRemoveAnim;
   int[] explodDefaultAnim;
   int[] explodEndAnim;
   int[] explodDelayFlags;
   /**
    * Pairs of x and y values: slot n uses [2n] and [2n+1]. The same pairing holds for
    * explodVelocities, explodAccelerations, explodAccelOffsets and the helper and spark pair
    * arrays.
    */
   int[] explodPositions;
   int[] explodVelocities;
   int[] explodAccelerations;
   int[] explodAccelOffsets;
   int[] explodOpponentHitsLeft;
   int[] explodSpawnTime;
   int[] explodLastHit;
   int[] explodLimits;
   int[] explodLayers;
   int[] explodHitsLeft;
   int[] explodSetTime;
   int[] explodBindCounts;
   boolean[] explodFacingLeft;
   boolean[] explodAlive;
   int[] explodHit;
   int[] explodWaitTime;
   /**
    * explodPayloads holds the 81 hit attributes per explod, built by buildStateAttrs.
    * explodStateArgs holds the four raw type and attribute codes that attrsAllowHit checks and
    * that are copied into the opponent's currentHitAttrs.
    */
   int[][] explodPayloads;
   int[][] explodStateArgs;
   Sprite[] helpers;
   int[] helperIds;
   int[] helperFacings;
   int[] helperPositions;
   int[] helperArgs;
   int[] helperPairs;
   int[] helperDurations;
   int[] helperVelocities;
   int[] helperAccels;
   int[] helperFlags;
   int[] helperLimits;
   int[] helperLayers;
   int[] helperExtra2;
   int[] helperRemoveOnHit;
   int[] helperCounters;
   boolean[] helperFlipped;


   // sparks 제어 변수 관련.
   Sprite[] sparks;
   int[] sparkUsed;
   int[] sparkPositions;
   int[] sparkTimers;
   boolean[] sparkFacing;
   Sprite[] sparkAnims;
   int[] sparkPairs;
   int[] sparkSet;
   int[] sparkOrder;
   boolean[] sparkFacingLeft;
   int dizzyTime;
   int x;
   int y;
   /**
    * Arms the direct hit. Controller 15 sets it while stateType is 8, and checkHit fires only
    * while it is set. changeState, controller 4 and a landed direct hit clear it, so one arming
    * lands at most one direct hit.
    */
   boolean grabbed;
   int[] grabAttrs;
   /**
    * Four raw codes of the armed direct hit: [0] is the type code and [1] the attribute code that
    * attrsAllowHit compares. changeState and controller 4 reset [1] to 200.
    */
   int[] defaultAttrs;
   /**
    * Hit filters set by controllers 14 and 25 (each clears the other) and read by the opponent's
    * attrsAllowHit. oppAttrs admits only matching hits and oppAttrsAlt refuses matching hits. Both
    * are dropped once attrTime runs out.
    */
   int[] oppAttrs;
   int[] oppAttrsAlt;
   int hitStun;
   int guardStun;
   int attrTime;
   int powerGained;
   /**
    * Set on the defender by applyHit. Its next update skips the timer ticks, input, queued-state
    * copy and shortcuts once, then clears the flag.
    */
   boolean skipUpdate;
   int stunCounter;
   int recoverTime;
   int hitPushTime;
   int hitFallTime;
   int[] currentHitAttrs;
   int roundsWon;
   int invulnTime;
   boolean armorHigh;
   boolean armorMid;
   boolean armorLow;
   /**
    * The tables the running controller reads: the shared GameCanvas.commonData and triggerData, or
    * this fighter's dataTable and triggerTable. They are nulled at the end of a top-level update.
    */
   short[][][] currentData;
   short[][][] currentTable;
   /**
    * True only during the post-controller section of a top-level update. While it is set,
    * changeState queues the state in startState instead of switching stateNo.
    */
   boolean inUpdate;
  /**
   * Six per-group result stacks used by evaluateTrigger. They are created in load, not in the
   * constructor.
   */
  ExprStack[] hitCounters;
  ExprStack exprStack;
   ExprStack resultStack;
   /**
    * True while update runs the state's controllers. A nested update clears it on exit, which is
    * how the outer controller loop learns to stop after a state change.
    */
   boolean inHitCheck;
   /**
    * Nesting count of update calls made from controller 4 and from applyHit. Timers, input, stun
    * ticks, movement and clamping run only at depth 0.
    */
   int recursionDepth;
   /**
    * One entry per controller of the current state, reallocated on the state's first frame. A
    * nonzero entry stops that controller from firing again.
    */
   int[] stateVars;
   /**
    * Read cursor shared by evaluateExpression and readFunction. readFunction consumes its own
    * operands by advancing it, and the expression loop then continues from there.
    */
   int scriptPos;
   int animIndex;
  int hitSeen;
   int distanceFront;
   int distanceBack;
   int pendingFlag;
   int controlEnabled;
   int drawnRound;
   int wonRound;
   int lostRound;
   int comboCounter;
   int counterHitFlag;
   int pointsCounter;
   int counterHitTime;
   int canAct;
   int blockStun;
   int bounceX;
   int bounceY;
   int holdTime;
   int matchesWon;
   int moveContact;
   int moveGuarded;
   int moveHit;
   int stateType;
   int explodCount;
   int posDiffX;
   int posDiffY;
   int kickFlag;
   int guardCount;
   int offsetX;
   int offsetY;
   int powerLevel;
   int maxPower;
   int roundsPlayed;
   int phase;
   int playerNo;

   int posX;
  int posY;
  int stateNo;
  int prevStateNo;
  int poseType;
   int side;
   int stateTime;
   int velX;
  int velY;
   int facing;
   int[] vars;
   int stateYTop;
  int lowerY;
  int upperY;
   int lowX;
   int lowY;
   /**
    * velocityOverrideTime, zoomTime, blockTime, stunCounter and hitTimer are one-frame holds. A
    * controller sets the timer to 1 along with its value, update ticks the timer down at the start
    * of the next pass, and the value reverts after the controllers run unless a controller
    * reasserted it.
    */
   int velocityOverrideTime;
   int zoomTime;
   int scaleX;
   int velocityScale;
   int hitBoxTop;
   int hitBoxHeight;
   int hitBoxLeft;
   int hitBoxRight;
   int shadowY;
   int shadowX;
   int guardFlag;
  int damage;
  int throwFlag;
  int gaugeGain;
  int moveVelX;
  int moveVelY;
   boolean effectAnim;
   int keyUp;
   int keyDown;
   int keyLeft;
   int keyRight;
   int keyA;
   int keyB;
   int keyC;
   int keyX;
   int keyY;
   int keyZ;
   int keyStart;
   int keyTrigger;
   boolean canCombine;
   int blockTime;
  int hitTimer;
   int bodyOffsetBack;
   int bodyOffsetFront;
  int backOffset;
   int frontOffset;
   int leftEdge;
   int topEdge;
   int widthTotal;
  int shadowOffset;
  byte frameStateChanges;

   /**
    * Builds a fighter for playerNo with empty script tables, so load must follow before update.
    * The slot pools have fixed sizes: five explods, three helpers and two sparks, with the pair
    * arrays twice as long.
    */
   public Fighter(int playerNo) {
      this.stateDefs = null;
      this.shiftBits = 2;
      this.trueValue = 4;
      this.triggerTable = null;
      this.dataTable = null;
      this.constTable = null;
      this.overrideStates = new short[3][];
      this.spritePriority = 0;
      this.powerCost = 0;
      this.animation = new Sprite();
      this.stateChanged = false;
      this.keyFrames = new int[2];
      this.keyTimer = 0;
      this.startState = 190;
      this.timeOver = 0;
      this.explods = new Sprite[5];
      this.explodIds = new int[5];
      this.explodRemoveAnim = new int[5];
      this.explodDefaultAnim = new int[5];
      this.explodEndAnim = new int[5];
      this.explodDelayFlags = new int[5];
      this.explodPositions = new int[10];
      this.explodVelocities = new int[10];
      this.explodAccelerations = new int[10];
      this.explodAccelOffsets = new int[10];
      this.explodOpponentHitsLeft = new int[5];
      this.explodSpawnTime = new int[5];
      this.explodLastHit = new int[5];
      this.explodLimits = new int[5];
      this.explodLayers = new int[5];
      this.explodHitsLeft = new int[5];
      this.explodSetTime = new int[5];
      this.explodBindCounts = new int[5];
      this.explodFacingLeft = new boolean[5];
      this.explodAlive = new boolean[5];
      this.explodHit = new int[5];
      this.explodWaitTime = new int[5];
      this.explodPayloads = new int[5][];
      this.explodStateArgs = new int[5][];
      this.helpers = new Sprite[3];
      this.helperIds = new int[3];
      this.helperFacings = new int[3];
      this.helperPositions = new int[6];
      this.helperArgs = new int[3];
      this.helperPairs = new int[6];
      this.helperDurations = new int[3];
      this.helperVelocities = new int[6];
      this.helperAccels = new int[6];
      this.helperFlags = new int[3];
      this.helperLimits = new int[3];
      this.helperLayers = new int[3];
      this.helperExtra2 = new int[3];
      this.helperRemoveOnHit = new int[3];
      this.helperCounters = new int[3];
      this.helperFlipped = new boolean[3];
      this.sparks = new Sprite[2];
      this.sparkUsed = new int[2];
      this.sparkPositions = new int[4];
      this.sparkTimers = new int[2];
      this.sparkFacing = new boolean[2];
      this.sparkAnims = new Sprite[2];
      this.sparkPairs = new int[4];
      this.sparkSet = new int[2];
      this.sparkOrder = new int[2];
      this.sparkFacingLeft = new boolean[2];
      this.dizzyTime = 0;
      this.x = 0;
      this.y = 0;
      this.grabbed = false;
      this.grabAttrs = null;
      this.defaultAttrs = new int[]{0, 200, 200, 200};
      this.oppAttrs = null;
      this.oppAttrsAlt = null;
      this.hitStun = 0;
      this.guardStun = 0;
      this.attrTime = 0;
      this.powerGained = 0;
      this.skipUpdate = false;
      this.stunCounter = 0;
      this.recoverTime = 0;
      this.hitPushTime = 0;
      this.hitFallTime = 0;
      this.currentHitAttrs = null;
      this.roundsWon = 0;
      this.invulnTime = 0;
      this.inUpdate = false;
      this.hitCounters = new ExprStack[6];
      this.exprStack = new ExprStack();
      this.resultStack = new ExprStack();
      this.inHitCheck = false;

      this.recursionDepth = 0;
      this.scriptPos = 0;
      this.animIndex = 0;
      this.hitSeen = 0;
      this.distanceFront = 0;
      this.distanceBack = 0;
      this.pendingFlag = 1;
      this.controlEnabled = 1;
      this.drawnRound = 0;
      this.wonRound = 0;
      this.lostRound = 0;
      this.comboCounter = 0;
      this.counterHitFlag = 0;
      this.pointsCounter = 0;
      this.counterHitTime = 0;
      this.canAct = 1;
      this.blockStun = 0;
      this.bounceX = 0;
      this.bounceY = 0;
      this.holdTime = 0;
      this.matchesWon = 0;
      this.moveContact = 0;
      this.moveGuarded = 0;
      this.moveHit = 0;
      this.stateType = 16;
      this.explodCount = 0;
      this.posDiffX = 0;
      this.posDiffY = 0;
      this.kickFlag = 0;
      this.guardCount = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.powerLevel = 0;
      this.maxPower = 3000;
      this.roundsPlayed = 0;
      this.phase = 1;
      this.posX = 88;
      this.posY = 240;
      this.stateNo = 190;
      this.prevStateNo = 190;
      this.poseType = 0;
      this.side = 1;
      this.stateTime = 0;
      this.velX = 0;
      this.velY = 0;
      this.facing = 1;
      this.vars = new int[100];
      this.velocityOverrideTime = 0;
      this.zoomTime = 0;
      this.effectAnim = false;
      this.canCombine = true;
      this.blockTime = 0;
      this.hitTimer = 0;
      this.bodyOffsetBack = 0;
      this.bodyOffsetFront = 0;
      this.backOffset = 0;
      this.frontOffset = 0;
      this.leftEdge = 0;
      this.topEdge = 0;
      this.widthTotal = 0;
      this.shadowOffset = 0;
      this.frameStateChanges = 0;
      this.playerNo = playerNo;
      // vars[45] and vars[46] take the two skillSlots entries for playerNo, where scripts can read
      // them through readFunction case 11.
      this.vars[45] = GameCanvas.skillSlots[this.playerNo][0];
      this.vars[46] = GameCanvas.skillSlots[this.playerNo][1];

      // One loop fills all three sprite pools. The explod pool is the largest (5), so the length
      // checks cover the helper (3) and spark (2) pools inside it.
      for(int slot = 0; slot < this.explods.length; ++slot) {
         if (slot < this.sparks.length) {
            this.sparks[slot] = new Sprite(-1, -1, 13, 2, GameCanvas.effectBank, true);
            this.sparkAnims[slot] = new Sprite(-1, -1, 13, 2, GameCanvas.effectBank, true);
         }

         if (slot < this.helpers.length) {
            this.helpers[slot] = new Sprite(-1, -1, 13, 2, GameCanvas.effectBank, true);
         }

         this.explods[slot] = new Sprite(-1, -1, 13, 2, GameCanvas.effectBank, true);
      }

   }

   /**
    * Reads the four tables from files named by appending to path, so path must already end with
    * its separator. It then copies the override rows and sets life and maxLife to the whole part
    * of constTable[0], e.g. raw 400 gives 100.
    */
   public final void load(String path) {
      this.stateDefs = DataLoader.readStateDefs(path + "defIndex.bin");
      this.constTable = DataLoader.readConstants(path + "const.bin");
      this.triggerTable = DataLoader.readTriggers(path + "trigger.bin");
      this.dataTable = DataLoader.readDataTable(path + "data.bin");
      // Own rows are copied first and common rows second, so a marker that appears in both tables
      // ends up with the common row, tagged 1.
      this.loadOverrideStates(this.stateDefs, (short)2);
      this.loadOverrideStates(GameCanvas.defIndex, (short)1);
      this.life = this.constTable[0] >> this.shiftBits;
      this.maxLife = this.life;

      // hitCounters is filled only here, so evaluateTrigger, and therefore update, needs load to
      // have run.
      for(int n = 0; n < this.hitCounters.length; ++n) {
         this.hitCounters[n] = new ExprStack();
      }

   }

   /**
    * Scans table for rows whose first entry is -1, -2 or -3 and copies each into
    * overrideStates[0], [1] or [2], with the first entry replaced by source. A later matching row
    * replaces an earlier copy.
    */
   public final void loadOverrideStates(short[][] table, short source) {
      for(int row = 0; row < table.length; ++row) {
         int col;
         if (table[row][0] == -1) {
            this.overrideStates[0] = new short[table[row].length];

            for(col = 0; col < table[row].length; ++col) {
               if (col == 0) {
                  this.overrideStates[0][col] = source;
               } else {
                  this.overrideStates[0][col] = table[row][col];
               }
            }
         } else if (table[row][0] == -2) {
            this.overrideStates[1] = new short[table[row].length];

            for(col = 0; col < table[row].length; ++col) {
               if (col == 0) {
                  this.overrideStates[1][col] = source;
               } else {
                  this.overrideStates[1][col] = table[row][col];
               }
            }
         } else if (table[row][0] == -3) {
            this.overrideStates[2] = new short[table[row].length];

            for(col = 0; col < table[row].length; ++col) {
               if (col == 0) {
                  this.overrideStates[2][col] = source;
               } else {
                  this.overrideStates[2][col] = table[row][col];
               }
            }
         }
      }

   }

   /**
    * Runs one frame in a fixed order: round result checks, per-frame flag resets, timer ticks and
    * input, the state lookup and its controllers, then stun ticks, reverts of one-frame holds,
    * movement, clamping and the key clear. Everything except the round checks and controllers runs
    * only at depth 0. Controller 4 and applyHit re-enter it with recursionDepth above 0 to run a
    * new state at once.
    */
   public final void update() {
      if (GameCanvas.isFrozen()) {
         return;
      }

      int foundCommon = 0;
      int foundOwn = 0;
      // Win: this fighter is alive while the opponent is out, or time is up with more life. The
      // phase != 3 test on every branch makes the result count once per round.
      if ((this.life > 0 && this.opponent.life <= 0 || GameCanvas.roundTimer <= 0 && this.life > this.opponent.life) && this.phase != 3) {
         ++this.roundsPlayed;
         ++this.roundsWon;
         this.wonRound = 1;
         this.phase = 3;
         GameCanvas.scriptPaused = true;
         this.dizzyTime = 20;
         this.vars[18] = 0;
         GameCanvas.redFlash = true;
         // pendingClear is set only on a win before time runs out: after at least two wins over at
         // least two rounds, or on any win in gameMode 1.
         if (GameCanvas.roundTimer > 0) {
            if (this.roundsPlayed >= 2 && this.roundsWon >= 2) {
               GameCanvas.pendingClear = true;
            } else if (GameCanvas.gameMode == 1 && this.roundsWon > 0) {
               GameCanvas.pendingClear = true;
            }
         }
      } else if (this.opponent.wonRound == 1 && this.phase != 3) {
         // A loss is read from the opponent's wonRound rather than from life, so it registers on
         // this fighter's first update after the opponent has recorded its win.
         ++this.roundsPlayed;
         this.lostRound = 1;
         this.phase = 3;
         GameCanvas.scriptPaused = true;
         this.dizzyTime = 20;
         this.vars[18] = 0;
         GameCanvas.redFlash = true;
      } else if ((this.life == 0 && this.opponent.life == 0 || GameCanvas.roundTimer <= 0 && this.life == this.opponent.life) && this.phase != 3) {
         ++this.roundsPlayed;
         this.drawnRound = 1;
         this.phase = 3;
         this.vars[18] = 0;
      }

      // Takes the life snapshot that the end of this method and applyHit restore while the round
      // is over.
      if (this.phase == 3) {
         this.savedLife = this.life;
      }

      if (this.stateChanged) {
         this.stateChanged = false;
         this.moveContact = 0;
         this.moveGuarded = 0;
         this.moveHit = 0;
      }

      // stateType 20 clears hitStun and guardStun every frame, so a fighter in that state type
      // keeps no hit pause from its own attacks.
      if (this.stateType == 20) {
         this.hitStun = 0;
         this.guardStun = 0;
      }

      // The combo count and the juggle budget powerGained last only while the opponent stays in
      // stateType 20.
      if (this.opponent.stateType != 20) {
         this.comboCounter = 0;
         this.powerGained = 0;
      }

      // canAct and pointsCounter return to 1 once blockStun and counterHitTime have run down.
      // applyHit sets both to 0 on the defender.
      if (this.blockStun <= 0) {
         this.canAct = 1;
      }

      if (this.counterHitTime <= 0) {
         this.pointsCounter = 1;
      }

      // Top level only, and skipped once after being hit: tick the timers, gather this frame's
      // keys, commit the queued state and test the character shortcuts.
      if (this.recursionDepth == 0 && !this.skipUpdate) {
         for(int n = 0; n < this.explodIds.length; ++n) {
            if (this.explodWaitTime[n] > 0) {
               --this.explodWaitTime[n];
            }
         }

         if (this.invulnTime > 0) {
            --this.invulnTime;
         }

         if (this.velocityOverrideTime > 0) {
            --this.velocityOverrideTime;
         }

         if (this.zoomTime > 0) {
            --this.zoomTime;
         }

         if (this.blockTime > 0) {
            --this.blockTime;
         }

         if (this.keyTimer > 0) {
            --this.keyTimer;
         }

         if (this.attrTime > 0) {
            --this.attrTime;
         }

         if (this.stunCounter > 0) {
            --this.stunCounter;
         }

         if (this.hitTimer > 0) {
            --this.hitTimer;
         }

         if (this.recoverTime > 0) {
            --this.recoverTime;
         }

         // While scripts are paused no input is taken. player1 reads the keyboard, and any other
         // fighter gets random presses only when vars[9] is nonzero.
         if (GameCanvas.scriptPaused) {
            this.clearKeyBits();
         } else if (this == GameCanvas.player1) {
            this.updateKeyBits();
         } else if (this.vars[9] != 0) {
            // computer-controlled: press a random key at a rate given by vars[9]
            int pick = 12;
            // vars[9] of 25 draws a key every 8th frame, 50 every 4th frame and 75 every frame.
            // Other nonzero values never draw, and pick stays 12, which matches no case.
            if (this.vars[9] == 25 && GameCanvas.frameCount % 8 == 0 || this.vars[9] == 50 && GameCanvas.frameCount % 4 == 0 || this.vars[9] == 75) {
               pick = GameCanvas.randomInt(0, 12);
               // On frames divisible by 8, a pick of 1, 2 or 3 is redrawn with randomInt(5, 10).
               if (GameCanvas.frameCount % 8 == 0 && (pick == 1 || pick == 2 || pick == 3)) {
                  pick = GameCanvas.randomInt(5, 10);
               }
            }

            // Each pick sets one key to trueValue. The key stays set until the end-of-frame clear,
            // which waits for keyTimer to run out.
            switch(pick) {
            case 0:
               this.keyTrigger = this.trueValue;
               break;
            case 1:
               this.keyY = this.trueValue;
               break;
            case 2:
               this.keyDown = this.trueValue;
               break;
            case 3:
               this.keyRight = this.trueValue;
               break;
            case 4:
               this.keyLeft = this.trueValue;
               break;
            case 5:
               this.keyX = this.trueValue;
               break;
            case 6:
               this.keyUp = this.trueValue;
               break;
            case 7:
               this.keyZ = this.trueValue;
               break;
            case 8:
               this.keyB = this.trueValue;
               break;
            case 9:
               this.keyC = this.trueValue;
               break;
            case 10:
               this.keyStart = this.trueValue;
               break;
            case 11:
               this.keyA = this.trueValue;
               break;
            default:
               break;
            }
         }

         // Commits any state that changeState queued in startState while inUpdate was set. Without
         // this copy such a change would never reach stateNo.
         this.stateNo = this.startState;
         // Character shortcuts keyed by playerNo, tested only with control enabled and a poseType
         // other than 8. Key 7 while facing -1 or key 9 while facing 1 picks one state, the
         // mirrored combination picks another, and key 0 picks a third that needs powerLevel of at
         // least 1000. For some playerNo values the second move also requires explodCount 0. Mode
         // 12 returns the plain held key.
         if (this.playerNo == 6) {
            if (this.poseType != 8 && this.controlEnabled == 1) {
               if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
                  this.changeState(3100);
               } else if (this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) {
                  this.changeState(4100);
               } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
                  this.changeState(4200);
               }
            }
         } else if (this.playerNo == 7) {
            if (this.poseType != 8 && this.controlEnabled == 1) {
               if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
                  this.changeState(3100);
               } else if ((this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) && this.explodCount == 0) {
                  this.changeState(7100);
               } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
                  this.changeState(4100);
               }
            }
         } else if (this.playerNo == 2) {
            if (this.poseType != 8 && this.controlEnabled == 1) {
               if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
                  this.changeState(3100);
               } else if (this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) {
                  this.changeState(4100);
               } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
                  this.changeState(4200);
               }
            }
         } else if (this.playerNo == 0) {
            if (this.poseType != 8 && this.controlEnabled == 1) {
               if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
                  this.changeState(3100);
               } else if ((this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) && this.explodCount == 0) {
                  this.changeState(7100);
               } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
                  this.changeState(4100);
               }
            }
         } else if (this.playerNo == 4) {
            if (this.poseType != 8 && this.controlEnabled == 1) {
               if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
                  this.changeState(3100);
               } else if ((this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) && this.explodCount == 0) {
                  this.changeState(7100);
               } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
                  this.changeState(4100);
               }
            }
         } else if (this.playerNo == 5 && this.poseType != 8 && this.controlEnabled == 1) {
            if (this.readKey(7, 12) > 0 && this.facing == -1 || this.readKey(9, 12) > 0 && this.facing == 1) {
               this.changeState(4200);
            } else if (this.readKey(9, 12) > 0 && this.facing == -1 || this.readKey(7, 12) > 0 && this.facing == 1) {
               this.changeState(4100);
            } else if (this.readKey(0, 12) > 0 && this.powerLevel >= 1000) {
               this.changeState(4300);
            }
         }
      }

      // skipUpdate is consumed here whether or not the block above ran.
      this.skipUpdate = false;
      this.inHitCheck = true;

      int commonIndex;
      // The shared table is searched first and this fighter's table second. A match in its own
      // table clears foundCommon, so its own state wins over a shared state with the same number.
      // With no match in either table, no controllers run.
      for(commonIndex = 0; commonIndex < GameCanvas.defIndex.length; ++commonIndex) {
         if (GameCanvas.defIndex[commonIndex][0] == this.stateNo) {
            foundCommon = 1;
            break;
         }
      }

      int ownIndex;
      for(ownIndex = 0; ownIndex < this.stateDefs.length; ++ownIndex) {
         if (this.stateDefs[ownIndex][0] == this.stateNo) {
            foundOwn = 1;
            foundCommon = 0;
            break;
         }
      }

      // On the state's first frame (stateTime 0), stateVars is reallocated to the controller
      // count, which clears every run-once mark. The entry controller from column 1 then runs as
      // type 58 with slot -2.
      if (foundCommon != 0) {
         if (this.stateTime == 0) {
            this.stateVars = new int[GameCanvas.defIndex[commonIndex][2]];
            this.currentData = GameCanvas.commonData;
            this.currentTable = GameCanvas.triggerData;
            this.executeState(GameCanvas.defIndex[commonIndex][1], (byte)58, -2);
         }

         // hitStun and guardStun are cleared before the controllers unless stateType is 8, so
         // during this loop the hitStun skip in executeState is normally reached only by a fighter
         // in stateType 8.
         if (this.stateType != 8) {
            this.hitStun = 0;
            this.guardStun = 0;
         }

         // Step k runs the controller at column 3 + 2k with the type at column 4 + 2k, and k is
         // also its stateVars slot.
         for(int step = 0; step < GameCanvas.defIndex[commonIndex][2]; ++step) {
            // The tables are re-pointed before every step because a nested update from a state
            // change can leave them pointing at the other table set.
            this.currentData = GameCanvas.commonData;
            this.currentTable = GameCanvas.triggerData;
            this.executeState(GameCanvas.defIndex[commonIndex][3 + step * 2], (byte)GameCanvas.defIndex[commonIndex][4 + step * 2], step);
            // A controller that changed state ran the new state through a nested update, whose
            // exit cleared inHitCheck. Stopping here keeps the old state's remaining controllers
            // from running.
            if (!this.inHitCheck) {
               break;
            }
         }
      } else if (foundOwn != 0) {
         if (this.stateTime == 0) {
            this.stateVars = new int[this.stateDefs[ownIndex][2]];
            this.currentData = this.dataTable;
            this.currentTable = this.triggerTable;
            this.executeState(this.stateDefs[ownIndex][1], (byte)58, -2);
         }

         if (this.stateType != 8) {
            this.hitStun = 0;
            this.guardStun = 0;
         }

         for(int step = 0; step < this.stateDefs[ownIndex][2]; ++step) {
            this.currentData = this.dataTable;
            this.currentTable = this.triggerTable;
            this.executeState(this.stateDefs[ownIndex][3 + step * 2], (byte)this.stateDefs[ownIndex][4 + step * 2], step);
            if (!this.inHitCheck) {
               break;
            }
         }
      }

      this.inHitCheck = false;
      // Post-controller section, run at the top level only.
      if (this.recursionDepth == 0) {
         if (this.hitStun > 0) {
            --this.hitStun;
         }

         if (this.guardStun > 0) {
            --this.guardStun;
         }

         // Once hitStun is over, blockStun counts down every frame and can go below zero.
         // counterHitTime counts down only while canAct is nonzero.
         if (this.hitStun <= 0) {
            --this.blockStun;
            if (this.canAct != 0) {
               --this.counterHitTime;
            }
         }

         // Reverts of the one-frame holds and of the hit filters: each value falls back unless a
         // controller re-armed its timer during this frame's pass.
         if (this.attrTime <= 0) {
            this.oppAttrs = null;
            this.oppAttrsAlt = null;
         }

         if (this.velocityOverrideTime <= 0) {
            this.scaleX = 100;
         }

         if (this.zoomTime <= 0) {
            this.velocityScale = 100;
         }

         if (this.blockTime <= 0) {
            this.canCombine = true;
         }

         if (this.stunCounter <= 0) {
            this.armorHigh = false;
            this.armorMid = false;
            this.armorLow = false;
         }

         // From here until inUpdate is cleared, changeState only queues, and the queued state
         // starts on the next top-level pass.
         this.frameStateChanges = 0;
         this.inUpdate = true;
         // Before the round starts (phase below 2), the fighter is held in state 0.
         if (this.phase < 2 && this.stateNo != 0) {
            this.changeState(0);
         }

         if (this.stateType != 8) {
            this.vars[0] = 0;
         }

         // Auto-guard: vars[7] is positive, or the fighter is in state 20 with negative velX,
         // outside states 130..159, with control and a poseType other than 8, while the opponent
         // is in stateType 8 or has explodCount above 0. Together these queue state 130.
         if ((this.vars[7] > 0 || this.stateNo == 20 && this.velX < 0) && (this.stateNo < 130 || this.stateNo > 159) && this.controlEnabled == 1 && this.poseType != 8 && (this.opponent.stateType == 8 || this.opponent.explodCount > 0)) {
            this.changeState(130);
         }

         if (this.vars[6] > 100) {
            this.vars[6] = 100;
         }

         // vars[6] is capped at 100 and regains 1 on every tenth frame, e.g. 95 at frame 40
         // becomes 96.
         if (this.vars[6] < 100 && GameCanvas.frameCount % 10 == 0) {
            ++this.vars[6];
         }

         this.inUpdate = false;
         // There is no movement while hitStun, invulnTime or guardStun is positive. x and y keep
         // the pre-move position of each moving axis, which clampPosition compares to decide
         // whether to run. velX moves along facing, e.g. velX 3 while facing -1 moves posX by -3.
         if (this.hitStun <= 0 && this.invulnTime <= 0 && this.guardStun <= 0) {
            if (this.velX != 0) {
               this.x = this.posX;
            }

            if (this.velY != 0) {
               this.y = this.posY;
            }

            this.posX += this.velX * this.facing;
            this.posY += this.velY;
         }

         this.clampPosition();
         // The offsets are the position relative to (120, 103), the same origin that controller 32
         // adds back.
         this.offsetX = this.posX - 120;
         this.offsetY = this.posY - 103;
         // Distance to the opponent measured along facing: posX 60 and opponent 100 give 40 when
         // facing 1 and -40 when facing -1. applyStateDef turns the fighter around when this is
         // negative.
         this.posDiffX = (this.opponent.posX - this.posX) * this.facing;
         // explodHit for slots 0 and 1 is zeroed every frame. applyHit sets a slot to 1 when its
         // explod lands, for readFunction case 9.
         this.explodHit[0] = this.explodHit[1] = 0;
         if (this.hitTimer <= 0) {
            this.bodyOffsetBack = 0;
            this.bodyOffsetFront = 0;
            this.backOffset = 0;
            this.frontOffset = 0;
         }

         // Keys are dropped only after keyTimer runs out. The clear also records the last-held
         // frames used for double taps.
         if (this.keyTimer <= 0) {
            this.clearKeyBits();
         }

         // currentData and currentTable are non-null only while a top-level update is in progress.
         this.currentData = null;
         this.currentTable = null;
      }

      if (this.stateType != 20) {
         this.counterHitFlag = 0;
      }

      // While roundTimer is at or below zero, every frame sets timeOver and clears the flash, the
      // battle-end flag and dizzyTime.
      if (GameCanvas.roundTimer <= 0) {
         this.timeOver = 1;
         GameCanvas.redFlash = false;
         GameCanvas.battleEnded = false;
         this.dizzyTime = 0;
      }

      // After the round ends, any life change made this frame is undone.
      if (this.phase == 3) {
         this.life = this.savedLife;
      }

      if (this.stateNo == 0 && GameCanvas.frameCount < 25) {
         GameCanvas.endPending = true;
         GameCanvas.timerRunning = false;
      }
   }

   /**
    * Switches to script state number state: clears the hit pause, disarms the armed hit, resets
    * defaultAttrs[1] to 200, remembers prevStateNo and zeroes stateTime. Outside inUpdate, stateNo
    * changes at once. Inside it, only startState is set, and update commits it on its next
    * top-level pass. Unlike controller 4, it never runs the new state immediately.
    */
   public final void changeState(int state) {
      this.stateChanged = true;
      this.hitStun = 0;
      this.grabbed = false;
      this.grabAttrs = null;
      this.defaultAttrs[1] = 200;
      this.prevStateNo = this.stateNo;
      this.startState = state;
      if (!this.inUpdate) {
         this.stateNo = this.startState;
      } else {
         ++this.frameStateChanges;
      }

      this.stateTime = 0;
   }

   /**
    * Returns trueValue or 0 for controller index of currentTable. Each token row is evaluated and
    * pushed onto the stack of its group, and each group then collapses to 1 only when all its rows
    * were nonzero. Group 0 acts as a veto: if it exists and failed, the result is 0. Otherwise the
    * first later group that holds makes the result true. With only group 0, or with no later group
    * holding, the result is 0. Example: rows (group 0 true, group 1 false, group 2 true) give
    * true, while a single group 0 row gives 0.
    */
   public final int evaluateTrigger(int index) {
      for(int n = 0; n < this.hitCounters.length; ++n) {
         this.hitCounters[n].reset(10);
      }

      int n;
      // A row is evaluated when its group is not yet marked active or the group's pending() is
      // nonzero. Evaluation skips row[0], the group number.
      for(n = 0; n < this.currentTable[index].length; ++n) {
         if (!this.hitCounters[this.currentTable[index][n][0]].active || this.hitCounters[this.currentTable[index][n][0]].pending() != 0) {
            this.hitCounters[this.currentTable[index][n][0]].push(this.evaluateExpression(this.currentTable[index][n], true));
            this.hitCounters[this.currentTable[index][n][0]].active = true;
         }
      }

      // each group collapses to the AND of its pushed results
      for(n = 0; n < this.hitCounters.length; ++n) {
         if (this.hitCounters[n].active) {
            int allTrue = 1;
            int empty = 1;

            while(this.hitCounters[n].size() > 0) {
               empty = 0;
               if (this.hitCounters[n].pop() == 0) {
                  allTrue = 0;
               }
            }

            if (empty == 0) {
               this.hitCounters[n].push(allTrue);
            }
         }
      }

      for(n = 0; n < this.hitCounters.length; ++n) {
         if (n == 0) {
            if (this.hitCounters[n].size() > 0 && this.hitCounters[n].pop() == 0) {
               return 0;
            }
         } else if (this.hitCounters[n].size() > 0 && this.hitCounters[n].pop() != 0) {
            return this.trueValue;
         }
      }

      return 0;
   }

   /**
    * Translates one token row into (tag, value) pairs on exprStack, tag 8 for operands and tag 4
    * for operators, and hands them to computeResult, which evaluates them in postfix order.
    * skipFirst starts at index 1 to step over a leading group number or effect marker. Opcodes 2
    * and 6 may consume further tokens through readFunction.
    */
   public final int evaluateExpression(short[] code, boolean skipFirst) {
      this.exprStack.reset(code.length + 1);
      if (skipFirst) {
         this.scriptPos = 1;
      } else {
         this.scriptPos = 0;
      }

      while(this.scriptPos < code.length) {
         // Opcodes 0, 5 and 8 push the literal that follows. 1 and 7 read a variable of this
         // fighter or the opponent, 2 and 6 call a function on this fighter or the opponent, and 4
         // pushes an operator code. 3 consumes nothing further.
         switch(code[this.scriptPos++]) {
         case 0:
            this.exprStack.push(8);
            this.exprStack.push(code[this.scriptPos++]);
            break;
         case 1:
            this.exprStack.push(8);
            this.exprStack.push(this.readVariable(code[this.scriptPos++], this));
            break;
         case 2:
            this.exprStack.push(8);
            this.exprStack.push(this.readFunction(code, code[this.scriptPos++], this));
            break;
         case 3:
            break;
         case 4:
            this.exprStack.push(4);
            this.exprStack.push(code[this.scriptPos++]);
            break;
         case 5:
            this.exprStack.push(8);
            this.exprStack.push(code[this.scriptPos++]);
            break;
         case 6:
            this.exprStack.push(8);
            this.exprStack.push(this.readFunction(code, code[this.scriptPos++], this.opponent));
            break;
         case 7:
            this.exprStack.push(8);
            this.exprStack.push(this.readVariable(code[this.scriptPos++], this.opponent));
            break;
         case 8:
            this.exprStack.push(8);
            this.exprStack.push(code[this.scriptPos++]);
            break;
         // Opcode 9 pushes raw 1 without reading an operand. Raw 1 is the value that applyStateDef
         // and many controllers test with != 1 to leave a field unchanged.
         case 9:
            this.exprStack.push(8);
            this.exprStack.push(1);
            break;
         default:
            System.out.println("No Find ExpressionType");
         }
      }

      return this.computeResult(this.exprStack);
   }

   /**
    * Returns a field of target in script scale, shifted left by shiftBits, so 3 becomes 12. Ids 23
    * and 40 return stateType and poseType raw, because those fields are stored and compared as raw
    * codes. Unknown ids, and id 43, print a message and end at the fallback return of 0.
    */
   public final int readVariable(int id, Fighter target) {
      switch(id) {
      case 0:
         return target.animIndex << this.shiftBits;
      case 1:
         // Id 1 stores into target.hitSeen whether this fighter's own animation is still running:
         // finished false gives 1.
         if (this.animation.finished) {
            target.hitSeen = 0;
         } else {
            target.hitSeen = 1;
         }

         return target.hitSeen << this.shiftBits;
      case 2:
         return target.distanceFront << this.shiftBits;
      case 3:
         System.out.println("xxxxxxxx");
         return target.pendingFlag << this.shiftBits;
      case 4:
         return target.controlEnabled << this.shiftBits;
      case 5:
         return target.drawnRound << this.shiftBits;
      case 6:
         return target.distanceBack << this.shiftBits;
      case 7:
         return GameCanvas.frameCount << this.shiftBits;
      case 8:
         return target.comboCounter << this.shiftBits;
      case 9:
         return target.counterHitFlag << this.shiftBits;
      case 10:
         return target.pointsCounter << this.shiftBits;
      case 11:
         return target.hitStun << this.shiftBits;
      case 12:
         return target.canAct << this.shiftBits;
      case 13:
         return target.bounceX << this.shiftBits;
      case 14:
         return target.bounceY << this.shiftBits;
      case 15:
         System.out.println("xxxxxxxxxx");
         return target.holdTime << this.shiftBits;
      case 16:
         return target.life << this.shiftBits;
      case 17:
         return target.maxLife << this.shiftBits;
      case 18:
         return target.lostRound << this.shiftBits;
      case 19:
         return target.matchesWon << this.shiftBits;
      case 20:
         return target.moveContact << this.shiftBits;
      case 21:
         return target.moveGuarded << this.shiftBits;
      case 22:
         return target.moveHit << this.shiftBits;
      case 23:
         return target.stateType;
      case 24:
         return target.explodCount << this.shiftBits;
      case 25:
         // Ids 25 and 26 refresh target.posDiffX and posDiffY from the current positions before
         // returning them, so the value is current even in the middle of a frame.
         target.posDiffX = (target.opponent.posX - target.posX) * target.facing;
         return target.posDiffX << this.shiftBits;
      case 26:
         target.posDiffY = target.opponent.posY - target.posY;
         return target.posDiffY << this.shiftBits;
      case 27:
         return target.kickFlag << this.shiftBits;
      case 28:
         return target.guardCount << this.shiftBits;
      case 29:
         return target.offsetX << this.shiftBits;
      case 30:
         return target.offsetY << this.shiftBits;
      case 31:
         return target.powerLevel << this.shiftBits;
      case 32:
         return target.maxPower << this.shiftBits;
      case 33:
         return target.prevStateNo << this.shiftBits;
      case 34:
         return GameCanvas.randomInt(0, 99) << this.shiftBits;
      case 35:
         return target.roundsPlayed << this.shiftBits;
      case 36:
         return target.phase << this.shiftBits;
      case 37:
         return (target.posX << this.shiftBits) - GameCanvas.cameraX;
      case 38:
         return target.posY << this.shiftBits;
      case 39:
         return target.stateNo << this.shiftBits;
      case 40:
         return target.poseType;
      case 41:
         return target.side << this.shiftBits;
      case 42:
         return target.stateTime << this.shiftBits;
      case 43:
         System.out.println("xxxxxxxxxxxxx");

         try {
            throw new Exception();
         } catch (Exception error) {
            System.out.println("error!! no UniqHitCount");
            error.printStackTrace();
            break;
         }
      case 44:
         return target.velX << this.shiftBits;
      case 45:
         return target.velY << this.shiftBits;
      case 46:
         return target.wonRound << this.shiftBits;
      case 47:
         return target.playerNo << this.shiftBits;
      case 48:
         return target.facing << this.shiftBits;
      default:
         break;
      }

      System.out.println("No Find Variable !!");
      return 0;
   }

   /**
    * Evaluates function id for target, reading its operands straight from code at scriptPos and
    * leaving scriptPos after them, so evaluateExpression continues with the next opcode. Results
    * are in script scale or are trueValue/0. Ids that reach the end print an error and return 0.
    */
   public final int readFunction(short[] code, int id, Fighter target) {
      switch(id) {
         // Case 0 reads three operands, each a tag and then a value. Tag 8 is a fixed literal
         // (whole part taken), tag 4 a raw value, and tag 1 a variable followed by a sign token
         // where 1 negates. The result compares only the first operand: it is true when target's
         // frameStep equals that operand minus 1, e.g. operand 3 matches frameStep 2.
         case 0:
            int[] operands = new int[3];

            for(int remaining = 3; remaining > 0; --remaining) {
               if (code[this.scriptPos] == 8) {
                  operands[3 - remaining] = code[++this.scriptPos] >> this.shiftBits;
               } else if (code[this.scriptPos] == 4) {
                  operands[3 - remaining] = code[++this.scriptPos];
               } else if (code[this.scriptPos] == 1) {
                  operands[3 - remaining] = this.readVariable(code[++this.scriptPos], target) >> this.shiftBits;
                  if (code[++this.scriptPos] == 1) {
                     operands[3 - remaining] = -operands[3 - remaining];
                  }
               }

               ++this.scriptPos;
            }

            if (target.animation.frameStep == operands[0] - 1) {
               return this.trueValue;
            }

            return 0;
         // Case 1 returns target.constTable at a raw index taken from the next token; the entry is
         // already in script scale.
         case 1:
            return target.constTable[code[this.scriptPos++]];
         // Case 2 reads a selector token and returns part of the hit record that applyHit stored
         // on target. For selectors 22, 23, 29 and 31 the selector equals the attrs index the
         // field came from. Selector 8 picks stateYTop in states 5000, 5080 or 130..158, upperY
         // when counterHitFlag is 1, and lowerY in 5020 or 5090; otherwise it returns -1.
         case 2:
            if (code[this.scriptPos] == 8) {
               ++this.scriptPos;
               if (target.stateNo == 5000 || target.stateNo == 5080 || target.stateNo > 129 && target.stateNo < 159) {
                  return (target.stateYTop << this.shiftBits) - 14;
               }

               if (target.counterHitFlag == 1) {
                  return (target.upperY << this.shiftBits) - 14;
               }

               if (target.stateNo == 5020 || target.stateNo == 5090) {
                  return (target.lowerY << this.shiftBits) - 14;
               }

               return -1;
            }

            if (code[this.scriptPos] == 81) {
               ++this.scriptPos;
               if (target.stateNo == 5000 || target.stateNo == 5080 || target.stateNo > 129 && target.stateNo < 159) {
                  // Shift binds looser than minus, so this is (lowX - 19) << shiftBits: lowX 25
                  // returns 24, i.e. 6 in script scale.
                  return target.lowX - 19 << this.shiftBits;
               }

               if (target.stateNo == 5020 || target.stateNo == 5090) {
                  return target.lowY - 19 << this.shiftBits;
               }
            } else {
               // Selectors 82 and 83 pick hitBoxHeight or hitBoxLeft in states 130..158, and
               // hitBoxTop or hitBoxRight otherwise.
               if (code[this.scriptPos] == 82) {
                  ++this.scriptPos;
                  if (target.stateNo > 129 && target.stateNo < 159) {
                     return target.hitBoxHeight << this.shiftBits;
                  }

                  return target.hitBoxTop << this.shiftBits;
               }

               if (code[this.scriptPos] == 22) {
                  ++this.scriptPos;
                  return target.lowX - 19 << this.shiftBits;
               }

               if (code[this.scriptPos] == 23) {
                  ++this.scriptPos;
                  return target.lowY - 19 << this.shiftBits;
               }

               if (code[this.scriptPos] == 83) {
                  ++this.scriptPos;
                  if (target.stateNo > 129 && target.stateNo < 159) {
                     return target.hitBoxLeft << this.shiftBits;
                  }

                  return target.hitBoxRight << this.shiftBits;
               }

               if (code[this.scriptPos] == 29) {
                  ++this.scriptPos;
                  return target.shadowY << this.shiftBits;
               }

               if (code[this.scriptPos] == 31) {
                  ++this.scriptPos;
                  return target.shadowX << this.shiftBits;
               }
            }

            // An unmatched selector, or 81 outside its listed states, skips a token and ends at
            // the error return of 0.
            ++this.scriptPos;
            break;
         case 3:
            System.out.println("xxxxxxx");
            break;
         // Case 4 skips the tag, counts target's helper slots whose id equals the whole part of
         // the value, and returns the count in script scale: two matches give 8.
         case 4:
            int count = 0;
            ++this.scriptPos;

            for(int n = 0; n < target.helperIds.length; ++n) {
               if (target.helperIds[n] == code[this.scriptPos] >> this.shiftBits) {
                  ++count;
               }
            }

            ++this.scriptPos;
            return count << this.shiftBits;
         case 5:
            System.out.println("xxxxxxx");
            break;
         case 6:
            System.out.println("xxxxxxx");
            break;
         case 7:
            System.out.println("xxxxxxx");
            break;
         case 8:
            System.out.println("xxxxxxx");
            break;
         // Case 9 expects tag, id, tag, value. It is true when one of this fighter's explod slots
         // has that id and an explodHit equal to the whole part of the value.
         case 9:
            boolean idMatched = false;
            ++this.scriptPos;

            for(int n = 0; n < this.explodIds.length; ++n) {
               if (this.explodIds[n] == code[this.scriptPos] >> this.shiftBits) {
                  this.scriptPos += 2;
                  idMatched = true;
                  if (this.explodHit[n] == code[this.scriptPos] >> this.shiftBits) {
                     ++this.scriptPos;
                     return this.trueValue;
                  }
               }
            }

            if (idMatched) {
               ++this.scriptPos;
            } else {
               this.scriptPos += 3;
            }

            return 0;
         case 10:
            System.out.println("xxxxxxx");
            break;
         // Case 11 returns target.vars at the whole-part index, in script scale. Like cases 12 to
         // 15, it needs a tag-8 operand and otherwise ends at the error return.
         case 11:
            if (code[this.scriptPos++] == 8) {
               return target.vars[code[this.scriptPos++] >> this.shiftBits] << this.shiftBits;
            }
            break;
         // Cases 12 to 15 test this fighter's keys, never target's: 12 is a fresh press (readKey
         // mode 0), 13 the held state (mode 1), 14 the inverse of 12, and 15 a double tap (mode
         // 15).
         case 12:
            if (code[this.scriptPos++] == 8) {
               return this.readKey(code[this.scriptPos++] >> this.shiftBits, 0);
            }
            break;
         case 13:
            if (code[this.scriptPos++] == 8) {
               return this.readKey(code[this.scriptPos++] >> this.shiftBits, 1);
            }
            break;
         case 14:
            if (code[this.scriptPos++] == 8) {
               if (this.readKey(code[this.scriptPos++] >> this.shiftBits, 0) != 0) {
                  return 0;
               }

               return this.trueValue;
            }
            break;
         case 15:
            if (code[this.scriptPos++] == 8) {
               return this.readKey(code[this.scriptPos++] >> this.shiftBits, 15);
            }
            break;
         case 16:
            System.out.println("xxxxxxx");
            break;
         case 17:
            System.out.println("xxxxxxx");
            break;
         default:
            break;
         }

         System.out.println("Funcation Return Value Error!!");
         return 0;
      }

   /**
    * Runs controller index of currentData/currentTable when its trigger holds. slot is the
    * controller's stateVars index, or -1 to -3, which skip the run-once check and the write-back.
    * Each case first evaluates its arguments into an array sized for that case. Most arguments
    * arrive in script scale, so handlers shift them down, and most cases do nothing during hitStun
    * unless argument 1 is nonzero.
    */
   public final void executeState(int index, byte type, int slot) {
      int[] values = null;
      if (this.evaluateTrigger(index) != 0)
      {
         // Run-once guard: after a controller fires, its argument 0 is stored in stateVars[slot].
         // A nonzero argument 0 therefore keeps it from firing again until the state restarts and
         // stateVars is reallocated.
         if (slot != -1 && slot != -2 && slot != -3 && this.stateVars[slot] != 0) {
            return;
         }

         switch(type) {
         // Case 0 takes five attribute codes in arguments 2..6. Codes 120, 152 and 184 set
         // armorHigh, armorMid and armorLow for this frame, with stunCounter 1. applyHit reads
         // armorMid and armorLow of the attacking fighter.
         case 0:
            values = this.evaluateArgs(this.currentData[index], new int[7]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.stunCounter = 1;

            for(int n = 0; n < 5; ++n) {
               switch(values[n + 2]) {
               case 120:
                  this.armorHigh = true;
                  break;
               case 152:
                  this.armorMid = true;
                  break;
               case 184:
                  this.armorLow = true;
                  break;
               default:
                  break;
               }
            }
            break;
         // Case 1 sets velocityScale, the percentage that applyHit and controller 45 apply to
         // damage this fighter deals, e.g. 150 turns 40 into 60. It reverts to 100 unless
         // reasserted.
         case 1:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.velocityScale = values[2] >> this.shiftBits;
            this.zoomTime = 1;
            break;
         // Case 2 takes the animation number from argument 2 and the 1-based start frame from
         // argument 3, stored as frameStep minus one. It is refused when an argument row carried
         // the effect marker. Case 3 does the same to the opponent's animation.
         case 2:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.animIndex = values[2] >> this.shiftBits;
            if (this.effectAnim) {
               System.out.println("AnimF in ChangeAnim is Error!!");
            } else {
               this.animation.computeBounds(this.animIndex, this.facing < 0);
               this.animation.frameStep = (values[3] >> this.shiftBits) - 1;
            }
            break;
         case 3:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.animIndex = values[2] >> this.shiftBits;
            if (this.effectAnim) {
               System.out.println("AnimF in ChangeAnim is Error!!");
            } else {
               this.opponent.animation.computeBounds(this.opponent.animIndex, this.opponent.facing < 0);
               this.opponent.animation.frameStep = (values[3] >> this.shiftBits) - 1;
            }
            break;
         // Case 4 mirrors changeState. When run from the controller loop (inHitCheck), it
         // immediately runs the new state through a nested update and returns without writing
         // stateVars. Slots -2 and -3 only queue the state.
         case 4:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.stateChanged = true;
            this.hitStun = 0;
            this.grabbed = false;
            this.grabAttrs = null;
            this.defaultAttrs[1] = 200;
            this.prevStateNo = this.stateNo;
            this.startState = values[2] >> this.shiftBits;
            if (slot != -2 && slot != -3) {
               this.stateNo = this.startState;
            } else {
               ++this.frameStateChanges;
            }

            this.stateTime = 0;
            if (this.inHitCheck) {
               ++this.recursionDepth;
               this.update();
               --this.recursionDepth;
               return;
            }
            break;
         case 5:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.controlEnabled = values[2] >> this.shiftBits;
            break;
         case 6:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.scaleX = values[2] >> this.shiftBits;
            this.velocityOverrideTime = 1;
            break;
         case 7:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxxxx");
            break;
         // Case 8 copies shake time, Y and amount only when none of arguments 2..4 is the unset
         // raw 1. Arguments 6 and 7 always set the flash.
         case 8:
            values = this.evaluateArgs(this.currentData[index], new int[8]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] != 1 && values[3] != 1 && values[4] != 1) {
               GameCanvas.shakeTime = values[2] >> this.shiftBits;
               GameCanvas.shakeY = values[3] >> this.shiftBits;
               GameCanvas.shakeAmount = values[4] >> this.shiftBits;
            }

            GameCanvas.flashFrames = values[6] >> this.shiftBits;
            GameCanvas.flashMode = values[7] >> this.shiftBits;
            break;
         // Case 9 takes the sound group from argument 2 and the index from argument 4.
         case 9:
            values = this.evaluateArgs(this.currentData[index], new int[6]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            GameCanvas.sfxGroup = values[2] >> this.shiftBits;
            GameCanvas.sfxIndex = values[4] >> this.shiftBits;
            break;
         // Case 10 spawns a helper from 23 arguments, but only when an argument row carried the
         // effect marker.
         case 10:
            values = this.evaluateArgs(this.currentData[index], new int[23]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            int helperSlot = 0;

            // Slot choice: the first helper whose id is 0. If none is free, a slot is chosen by
            // comparing helperCounters, which a new helper resets to 0.
            for(int n = 0; n < this.helperIds.length; ++n) {
               if (this.helperIds[n] == 0) {
                  helperSlot = n;
                  break;
               }

               if (n == this.helperIds.length - 1) {
                  if (this.helperCounters[0] > this.helperCounters[1]) {
                     helperSlot = this.helperCounters[0] > this.helperCounters[1] ? 0 : 1;
                  } else {
                     helperSlot = this.helperCounters[1] > this.helperCounters[2] ? 1 : 2;
                  }
               }
            }

            if (this.effectAnim) {
               this.helpers[helperSlot].playAnimation(values[2] >> this.shiftBits);
               this.helperIds[helperSlot] = values[3] >> this.shiftBits;
               this.helperPairs[helperSlot * 2] = values[4] >> this.shiftBits;
               this.helperPairs[helperSlot * 2 + 1] = values[5] >> this.shiftBits;
               // helperArgs keeps argument 6 raw because setExplodPos compares the position type
               // against raw codes.
               this.helperArgs[helperSlot] = values[6];
               this.setExplodPos(this, this.helperPositions, this.helperArgs[helperSlot], this.helperPairs[helperSlot * 2], this.helperPairs[helperSlot * 2 + 1], helperSlot * 2);
               this.helperFacings[helperSlot] = values[7] >> this.shiftBits;
               this.helperDurations[helperSlot] = values[9] >> this.shiftBits;
               this.helperVelocities[helperSlot * 2] = values[10] >> this.shiftBits;
               this.helperVelocities[helperSlot * 2 + 1] = values[11] >> this.shiftBits;
               this.helperAccels[helperSlot * 2] = values[12] >> this.shiftBits;
               this.helperAccels[helperSlot * 2 + 1] = values[13] >> this.shiftBits;
               this.helperFlags[helperSlot] = values[14] >> this.shiftBits;
               this.helperLimits[helperSlot] = values[15] >> this.shiftBits;
               this.helperLayers[helperSlot] = values[20] >> this.shiftBits;
               this.helperExtra2[helperSlot] = values[21] >> this.shiftBits;
               this.helperRemoveOnHit[helperSlot] = values[22] >> this.shiftBits;
               this.helperCounters[helperSlot] = 0;
            } else {
               System.out.println("State Explod AnimF no Find !!");
            }
            break;
         // Case 11 plays the sound that the attacker stored on this fighter in applyHit (gaugeGain
         // from attrs[77], throwFlag from attrs[79]). A gaugeGain of 0 plays nothing.
         case 11:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if ((this.hitStun > 0 && values[1] == 0) || this.gaugeGain == 0) {
               break;
            }

            GameCanvas.sfxGroup = this.gaugeGain;
            GameCanvas.sfxIndex = this.throwFlag;
            break;
         case 12:
            values = this.evaluateArgs(this.currentData[index], new int[10]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxx");
            break;
         // Case 13 adds to comboCounter, capped at 99.
         case 13:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.comboCounter = Math.min(this.comboCounter + (values[2] >> this.shiftBits), 99);
            break;
         // Case 14 installs an admit-only hit filter from the four raw codes in arguments 2..5,
         // with a lifetime from argument 6. It replaces any refuse filter from case 25.
         case 14:
            values = this.evaluateArgs(this.currentData[index], new int[7]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.oppAttrsAlt = null;
            this.oppAttrs = new int[4];

            for(int n = 0; n < this.oppAttrs.length; ++n) {
               this.oppAttrs[n] = values[n + 2];
            }

            this.attrTime = values[6] >> this.shiftBits;
            break;
         // Case 15 arms a hit only while stateType is 8. Arguments 2..5 become defaultAttrs raw,
         // and arguments 6..86 become the 81 hit attributes, which is why the array holds 87
         // entries.
         case 15:
            values = this.evaluateArgs(this.currentData[index], new int[87]);
            if ((this.hitStun <= 0 || values[1] != 0) && this.stateType == 8) {
               this.grabbed = true;
               this.defaultAttrs = new int[4];

               for(int n = 0; n < this.defaultAttrs.length; ++n) {
                  this.defaultAttrs[n] = values[n + 2];
               }

               this.grabAttrs = this.buildStateAttrs(values, this.grabAttrs, 6);
            }
            break;
         // Case 16 applies the damage the attacker stored on this fighter and keeps life within
         // 0..maxLife. A guardFlag of 0 (attrs[68]) leaves at least 1 life.
         case 16:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.life = Math.max(this.life - this.damage, 0);
            this.life = Math.min(this.life, this.maxLife);
            if (this.guardFlag == 0 && this.life == 0) {
               this.life = 1;
            }
            break;
         case 17:
            values = this.evaluateArgs(this.currentData[index], new int[5]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxx");
            break;
         // Case 18 takes the knockback velocity that applyHit stored from attrs[53] and attrs[54].
         case 18:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.velX = this.moveVelX;
            this.velY = this.moveVelY;
            break;
         case 19:
            values = this.evaluateArgs(this.currentData[index], new int[10]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxxx");
            break;
         // Case 20 copies bounceX and/or bounceY, which applyHit set from the hit record, when
         // argument 2 or 3 is positive.
         case 20:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] >> this.shiftBits > 0) {
               this.velX = this.bounceX;
            }

            if (values[3] >> this.shiftBits > 0) {
               this.velY = this.bounceY;
            }
            break;
         // Case 21 changes own life by argument 2. Argument 4 equal to 1 adds it unchanged;
         // otherwise it is scaled by the opponent's scaleX percent, e.g. -10 at 150 gives -15.
         // Argument 3 equal to 0 keeps at least 1 life.
         case 21:
            values = this.evaluateArgs(this.currentData[index], new int[5]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[4] >> this.shiftBits == 1) {
               this.life = Math.max(this.life + (values[2] >> this.shiftBits), 0);
            } else {
               this.life = Math.max(this.life + (values[2] >> this.shiftBits) * this.opponent.scaleX / 100, 0);
            }

            if (values[3] >> this.shiftBits == 0 && this.life == 0) {
               this.life = 1;
            }

            this.life = Math.min(this.life, this.maxLife);
            break;
         // Case 22 sets life to argument 2, kept within 0..maxLife.
         case 22:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.life = values[2] >> this.shiftBits;
            this.life = Math.max(this.life, 0);
            this.life = Math.min(this.life, this.maxLife);
            break;
         case 23:
            values = this.evaluateArgs(this.currentData[index], new int[23]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxxx");
            break;
         // Case 24 clears the contact flags of the current move.
         case 24:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.moveContact = 0;
            this.moveGuarded = 0;
            this.moveHit = 0;
            break;
         // Case 25 installs a refuse filter in the same way and replaces any filter from case 14.
         case 25:
            values = this.evaluateArgs(this.currentData[index], new int[7]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.oppAttrs = null;
            this.oppAttrsAlt = new int[4];

            for(int n = 0; n < this.oppAttrsAlt.length; ++n) {
               this.oppAttrsAlt[n] = values[n + 2];
            }

            this.attrTime = values[6] >> this.shiftBits;
            break;
         case 26:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] != 0) {
            }
            break;
         // Case 27 sets GameCanvas.battleEnded and copies argument 2 into both fighters'
         // dizzyTime.
         case 27:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            GameCanvas.battleEnded = true;
            this.dizzyTime = values[2] >> this.shiftBits;
            this.opponent.dizzyTime = this.dizzyTime;
            break;
         // Case 28 with argument 2 equal to 0 disables the body push in clampPosition for this
         // frame; the push needs canCombine set on both fighters.
         case 28:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.blockTime = 1;
            if (values[2] >> this.shiftBits == 0) {
               this.canCombine = false;
            } else {
               this.canCombine = true;
            }
            break;
         case 29:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] != 0) {
            }
            break;
         // Case 30 shifts the position, with the x step along facing.
         case 30:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.posX += (values[2] >> this.shiftBits) * this.facing;
            this.posY += values[3] >> this.shiftBits;
            break;
         // Case 31 holds the fighter still: invulnTime 1 blocks the velocity step at the end of
         // this frame.
         case 31:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.invulnTime = 1;
            break;
         // Case 32 places the fighter at (120, 103) plus offsets. A raw 1 keeps that axis's
         // current offset, and a nonzero offset stores the old position in x/y, so clampPosition
         // sees a move.
         case 32:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] != 1) {
               this.offsetX = values[2] >> this.shiftBits;
               if (values[2] != 0) {
                  this.x = this.posX;
               }
            }

            if (values[3] != 1) {
               this.offsetY = values[3] >> this.shiftBits;
               if (values[3] != 0) {
                  this.y = this.posY;
               }
            }

            this.posX = 120 + this.offsetX;
            this.posY = 103 + this.offsetY;
            this.clampPosition();
            break;
         // Cases 33 and 34 add to or set powerLevel, clamped to 0..maxPower.
         case 33:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.powerLevel = Math.min(this.powerLevel + (values[2] >> this.shiftBits), this.maxPower);
            this.powerLevel = Math.max(this.powerLevel, 0);
            break;
         case 34:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.powerLevel = values[2] >> this.shiftBits;
            this.powerLevel = Math.min(this.powerLevel, this.maxPower);
            this.powerLevel = Math.max(this.powerLevel, 0);
            break;
         // Case 35 spawns an explod from 114 arguments; the 81 hit attributes start at argument
         // 33.
         case 35:
            values = this.evaluateArgs(this.currentData[index], new int[114]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            int explodSlot = 0;

            // The first slot with id 0 is used. When all five are taken, slot 0 or 1 is reused by
            // comparing explodBindCounts.
            for(int n = 0; n < this.explodIds.length; ++n) {
               if (this.explodIds[n] == 0) {
                  explodSlot = n;
                  break;
               }

               if (n == this.explodIds.length - 1) {
                  explodSlot = this.explodBindCounts[0] > this.explodBindCounts[1] ? 0 : 1;
               }
            }

            this.explodBindCounts[explodSlot] = 0;
            this.explodIds[explodSlot] = values[2] >> this.shiftBits;
            this.explods[explodSlot].computeBounds(values[3] >> this.shiftBits, this.facing < 0);
            this.explodDefaultAnim[explodSlot] = values[4] >> this.shiftBits;
            this.explodRemoveAnim[explodSlot] = values[5] >> this.shiftBits;
            // An end animation of -1 falls back to the default animation.
            if (values[6] >> this.shiftBits == -1) {
               this.explodEndAnim[explodSlot] = this.explodDefaultAnim[explodSlot];
            } else {
               this.explodEndAnim[explodSlot] = values[6] >> this.shiftBits;
            }

            this.explodDelayFlags[explodSlot] = values[9] >> this.shiftBits;
            this.explodLimits[explodSlot] = values[10] >> this.shiftBits;
            // The X velocity and the X acceleration offset are mirrored by facing; the X
            // acceleration itself is not.
            this.explodVelocities[explodSlot * 2] = (values[11] >> this.shiftBits) * this.facing;
            this.explodVelocities[explodSlot * 2 + 1] = values[12] >> this.shiftBits;
            this.explodAccelerations[explodSlot * 2] = values[13] >> this.shiftBits;
            this.explodAccelerations[explodSlot * 2 + 1] = values[14] >> this.shiftBits;
            this.explodAccelOffsets[explodSlot * 2] = (values[15] >> this.shiftBits) * this.facing;
            this.explodAccelOffsets[explodSlot * 2 + 1] = values[16] >> this.shiftBits;
            this.explodOpponentHitsLeft[explodSlot] = values[19] >> this.shiftBits;
            this.explodSpawnTime[explodSlot] = values[20] >> this.shiftBits;
            this.explodHitsLeft[explodSlot] = values[21] >> this.shiftBits;
            this.explodLayers[explodSlot] = values[22] >> this.shiftBits;
            this.explodSetTime[explodSlot] = values[26] >> this.shiftBits;
            // The start position is relative to the fighter, with x along facing.
            this.explodPositions[explodSlot * 2] = this.posX + (values[23] >> this.shiftBits) * this.facing;
            this.explodPositions[explodSlot * 2 + 1] = this.posY + (values[24] >> this.shiftBits);
            this.explodLastHit[explodSlot] = 0;
            this.explodFacingLeft[explodSlot] = this.facing <= 0;
            this.explodAlive[explodSlot] = true;
            this.explodStateArgs[explodSlot] = new int[4];

            for(int n = 0; n < this.explodStateArgs[explodSlot].length; ++n) {
               this.explodStateArgs[explodSlot][n] = values[n + 29];
            }

            this.explodPayloads[explodSlot] = this.buildStateAttrs(values, this.explodPayloads[explodSlot], 33);
            break;
         // Case 36 frees the first helper whose id matches argument 2.
         case 36:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            for(int n = 0; n < this.helperIds.length; ++n) {
               if (this.helperIds[n] == values[2] >> this.shiftBits) {
                  this.helperIds[n] = 0;
                  break;
               }
            }
            break;
         case 37:
            values = this.evaluateArgs(this.currentData[index], new int[6]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxxxxxxx");
            break;
         case 38:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] != 0) {
            }
            break;
         case 39:
            values = this.evaluateArgs(this.currentData[index], new int[3]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.spritePriority = values[2] >> this.shiftBits;
            break;
         // Case 40 sets poseType and stateType raw unless an argument is the unset raw 1.
         case 40:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] != 1) {
               this.poseType = values[2];
            }

            if (values[3] != 1) {
               this.stateType = values[3];
            }
            break;
         // Case 41 starts a spark in a free sparkSet slot (or in slot 0 or 1 chosen by sparkOrder)
         // at an offset from the fighter. It also sets both fighters' dizzyTime from argument 3,
         // flags battleEnded and adds argument 8 to powerLevel.
         case 41:
            values = this.evaluateArgs(this.currentData[index], new int[10]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            int sparkSlot = 0;

            for(int n = 0; n < this.sparkSet.length; ++n) {
               if (this.sparkSet[n] == 0) {
                  sparkSlot = n;
                  break;
               }

               if (n == this.sparkSet.length - 1) {
                  sparkSlot = this.sparkOrder[0] > this.sparkOrder[1] ? 0 : 1;
               }
            }

            GameCanvas.battleEnded = true;
            this.sparkOrder[sparkSlot] = 0;
            this.sparkSet[sparkSlot] = 1;
            this.sparkFacingLeft[sparkSlot] = this.facing <= 0;
            this.sparkAnims[sparkSlot].playAnimation(values[2] >> this.shiftBits);
            this.dizzyTime = values[3] >> this.shiftBits;
            this.opponent.dizzyTime = this.dizzyTime;
            this.sparkPairs[sparkSlot * 2] = this.posX + (values[5] >> this.shiftBits) * this.facing;
            this.sparkPairs[sparkSlot * 2 + 1] = this.posY + (values[6] >> this.shiftBits);
            this.powerLevel = Math.max(this.powerLevel + (values[8] >> this.shiftBits), 0);
            this.powerLevel = Math.min(this.powerLevel, this.maxPower);
            break;
         // Case 42 sets the opponent's recoverTime to argument 2 plus 1, so a value of 0 still
         // lasts one tick, and sets its push and fall times. Case 43 clears recoverTime.
         case 42:
            values = this.evaluateArgs(this.currentData[index], new int[6]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.recoverTime = (values[2] >> this.shiftBits) + 1;
            this.opponent.hitPushTime = values[4] >> this.shiftBits;
            this.opponent.hitFallTime = values[5] >> this.shiftBits;
            break;
         case 43:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.recoverTime = 0;
            break;
         // Case 44: a positive argument 3 gives the opponent this fighter's facing, a negative one
         // the opposite facing, and 0 leaves it unchanged.
         case 44:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[3] >> this.shiftBits > 0) {
               this.opponent.facing = this.facing;
            } else if (values[3] >> this.shiftBits < 0) {
               this.opponent.facing = -this.facing;
            }
            break;
         // Case 45 changes the opponent's life by argument 2. Unless argument 5 is 1, the amount
         // is scaled by this fighter's velocityScale and then the opponent's scaleX, e.g. -40 at
         // 150 and 50 gives -30. Argument 4 equal to 0 keeps at least 1 life.
         case 45:
            values = this.evaluateArgs(this.currentData[index], new int[6]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[5] >> this.shiftBits == 1) {
               this.opponent.life = Math.max(this.opponent.life + (values[2] >> this.shiftBits), 0);
            } else {
               this.opponent.life = Math.max(this.opponent.life + (values[2] >> this.shiftBits) * this.velocityScale / 100 * this.opponent.scaleX / 100, 0);
            }

            if (values[4] >> this.shiftBits == 0 && this.opponent.life == 0) {
               this.opponent.life = 1;
            }

            this.opponent.life = Math.min(this.opponent.life, this.opponent.maxLife);
            break;
         case 46:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.powerLevel = Math.min(this.opponent.powerLevel + (values[2] >> this.shiftBits), this.opponent.maxPower);
            this.opponent.powerLevel = Math.max(this.opponent.powerLevel, 0);
            break;
         // Case 47 sets both stateNo and startState on the opponent, so the copy at the start of
         // its next update keeps the forced state. It also clears the opponent's stuns.
         case 47:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.stateChanged = true;
            this.opponent.prevStateNo = this.opponent.stateNo;
            this.opponent.stateNo = values[2] >> this.shiftBits;
            this.opponent.startState = this.opponent.stateNo;
            this.opponent.stateTime = 0;
            ++this.opponent.frameStateChanges;
            this.opponent.hitStun = 0;
            this.opponent.guardStun = 0;
            break;
         // Velocity is added in script scale. + binds tighter than >>, so velX 3 plus argument 6
         // (1.5) is (12 + 6) >> 2 = 4.
         case 48:
            values = this.evaluateArgs(this.currentData[index], new int[5]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.opponent.velX = (this.opponent.velX << this.shiftBits) + values[2] >> this.shiftBits;
            this.opponent.velY = (this.opponent.velY << this.shiftBits) + values[3] >> this.shiftBits;
            break;
         case 49:
            values = this.evaluateArgs(this.currentData[index], new int[5]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] != 1) {
               this.opponent.velX = values[2] >> this.shiftBits;
            }

            if (values[3] != 1) {
               this.opponent.velY = values[3] >> this.shiftBits;
            }
            break;
         // Case 50 turns the fighter around.
         case 50:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.facing = -this.facing;
            break;
         // Cases 51 and 53 add to or set vars at the whole-part index of argument 2.
         case 51:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.vars[values[2] >> this.shiftBits] += values[3] >> this.shiftBits;
            break;
         case 52:
            values = this.evaluateArgs(this.currentData[index], new int[2]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            System.out.println("xxxxxxx");
            break;
         case 53:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.vars[values[2] >> this.shiftBits] = values[3] >> this.shiftBits;
            break;
         case 54:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.velX = (this.velX << this.shiftBits) + values[2] >> this.shiftBits;
            this.velY = (this.velY << this.shiftBits) + values[3] >> this.shiftBits;
            break;
         // Case 55 multiplies velocity: (vel << 2) * m >> 14 equals vel * m / 4096, so 4096 keeps
         // it and 2048 halves it, e.g. 5 becomes 2.
         case 55:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.velX = (this.velX << this.shiftBits) * values[2] >> 14;
            this.velY = (this.velY << this.shiftBits) * values[3] >> 14;
            break;
         case 56:
            values = this.evaluateArgs(this.currentData[index], new int[4]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            if (values[2] != 1) {
               this.velX = values[2] >> this.shiftBits;
            }

            if (values[3] != 1) {
               this.velY = values[3] >> this.shiftBits;
            }
            break;
         // Case 57 widens the body for this frame; the four offsets feed clampPosition and
         // updateBounds until hitTimer lapses.
         case 57:
            values = this.evaluateArgs(this.currentData[index], new int[6]);
            if (this.hitStun > 0 && values[1] == 0) {
               break;
            }

            this.hitTimer = 1;
            this.bodyOffsetBack = values[2] >> this.shiftBits;
            this.bodyOffsetFront = values[3] >> this.shiftBits;
            this.backOffset = values[4] >> this.shiftBits;
            this.frontOffset = values[5] >> this.shiftBits;
            break;
         // Case 58 is the state entry controller with 11 arguments, run from update with slot -2.
         case 58:
            values = this.evaluateArgs(this.currentData[index], new int[11]);
            this.applyStateDef(values);
            break;
         default:
            System.out.println("No Find STATE!!");
            break;
         }

         if (type != 58 && slot != -1 && slot != -2 && slot != -3) {
            this.stateVars[slot] = values[0];
         }

      }
   }

   /**
    * Evaluates each argument row of a controller into values[n], so values must be at least as
    * long as args. A row that starts with 10 is effect-marked: the marker is skipped and
    * effectAnim is set, which animation-changing cases refuse and case 10 requires. effectAnim is
    * reset first, so it reflects only this controller.
    */
   public final int[] evaluateArgs(short[][] args, int[] values) {
      this.effectAnim = false;

      for(int n = 0; n < args.length; ++n) {
         if (args[n][0] == 10) {
            this.effectAnim = true;
            values[n] = this.evaluateExpression(args[n], true);
         } else {
            values[n] = this.evaluateExpression(args[n], false);
         }
      }

      return values;
   }

   /**
    * Reads the (tag, value) pairs with next() as postfix: a tag-8 value is pushed, and a tag-4
    * operator pops two values and pushes its result. The last value left is returned. Example:
    * pairs 8:12, 8:8, 4:8 give 12 + 8 = 20, i.e. 3 + 2 = 5 in script scale.
    */
   public final int computeResult(ExprStack stack) {
      int count = stack.size();
      this.resultStack.reset(count / 2);

      for(int n = 0; n < count / 2; ++n) {
         switch(stack.next()) {
         case 4:
            this.resultStack.push(this.applyOperator(stack.next(), this.resultStack));
            break;
         case 8:
            this.resultStack.push(stack.next());
            break;
         default:
            System.out.println("resultStack error!!");
            break;
         }
      }

      return this.resultStack.pop();
   }

   /**
    * Pops right and then left. Operators: 0 and (both above 0), 1 or (either above 0), 2..7 are
    * ==, !=, <, <=, >, >=, 8 is +, 9 is -, 10 a fixed multiply, 11 a fixed divide and 12 the
    * remainder. Logic results are trueValue or 0.
    */
   public final int applyOperator(int operator, ExprStack stack) {
      int right = stack.pop();
      int left = stack.pop();
      switch(operator) {
      case 0:
         if (left > 0 && right > 0) {
            return this.trueValue;
         }

         return 0;
      case 1:
         if (left <= 0 && right <= 0) {
            return 0;
         }

         return this.trueValue;
      case 2:
         if (left == right) {
            return this.trueValue;
         }

         return 0;
      case 3:
         if (left != right) {
            return this.trueValue;
         }

         return 0;
      case 4:
         if (left < right) {
            return this.trueValue;
         }

         return 0;
      case 5:
         if (left <= right) {
            return this.trueValue;
         }

         return 0;
      case 6:
         if (left > right) {
            return this.trueValue;
         }

         return 0;
      case 7:
         if (left >= right) {
            return this.trueValue;
         }

         return 0;
      case 8:
         return left + right;
      case 9:
         return left - right;
      case 10:
         // Fixed-point product: 12 (3) times 8 (2) is 96 >> 2 = 24 (6).
         return left * right >> this.shiftBits;
      case 11:
         // Dividing by the whole part of right keeps the scale: 12 (3) / (8 >> 2) gives 6, i.e.
         // 1.5. The right operand must be at least one whole unit in magnitude, since its whole
         // part is the divisor.
         return left / (right >> this.shiftBits);
      case 12:
         return left % right;
      default:
         System.out.println("ResultComput()  No Find Sign!!!");
         return 0;
      }
   }

   /**
    * Reads player1's keys from GameCanvas.keyState. Each key is refreshed only when it is
    * currently 0 or keyTimer is over, so a key set while keyTimer runs stays latched. Some masks
    * cover two bits, so either bit sets the key.
    */
   public final void updateKeyBits() {
      if (this.keyUp == 0 || this.keyTimer <= 0) {
         this.keyUp = (GameCanvas.keyState & 0x2008) != 0 ? this.trueValue : 0;
      }

      if (this.keyLeft == 0 || this.keyTimer <= 0) {
         this.keyLeft = (GameCanvas.keyState & 0x804) != 0 ? this.trueValue : 0;
      }

      if (this.keyDown == 0 || this.keyTimer <= 0) {
         this.keyDown = (GameCanvas.keyState & 0x201) != 0 ? this.trueValue : 0;
      }

      if (this.keyRight == 0 || this.keyTimer <= 0) {
         this.keyRight = (GameCanvas.keyState & 0x400) != 0 ? this.trueValue : 0;
      }

      if (this.keyY == 0 || this.keyTimer <= 0) {
         this.keyY = (GameCanvas.keyState & 0x100) != 0 ? this.trueValue : 0;
      }

      if (this.keyB == 0 || this.keyTimer <= 0) {
         this.keyB = (GameCanvas.keyState & 0x8002) != 0 ? this.trueValue : 0;
      }

      if (this.keyC == 0 || this.keyTimer <= 0) {
         this.keyC = (GameCanvas.keyState & 0x10000) != 0 ? this.trueValue : 0;
      }

      if (this.keyZ == 0 || this.keyTimer <= 0) {
         this.keyZ = (GameCanvas.keyState & 0x4000) != 0 ? this.trueValue : 0;
      }

      if (this.keyX == 0 || this.keyTimer <= 0) {
         this.keyX = (GameCanvas.keyState & 0x1010) != 0 ? this.trueValue : 0;
      }

      if (this.keyTrigger == 0 || this.keyTimer <= 0) {
         this.keyTrigger = (GameCanvas.keyState & 0x20000) != 0 ? this.trueValue : 0;
      }

      if (this.keyStart == 0 || this.keyTimer <= 0) {
         this.keyStart = (GameCanvas.keyState & 0x40000) != 0 ? this.trueValue : 0;
      }

      if (this.keyA == 0 || this.keyTimer <= 0) {
         this.keyA = (GameCanvas.keyState & 0x80000) != 0 ? this.trueValue : 0;
      }
   }

   /**
    * Zeroes all twelve keys. It is called at the end of a frame once keyTimer is over, and at the
    * start of a frame while scripts are paused.
    */
   public final void clearKeyBits() {
      // remember when these keys were last held, for double-tap detection
      if (this.keyUp > 0) {
         this.keyFrames[0] = GameCanvas.frameCount;
      }

      if (this.keyLeft > 0) {
         this.keyFrames[1] = GameCanvas.frameCount;
      }

      this.keyUp = 0;
      this.keyLeft = 0;
      this.keyDown = 0;
      this.keyRight = 0;
      this.keyY = 0;
      this.keyB = 0;
      this.keyC = 0;
      this.keyZ = 0;
      this.keyX = 0;
      this.keyTrigger = 0;
      this.keyStart = 0;
      this.keyA = 0;
   }

   /**
    * Returns trueValue or 0 for key code 0..11. Mode 0 reports nothing when the global key state
    * equals last frame's and keyTimer is over, so it fires only on frames where input changed.
    * Mode 15 tests a double tap, and other modes return the held value.
    */
   public final int readKey(int key, int mode) {
      if (mode == 0 && GameCanvas.prevKeyState == GameCanvas.keyState && this.keyTimer <= 0) {
         return 0;
      }

      // Double tap: up (6) or left (4) is held now and was last recorded 2 to 4 frames ago. Held
      // through frame 100, released and pressed again at 103 gives a gap of 3 and fires. When held
      // continuously, the key was recorded on the previous frame (gap 1), so it does not fire.
      if (mode == 15) {
         if (key == 6 && this.keyUp > 0 && GameCanvas.frameCount - this.keyFrames[0] >= 2 && GameCanvas.frameCount - this.keyFrames[0] <= 4) {
            return this.trueValue;
         }

         if (key == 4 && this.keyLeft > 0 && GameCanvas.frameCount - this.keyFrames[1] >= 2 && GameCanvas.frameCount - this.keyFrames[1] <= 4) {
            return this.trueValue;
         }

         return 0;
      }

      switch(key) {
      case 0:
         return this.keyTrigger;
      case 1:
         return this.keyY;
      case 2:
         return this.keyDown;
      case 3:
         return this.keyRight;
      case 4:
         return this.keyLeft;
      case 5:
         return this.keyX;
      case 6:
         return this.keyUp;
      case 7:
         return this.keyZ;
      case 8:
         return this.keyB;
      case 9:
         return this.keyC;
      case 10:
         return this.keyStart;
      case 11:
         return this.keyA;
      default:
         System.out.println("No KeyCode!!");
         return 0;
      }
   }

   /**
    * Applies a state's entry arguments. 0 sets powerCost; 2..8 set poseType and stateType raw,
    * then animation, control, sprite priority and velocity, each unless raw 1. 9 adds power within
    * 0..maxPower, and 10 turns the fighter toward the opponent on the state's first frame. Nothing
    * happens while GameCanvas.isPaused() is true.
    */
   public final void applyStateDef(int[] values) {
      if (GameCanvas.isPaused()) {
         return;
      }

      this.powerCost = values[0] >> this.shiftBits;
      if (values[2] != 1) {
         this.poseType = values[2];
      }

      if (values[3] != 1) {
         this.stateType = values[3];
      }

      if (values[4] != 1) {
         this.animIndex = values[4] >> this.shiftBits;
         if (this.effectAnim) {
            System.out.println("AnimF in StateDof is Error!!");
         } else {
            this.animation.computeBounds(this.animIndex, this.facing < 0);
         }
      }

      if (values[5] != 1) {
         this.controlEnabled = values[5] >> this.shiftBits;
      }

      if (values[6] != 1) {
         this.spritePriority = values[6] >> this.shiftBits;
      }

      if (values[7] != 1) {
         this.velX = values[7] >> this.shiftBits;
      }

      if (values[8] != 1) {
         this.velY = values[8] >> this.shiftBits;
      }

      this.powerLevel += values[9] >> this.shiftBits;
      this.powerLevel = Math.max(this.powerLevel, 0);
      this.powerLevel = Math.min(this.powerLevel, this.maxPower);
      if (values[10] >> this.shiftBits > 0 && this.posDiffX < 0 && this.stateTime == 0) {
         this.facing = -this.facing;
      }
   }

   /**
    * Writes an (x, y) pair at out[outIndex] from a raw position type. 92 is relative to owner and
    * 96 to its opponent, with x along that fighter's facing. 104 gives the negated cameraX, and
    * 108 an offset from 176. 68 and 100 choose between dx and a 176-based form by owner's facing.
    * Other types leave out unchanged.
    */
   public final void setExplodPos(Fighter owner, int[] out, int posType, int dx, int dy, int outIndex) {
      if (GameCanvas.isPaused()) {
         return;
      }

      switch(posType) {
      case 68:
         if (owner.facing < 0) {
            out[outIndex] = 176 + dx * owner.facing;
            out[outIndex + 1] = dy;
            return;
         }

         out[outIndex] = dx;
         out[outIndex + 1] = dy;
         return;
      case 92:
         out[outIndex] = owner.posX + dx * owner.facing;
         out[outIndex + 1] = owner.posY + dy;
         return;
      case 96:
         out[outIndex] = owner.opponent.posX + dx * owner.opponent.facing;
         out[outIndex + 1] = owner.opponent.posY + dy;
         return;
      case 100:
         if (owner.facing > 0) {
            out[outIndex] = 176 + dx;
            out[outIndex + 1] = dy;
            return;
         }

         out[outIndex] = dx * owner.facing;
         out[outIndex + 1] = dy;
         return;
      case 104:
         out[outIndex] = -GameCanvas.cameraX;
         out[outIndex + 1] = 0;
         return;
      case 108:
         out[outIndex] = 176 + dx;
         out[outIndex + 1] = dy;
         return;
      default:
         System.out.println("No Find Explod Postype!!");
         return;
      }
   }

   /**
    * Works only when the position differs from x/y. It keeps the fighter between the 0 and 176
    * limits shifted by cameraX, pushes overlapping fighters apart, steers cameraX, and lets a
    * cornered opponent in a hit state push this fighter back.
    */
   public final void clampPosition() {
      if (this.posX != this.x || this.posY != this.y) {
         // The left limit uses constTable[3] plus bodyOffsetFront when facing 1 and constTable[4]
         // plus bodyOffsetBack otherwise. The right limit uses the other pair, so the wall
         // distance follows the body's extent on that side.
         if (this.posX + GameCanvas.cameraX < (this.facing > 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)) {
            this.posX = -GameCanvas.cameraX + (this.facing > 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack);
         } else if (this.posX + GameCanvas.cameraX > 176 - (this.facing < 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)) {
            this.posX = -GameCanvas.cameraX + 176 - (this.facing < 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack);
         }

         // Bounds are refreshed before the overlap loop. The loop then shifts posX and leftEdge
         // together by one per step, so it can finish without recomputing them.
         this.updateBounds();
         // push the two fighters apart until their bodies no longer overlap
         if (GameCanvas.frameCount != 0 && this.canCombine && this.opponent.canCombine) {
            while(this.boxesOverlap(this.leftEdge, this.topEdge, this.widthTotal, this.shadowOffset, this.opponent.leftEdge, this.opponent.topEdge, this.opponent.widthTotal, this.opponent.shadowOffset)) {
               // Exactly equal positions move player1 left and player2 right, whichever fighter is
               // clamping. The next pass then finds unequal positions and separates the edges.
               if (this.posX == this.opponent.posX) {
                  --GameCanvas.player1.posX;
                  ++GameCanvas.player2.posX;
                  continue;
               }

               if (this.posX - this.opponent.posX < 0) {
                  --this.posX;
                  --this.leftEdge;
                  ++this.opponent.posX;
                  ++this.opponent.leftEdge;
                  continue;
               }

               ++this.posX;
               ++this.leftEdge;
               --this.opponent.posX;
               --this.opponent.leftEdge;
            }
         }

         // When the fighters are more than 88 apart, cameraX moves toward their midpoint in steps
         // of at most 30. Otherwise it moves when this fighter passes the 44 or 132 marks.
         if (Math.abs(this.opponent.posX - this.posX) > 88) {
            if ((this.opponent.posX + this.posX) / 2 < 88 - GameCanvas.cameraX && this.posX - GameCanvas.cameraX != (this.facing > 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)
                  && this.opponent.posX - GameCanvas.cameraX != (this.facing > 0 ? this.constTable[3] >> this.shiftBits : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)) {
               GameCanvas.cameraX += Math.min(Math.abs((this.opponent.posX + this.posX) / 2 - (88 - GameCanvas.cameraX)), 30);
            } else if ((this.opponent.posX + this.posX) / 2 > 88 - GameCanvas.cameraX
                  && this.posX - GameCanvas.cameraX != 176 - (this.facing < 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)
                  && this.opponent.posX - GameCanvas.cameraX != 176 - (this.facing < 0 ? (this.constTable[3] >> this.shiftBits) + this.bodyOffsetFront : (this.constTable[4] >> this.shiftBits) + this.bodyOffsetBack)) {
               GameCanvas.cameraX -= Math.min(Math.abs((this.opponent.posX + this.posX) / 2 - (88 - GameCanvas.cameraX)), 30);
            }
         } else if (this.posX + GameCanvas.cameraX < 44 && GameCanvas.cameraX < 0) {
            GameCanvas.cameraX += Math.min(Math.abs(44 - GameCanvas.cameraX - this.posX), 30);
         } else if (this.posX + GameCanvas.cameraX > 132 && GameCanvas.cameraX > 0) {
            GameCanvas.cameraX -= Math.min(Math.abs(132 - GameCanvas.cameraX - this.posX), 30);
         }

         GameCanvas.cameraX = Math.min(GameCanvas.cameraX, 0);
         GameCanvas.cameraX = Math.max(GameCanvas.cameraX, 0);
         // Corner push: the opponent is at a limit, in stateType 20, moving toward that limit, not
         // in poseType 8 or 12, and not hit with attribute 232, 236, 240 or 244. In that case this
         // fighter moves away by the opponent's velX. currentHitAttrs is read only after the
         // stateType test passes.
         if (this.opponent.posX + GameCanvas.cameraX >= 176 - (this.opponent.facing < 0 ? (this.opponent.constTable[3] >> this.shiftBits) + this.opponent.bodyOffsetFront : (this.opponent.constTable[4] >> this.shiftBits) + this.opponent.bodyOffsetBack)) {
            if (this.opponent.facing < 0 && this.opponent.velX < 0 && this.opponent.stateType == 20 && this.opponent.poseType != 8 && this.opponent.currentHitAttrs[1] != 232 && this.opponent.currentHitAttrs[1] != 236
                  && this.opponent.currentHitAttrs[1] != 240 && this.opponent.currentHitAttrs[1] != 244 && this.opponent.poseType != 12) {
               this.posX += this.opponent.velX * this.facing;
               return;
            }

            if (this.opponent.facing > 0 && this.opponent.velX > 0 && this.opponent.stateType == 20 && this.opponent.poseType != 8 && this.opponent.currentHitAttrs[1] != 232 && this.opponent.currentHitAttrs[1] != 236
                  && this.opponent.currentHitAttrs[1] != 240 && this.opponent.currentHitAttrs[1] != 244 && this.opponent.poseType != 12) {
               this.posX -= this.opponent.velX * this.facing;
               return;
            }
         } else if (this.opponent.posX + GameCanvas.cameraX <= (this.opponent.facing > 0 ? (this.opponent.constTable[3] >> this.shiftBits) + this.opponent.bodyOffsetFront : (this.opponent.constTable[4] >> this.shiftBits) + this.opponent.bodyOffsetBack)) {
            if (this.opponent.facing < 0 && this.opponent.velX > 0 && this.opponent.stateType == 20 && this.opponent.poseType != 8 && this.opponent.currentHitAttrs[1] != 232 && this.opponent.currentHitAttrs[1] != 236
                  && this.opponent.currentHitAttrs[1] != 240 && this.opponent.currentHitAttrs[1] != 244 && this.opponent.poseType != 12) {
               this.posX -= this.opponent.velX * this.facing;
               return;
            }

            if (this.opponent.facing > 0 && this.opponent.velX < 0 && this.opponent.stateType == 20 && this.opponent.poseType != 8 && this.opponent.currentHitAttrs[1] != 232 && this.opponent.currentHitAttrs[1] != 236
                  && this.opponent.currentHitAttrs[1] != 240 && this.opponent.currentHitAttrs[1] != 244 && this.opponent.poseType != 12) {
               this.posX += this.opponent.velX * this.facing;
            }
         }
      }
   }

   /**
    * Axis-aligned (x, y, width, height) test with inclusive edges, so touching boxes overlap: x 10
    * with width 20 reaches 30 and meets a box starting at 30. Any zero width or height means no
    * overlap.
    */
   public final boolean boxesOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      if (aw != 0 && ah != 0 && bw != 0 && bh != 0) {
         if (ax + aw >= bx && ax <= bx + bw && ay + ah >= by && ay <= by + bh) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Recomputes the body box and edge distances from constTable: [3]/[4] for a poseType other than
    * 8, [5]/[6] for poseType 8, chosen by facing and widened by frontOffset/backOffset.
    * distanceFront and distanceBack measure to the 0 and 176 limits after cameraX.
    */
   public final void updateBounds() {
      if (this.poseType != 8) {
         if (this.facing > 0) {
            this.leftEdge = this.posX - ((this.constTable[3] >> this.shiftBits) + this.frontOffset);
            this.distanceFront = this.posX + GameCanvas.cameraX - (this.constTable[3] >> this.shiftBits);
            this.distanceBack = 176 - (this.posX + GameCanvas.cameraX) - (this.constTable[4] >> this.shiftBits);
         } else {
            this.leftEdge = this.posX - ((this.constTable[4] >> this.shiftBits) + this.backOffset);
            this.distanceFront = 176 - (this.posX + GameCanvas.cameraX) - (this.constTable[3] >> this.shiftBits);
            this.distanceBack = this.posX + GameCanvas.cameraX - (this.constTable[4] >> this.shiftBits);
         }

         this.widthTotal = (this.constTable[3] >> this.shiftBits) + this.frontOffset + (this.constTable[4] >> this.shiftBits) + this.backOffset;
      } else if (this.poseType == 8) {
         if (this.facing > 0) {
            this.leftEdge = this.posX - ((this.constTable[5] >> this.shiftBits) + this.frontOffset);
            this.distanceFront = this.posX + GameCanvas.cameraX - (this.constTable[5] >> this.shiftBits);
            this.distanceBack = 176 - (this.posX + GameCanvas.cameraX) - (this.constTable[6] >> this.shiftBits);
         } else {
            this.leftEdge = this.posX - ((this.constTable[6] >> this.shiftBits) + this.backOffset);
            this.distanceFront = 176 - (this.posX + GameCanvas.cameraX) - (this.constTable[5] >> this.shiftBits);
            this.distanceBack = this.posX + GameCanvas.cameraX - (this.constTable[6] >> this.shiftBits);
         }

         this.widthTotal = (this.constTable[5] >> this.shiftBits) + this.frontOffset + (this.constTable[6] >> this.shiftBits) + this.backOffset;
      }

      // The box's top is posY plus constTable[7], and clampPosition also passes constTable[7] as
      // the box height.
      this.topEdge = this.posY + (this.constTable[7] >> this.shiftBits);
      this.shadowOffset = this.constTable[7] >> this.shiftBits;
   }

   /**
    * Lands a hit described by the 81-entry attrs on the opponent, either from the armed direct hit
    * (fromExplod false, slot -1) or from explod slot. It proceeds only when the opponent's filters
    * allow it, hitTypeMatches passes and the juggle budget holds. It then picks a spark, resolves
    * guard or hit, writes damage, power, stun, knockback and the hit record onto the opponent, and
    * may switch either fighter's state.
    */
   public final void applyHit(int[] attrs, boolean fromExplod, int slot) {
      if (GameCanvas.isFrozen()) {
         return;
      }

      // Juggle budget: against an opponent with counterHitFlag set, powerGained plus powerCost
      // must stay at or below 21 unless armorMid is set. With powerCost 8, hits pass at 0 + 8 and
      // 8 + 8 but fail at 16 + 8 = 24.
      if (this.attrsAllowHit(fromExplod, slot) && this.hitTypeMatches(attrs) && (this.powerGained + this.powerCost <= 21 || this.armorMid || this.opponent.counterHitFlag == 0)) {
         // An explod records the hit frame for its re-hit delay and loses one of its opponent
         // hits, dying at zero.
         if (!fromExplod) {
            this.moveContact = 1;
            ++this.frameStateChanges;
         } else {
            this.explodLastHit[slot] = GameCanvas.frameCount;
            if (--this.explodOpponentHitsLeft[slot] <= 0) {
               this.explodAlive[slot] = false;
            }
         }

         // The opponent receives the four raw codes of this hit; clampPosition later reads [1].
         this.opponent.currentHitAttrs = new int[4];

         for(int n = 0; n < this.opponent.currentHitAttrs.length; ++n) {
            if (fromExplod) {
               this.opponent.currentHitAttrs[n] = this.explodStateArgs[slot][n];
            } else {
               this.opponent.currentHitAttrs[n] = this.defaultAttrs[n];
            }
         }

         int sparkSlot = 0;

         // Spark slot: the first unused one, otherwise slot 0 or 1 chosen by sparkTimers.
         for(int n = 0; n < this.sparkUsed.length; ++n) {
            if (this.sparkUsed[n] == 0) {
               sparkSlot = n;
               break;
            }

            if (n == this.sparkUsed.length - 1) {
               sparkSlot = this.sparkTimers[0] > this.sparkTimers[1] ? 0 : 1;
            }
         }

         this.sparkUsed[sparkSlot] = 1;
         // The spark's x is relative to the opponent along its facing; its y is relative to the
         // explod or to this fighter.
         this.sparkPositions[sparkSlot * 2] = this.opponent.posX + attrs[19] * this.opponent.facing;
         if (fromExplod) {
            this.sparkPositions[sparkSlot * 2 + 1] = this.explodPositions[slot * 2 + 1] + attrs[20];
         } else {
            this.sparkPositions[sparkSlot * 2 + 1] = this.posY + attrs[20];
         }

         this.sparkTimers[sparkSlot] = 0;
         this.sparkFacing[sparkSlot] = this.facing <= 0;
         // The hit is guarded when its guard flag for the opponent's poseType is 1 (attrs[5] for
         // 0, [6] for 4, [7] for 8), the opponent is in states 120..158, and this fighter has no
         // armorLow.
         if ((attrs[5] == 1 && this.opponent.poseType == 0 || attrs[6] == 1 && this.opponent.poseType == 4 || attrs[7] == 1 && this.opponent.poseType == 8) && this.opponent.stateNo > 119
               && this.opponent.stateNo < 159 && !this.armorLow) {
            // guarded
            if (fromExplod) {
               // The attacker's pause comes from attrs[15]; an explod waits instead, and a direct
               // hit sets hitStun, with guardStun one longer and keys buffered two longer.
               this.explodWaitTime[slot] = attrs[15];
            } else {
               this.moveGuarded = 1;
               this.hitStun = attrs[15];
               this.guardStun = this.hitStun + 1;
               this.keyTimer = this.hitStun + 2;
            }

            // The guarding opponent goes straight to state 150, 151 or 152 by poseType, with
            // blockStun from attrs[16]. Chip damage attrs[12] and power attrs[71]/[73] apply, and
            // attrs[67] equal to 0 keeps it alive.
            this.opponent.blockStun = attrs[16];
            this.opponent.stateChanged = true;
            this.opponent.prevStateNo = this.opponent.stateNo;
            if (this.opponent.poseType == 0) {
               this.opponent.stateNo = 150;
            } else if (this.opponent.poseType == 4) {
               this.opponent.stateNo = 151;
            } else if (this.opponent.poseType == 8) {
               this.opponent.stateNo = 152;
            }

            this.opponent.stateTime = 0;
            ++this.opponent.frameStateChanges;
            this.opponent.startState = this.opponent.stateNo;
            this.opponent.hitStun = 0;
            this.opponent.guardStun = 0;
            this.sparks[sparkSlot].playAnimation(attrs[18]);
            this.opponent.life = Math.max(this.opponent.life - attrs[12], 0);
            this.powerLevel = Math.max(this.powerLevel + attrs[71], 0);
            this.opponent.powerLevel = Math.max(this.opponent.powerLevel + attrs[73], 0);
            if (attrs[67] == 0 && this.opponent.life == 0) {
               this.opponent.life = 1;
            }
         } else {
            // Hit: the pause is attrs[13], set on this fighter for a direct hit or as the explod's
            // wait time. explodHit marks the slot for readFunction case 9.
            if (fromExplod) {
               this.explodWaitTime[slot] = attrs[13];
               this.explodHit[slot] = 1;
            } else {
               this.moveHit = 1;
               this.hitStun = attrs[13];
               this.guardStun = this.hitStun + 1;
               this.keyTimer = this.hitStun + 2;
            }

            // Combo: the first counted hit sets 2, then each adds attrs[69], capped at 99. Nothing
            // counts until the opponent is already in stateType 20.
            if (this.opponent.stateType == 20) {
               if (this.comboCounter == 0) {
                  this.comboCounter = 2;
               } else {
                  this.comboCounter = Math.min(this.comboCounter + attrs[69], 99);
               }
            }

            this.opponent.counterHitFlag = attrs[52];
            this.opponent.blockStun = attrs[14];
            this.sparks[sparkSlot].playAnimation(attrs[17]);
            this.opponent.stateChanged = true;
            this.opponent.prevStateNo = this.opponent.stateNo;
            // New opponent state: without counterHitFlag and with a poseType other than 8, it is
            // 5000 from poseType 0 and 5010 otherwise. Else it is 5020, where attrs[58] equal to 1
            // forces counterHitFlag on.
            if (this.opponent.counterHitFlag == 0 && this.opponent.poseType != 8) {
               if (this.opponent.poseType != 0) {
                  if (this.opponent.counterHitFlag == 0 || this.opponent.poseType == 4) {
                     this.opponent.stateNo = 5010;
                  }
               } else {
                  this.opponent.stateNo = 5000;
               }
            } else {
               this.opponent.stateNo = 5020;
               if (attrs[58] == 1) {
                  this.opponent.counterHitFlag = 1;
               }
            }

            this.opponent.startState = this.opponent.stateNo;
            this.opponent.stateTime = 0;
            ++this.opponent.frameStateChanges;
            this.opponent.hitStun = 0;
            this.opponent.guardStun = 0;
            // Damage is attrs[11] scaled by velocityScale and then the opponent's scaleX, with
            // integer division in that order: 40 at 100 and 50 gives 20. attrs[66] equal to 0
            // keeps at least 1 life.
            this.opponent.life = Math.max(this.opponent.life - attrs[11] * this.velocityScale / 100 * this.opponent.scaleX / 100, 0);
            if (attrs[66] == 0 && this.opponent.life == 0) {
               this.opponent.life = 1;
            }

            if (this.opponent.counterHitFlag == 1) {
               this.powerGained += this.powerCost;
            }

            GameCanvas.sfxGroup = attrs[74];
            GameCanvas.sfxIndex = attrs[76];
            // The knockback x keeps the sign of attrs[53] when the fighters face opposite ways and
            // flips it otherwise; controller 18 applies it later.
            this.opponent.moveVelX = attrs[53] * (this.facing == -this.opponent.facing ? 1 : -1);
            this.opponent.moveVelY = attrs[54];
            this.powerLevel = Math.max(this.powerLevel + attrs[70], 0);
            this.opponent.powerLevel = Math.max(this.opponent.powerLevel + attrs[72], 0);
            // attrs[45] of -1 turns this fighter, and attrs[46] aligns it with (1) or against (-1)
            // the opponent's facing. attrs[47] of 1 turns the opponent when this fighter is behind
            // it.
            if (attrs[45] == -1) {
               this.facing = -this.facing;
            }

            if (attrs[46] == 1) {
               this.facing = this.opponent.facing;
            } else if (attrs[46] == -1) {
               this.facing = -this.opponent.facing;
            }

            if (attrs[47] == 1 && this.opponent.posDiffX < 0) {
               this.opponent.facing = -this.opponent.facing;
            }
         }

         if (!fromExplod) {
            this.spritePriority = attrs[43];
         }

         this.opponent.spritePriority = attrs[44];
         this.opponent.life = Math.min(this.opponent.life, this.opponent.maxLife);
         this.powerLevel = Math.min(this.powerLevel, this.maxPower);
         this.opponent.powerLevel = Math.min(this.opponent.powerLevel, this.opponent.maxPower);
         // Hit record on the opponent, read back by its controllers 11, 16, 18 and 20 and by
         // readFunction case 2. damage and the two hit-box heights use the same percentage scaling
         // as life, divided once by 10000.
         this.opponent.guardFlag = attrs[68];
         this.opponent.damage = attrs[57] * (this.velocityScale * this.opponent.scaleX) / 10000;
         this.opponent.lowerY = attrs[9];
         this.opponent.upperY = attrs[10];
         this.opponent.lowX = attrs[22];
         this.opponent.lowY = attrs[23];
         this.opponent.hitBoxTop = attrs[11] * (this.velocityScale * this.opponent.scaleX) / 10000;
         this.opponent.hitBoxHeight = attrs[12] * (this.velocityScale * this.opponent.scaleX) / 10000;
         this.opponent.hitBoxLeft = attrs[25];
         this.opponent.hitBoxRight = attrs[24];
         this.opponent.shadowY = attrs[29];
         this.opponent.shadowX = attrs[31];
         this.opponent.stateYTop = attrs[8];
         this.opponent.gaugeGain = attrs[77];
         this.opponent.throwFlag = attrs[79];
         // After the round ends, both lives are restored from their snapshots.
         if (this.phase == 3) {
            this.life = this.savedLife;
            this.opponent.life = this.opponent.savedLife;
         }

         // Bounce and counterHitTime follow the opponent's new state. 5000 or 5080 while alive
         // uses attrs[26], [32] and [33]. States 130..158 while alive use [27] and [34], with no
         // vertical bounce. 5020, 5090 or a dead opponent use [28], [35] and [36]. Any other state
         // keeps the old values.
         if (this.opponent.stateNo != 5000 && this.opponent.stateNo != 5080 || this.opponent.life <= 0) {
            if (this.opponent.stateNo > 129 && this.opponent.stateNo < 159 && this.opponent.life > 0) {
               this.opponent.counterHitTime = attrs[27];
               this.opponent.bounceX = attrs[34] * (this.facing == -this.opponent.facing ? 1 : -1);
               this.opponent.bounceY = 0;
            } else if (this.opponent.stateNo == 5020 || this.opponent.stateNo == 5090 || this.opponent.life <= 0) {
               this.opponent.counterHitTime = attrs[28];
               this.opponent.bounceX = attrs[35] * (this.facing == -this.opponent.facing ? 1 : -1);
               this.opponent.bounceY = attrs[36];
            }
         } else {
            this.opponent.counterHitTime = attrs[26];
            this.opponent.bounceX = attrs[32] * (this.facing == -this.opponent.facing ? 1 : -1);
            this.opponent.bounceY = attrs[33];
         }

         // attrs[51] equal to 1 sends a directly hit opponent to 5000, overriding the choice
         // above.
         if (attrs[51] == 1 && this.moveHit == 1 && !fromExplod) {
            this.opponent.stateChanged = true;
            this.opponent.prevStateNo = this.opponent.stateNo;
            this.opponent.stateNo = 5000;
            this.opponent.startState = this.opponent.stateNo;
            this.opponent.stateTime = 0;
            ++this.opponent.frameStateChanges;
            this.opponent.hitStun = 0;
            this.opponent.guardStun = 0;
         }

         // Non-negative attrs[48] and attrs[49] switch this fighter and the opponent to new
         // states. This fighter's new state runs at once through a nested update when called from
         // the controller loop.
         if (this.moveHit == 1 || fromExplod) {
            if (attrs[48] >= 0) {
               this.prevStateNo = this.stateNo;
               this.stateNo = attrs[48];
               this.startState = this.stateNo;
               this.stateTime = 0;
               ++this.frameStateChanges;
               this.hitStun = 0;
               this.guardStun = 0;
               if (this.inHitCheck) {
                  ++this.recursionDepth;
                  this.update();
                  --this.recursionDepth;
               }
            }

            if (attrs[49] >= 0) {
               this.opponent.prevStateNo = this.opponent.stateNo;
               this.opponent.stateNo = attrs[49];
               this.opponent.startState = this.opponent.stateNo;
               this.opponent.stateTime = 0;
               ++this.opponent.frameStateChanges;
               this.opponent.hitStun = 0;
               this.opponent.guardStun = 0;
            }
         }

         // An explod that used up its opponent hits and has explodDelayFlags set switches to its
         // default animation, or is freed when that animation is -1, and stops moving.
         if (fromExplod && this.explodOpponentHitsLeft[slot] <= 0 && this.explodDelayFlags[slot] != 0) {
            if (this.explodDefaultAnim[slot] != -1) {
               this.explods[slot].computeBounds(this.explodDefaultAnim[slot], this.facing < 0);
            } else {
               this.explodIds[slot] = 0;
               this.explodStateArgs[slot] = null;
               this.explodPayloads[slot] = null;
            }

            this.explodVelocities[slot * 2] = 0;
            this.explodVelocities[slot * 2 + 1] = 0;
            this.explodAccelOffsets[slot * 2] = 0;
            this.explodAccelOffsets[slot * 2 + 1] = 0;
         }

         // The opponent's canAct and pointsCounter drop to 0, and its next update skips the timer
         // and input block once. A direct hit disarms this fighter.
         this.opponent.canAct = 0;
         this.opponent.pointsCounter = 0;
         this.opponent.skipUpdate = true;
         if (!fromExplod) {
            this.grabAttrs = null;
            this.grabbed = false;
         }
      }
   }

   /**
    * Fires the armed direct hit when it is armed, stateType is 8, and this animation's boundsA
    * overlaps the opponent's boundsB or boundsC.
    */
   public final void checkHit() {
      if (GameCanvas.isFrozen()) {
         return;
      }

      if (this.grabbed && this.stateType == 8 && (this.boxesOverlap(this.animation.boundsA[0], this.animation.boundsA[1], this.animation.boundsA[2], this.animation.boundsA[3], this.opponent.animation.boundsB[0], this.opponent.animation.boundsB[1], this.opponent.animation.boundsB[2], this.opponent.animation.boundsB[3])
            || this.boxesOverlap(this.animation.boundsA[0], this.animation.boundsA[1], this.animation.boundsA[2], this.animation.boundsA[3], this.opponent.animation.boundsC[0], this.opponent.animation.boundsC[1], this.opponent.animation.boundsC[2], this.opponent.animation.boundsC[3]))) {
         this.applyHit(this.grabAttrs, false, -1);
      }
   }

   /**
    * For each live explod (id set, wait over, alive), first resolves clashes with the opponent's
    * explods on boundsB. It then hits the opponent when the explod's boundsA overlaps the
    * opponent's boundsB or boundsC.
    */
   public final void checkExplodHits() {
      for(int n = 0; n < this.explodIds.length; ++n) {
         if (this.explodIds[n] != 0 && this.explodWaitTime[n] <= 0 && this.explodAlive[n]) {
            for(int other = 0; other < this.opponent.explodIds.length; ++other) {
               if (this.opponent.explodIds[other] != 0 && this.boxesOverlap(this.explods[n].boundsB[0], this.explods[n].boundsB[1], this.explods[n].boundsB[2], this.explods[n].boundsB[3], this.opponent.explods[other].boundsB[0],
                     this.opponent.explods[other].boundsB[1], this.opponent.explods[other].boundsB[2], this.opponent.explods[other].boundsB[3])) {
                  // Only explods with explodDelayFlags set lose durability in a clash. At zero
                  // they switch to the end animation, or are freed when it is -1, and stop moving.
                  if (this.explodDelayFlags[n] != 0) {
                     --this.explodHitsLeft[n];
                  }

                  if (this.explodHitsLeft[n] <= 0) {
                     if (this.explodEndAnim[n] != -1) {
                        this.explods[n].playAnimation(this.explodEndAnim[n]);
                     } else {
                        this.explodIds[n] = 0;
                        this.explodStateArgs[n] = null;
                        this.explodPayloads[n] = null;
                     }

                     this.explodVelocities[n * 2] = 0;
                     this.explodVelocities[n * 2 + 1] = 0;
                     this.explodAccelOffsets[n * 2] = 0;
                     this.explodAccelOffsets[n * 2 + 1] = 0;
                  }
               }
            }

            // Re-hit delay: more than explodSpawnTime plus explodWaitTime frames must pass since
            // the last hit, e.g. spawn 5, wait 3 and a last hit at 100 allow a hit at frame 109.
            if (GameCanvas.frameCount - this.explodLastHit[n] > this.explodSpawnTime[n] + this.explodWaitTime[n] && this.explodIds[n] != 0 && (this.boxesOverlap(this.explods[n].boundsA[0], this.explods[n].boundsA[1], this.explods[n].boundsA[2], this.explods[n].boundsA[3],
                  this.opponent.animation.boundsB[0], this.opponent.animation.boundsB[1], this.opponent.animation.boundsB[2], this.opponent.animation.boundsB[3]) || this.boxesOverlap(this.explods[n].boundsA[0], this.explods[n].boundsA[1], this.explods[n].boundsA[2],
                  this.explods[n].boundsA[3], this.opponent.animation.boundsC[0], this.opponent.animation.boundsC[1], this.opponent.animation.boundsC[2], this.opponent.animation.boundsC[3]))) {
               this.applyHit(this.explodPayloads[n], true, n);
            }
         }
      }
   }

   /**
    * Converts 81 script-scale arguments starting at source[offset] into whole values, so source
    * must hold at least offset + 81 entries. Defaults copy lower indexes that are already built,
    * so the ascending order matters.
    */
   public final int[] buildStateAttrs(int[] source, int[] previous, int offset) {
      int[] attrs = new int[81];

      // -1 (or an unset 1) means "same as the related attribute"
      for(int n = 0; n < attrs.length; ++n) {
         // For example, attrs[15] given as -1 copies attrs[13], so the guard pause equals the hit
         // pause. attrs[41] and attrs[42] given as raw 1 become 176 and 220.
         if (n == 9 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[8];
         } else if (n == 10 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[8];
         } else if (n == 15 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[13];
         } else if (n == 16 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[14];
         } else if (n == 18 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[17];
         } else if (n == 23 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[22];
         } else if (n == 25 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[24];
         } else if (n == 27 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[26];
         } else if (n == 28 && source[n + offset] >> this.shiftBits == -1) {
            attrs[n] = attrs[26];
         } else if (n == 34 && source[n + offset] == 1) {
            attrs[n] = attrs[32];
         } else if (n == 37 && source[n + offset] == 1) {
            attrs[n] = attrs[35];
         } else if (n == 38 && source[n + offset] == 1) {
            attrs[n] = attrs[36];
         } else if (n == 41 && source[n + offset] == 1) {
            attrs[n] = 176;
         } else if (n == 42 && source[n + offset] == 1) {
            attrs[n] = 220;
         } else if (n == 48 && source[n + offset] >> this.shiftBits == -5) {
            attrs[n] = -5;
         } else if (n == 49 && source[n + offset] >> this.shiftBits == -5) {
            attrs[n] = -5;
         } else if (n == 58 && source[n + offset] == 1) {
            attrs[n] = attrs[52];
         } else if (n == 61 && source[n + offset] == 1) {
            attrs[n] = attrs[26];
         } else if (n == 67 && source[n + offset] == 1) {
            attrs[n] = attrs[66];
         } else if (n == 68 && source[n + offset] == 1) {
            attrs[n] = attrs[66];
         } else {
            // Every other entry is the whole part, e.g. raw 40 becomes 10.
            attrs[n] = source[n + offset] >> this.shiftBits;
         }
      }

      return attrs;
   }

   /**
    * Checks the opponent's hit filter against this hit's raw codes (defaultAttrs, or
    * explodStateArgs for an explod). With no filter the hit is allowed. An admit filter allows
    * only a full match, and a refuse filter allows anything except a full match. A full match
    * needs both the type code and the attribute code to match.
    */
   public final boolean attrsAllowHit(boolean fromExplod, int slot) {
      int typeMatch = 0;
      int attrMatch = 0;
      int onlyListed = 0;
      if (this.opponent.oppAttrs != null) {
         onlyListed = 1;
      } else if (this.opponent.oppAttrsAlt == null) {
         return true;
      }

      int[] filter;
      if (onlyListed != 0) {
         filter = this.opponent.oppAttrs;
      } else {
         filter = this.opponent.oppAttrsAlt;
      }

      int[] attrs;
      if (!fromExplod) {
         attrs = this.defaultAttrs;
      } else {
         attrs = this.explodStateArgs[slot];
      }

      // Type codes 0, 4 and 8 each match their own code or a combined code: 192 matches all three,
      // 204 matches 0 and 8, 188 matches 0 and 4, and 196 matches 4 and 8.
      switch(attrs[0]) {
      case 0:
         if (filter[0] != 0 && filter[0] != 204 && filter[0] != 188 && filter[0] != 192) {
            break;
         }

         typeMatch = 1;
         break;
      case 4:
         if (filter[0] != 4 && filter[0] != 188 && filter[0] != 196 && filter[0] != 192) {
            break;
         }

         typeMatch = 1;
         break;
      case 8:
         if (filter[0] != 8 && filter[0] != 204 && filter[0] != 196 && filter[0] != 192) {
            break;
         }

         typeMatch = 1;
         break;
      default:
         break;
      }

      // attrs[1] must equal one of filter entries 1..3, or one of those entries must be 212, which
      // matches any attribute.
      for(int n = 1; n < filter.length; ++n) {
         if (attrs[1] == filter[n] || filter[n] == 212) {
            attrMatch = 1;
         }
      }

      if (onlyListed != 0) {
         if (typeMatch != 0 && attrMatch != 0) {
            return true;
         }

         return false;
      }

      if (typeMatch != 0 && attrMatch != 0) {
         return false;
      }

      return true;
   }

   /**
    * Checks the 81-entry hit against the opponent's state. attrs[80] of 1 hits only an opponent in
    * stateType 20, -1 only one outside it, and 0 either. A hit with attrs[1] of 0 misses an
    * opponent with counterHitFlag 1. Otherwise it lands when its flag for the opponent's poseType
    * is 1 (attrs[0] for 8, [2] for 0, [3] for 4, [4] for 12).
    */
   public final boolean hitTypeMatches(int[] attrs) {
      if (this.opponent.stateType == 20 && attrs[80] == 1 || this.opponent.stateType != 20 && attrs[80] == -1 || attrs[80] == 0) {
         if (attrs[1] == 0 && this.opponent.counterHitFlag == 1) {
            return false;
         }

         if (attrs[0] == 1 && this.opponent.poseType == 8) {
            return true;
         }

         if (attrs[2] == 1 && this.opponent.poseType == 0) {
            return true;
         }

         if (attrs[3] == 1 && this.opponent.poseType == 4) {
            return true;
         }

         if (attrs[4] == 1 && this.opponent.poseType == 12) {
            return true;
         }
      }

      return false;
   }
}

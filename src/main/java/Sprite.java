/*
 * Manages a fixed pool of game objects that are placed from level data, kept in a layer-ordered
 * active list, and moved with tile and object collision each frame. load reads the four-byte type
 * records and loadPlacements reads the placement nodes. resetPlacements must then chain every node
 * into the unspawned list before spawn, spawnNearby or spawnPersistent take nodes off it. initPool
 * followed by register for each slot builds the free list; obtain and release move objects between
 * it and the active list, and both lists share the prev/next links. update runs the subclass's
 * updateState, sweeps the box by the velocity, clips it against tiles through probeCell/onCollide
 * and against other objects through collisionWith, then writes back a fixed-point position.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the behaviour hooks. Each instance is a pooled slot that obtain and release
 * move between the free and active lists.
 */
public abstract class Sprite extends Animation {
   // four bytes per sprite type: sheet, default frame, layer, unused
   private static byte[] typeData;
   /**
    * Every registered instance, indexed by its slot. Placement field 0 stores these slots.
    */
   private static Sprite[] pool;
   /**
    * First active sprite. The active list runs in ascending layer order, so iteration from here
    * visits lower layers first.
    */
   static Sprite activeHead;
   /**
    * Head of the free list. obtain pops from here and release pushes here.
    */
   private static Sprite freeHead;
   private static Sprite activeTail;
   /**
    * First active sprite of each layer, or null when that layer has none. setup and sortByDepth
    * use it to insert within a layer.
    */
   private static Sprite[] layerHeads;
   private static int layerCount;
   /**
    * Incremented by obtain before setup links the sprite, so inside setup a value of 1 means no
    * other sprite is active.
    */
   private static int activeCount;
   // placement nodes: [0] pool slot or -1, [1] previous, [2] next, [3] type and flags,
   // [4] frame, [5..6] position, [7..10] bounds
   static short[][] placements;
   private static int placementCount;
   /**
    * Head of the chain of unspawned nodes linked through fields 1 and 2, or -1 when no node is on
    * it.
    */
   private static int freePlacementHead;
   /**
    * prev/next belong to whichever list the sprite is on, free or active; a sprite is never on
    * both.
    */
   private Sprite prev;
   Sprite next;
   /**
    * Node that produced this sprite, or -1 for sprites made by create.
    */
   int placementIndex = -1;
   private int layer;
   private int poolIndex;
   int kind;
   int state;
   boolean mirrored;
   boolean spawned;
   boolean depthSorted;
   boolean collides;
   boolean blocking;
   boolean tileCollision;
   boolean spriteCollision;
   boolean persistent;
   int moveFlags;
   private short[] savedBox = new short[4];
   /**
    * Swept box for one update: the current box with its leading edges pushed by the move, then
    * clipped by collisions.
    */
   private short[] targetBox = new short[4];
   /**
    * Copied from placement fields 7..10 on spawn, or set by setBounds.
    */
   short[] bounds = new short[4];
   int collisionFlags;
   private int moveX;
   private int moveY;
   /**
    * Sprite whose facing edge last clipped vertical motion in update, or null.
    */
   private Sprite standingOn;
   private static int maxContacts = 4;
   /**
    * Non-blocking sprites touched in the latest update. Any beyond maxContacts are dropped, but
    * they still set flag 0x800.
    */
   private Sprite[] contacts = new Sprite[Sprite.maxContacts];
   private int contactCount;
   private Animation effect;
   boolean effectPlaying;
   private boolean effectOnce;
   /**
    * Class-wide flag that drawEffect raises when an effect frame's hit box starts at a non-zero
    * value; this class only ever sets it.
    */
   public static boolean effectTriggered;
   private Animation overlay = new Animation();
   boolean overlayVisible;

   public Sprite() {
      this.effect = new Animation();
   }

   public static void load(DataInputStream stream) throws IOException {
      // Each type record is four bytes, so a count byte read as 0..255 gives up to 1020 bytes.
      typeData = new byte[(stream.readByte() & 255) << 2];
      stream.readFully(typeData);
   }

   public static void loadPlacements(DataInputStream stream) throws IOException {
      placements = new short[placementCount = stream.readShort()][];

      // Fields 0..2 are link slots filled by resetPlacements, so only fields 3..10 come from the
      // stream.
      for(int index = 0; index < placementCount; ++index) {
         placements[index] = new short[11];
         for(int field = 3; field < 11; ++field) {
            placements[index][field] = stream.readShort();
         }
      }

   }

   /**
    * Chains nodes 0..n-1 into the unspawned list in index order and marks none as owned. It must
    * run after loadPlacements and before any spawn, because the stream leaves fields 0..2 at zero.
    */
   public static void resetPlacements() {
      for(int index = 0; index < placementCount; ++index) {
         placements[index][0] = -1;
         placements[index][1] = (short)(index - 1);
         placements[index][2] = (short)(index + 1);
      }

      placements[placementCount - 1][2] = -1;
      freePlacementHead = 0;
   }

   public static void spawnPersistent() {
      short nextIndex;
      for(int index = freePlacementHead; index >= 0; index = nextIndex) {
         short[] node = placements[index];
         // The next link is read before spawn because spawn unlinks the node and rewrites its
         // links.
         nextIndex = node[2];
         Sprite sprite;
         // Only nodes with flag 0x400 in field 3 are spawned. Their state is raised to at least 3,
         // so a state already at 4 is kept.
         if ((node[3] & 0x400) != 0 && (sprite = spawn(index)).state < 3) {
            sprite.state = 3;
         }
      }

   }

   /**
    * Reads the same 0x400 flag that spawnPersistent uses. Sprites from create have no node and
    * report false.
    */
   public final boolean isPersistent() {
      if (this.placementIndex < 0) {
         return false;
      }
      return (placements[this.placementIndex][3] & 0x400) != 0;
   }

   /**
    * Walks the unspawned list and spawns each node that Game.isNear accepts with argument 7. As in
    * spawnPersistent, the next index is saved before spawning.
    */
   public static void spawnNearby() {
      short nextIndex;
      for(int index = freePlacementHead; index >= 0; index = nextIndex) {
         short[] node = placements[index];
         nextIndex = node[2];
         if (Game.isNear(placements[index], 7)) {
            spawn(index);
         }
      }

   }

   /**
    * Clears the active list and sizes the pool. register must then run for each slot to build the
    * free list.
    */
   public static void initPool(int poolSize, int layers) {
      layerCount = layers;
      pool = new Sprite[poolSize];
      layerHeads = new Sprite[layers];
      activeCount = 0;
      activeHead = null;
      activeTail = null;
   }

   public static void register(int slot, Sprite sprite) {
      pool[slot] = sprite;
      sprite.poolIndex = slot;
      // The first registered sprite becomes freeHead and later ones go right after it, so
      // registering 0, 1, 2 gives the free order 0, 2, 1.
      if (freeHead == null) {
         freeHead = sprite;
         return;
      }
      sprite.insertAfter(freeHead);
   }

   public static void releaseAll() {
      Sprite following;
      for(Sprite sprite = activeHead; sprite != null; sprite = following) {
         following = sprite.next;
         if (sprite.state != 4) {
            sprite.release();
         }
      }

   }

   /**
    * Pops freeHead. unlink(false) splices it out without touching activeHead, activeTail or
    * layerHeads, leaving setup to link it into the active list.
    */
   private static Sprite obtain() {
      Sprite sprite;
      freeHead = (sprite = freeHead).next;
      sprite.unlink(false);
      ++activeCount;
      return sprite;
   }

   /**
    * Removes the sprite from the active list, fixing head, tail and layer head, and pushes it on
    * the front of the free list. The placement node is left alone; despawn handles it.
    */
   void release() {
      this.unlink(true);
      if (freeHead != null) {
         this.insertBefore(freeHead);
      } else {
         freeHead = this;
      }

      --activeCount;
   }

   public static Sprite spawn(int index) {
      Sprite sprite;
      // A valid index spawns from that node. Any other value, including -1, returns the first
      // active sprite whose placementIndex equals it, or null.
      if (index >= 0 && index < placements.length) {
         short[] node = placements[index];
         short slot;
         // An already-owned node returns its sprite unchanged, so spawning the same index twice
         // does not duplicate it.
         if ((slot = node[0]) >= 0) {
            return pool[slot];
         }

         // Takes the node off the unspawned list, so the nearby and persistent scans skip it while
         // it is live.
         short prevNode = node[1];
         short nextNode = node[2];
         if (prevNode >= 0) {
            placements[prevNode][2] = nextNode;
         } else {
            freePlacementHead = nextNode;
         }

         if (nextNode >= 0) {
            placements[nextNode][1] = prevNode;
         }

         sprite = obtain();
         node[0] = (short)sprite.poolIndex;
         // The type is the low byte of field 3; setup reads the higher bits as flags.
         sprite.setup(placements[index][3] & 255, index);
         sprite.state = 0;
         // onSpawn runs after setup has set position, frame and bounds, and depth sorting uses
         // whatever position onSpawn leaves.
         sprite.onSpawn();
         if (sprite.depthSorted) {
            sprite.sortByDepth();
         }
      } else {
         for(sprite = activeHead; sprite != null && sprite.placementIndex != index; sprite = sprite.next) {
         }
      }

      return sprite;
   }

   /**
    * Binds this sprite to the first node of its own kind, spawned or not. An owner that is another
    * sprite is despawned, which pushes the node onto the unspawned list; the node is then unlinked
    * and marked as ours. Returns false only when no node of this kind exists.
    */
   public final boolean claimPlacement() {
      int index = findPlacement(this.kind, -1, false);
      if (index != -1) {
         short[] node = placements[index];
         short owner;
         if ((owner = node[0]) >= 0 && owner != this.poolIndex) {
            pool[owner].despawn(false);
         } else if (owner == this.poolIndex) {
            // already ours (placementIndex is index): the node is off the free list and its links are stale
            return true;
         }

         short prevNode = node[1];
         short nextNode = node[2];
         if (prevNode >= 0) {
            placements[prevNode][2] = nextNode;
         } else {
            freePlacementHead = nextNode;
         }

         if (nextNode >= 0) {
            placements[nextNode][1] = prevNode;
         }

         node[0] = (short)this.poolIndex;
         this.placementIndex = index;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Prefers a live kind 20 sprite whose frame equals id, or any frame when id is -1. Failing
    * that, it spawns the first unspawned kind 20 node whose field 4 matches, or returns null.
    */
   public static Sprite findMarker(int unused, int id) {
      for(Sprite sprite = activeHead; sprite != null; sprite = sprite.next) {
         if (sprite.kind == 20 && (id == -1 || sprite.frameIndex == id)) {
            return sprite;
         }
      }

      int index = findPlacement(20, id, true);
      if (index >= 0) {
         return spawn(index);
      }
      return null;
   }

   /**
    * Linear scan for the first node whose type byte matches and whose field 4 matches too, unless
    * id is -1. With unspawnedOnly a match counts only if it is found on the unspawned list, which
    * is walked again for each match.
    */
   private static int findPlacement(int type, int id, boolean unspawnedOnly) {
      short[] node = null;

      for(int index = 0; index < placementCount; ++index) {
         node = placements[index];
         if (type == (node[3] & 255) && (id == -1 || id == node[4])) {
            if (!unspawnedOnly) {
               return index;
            }

            for(int listed = freePlacementHead; listed >= 0; listed = placements[listed][2]) {
               if (listed == index) {
                  return index;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Makes a sprite with no placement. Position is set before setup, because setup with no node
    * leaves it as is. The type's default frame from byte 1 is replaced when frame is not -1, and
    * the sprite starts at state 3 and mirrored.
    */
   public static Sprite create(int type, int frame, int x, int y) {
      Sprite sprite = obtain();
      sprite.setPosition(x, y, false);
      sprite.setup(type, -1);
      sprite.state = 3;
      sprite.onSpawn();
      if (frame != -1) {
         sprite.setFrame(frame, 15);
      }

      if (sprite.depthSorted) {
         sprite.sortByDepth();
      }

      return sprite;
   }

   /**
    * Builds a type 25 sprite at the origin through create. It then marks it state 4, which
    * releaseAll skips, not spawned and not mirrored.
    */
   public static Sprite createDummy(int type, int frame, int x, int y) {
      Sprite sprite = create(25, -1, 0, 0);
      sprite.state = 4;
      sprite.spawned = false;
      sprite.mirrored = false;
      return sprite;
   }

   public static int sheetIndex(int index) {
      // Byte 0 of the four-byte record for this type.
      return typeData[index << 2] & 255;
   }

   /**
    * The successor is read before release clears next, so a loop over the active list can continue
    * with the return value. With discard false the node goes back on the front of the unspawned
    * list and can spawn again; with discard true it stays off, so the scans never respawn it.
    */
   public final Sprite despawn(boolean discard) {
      Sprite following = this.next;
      this.release();
      short[] node;
      if (this.placementIndex >= 0 && (node = placements[this.placementIndex]) != null) {
         node[0] = -1;
         if (!discard) {
            if (freePlacementHead >= 0) {
               placements[freePlacementHead][1] = (short)this.placementIndex;
            }

            node[1] = -1;
            node[2] = (short)freePlacementHead;
            freePlacementHead = this.placementIndex;
         }
      }

      this.state = 0;
      return following;
   }

   private void setup(int type, int nodeIdx) {
      this.placementIndex = nodeIdx;
      this.kind = type;
      int base = type << 2;
      // The layer comes from record byte 2. An out-of-range value falls back to layer 0.
      int layerIndex = typeData[base + 2] & 255;
      if (layerIndex >= layerCount) {
         this.layer = 0;
      } else {
         this.layer = layerIndex;
      }

      // Keeps the active list in ascending layer order. A sprite whose layer is not below the
      // tail's is appended. Otherwise it goes in front of the head when the head's layer is not
      // lower, or else before its layer's head or the next higher layer head. Such a head exists
      // because the tail's layer is higher.
      if (activeCount > 1) {
         this.unlink(true);
         if (activeTail.layer < this.layer) {
            this.insertAfter(activeTail);
            // Appended after a lower-layer tail, it is the first sprite of its layer.
            layerHeads[this.layer] = this;
         } else if (activeTail.layer == this.layer) {
            this.insertAfter(activeTail);
         } else {
            if (activeHead.layer >= this.layer) {
               this.insertBefore(activeHead);
            } else {
               Sprite found;
               if ((found = layerHeads[this.layer]) == null) {
                  for(int scan = this.layer + 1; scan < layerCount && (found = layerHeads[scan]) == null; ++scan) {
                  }
               }

               this.insertBefore(found);
            }

            // Inserted in front of any same-layer sprites, so it becomes that layer's head.
            layerHeads[this.layer] = this;
         }
      } else {
         activeTail = this;
         activeHead = this;
         layerHeads[this.layer] = this;
      }

      int sheetId = typeData[base] & 255;
      this.setSheet(GameMain.sheets[sheetId]);
      // In field 3, bit 0x100 sets flipped and 0x800 sets mirrored. Position, frame and bounds
      // come from fields 5..6, 4 and 7..10.
      if (nodeIdx >= 0) {
         short[] node = placements[nodeIdx];
         this.flipped = (node[3] & 256) != 0;
         this.mirrored = (node[3] & 2048) != 0;
         this.setPosition(node[5], node[6], false);
         this.setFrame(node[4], 15);
         System.arraycopy(placements[nodeIdx], 7, this.bounds, 0, 4);
      } else {
         // With no node the sprite is unflipped and mirrored, and uses the type's default frame
         // from byte 1.
         this.flipped = false;
         this.mirrored = true;
         this.setFrame(typeData[base + 1] & 255, 15);
      }

      this.spawned = true;
   }

   public final void setBounds(int left, int top, int right, int bottom) {
      this.bounds[0] = (short)left;
      this.bounds[1] = (short)top;
      this.bounds[2] = (short)right;
      this.bounds[3] = (short)bottom;
   }

   public final void keepAlive() {
      this.state = 3;
   }

   public final void keepForever() {
      this.state = 4;
   }

   /**
    * Placed sprites get state 0 and unplaced ones state 1; both clear spawned.
    */
   public final void setMirrored(boolean mirrored) {
      if (this.placementIndex < 0) {
         this.setMirroredUnplaced(mirrored);
         return;
      }
      this.mirrored = mirrored;
      this.spawned = false;
      this.state = 0;
   }

   public final void setMirroredUnplaced(boolean mirrored) {
      this.mirrored = mirrored;
      this.spawned = false;
      this.state = 1;
   }

   /**
    * Links this sprite in front of other, on whichever list other is on, and takes over activeHead
    * or freeHead when other held it. layerHeads is left to callers.
    */
   private void insertBefore(Sprite other) {
      this.next = other;
      this.prev = other.prev;
      if (other.prev != null) {
         other.prev.next = this;
      }

      other.prev = this;
      if (other == activeHead) {
         activeHead = this;
      }

      if (other == freeHead) {
         freeHead = this;
      }

   }

   /**
    * Only activeTail is checked, because the free list keeps no tail.
    */
   private void insertAfter(Sprite other) {
      this.next = other.next;
      this.prev = other;
      if (other.next != null) {
         other.next.prev = this;
      }

      other.next = this;
      if (other == activeTail) {
         activeTail = this;
      }

   }

   /**
    * With fromActive, the head, tail and layer-head pointers move off this sprite. A layer head
    * passes to the next sprite only if it shares the layer; otherwise the layer becomes empty.
    * Without fromActive only the neighbour links are spliced.
    */
   private void unlink(boolean fromActive) {
      if (fromActive) {
         if (this == activeHead) {
            activeHead = this.next;
         }

         if (this == activeTail) {
            activeTail = this.prev;
         }

         if (layerHeads[this.layer] == this) {
            layerHeads[this.layer] = this.next != null && this.next.layer == this.layer ? this.next : null;
         }
      }

      if (this.prev != null) {
         this.prev.next = this.next;
      }

      if (this.next != null) {
         this.next.prev = this.prev;
      }

      this.prev = null;
      this.next = null;
   }

   /**
    * Restores ascending pixelY order within the layer by moving the sprite one neighbour at a
    * time, backward first. For example, y order 10, 30, 20 with this sprite at 20 moves it before
    * 30, and it stops behind 10. The backward move stops once the sprite becomes layer head, so it
    * never crosses into a lower layer.
    */
   public final void sortByDepth() {
      if (this.prev != null && this.pixelY < this.prev.pixelY && this.prev.layer == this.layer) {
         do {
            Sprite before = this.prev;
            this.unlink(true);
            this.insertBefore(before);
            if (before == layerHeads[this.layer]) {
               layerHeads[this.layer] = this;
               return;
            }

            if (this.prev == null) {
               return;
            }
         } while(this.pixelY < this.prev.pixelY);
         return;
      }

      while(this.next != null && this.pixelY > this.next.pixelY && this.next.layer == this.layer) {
         Sprite after = this.next;
         this.unlink(true);
         this.insertAfter(after);
      }

   }

   public final void update() {
      this.updateState();
      if (this.collides) {
         this.collisionFlags = 0;
         // An empty box on either axis skips collision.
         if (this.box[0] != this.box[2] && this.box[1] != this.box[3]) {
            // Fraction plus velocity splits into whole pixels and a remainder, and the arithmetic
            // shift floors negatives. Example: fraction 192 with velocity 128 gives 320, so 1
            // pixel and remainder 64. Fraction 64 with velocity -128 gives -64, so -1 pixel and
            // remainder 192.
            int fullX = (this.fixedX & 255) + this.velocityX;
            int fullY = (this.fixedY & 255) + this.velocityY;
            this.moveX = fullX >> 8;
            this.moveY = fullY >> 8;
            int fracX = fullX & 255;
            int fracY = fullY & 255;
            // With moveFlags bit 1 and no vertical motion, a 16-pixel move toward positive y is
            // swept and flag 1 recorded. The final move is whatever survives clipping.
            if (this.moveY == 0 && (this.moveFlags & 1) != 0) {
               this.collisionFlags |= 1;
               this.moveY = 16;
            }

            // box edges leading in the direction of movement
            int xSide = this.moveX >= 0 ? 2 : 0;
            int ySide = this.moveY >= 0 ? 3 : 1;
            // Only the leading edges move, so targetBox covers the whole swept area.
            System.arraycopy(this.box, 0, this.targetBox, 0, 4);
            this.targetBox[xSide] += this.moveX;
            this.targetBox[ySide] += this.moveY;

            if (this.tileCollision) {
               int savedFlags = this.collisionFlags;
               short[] target = this.targetBox;
               short[] current = this.box;
               // cell offset used when snapping an edge to a cell border
               short[] snap = new short[]{1, 1, 0, 0};
               int hits = 0;
               int result;
               if (target[xSide] == current[xSide] && target[ySide] == current[ySide]) {
                  result = 0;
               } else {
                  // Cells are 16 pixels. xOff and yOff are 1 for the right and bottom edges, which
                  // are exclusive, so from and to are the last pixels inside the box and back is
                  // the inclusive trailing pixel.
                  int xOff = xSide >> 1;
                  int yOff = ySide >> 1;
                  int fromX = current[xSide] - xOff;
                  int fromY = current[ySide] - yOff;
                  int backX = current[2 - xSide] - 1 + xOff;
                  int backY = current[4 - ySide] - 1 + yOff;
                  int toX = target[xSide] - xOff;
                  int toY = target[ySide] - yOff;
                  int cellFromX = fromX >> 4;
                  int cellBackX = backX >> 4;
                  int cellToX = toX >> 4;
                  int cellFromY = fromY >> 4;
                  int cellBackY = backY >> 4;
                  int cellToY = toY >> 4;
                  // Steps are +1 toward right or bottom and -1 toward left or top. endCol and
                  // endRow sit one step past the target cells.
                  int stepX = xSide - 1;
                  int stepY = ySide - 2;
                  boolean canLand = true;
                  // If the move stays in one cell row, columns start just past the current leading
                  // column. Otherwise they start from the trailing column, so newly entered rows
                  // are scanned at full width.
                  boolean leadingCol = cellFromY == cellToY;
                  int col = leadingCol ? cellFromX + stepX : cellBackX;
                  int endCol = cellToX + stepX;
                  int endRow = cellToY + stepY;

                  while(col != endCol) {
                     if (!leadingCol) {
                        // Columns past the box's current leading column are scanned at full
                        // height; others only in newly entered rows.
                        leadingCol = col == cellFromX + stepX;
                     }

                     boolean leadingRow = !leadingCol;
                     int row = leadingCol ? cellBackY : cellFromY + stepY;

                     while(row != endRow) {
                        if (!leadingRow) {
                           leadingRow = row == cellFromY + stepY;
                        }

                        int cell = this.probeCell(col, row);
                        // A bit 16 cell in a newly entered row snaps the y edge to the row's top
                        // when moving down, or its bottom when moving up. It also limits later
                        // columns to this row. After a wall hit it is ignored.
                        if (leadingRow && (cell & 16) != 0 && canLand) {
                           hits |= this.onCollide(col, row, cell, 16, hits);
                           target[ySide] = (short)(row + snap[ySide] << 4);
                           endRow = row;
                           break;
                        }

                        // A bit 8 cell in a newly entered column snaps the x edge, makes this
                        // column the last one and disables landing. Example: right edge 30 moving
                        // 5 scans column 2; a wall there sets the edge to 32, a 2-pixel move.
                        if (leadingCol && (cell & 8) != 0) {
                           hits |= this.onCollide(col, row, cell, 8, hits);
                           target[xSide] = (short)(col + snap[xSide] << 4);
                           endCol = col + stepX;
                           canLand = false;
                        }

                        row += stepY;
                     }

                     col += stepX;
                  }

                  result = hits;
               }

               this.collisionFlags = savedFlags | result;
            }

            // Clips the swept box against each other active sprite with a non-empty box that
            // Geometry.overlaps reports. dx and dy shrink as closer blockers appear, so the
            // nearest one wins.
            if (this.spriteCollision) {
               int savedFlags = this.collisionFlags;
               short[] target = this.targetBox;
               short[] current = this.box;
               int hits = 0;
               this.standingOn = null;
               this.contactCount = 0;
               int dx = target[xSide] - current[xSide];
               int dy = target[ySide] - current[ySide];

               for(Sprite other = activeHead; other != null; other = other.next) {
                  short[] otherBox = other.box;
                  if (other != this && otherBox[0] != otherBox[2] && otherBox[1] != otherBox[3] && Geometry.overlaps(otherBox, target)) {
                     int kind;
                     // collisionWith bits: 0x400 blocks vertically, 0x200 blocks horizontally with
                     // 0x2000 passed through, and 0x800 only records a contact.
                     if (((kind = this.collisionWith(other)) & 0x600) != 0) {
                        int gapY;
                        // gapY runs from this leading edge to the other's facing edge and is taken
                        // only when it has the sign of dy and a smaller size. Example: dy 6,
                        // bottom 100, other top 103 gives a gap of 3, so the bottom is clipped to
                        // 103.
                        if ((kind & 0x400) != 0 && dy != 0 && ((gapY = other.box[4 - ySide] - current[ySide]) < dy && gapY >= 0 || gapY > dy && gapY <= 0)) {
                           dy = gapY;
                           target[ySide] = (short)(current[ySide] + dy);
                           hits |= 0x400;
                           this.standingOn = other;
                        }

                        int gapX;
                        // A sprite just clipped vertically is not also used for horizontal
                        // clipping.
                        if (this.standingOn != other && (kind & 0x200) != 0 && dx != 0 && ((gapX = other.box[2 - xSide] - current[xSide]) < dx && gapX >= 0 || gapX > dx && gapX <= 0)) {
                           dx = gapX;
                           target[xSide] = (short)(current[xSide] + dx);
                           hits |= 0x200;
                           if ((kind & 0x2000) != 0) {
                              hits |= 0x2000;
                           }
                        }
                     } else if ((kind & 0x800) != 0) {
                        hits |= 0x800;
                        if (this.contactCount < maxContacts) {
                           this.contacts[this.contactCount++] = other;
                        }
                     }
                  }
               }

               this.collisionFlags = savedFlags | hits;
            }

            // Turns the clipped edge movement back into fixed point. The sub-pixel remainder is
            // kept only on an axis with no block bits: 0x8 or 0x200 for x, 0x10 or 0x400 for y.
            this.moveX = this.targetBox[xSide] - this.box[xSide];
            this.moveY = this.targetBox[ySide] - this.box[ySide];
            this.moveX <<= 8;
            this.moveY <<= 8;
            if ((this.collisionFlags & 0x208) == 0) {
               this.moveX += fracX;
            }

            if ((this.collisionFlags & 0x410) == 0) {
               this.moveY += fracY;
            }
         } else {
            // no box to collide with: move by the velocity alone
            this.moveX = (this.fixedX & 255) + this.velocityX;
            this.moveY = (this.fixedY & 255) + this.velocityY;
         }

         // The move is added to the whole-pixel part only, since the old fraction is already
         // inside fullX and fullY.
         this.setFixedPosition(this.moveX + (this.fixedX & ~0xff), this.moveY + (this.fixedY & ~0xff), true);
      } else {
         this.setFixedPosition(this.velocityX + this.fixedX, this.velocityY + this.fixedY, true);
      }

      // Acceleration changes the velocity after the move, so it takes effect next update.
      this.setVelocityX(this.velocityX + this.accelerationX);
      this.setVelocityY(this.velocityY + this.accelerationY);
   }

   /**
    * True when the pointer, shifted by the camera into world coordinates, lies in area offset from
    * the sprite's pixel position, and GameCanvas.isPressed(63) also holds.
    */
   public final boolean collidesWith(short[] area) {
      return Geometry.pointInRect(pixelX + area[0], pixelY + area[1], pixelX + area[2], pixelY + area[3], GameCanvas.pointerX + Game.cameraX, GameCanvas.pointerY + Game.cameraY) && GameCanvas.isPressed(63);
   }

   public abstract void onSpawn();

   public abstract void updateState();

   /**
    * In update, result bit 16 stops vertical movement and bit 8 stops horizontal movement.
    */
   public abstract int probeCell(int col, int row);

   public abstract int collisionWith(Sprite other);

   /**
    * The returned bits are ORed into collisionFlags.
    */
   public abstract int onCollide(int col, int row, int cell, int side, int hits);

   /**
    * Loads the effect from the type's sheet at the given frame, unflipped, and plays it once.
    */
   public final void playEffect(int type, int frame, boolean flip, boolean reset) {
      this.effect.setSheet(GameMain.sheets[sheetIndex(type)]);
      this.effect.setFrame(frame, 0);
      this.effect.setFlipped(false, 0);
      this.effectPlaying = true;
      this.effectOnce = true;
   }

   /**
    * Draws at the sprite's pixel position plus dx and dy, advances the frame and refreshes the
    * boxes. Playback stops once the animation ends.
    */
   public final void drawEffect(Graphics graphics, int dx, int dy) {
      this.effect.drawFrame(graphics, pixelX + dx, pixelY + dy);
      this.effect.advanceFrame();
      this.effect.updateBoxes();
      if (this.effect.hitBox[0] != 0) {
         effectTriggered = true;
      }

      if (this.effectOnce && this.effect.animationEnded) {
         this.effectPlaying = false;
      }

   }

   /**
    * Loads the overlay from the type's sheet at the given frame, unflipped, and shows it.
    */
   public final void setAction(int type, int frame, boolean flip) {
      this.overlay.setSheet(GameMain.sheets[sheetIndex(type)]);
      this.overlay.setFrame(frame, 0);
      this.overlay.setFlipped(false, 0);
      this.overlayVisible = true;
   }

   /**
    * Draws relative to the camera. Visibility clears whenever the overlay's animation has ended,
    * even on a call that drew nothing.
    */
   public final void drawOverlay(Graphics graphics) {
      if (this.overlayVisible) {
         this.overlay.drawFrame(graphics, pixelX - Game.cameraX, pixelY - Game.cameraY);
         this.overlay.advanceFrame();
      }

      if (this.overlay.animationEnded) {
         this.overlayVisible = false;
      }

   }
}

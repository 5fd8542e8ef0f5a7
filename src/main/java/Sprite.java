/*
 * Plays frame-based animations and draws each frame as a set of pieces from a SpriteBank. The
 * static tables are shared by every sprite and are indexed by setIndex. setAnimation loads the
 * first frame's id, duration and offset. advance counts ticks down, steps through frames, and
 * either wraps or sets finished. The paint methods walk the current frame's pieces, placing and
 * orienting each from flipFlags and the mirror flag. advanceIfActive decides, from GameCanvas
 * state, whether advance runs at all.
 */
import javax.microedition.lcdui.Graphics;

final public class Sprite
{
   /**
    * Frame drawn by paintWithAttributes; it selects a piece range in framePieceStarts and a
    * 12-entry block in frameTransforms.
    */
   int frameId;
   /**
    * Two signed bytes per animation step, x then y, indexed by the step's position in animFrames
    * rather than by frameId.
    */
   static byte[][] frameOffsets;
   static byte[][] frameDurations;
   /**
    * Entries anim and anim+1 bound an animation's run in animFrames, frameDurations and
    * frameOffsets, so each row holds one more entry than there are animations.
    */
   static short[][] animFrameStarts;
   static byte[][] animFrames;
   /**
    * Byte offsets into pieceData; each piece takes 4 bytes: piece index, y offset, x offset and
    * attribute bits.
    */
   static short[][] framePieceStarts;
   /**
    * Twelve values per frame: three boxes of four, of which entry 0 is x, 1 is y and 2 is the
    * width used when mirroring.
    */
   static byte[][] frameTransforms;
   static byte[][] pieceData;
   /**
    * Five bytes per piece; only byte 4, the type tested by hideType1 and hideType2, is read here.
    */
   static byte[][] pieceAttrs;
   int ticksLeft;
   int frameStep;
   /**
    * Row used in every static table; -1 makes setAnimation and advance do nothing.
    */
   int setIndex;
   byte offsetX;
   byte offsetY;
   public int animIndex;
   public boolean looping = true;
   public boolean autoRestart = true;
   public boolean finished = false; // set once a non-looping animation has played its last frame
   boolean hideType2 = false; // skip pieces whose attribute type is 2
   boolean hideType1 = false; // skip pieces whose attribute type is 1

   // bounding boxes of the current frame, taken from frameTransforms
   short[] boundsA = {0,0,0,0};
   short[] boundsB = {0,0,0,0};
   short[] boundsC = {0,0,0,0};
   /**
    * Bit 1 mirrors pieces horizontally, bit 2 vertically.
    */
   public int flipFlags;
   public int hidden = 0;
   public short posX;
   public short posY;

   SpriteBank tileSet;

   boolean useClipRect = false;
   int[] clipRect = new int[4];

   public Sprite()
   {
   }

   public Sprite(int height, int weight, int set, int startFrame,
	 SpriteBank myTileSet, boolean looping)
   {
      // Exceptions are swallowed, so if playAnimation throws, tileSet stays null and the paint
      // methods return at once.
      try
      {
	 setIndex = set;
	 if (startFrame >= 0)
	 {
	    playAnimation(startFrame);
	 }

	 // Must follow playAnimation, because setAnimation forces looping back to true.
	 this.looping = looping;
	 setTileSet(myTileSet);
      }
      catch (Exception e)
      {
	 e.getMessage();
      }
   }

   public final void setTileSet(SpriteBank set)
   {
      tileSet = set;
   }

   final void setClipRect(int x, int y, int width, int height)
   {
      // Once set, the flag stays true, and every piece is clipped to this rectangle instead of its
      // own box.
      useClipRect = true;
      clipRect[0] = x;
      clipRect[1] = y;
      clipRect[2] = width;
      clipRect[3] = height;
   }

   public final void playAnimation(int animation)
   {
      setAnimation(animation, 0, posX, posY);
   }

   public final void computeBounds(int animation, boolean transformBounds)
   {
      // Restarts the animation at frame 0, then rebuilds the three boxes in screen space from that
      // frame.
      setAnimation(animation, 0, posX, posY);
      short x = posX;
      short y = posY;

      if (setIndex >= 7)
      {
      for (int i=0; i<4; i++)
	 {
	    boundsA[i] = frameTransforms[setIndex][(frameId * 4 * 3) + i];
	    boundsB[i] = frameTransforms[setIndex][(frameId * 4 * 3) + 4 + i];
	    boundsC[i] = frameTransforms[setIndex][(frameId * 4 * 3) + 8 + i];
	 }
      }

      if (transformBounds)
      {
	 // adjust bounding box parameters
	 boundsA[0] = (short)(boundsA[0] * -1 - boundsA[2]);
	 // Mirrors each box about the sprite origin: x=3, width=10 becomes -13, so the box spans
	 // -13..-3 before posX is added.
	 boundsB[0] = (short)(boundsB[0] * -1 - boundsB[2]);
	 boundsC[0] = (short)(boundsC[0] * -1 - boundsC[2]);
      }
      boundsA[0] += x;
      boundsA[1] += y;
      boundsB[0] += x;
      boundsB[1] += y;
      boundsC[0] += x;
      boundsC[1] += y;
   }

   public final void setPosition(int x, int y)
   {
      posX = (short) x;
      posY = (short) y;
   }

   public final void setAnimation(int animation, int frameIndex, int posX, int posY)
   {
      // While suspended, even the position is left unchanged.
      if (GameCanvas.isSuspended()) return;

      this.posX = (short) posX;
      this.posY = (short) posY;

      if (setIndex == -1) return;

      short firstFrame = animFrameStarts[setIndex][animation];
      int len = (animFrameStarts[setIndex][animation + 1] - firstFrame);
      if (len == 0) return;

      // initialize animation variables
      frameIndex = frameIndex % len;
      int frame = firstFrame + frameIndex;

      // Masks make the bytes unsigned, so ids and durations range 0 to 255.
      frameId = animFrames[setIndex][frame] & 0xff;
      ticksLeft = frameDurations[setIndex][frame] & 0xff;

      // Step 5 reads offset bytes 10 and 11.
      offsetX = frameOffsets[setIndex][frame<<1];
      offsetY = frameOffsets[setIndex][frame<<1 | 1];

      // remember the current position in the animation
      frameStep = frameIndex;
      animIndex = animation;
      finished = false;
      looping = true;
   }

   public final void advanceIfActive()
   {
      // in states 16 and 20 only the two pinned sprites keep animating
      if(this != GameCanvas.arrowSprites[1] && this != GameCanvas.arrowSprites[0]
	    && (GameCanvas.state == 16 || GameCanvas.state == 20))
      {
	    return;
      }

	    // In state 11, all sprites except textSprites[0] may be frozen. While a player whose
	    // animation this is has hitStun, or once the battle has ended, sprites freeze unless they
	    // are spark animations or helpers with a limit of 1. Explods still waiting are always
	    // frozen.
	    if(GameCanvas.state == 11 && this != GameCanvas.textSprites[0])
	    {
	       int index;
	       if((this == GameCanvas.player1.animation && GameCanvas.player1.hitStun > 0)
		      ||(this == GameCanvas.player2.animation && GameCanvas.player2.hitStun > 0)|| GameCanvas.battleEnded)
	       {
		  if(this != GameCanvas.player1.sparkAnims[0] && this != GameCanvas.player1.sparkAnims[1]
			&& this != GameCanvas.player2.sparkAnims[0] && this != GameCanvas.player2.sparkAnims[1])
		  {
		     // Uses player1's array lengths for both players, so the two players' helper and
		     // explod arrays must match in size.
		     for(index = 0; index < GameCanvas.player1.helpers.length; index++)
			if (((this == GameCanvas.player1.helpers[index] && GameCanvas.player1.helperLimits[index] == 1)
				|| (this == GameCanvas.player2.helpers[index] && GameCanvas.player2.helperLimits[index] == 1)))
			{
			   break;
			}
					  if(index == GameCanvas.player1.helpers.length)
						 return;
		  }
	       }
	       for(index = 0; index < GameCanvas.player1.explods.length; index++)
		  if ((this == GameCanvas.player1.explods[index] && GameCanvas.player1.explodWaitTime[index] > 0)
			|| (this == GameCanvas.player2.explods[index] && GameCanvas.player2.explodWaitTime[index] > 0))
		     return;
	    }

      advance();
   }

   public final void advance()
   {
      // Once finished is set, nothing changes until setAnimation clears it.
      if (setIndex == -1 || finished) return;

      ticksLeft--;
      if (ticksLeft > 0)
      {
	 return;
      }
      // A frame with duration 3 is shown for three calls; the step advances on the call that
      // brings ticksLeft to 0.
      frameStep++;

      short firstFrame = animFrameStarts[setIndex][animIndex];
      int len = (animFrameStarts[setIndex][animIndex + 1] - firstFrame);

      if (frameStep >= len)
      {
	 // A non-looping animation keeps its last frame and sets finished; autoRestart only restores
	 // looping, while finished stays set.
	 if (looping == false)
	 {
	    finished = true;
	    if (autoRestart)
	    {
	       looping = true;
	    }
	    return;
	 }
	 else frameStep = 0;
      }
      // new frame
      frameId = animFrames[setIndex][firstFrame + frameStep] & 0xff;
      ticksLeft = frameDurations[setIndex][firstFrame + frameStep] & 0xff;
      // A zero-duration frame turns looping off, so the end of the run finishes the animation
      // instead of wrapping; this frame itself lasts one call.
      if (ticksLeft == 0)
      {
	 looping = false;
	 autoRestart = true;
      }
      // read destination offset
      offsetX = frameOffsets[setIndex][(firstFrame + frameStep)<<1];
      offsetY = frameOffsets[setIndex][((firstFrame + frameStep)<<1) | 1];
   }

   public final void paint(Graphics g, int x, int y, int frameId)
   {
      // Draws the given frameId, but with the offset of the sprite's current animation step.
      paintMirrored(g, x, y, frameId, false);
   }

   public final void paintMirrored(Graphics g, int x, int y,
	 int frameId, boolean transformBounds)
   {
      if(GameCanvas.isSuspended()) return;

      paintPieces(g, x, y, frameId, transformBounds, 0);
   }

   final void paintPieces(Graphics g, int x, int y,
	 int frameId, boolean transformBounds, int typeToDraw)
   {
      SpriteBank bank = tileSet;
      int posX = x;
      int posY = y;

      //sanity
   if (bank == null) return;

      int atts = 0;

   byte[] tPieceData = pieceData[setIndex];
      short startPiece = framePieceStarts[setIndex][frameId];
      short endPiece = framePieceStarts[setIndex][frameId + 1];

      // Offsets are signed bytes, so pieces can sit left of or above the sprite origin.
      for (int i = startPiece; i < endPiece; i += 4)
      {
	 int piece = tPieceData[i    ] & 0xff;
	 atts        = tPieceData[i + 3] & 0xff;

	 int sizeIndex = piece << 1;
	 int w   = bank.pieceSizes[sizeIndex]   & 0xff;
	 int h  = bank.pieceSizes[sizeIndex + 1] & 0xff;
	 int swap;
	 int x2 = posX + offsetX;
	 int y2 = posY + offsetY;

	 // determine best position for this tile cell
	 if ((flipFlags & 1) != 0)
	 {
	    // A sprite-level flip mirrors the piece offset and toggles the matching attribute bit, so
	    // the piece image flips too.
	    x2 -= tPieceData[i + 2];
	    atts ^= 1;
	 }
	 else
	 {
	    if (!transformBounds)
	    {
	       x2 += tPieceData[i + 2];

	    }
	    else
	    {
	       x2 -= tPieceData[i + 2];
	    }
	 }

	 if ((flipFlags & 2) != 0)
	 {
	    y2 -= tPieceData[i + 1];
	    atts ^= 2;
	 }
	 else
	 {
	    y2 += tPieceData[i + 1];
	 }

	 // Attribute bit 4 marks a rotated piece, whose width and height trade places.
	 if ((atts & 4) != 0)
	 {
	    swap = w;
	    w = h;
	    h = swap;
	 }

	 // invert transform bits if required
	 if (transformBounds)
	 {
	    // For values 0 to 3 this toggles bit 2, and for 4 to 7 it toggles bit 1; for example 1
	    // becomes 3. Values above 7 pass unchanged.
	    if (atts == 0)
	    {
	       atts = 2;
	    } else if (atts == 2)
	    {
	       atts = 0;
	    } else if (atts == 3)
	    {
	       atts = 1;
	    } else if (atts == 1)
	    {
	       atts = 3;
	    } else if (atts == 5)
	    {
	       atts = 4;
	    } else if (atts == 4)
	    {
	       atts = 5;
	    } else if (atts == 6)
	    {
	       atts = 7;
	    } else if (atts == 7)
	    {
	       atts = 6;
	    }
	 }

	 if (transformBounds)
	 {
	    // Moves the anchor left by the piece width for every orientation except 5 and 7; 6 and 7
	    // also shift down by the height.
	    switch (atts)
	    {
	       case 0:
		  x2 -= w;
	    break;
	       case 1:
		  x2 -= w;
	    break;
	       case 2:
		  x2 -= w;
	    break;
	       case 3:
		  x2 -= w;
	    break;
	       case 4:
		  x2 -= w;
	    break;
	       case 5:
	    break;
	       case 6:
		  x2 -= w;
		  y2 += h;
	    break;
	       case 7:
		  y2 += h;
	    break;
	    }
	 }
	 //clip piece and output
	 if (useClipRect)
	 {
	    // The clip set here stays on g after painting returns.
	    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	 }
	 else
	 {
	    g.setClip(x2, y2, w, h);
	 }

	 bank.drawPiece(g, piece, x2, y2, atts);
      }
   }

   public final void paintWithAttributes(Graphics g, boolean clip, boolean transformBounds)
   {
      // Hidden bit 1 suppresses drawing, and the bounds are not updated either.
      if ((hidden & 1) != 0) return;

      SpriteBank bank = tileSet;
      short posX = this.posX;
      short posY = this.posY;

      //sanity
   if (bank == null) return;

      int atts = 0;

   byte[] tPieceData = pieceData[setIndex];
   byte[] tAtts = pieceAttrs[setIndex];
      short startPiece = framePieceStarts[setIndex][frameId];
      short endPiece = framePieceStarts[setIndex][frameId + 1];

   // Refreshes the boxes from the current frame without restarting the animation, unlike
   // computeBounds.
   if(setIndex >= 7)
   {
         // update bounding box params should we need them
         for (int i = 0; i < 4; i++)
         {
         boundsA[i] = frameTransforms[setIndex][(frameId * 4 * 3) + i];
            boundsB[i] = frameTransforms[setIndex][(frameId * 4 * 3) + 4 + i];
         boundsC[i] = frameTransforms[setIndex][(frameId * 4 * 3) + 8 + i];
         }
   }
      if (transformBounds)  // adjust bounding box parameters
      {
         boundsA[0] = (short) ((boundsA[0] * -1) - boundsA[2]);
         boundsB[0] = (short) ((boundsB[0] * -1) - boundsB[2]);
         boundsC[0] = (short) ((boundsC[0] * -1) - boundsC[2]);
      }
      boundsA[0] += posX; boundsA[1] += posY;
      boundsB[0] += posX; boundsB[1] += posY;
      boundsC[0] += posX; boundsC[1] += posY;


      for (int i = startPiece; i < endPiece; i += 4)
      {
	 int piece = tPieceData[i    ] & 0xff;
	 atts        = tPieceData[i + 3] & 0xff;

	 // The piece type comes from pieceAttrs at piece*5+4; a piece of index 3 reads byte 19.
	 if ((hideType1 && (tAtts[(piece * 5) + 4] & 0xff) == 1)
	       || (hideType2 && (tAtts[(piece * 5) + 4] & 0xff) == 2))
	    continue;

	 int sizeIndex = piece << 1;
	 int w   = bank.pieceSizes[sizeIndex]   & 0xff;
	 int h  = bank.pieceSizes[sizeIndex + 1] & 0xff;
	 int swap;
	 int x2 = posX + offsetX;
	 int y2 = posY + offsetY;

	 // determine best position for this tile cell
	 if ((flipFlags & 1) != 0)
	 {
	    x2 -= tPieceData[i + 2];
	    atts ^= 1;
	 }
	 else
	 {
	    if (!transformBounds)
	    {
	       x2 += tPieceData[i + 2];

	    }
	    else
	    {
	       x2 -= tPieceData[i + 2];
	    }
	 }

	 if ((flipFlags & 2) != 0)
	 {
	    y2 -= tPieceData[i + 1];
	    atts ^= 2;
	 }
	 else
	 {
	    y2 += tPieceData[i + 1];
	 }

	 // Rotated pieces are pulled back by their unswapped size before swapping, so the rotated
	 // image covers the same cell.
	 if((atts & 4) != 0)
	 {
	    if ((atts & 1) == 0)
	    {
	       x2 -= h;
	    }

	    if((atts & 2) != 0)
	    {
	       y2 -= w;
	    }

	    swap = w;
	    w = h;
	    h = swap;
	 }
	 // invert transform bits if required
	 if (transformBounds)
	 {
	    if (atts == 0)
	    {
	       atts = 2;
	    } else if (atts == 2)
	    {
	       atts = 0;
	    } else if (atts == 3)
	    {
	       atts = 1;
	    } else if (atts == 1)
	    {
	       atts = 3;
	    } else if (atts == 5)
	    {
	       atts = 4;
	    } else if (atts == 4)
	    {
	       atts = 5;
	    } else if (atts == 6)
	    {
	       atts = 7;
	    } else if (atts == 7)
	    {
	       atts = 6;
	    }
	 }

	 if (!transformBounds)
	 {
	    // Without mirroring, orientations 4 and 6 move right by the swapped width, and 6 and 7
	    // move down by the swapped height.
	    switch (atts)
	    {
	       case 4:
		  x2 += w;
	    break;
	       case 5:
	    break;
	       case 6:
		  x2 += w;
		  y2 += h;
	    break;
	       case 7:
		  y2 += h;
	    break;
	       default:
	    break;
	    }
	 }
	 else
	 {
	    switch (atts)
	    {  //translate provided point if required
	       case 0:
		  x2 -= w;
	    break;
	       case 1:
		  x2 -= w;
	    break;
	       case 2:
		  x2 -= w;
	    break;
	       case 3:
		  x2 -= w;
	    break;
	       case 4:
		  x2 -= w;
	    break;
	       case 5:
	    break;
	       case 6:
		  x2 -= w;
		  y2 += h;
	    break;
	       case 7:
		  y2 += h;
	    break;
	    }
	 }

	 //clip piece and output
	 if (clip)
	 {
	    // With clip true, only a custom rectangle is applied; otherwise whatever clip g already
	    // holds stays in effect.
	    if (useClipRect)
	    {
	       g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	    }
	 }
	 else
	 {
	    if (useClipRect)
	    {
	       g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	    }
	    else
	    {
	       g.setClip(x2, y2, w, h);
	    }
	 }
	 bank.drawPiece(g, piece, x2, y2, atts);
      }
   }
}

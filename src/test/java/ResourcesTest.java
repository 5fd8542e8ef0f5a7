/*
 * Loads the shipped animation, sprite and sound resources through the game's own loaders and
 * checks that they agree. The animations the game waits on must finish, and each animation set's
 * pieces must exist in its bank. Fighter frames must carry body and attack boxes, and music must
 * play only when enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources, read by the game's own loaders. */
public class ResourcesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void load() throws Exception {
        Host.start();
        canvas = new GameCanvas(); // reads anim.bin
    }

    /** Plays an animation of a set through Sprite.advance; the number of frames until it finishes, or -1. */
    static int playOut(int set, int anim) {
        // Starts at the animation's first frame with that frame's duration, as the game would.
        Sprite s = new Sprite();
        s.setIndex = set;
        s.animIndex = anim;
        int first = Sprite.animFrameStarts[set][anim];
        s.ticksLeft = Sprite.frameDurations[set][first];
        // Counts from 1, so an animation that ends on the first advance returns 1; 199 advances
        // without finishing return -1.
        for (int frames = 1; frames < 200; frames++) {
            s.advance();
            if (s.finished) {
                return frames;
            }
        }
        return -1;
    }

    @Test
    public void theAnimationsTheGameWaitsForFinish() {
        assertTrue(playOut(0, 1) > 0);           // the logo, before the story
        for (int round = 0; round < 8; round++) { // round, fight, time over and KO texts
            assertTrue("text " + round, playOut(3, round) > 0);
        }
        assertTrue(playOut(13, 0) > 0);          // a hit spark
        assertEquals(-1, playOut(0, 0));         // the logo itself loops
    }

    /**
     * Bank i belongs to animation set i, so this order must match the sets in Sprite.pieceData.
     */
    static final String[] BANKS = {"/BJAlogo", "/mainmenu", "/arrow", "/wenzi", "/selectplayer_0", "/interface", "/teach",
            "/GuanYu", "/DiaoChan", "/SunShangXiang", "/XiaoQiao", "/ZhuGeLiang", "/DongZhuo", "/effect"};

    @Test
    public void eachBankHasEveryPieceItsAnimationSetDraws() {
        for (int set = 0; set < BANKS.length; set++) {
            SpriteBank bank = new SpriteBank();
            bank.load(BANKS[set]);
            byte[] pieces = Sprite.pieceData[set];
            // Piece records are 4 bytes and begin with an unsigned piece number; piece n needs
            // size slots 2n and 2n + 1 in the bank.
            for (int i = 0; i < pieces.length; i += 4) {
                assertTrue(BANKS[set], 2 * (pieces[i] & 0xff) + 1 < bank.pieceSizes.length);
            }
            // The range is clamped to each bank's sheet count, so every shipped PNG is decoded
            // here.
            bank.setRange(0, 60);
        }
        SpriteBank logo = new SpriteBank();
        logo.load("/BJAlogo");
        // The logo's first piece is 120 by 60, stored as unsigned bytes.
        assertEquals(120, logo.pieceSizes[0] & 0xff);
        assertEquals(60, logo.pieceSizes[1] & 0xff);
    }

    @Test
    public void fightersHaveABodyOnEveryFrameAndAttackBoxesToHitWith() {
        for (int set = 7; set <= 12; set++) {
            // Frames are 12 bytes each; bytes 6 and 7 must be positive on every frame, and byte 2
            // on at least one.
            byte[] boxes = Sprite.frameTransforms[set];
            int attacks = 0;
            for (int frame = 0; frame < boxes.length / 12; frame++) {
                assertTrue(boxes[frame * 12 + 6] > 0 && boxes[frame * 12 + 7] > 0); // boundsB: the body
                attacks += boxes[frame * 12 + 2] > 0 ? 1 : 0;                      // boundsA: the attack
            }
            assertTrue(attacks > 0);
        }
    }

    @Test
    public void musicPlaysFromBothPaksOnlyWithMusicOn() throws Exception {
        canvas.loadAllSounds();
        for (int i = 0; i < 19; i++) {
            // Each of the 19 sound banks must begin with the standard MIDI file header.
            assertEquals("sound " + i, "MThd", new String(GameCanvas.musicBanks[i], 0, 4, "US-ASCII"));
        }
        GameCanvas.musicOn = true;
        // With music on, the player reaches STARTED; stopMusic(true, false) leaves musicPlayer
        // null, and with music off playMidi creates no player.
        GameCanvas.playMidi(0, 99, 100);
        assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
        GameCanvas.stopMusic(true, false);
        assertNull(GameCanvas.musicPlayer);
        GameCanvas.musicOn = false;
        GameCanvas.playMidi(1, 99, 100);
        assertNull(GameCanvas.musicPlayer);
    }
}

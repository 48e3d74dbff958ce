/*
 * Runs a phone game on a Nokia full-screen canvas, with one thread looping at a fixed frame time
 * and painting whichever screen is current: logo, loading bar, splash, in-level view with HUD,
 * controls pages, continue countdown, game over and credits. Key events are folded into bit masks,
 * and each paint turns them into once-per-press flags that the wasXPressed helpers test and
 * consumeInput clears. A screen change is only requested by setNextState; the run loop applies it
 * after the current paint through switchState, which resets the screen timers and loads or frees
 * resources. Images, sprite records, level layouts and tone sounds come from indexed binary
 * resources and are decoded into 4444 pixel buffers and Actor records. In a level, the actors
 * listed for the view's grid cell are updated, sorted by depth and drawn every frame; all of this
 * state is static.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores itself in instance, which the static helpers use to read the current
 * screen and to force repaints while loading.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    // time per frame
    public static int frameDelay = 70;
    /**
     * Divides stateTime into countdown seconds on the continue screen, which starts at
     * -speedFactor * 10 (-100 frames). It is also the number of frames before an action key can
     * skip the credits.
     */
    public static int speedFactor = 10;
    
    /**
     * Current screen id, used by paint's switch; switchState sets it to nextState.
     */
    int screen;
	
	/**
	 * Indexes levelNames and stageBackgrounds and picks data.bin entries 29 + level and 36 +
	 * level; reset sets it to 1.
	 */
	static int levelIndex = -1;
	static int lives;
	static int coins;
	static int keys;
	/**
	 * Shown on the continue screen.
	 */
	static int credits;
	/**
	 * The HUD strip above the play area is repainted only while this is set; drawing the HUD
	 * clears it.
	 */
	static boolean needsRedraw = true;
	// frames the HUD still shows the hero as hurt; -1 when not
	static int hurtFrames = -1;
	// timer: used for animation and animated text
	static int stateTime;
	static int subIndex;
	/**
	 * -1 when idle; otherwise drawGame counts it down once per frame, and on reaching 0 it sets
	 * Actor.forceExit on every frame until startLevel puts it back to -1.
	 */
	static int hitDelay = -1;
	// frames a shown hint waits before a key dismisses it
	static int hintDelay = 10;
	/**
	 * Read only by getMaxHealth, which scales actor health by it.
	 */
	static int difficulty = 1; //0 = easy. 1 = normal. 2 = hard

    /**
     * playSound returns at once while this is false.
     */
    static boolean soundOn;
    /**
     * vibrate does nothing while this is false.
     */
    static boolean vibrationEnabled;
	/**
	 * While set, level actors are collected and drawn but not updated; only pausedActor keeps
	 * animating.
	 */
	static boolean paused;
    static boolean coinHintShown;
    static boolean healthHintShown;
	
	/**
	 * Cleared by reset for a new game; resetCounters leaves it unchanged.
	 */
	static boolean[] skills = {false, false, false};
	static GameCanvas instance;
	static TileScene tileScene;
	static Actor menuActor;
	static Actor hero;
	static Actor effectSprite;
    static Actor background;
	/**
	 * The single actor that updateAndDrawEntities still updates and ticks while paused; startLevel
	 * clears it.
	 */
	static Actor pausedActor;
	static Actor overlay=null;
	static Actor reserveActor=null;
	/**
	 * Overwritten by both readEntityBlock and loadEntities with the count read from their data.
	 */
	static int entityCount;
	/**
	 * Level actors indexed by their record position in levelData; slots start null and are filled
	 * by loadEntities, either all at load time or one at a time through acquireSprite.
	 */
	static Actor[] entities;
	/**
	 * Size of one grid cell in world pixels; computeTile divides view coordinates by these.
	 */
	static short tileWidth;
	static short tileHeight;
	static short tileIndex;
	static short tileGroupCount;
	/**
	 * Per grid cell, the number of actor ids listed for it; tileEntityIds holds the ids
	 * themselves, each an index into entities.
	 */
	static short[] tileCounts;
	static byte[][] tileEntityIds;
	
	short[] bannerPixels = null;
	public static final byte[] highlightIds = {0, 2, 10, 11, 7};
    public static final byte[] lowlightIds = {9, 8, 10, 2, 7};
    /**
     * Created on the first splash paint and reused afterwards.
     */
    Font smallFont = null;
	
	//for key control
	static int releasedKeys;
	/**
	 * stateTime and bit of the latest key press; keyReleased compares them to detect a tap that
	 * ends before the next paint.
	 */
	static int lastPressTick = 0;
	static int lastPressedKey = 0;
	/**
	 * The run loop exits, and then destroys the MIDlet, once this is false.
	 */
	static boolean running=true;
	
	//next screen
	int nextState;
	// previous screen
	int prevState;
	public static int stageCount=5;
	
	static short[] shortBuffer=null; 
	/**
	 * When set, drawText clips its lines to the band from textClipTop to textClipBottom instead of
	 * the full screen.
	 */
	static boolean textClip=false;
	static int textClipTop;
	static int textClipBottom;
	/**
	 * Small plain proportional font shared by all drawText calls, created on first use.
	 */
	static Font textFont = null;

	public GameCanvas() {
		instance = this;
		// The first call to run sees screen (0) differ from nextState (16) and switches to the
		// logo screen.
		initSession();
        setNextState(16);
        
        // Ten image slots, each a 4444 pixel buffer whose last two entries hold width and height;
        // imageStates records the palette loaded into each.
        images = new short[10][];
        imageStates= new byte[10]; 
		
		random.setSeed(System.currentTimeMillis());		
	}
	
	/**
	 * Sound and vibration default to on for a new session, and the progress state is set by reset.
	 */
	private final void initSession() {
		paused = false;
        soundOn = true;
        vibrationEnabled = true;
		reset();
	}

	/**
	 * Starts a new game from level 1 with five credits, no skills and no hints shown.
	 */
	final void reset() {
		levelIndex = 1;
		resetCounters();
        coinHintShown = false;
        healthHintShown = false;
        for (int i = 0; i < skills.length; ++i) {
            skills[i] = false;
        }
        credits = 5;
	}

	/**
	 * Clears only the per-attempt counters; the continue screen calls it without touching
	 * levelIndex, skills or credits.
	 */
	private final void resetCounters() {
		lives = 2;
		coins = 0;
		keys = 0;
		nextThreshold = 0;
	}

	/**
	 * Moves to the next level: past 6 it shows credits (screen 5), level 5 goes through screen 14,
	 * which then loads, and others load directly. For example levelIndex 4 becomes 5 and requests
	 * 14, and the next frame requests 6; at levelIndex 6 the index stays 6 and screen 5 is
	 * requested.
	 */
	private final void advanceLevel() {
		int level = GameCanvas.levelIndex + 1;
        if (level>6) {
        	setNextState(5);
        } else {
        	if (level==5) {
		        GameCanvas.levelIndex = level;
		        setNextState(14);
        	
        	} else {
    		    GameCanvas.levelIndex = level;
    		    setNextState(6);
        	}
        }
	}
	

	/* Requires consumeInput call */
	static final boolean wasActionPressed() {
		// Bit 32 comes from the '5' key and bit 128 from the right soft key; a hit clears this
		// frame's presses so no other check sees them.
		if ((pressedKeys & 32) == 0 && (pressedKeys & 128) == 0) {
			return false;
		}
		consumeInput();
		return true;
	}

	static final boolean wasSelectPressed() {
		// Bit 0x1000 comes from the '1' key and bit 16 from the '3' key.
		if ((pressedKeys & 0x1000) == 0 && (pressedKeys & 16) == 0) {
			return false;
		}
		consumeInput();
		return true;
	}

	static final boolean wasFirePressed() {
		if ((pressedKeys & 128) != 0) {
			consumeInput();
			return true;
		}
		return false;
	}
	
    static final boolean wasUpPressed() {
        // Bit 1 is shared by the '4' key and code -3, and bit 4 by the '2' key and code -1, so
        // either key counts.
        if ((pressedKeys & 1) != 0 || (pressedKeys & 4) != 0) {
        	 consumeInput();
        	 return true;
        }
        return false;
    }

    static final boolean wasDownPressed() {
        // Bit 2 is shared by the '6' key and code -4, and bit 8 by the '8' key and code -2.
        if ((pressedKeys & 2) != 0 || (pressedKeys & 8) != 0) {
        	 consumeInput();
        	 return true;
        }
        return false;
    }

    // In a level, the right soft key (bit 128, marked by the corner arrow) opens the pause page.
    static final boolean canShowMenu() {
        // Outside a level this returns false without consuming input.
        return instance.screen == 2 && wasFirePressed();
    }

    // Runs the vibra for level 0, 1 or 2; vibraTable holds each level's frequency and milliseconds.
    static final void vibrate(int level) {
        if (vibrationEnabled) {
            // vibraTable rows hold frequency then duration in milliseconds, so level 1 asks for
            // frequency 70 for 500 ms.
            DeviceControl.startVibra(vibraTable[level][0], vibraTable[level][1]);
        }
    }

    /**
     * Draws into the top 16 rows: face, lives, health bar, coin count and, when a special mode is
     * active, its icon and remaining time.
     */
    private final void drawHud(Graphics g) {
		fillScreen(g, 0);
        // hurtFrames below zero selects the normal face at source x 56; otherwise the face at x 65
        // is shown.
        if (hurtFrames < 0)
        {
        	drawSprite(images[0], 56, 133, 9, 10, 1, 4, g, 20);
        } else {
        	drawSprite(images[0], 65, 133, 9, 10, 1, 4, g, 20);
		}
        drawText(Integer.toString(lives), 13, 4, g, 0, 1);
        g.setColor(0xFF, 0, 0);
        g.fillRect(21, 5, 45, 5);
        // The yellow bar is scaled to 45 pixels of maximum health over a red background, so 15 of
        // 30 health gives 22 pixels.
        int width = hero.timer * 45 / GameCanvas.getMaxHealth(hero);
        g.setColor(0xFF, 0xFF, 0x54);
        g.fillRect(21, 5, width, 5);
        g.setColor(0, 0, 0);
        g.drawRect(21, 5, 45, 5);
        drawText(padLeft(coins, 2), 113, 4, g, 0, 1);
		drawSprite(images[0], 22, 113, 7, 7, 104, 5, g, 20);
         // Modes 0, 2 and 3 each draw their own icon; mode 1 draws no icon and no timer.
         if (Actor.specialMode >= 0) {
            switch (Actor.specialMode) {
                case 0:
                    drawSprite(images[0], 41, 82, 14, 6, 69, 5, g, 20);
                    break;
                case 2:
                    drawSprite(images[0], 42, 76, 18, 6, 69, 5, g, 20);
                    break;
                case 3:
                    drawSprite(images[0], 106, 117, 7, 12, 77, 1, g, 20);
                    break;
            }
            if (Actor.specialMode != 1) {
                drawText(padLeft(Actor.specialTimer, 2), 87, 4, g, 0, 1);
            }
        }
    }

	/**
	 * The scene follows its target before painting, so the entities are drawn against the updated
	 * view position in the 128x96 play area.
	 */
	private final void drawGame(Graphics g) {
		GameCanvas.tileScene.followTarget();
		tileScene.paint(g);
		updateAndDrawEntities(tileScene.getViewX(), tileScene.getViewY(), 128, 96, g);
        // The countdown is tied to frames painted in the game screen, so it stops while another
        // screen is shown.
        if (hitDelay > 0) {
            --hitDelay;
        } else {
        	if (hitDelay == 0) {
        		  Actor.forceExit = true;
        	}
        }
	}	

	private final void drawSplash(Graphics g) {
		fillScreen(g, 0x200504);
		effectSprite.update();
		effectSprite.tick();
		effectSprite.render(0, 0, 128, 128, g);
		// Restricting the clip to the strip keeps the black fill and text from touching the
		// animation above.
		g.setClip(0, 112, 128, 16);
        g.setColor(0);
        g.fillRect(0, 112, 128, 16);
        if (smallFont == null) {
            smallFont = Font.getFont(64, 0, 0);
        }
        g.setFont(smallFont);
		g.setColor(0xFFFFFF);
		g.drawString("2003 \u00a9 Acme", 64, 112,  Graphics.HCENTER|Graphics.TOP);
	}

    private final void drawBackground(Graphics g) {
        // Background is null until the loading screen (13) creates it.
        if(background == null) return;
        background.update();
        background.tick();
        background.render(0, 0, 128, 96, g);
    }
    
    /**
     * Scrolls two pixels per frame inside the 20–108 band and returns drawText's true once the
     * text has scrolled away.
     */
    private final boolean drawScrollingText(Graphics g, String str, int col) {
        textClip = true;
        textClipTop = 20;
        textClipBottom = 108;
        boolean status = drawText(str, 5, 113 - stateTime * 2, g, 2, col);
        textClip = false;
        return status;
    }
    
	public final void paint(Graphics g) {
		String strMsg=null;
		int arrowX;
		int arrowY;
        try {
			// Advances any pending incremental image load by one step on every frame, whatever the
			// screen.
			advanceLoad();
			// Key edges are computed once per frame before the screen code, so every wasXPressed
			// call within one paint sees the same presses.
			updateKeys(keysDown);
			stateTime++;
			switch(screen) {
				default: break;
                    
				case 16: //loading screen
                    switch(subIndex) {
                        case 0: // logo
                            // The logo stays for 80 frames unless an action key skips it.
                            if (wasActionPressed() || stateTime > 80) {
                                ++subIndex;
                                stateTime = 0;
                            }
                            if (bannerPixels != null) {
                                fillScreen(g, 0xFFFFFF);
                                g.setClip(0, 0, 128, 128);
                                final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                                // unpackSprite and scaleSprite store width and height in the
                                // buffer's last two entries.
                                final int width = bannerPixels[bannerPixels.length - 2];
                                final int height = bannerPixels[bannerPixels.length - 1];
                                // Centers the logo in the 128x128 screen, so a 100-pixel-wide logo
                                // starts at x 14; format 4444 is 16-bit ARGB with transparency
                                // enabled.
                                dg.drawPixels(bannerPixels, true, 0, width, (128 - width) / 2, (128 - height) / 2, width, height, 0, 4444);
                            }
                            break;
                        case 1: // copyright
                            if (bannerPixels != null) {
                                bannerPixels = null;
                                System.gc();
                            }
                            fillScreen(g, 0);
                            textClip = true;
                            textClipTop = 20;
                            textClipBottom = 113;
                            // Scrolls upward three pixels per frame from y 113; when drawText
                            // reports the last line gone, or on an action key, the game moves to
                            // the loading screen.
                            final boolean status = drawText("\u00a9 2003 ACME.&ALL RIGHTS&RESERVED.&&ACME AND THE&ACME LOGO&ARE REGISTERED&TRADEMARKS OF&ACME.&&NIGHTMARE&CREATURES IS A&TRADEMARK OF&UBI SOFT&ENTERTAINMENT&IN THE US AND OR&OTHER COUNTRIES.&", 10, 113 - stateTime * 3, g, 2, 1);
                            textClip = false;
                            if (wasActionPressed() || status) {
                            	setNextState(13);
                            }
                            break;
                    }
                    break;
				case 14: // goes straight to loading
					setNextState(6);
					break;
				case 7: //mission completed
					// Any newly pressed key leaves the results page.
					if (pressedKeys != 0) {
                        consumeInput();
						advanceLevel();
					}
					clearScreen(g);
					drawSprite(images[0], 84, 0, 29, 29, 27, 54, g, 20);
					drawText("CONGRATULATIONS", 10, 30, g, 2, 1);
				    drawSprite(images[0], 22, 113, 7, 7, 68, 50, g, 20);
				    drawSprite(images[0], 29, 113, 7, 7, 68, 62, g, 20);									
					drawSprite(images[0], 56, 133, 8, 10, 68, 74, g, 20);
				    drawText(padLeft(coins, 2), 82, 50, g, 0, 1);
				    drawText(padLeft(keys, 2), 82, 62, g, 0, 1);
				    drawText(padLeft(lives, 2), 82, 74, g, 0, 1);
					break;
				case 2: // in game
					// Code that changes a value the HUD shows sets needsRedraw; otherwise the
					// strip keeps its last drawn pixels.
					if (needsRedraw) {
						g.setColor(0);
						final int width = getWidth();
	                    g.setClip(0, 0, width, getHeight());
	                    g.fillRect(0, 0, width, 16);
	                    g.fillRect(0, 144, width, 16);
	                    drawHud(g);
	                    needsRedraw = false;
	                }		
					// The play area is drawn with its origin 16 rows down, below the HUD, and the
					// translation is then undone by subtracting whatever offset is current.
					g.translate(0, 16);
					drawGame(g);
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					g.setClip(0, 0, 128, 128);
					g.setColor(0);
					g.drawLine(0, 112, 128, 112);
					drawBackground(g);
					break;
				case 4: // intro
					switch (subIndex) {
						case 0:
							clearScreen(g);
		                    g.setColor(0xFF, 0xFF, 0xFF);
		                    g.drawString("PRAGUE 1850", 64, 64, 33);
		                    if (stateTime > 15 && wasActionPressed()) {
		                        subIndex = 1;
		                    	setNextState(6);
								stateTime = 0;
							}
						break;
						case 1:
							break;
					}
					break;
				case 5:
					// all levels done: show the credits
					setNextState(12);
					break;
				case 8: //Continue/end
                    int scrollTime;
					if ((pressedKeys & 512) != 0) {// left soft key: end
						setNextState(15);
					} else if ((pressedKeys & 128) != 0) {// right soft key: continue
						// The right soft key continues in the same level with fresh counters and
						// full health. Because prevState will be 8, switchState skips startLevel
						// and the loaded level stays in place.
						resetCounters();
				        resetPlayer();
						hero.setNextState(12);
						setNextState(2);
						break;
					}
					// stateTime starts at -100, so scrollTime goes -10 … 0 and the shown number
					// counts 10 down to 0: at -95 it is -9, shown as "9". Once stateTime passes 0,
					// game over is requested.
					scrollTime = stateTime / speedFactor;
					if (stateTime > 0) {
						setNextState(15);
					}
					strMsg = Integer.toString(-scrollTime);
					//clear screen
					fillScreen(g, 0);
					drawOutlinedText(g, 0xFF, 0x11, 0, "CONTINUE", 0, 0, 0, 64, 20, 17);
					drawOutlinedText(g, 0xFF, 0xFF, 0, strMsg, 0, 0, 0, 64, 40, 17);
					drawText("YES", 124, 113, g, 1, 1);
					drawText("NO", 4, 113, g, 0, 1);
					drawText("CREDITS "+credits, 64, 113, g, 2, 1);					
					drawSprite(images[0], 76, 58, 36, 15, 50, 70, g, 20);
					break;
				case 6: //display loading
				case 13:
                    clearScreen(g);
                    drawOutlinedText(g, 0xFF, 0x11, 0, "LOADING", 0, 0, 0, 64, 55, 17);
                    g.setColor(0xFF, 0xFF, 0x0);
                    // progressScale is chosen so a full count gives about 64 pixels; for 20 actors
                    // the scale is 819 and 20 done gives 16380 >> 8 = 63.
                    g.fillRect(32, 69, GameCanvas.progressDone * progressScale >> 8, 6);
                    g.setColor(0xFF, 0x11, 0);
                    g.drawRect(32, 69, 64, 6);
                    break;
				case 15: //Game Over
                    if (wasActionPressed()) {
                    	setNextState(0);
                    }
                    clearScreen(g);
                    drawOutlinedText(g, 0xFF, 0x11, 0, "YOU DIED", 0xFF, 0xFF, 0xFF, 64, 64, 33);
					break;
				case 11: //controls
                    // Action presses in the first four frames of a page are ignored, and the page
                    // index stops at the last page.
                    if (stateTime > 3 && wasActionPressed())
                    {
                    	consumeInput();
                        subIndex ++;
                        stateTime = 0;
                        if (subIndex > GameCanvas.controlsCount - 1) {
                            subIndex = GameCanvas.controlsCount - 1;
                        }
                    } 
                    else if ((pressedKeys & 512) != 0)// left soft key
                    {
                    	menuActor.x = 0;
                    	menuActor.y = 0;
                        // Coming from the pause menu, both screen and nextState are set to 2
                        // directly, so run sees no change and switchState does not run. The level
                        // is neither released nor restarted, and stateTime and subIndex keep their
                        // values.
                        if (GameCanvas.paused)
                        {
                        	needsRedraw = true;
                        	nextState = 2;
                        	screen = 2;
                        	background.resetMenu(true);
                    		background.setAnimFrame((byte)1);
                    		break;
                        }
                        setNextState(0);
                        break;
                    }
					// Positions appear to be stored multiplied by 256, so the view origin is
					// shifted left by 8 to place the menu actor there.
					if (paused) {
						menuActor.y = tileScene.getViewY()<<8;
						menuActor.x = tileScene.getViewX()<<8;
					}
			        clearScreen(g);
                    GameCanvas.drawText("CONTROLS", 10, 35, g, 2, 1);
                    GameCanvas.drawText(GameCanvas.controlsText[subIndex], 10, 55, g, 2, 1);
					break;
					
				case 12: //Info -- final text
					clearScreen(g);					
					final boolean done=drawScrollingText(g, "INFO AND SUPPORT&WWW.ACME.EXAMPLE&&SUPPORT@&ACME.EXAMPLE&&VERSION 1.3.4&&&CREDITS&&PROJECT MANAGER&ANNA WEBER&LIN MEI&&GAME DESIGN&LIN MEI&&GRAPHICS&CHEN RUI&SUN QI&WU LEI&ZHAO QING&&ANIMATION&LIN MEI&&PROGRAM&MA JUN&GUO PING&&TEST&HU TAO&XU MING&LUO FANG&PIERRE-LUC&GAGNON&TOM BAKER&PAUL MARTIN&ERIC ROY&LOUIS-PHILIPPE&BOUCHARD&&SOUND&HUGO LEROY&&DESIGN DIRECTION&VICTOR MARCHAND&&ART DIRECTION&SIMON FAURE&&STUDIO MANAGER&DING KAI&&PRODUCTION MANAGER&THOMAS BLANC&&&&2003 \u00a9ACME", 1);
					if ((stateTime > speedFactor && wasActionPressed())||done) {
							setNextState(0);
					}
					break;
				case 0: // splash
				    drawSplash(g);
				    drawBackground(g);
					break;
			}
			arrowX = 121;
			arrowY = 123;
			// Outside active play the arrow bobs one pixel, switching every four frames.
			if(screen != 2 || paused)
				arrowY -= (stateTime/4)%2;
			// Loading, logo, continue and controls screens do not get the generic arrow; the
			// controls page draws its own arrows below.
			if (screen != 6 && screen != 13 && screen != 16  && screen != 8 && screen != 11)   {
			    g.setClip(0, 0, 128, 128);
			    DirectUtils.getDirectGraphics(g).fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3, 0xFF7FACFD);
			}
			if(screen == 11) {
				g.setClip(0, 0, 128, 128);
				// The right arrow and NEXT label appear only before the last page, while BACK is
				// always shown.
				if(subIndex < GameCanvas.controlsCount - 1)
					DirectUtils.getDirectGraphics(g).fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3, 0xFF7FACFD);
				DirectUtils.getDirectGraphics(g).fillTriangle(5, arrowY, 5 - 3, arrowY - 3, 5 + 3, arrowY - 3, 0xFF7FACFD);
                arrowX = 5;
                arrowY = 117;
                GameCanvas.drawText("BACK", arrowX + 1 + 5, arrowY, g, 0, 1);
				if(subIndex < GameCanvas.controlsCount - 1)
                GameCanvas.drawText("NEXT", arrowX + 111, arrowY, g, 1, 1);
			}
        } catch(Exception e) {
        	
        }
	}

	// keys that went down since the previous frame, plus a key tapped within one frame
	public static final void updateKeys(int held) {
		// A key counts only on the frame it goes down: with lastKeys 32 and held 32|128 this gives
		// 128. A tap that was both pressed and released before this paint is added from
		// releasedKeys.
		pressedKeys = ~lastKeys & held;
		if (releasedKeys != 0) {
			pressedKeys |= releasedKeys;
			releasedKeys = 0;
		}
		lastKeys = held;
	}

	static final void consumeInput() {
		// After this, the next updateKeys treats the consumed keys as already held, so they do not
		// fire again while held; the keys already held stay held.
		lastKeys |= pressedKeys;
		// Clearing pressedKeys makes later checks in the same frame fail too, so one press
		// triggers at most one action.
		pressedKeys = 0;
	}

	// maps a key code to its input bit
	private final int mapKey(int keyCode) {
		// Digit codes 48–57 are the MIDP number keys, and they share bits with the negative
		// direction and soft-key codes; unknown codes give 0 and are ignored by both key handlers.
		int bit = 0;
		switch (keyCode) {
			case -7:
				bit = 128;
				break;
			case -6:
				bit = 512;
				break;
			case -4:
			case 54:
				bit = 2;
				break;
			case -3:
			case 52:
				bit = 1;
				break;
			case -2:
			case 56:
				bit = 8;
				break;
			case -1:
			case 50:
				bit = 4;
				break;
			case 35:
				bit = 256;
				break;
			case 42:
				bit = 1024;
				break;
			case 48:
				bit = 2048;
				break;
			case 49:
				bit = 4096;
				break;
			case 51:
				bit = 16;
				break;
			case 53:
				bit = 32;
				break;
			case 55:
			case 57:
				bit = 64;
				break;
			default:
				break;
		}
		return bit;
	}

	protected final void keyPressed(int keyCode) {
		int bit = mapKey(keyCode);
		// Remembers the frame and bit of this press so that keyReleased can tell a tap within one
		// frame.
		if (bit != 0) {
			keysDown |= bit;
			lastPressTick = stateTime;
			lastPressedKey = bit;
		}
	}

	protected final void keyReleased(int keyCode) {
		int bit = mapKey(keyCode);
		// Without releasedKeys, a key pressed and released between two paints would never appear
		// in keysDown when updateKeys runs.
		if (bit != 0) {
			keysDown &= ~bit;
			// pressed and released within the same frame
			if (lastPressTick == stateTime && lastPressedKey == bit) {
				releasedKeys = bit;
			}
		}
	}

	protected final void hideNotify() {
		// Losing the display during play asks the Actor code to pause, unless the game is already
		// paused.
		if (!paused) {
			Actor.pauseRequested = true;
		}
	}

	protected final void showNotify() {
		// Keys held while hidden are forgotten, so none of them fires on return, and the HUD is
		// repainted over whatever the system drew.
		needsRedraw = true;
		lastKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		keysDown = 0;
	}

	public final void run() {
		try {
			while (running) {
				// Each frame targets frameDelay ms: if painting takes 30 ms, the loop busy-waits
				// about 40 ms, and a paint over 70 ms gets no wait.
				long frameEnd = System.currentTimeMillis() + frameDelay;
				repaint();
				serviceRepaints();
				// The switch happens after the paint that asked for it, so a screen's setup,
				// including level loading, runs between two frames.
				if (screen != nextState) {
					switchState();
				}
				// Lets other threads run once per frame before the busy-wait.
				Thread.yield();
				// busy-wait for the rest of the frame
				while (frameEnd > System.currentTimeMillis()) {}
			}
			// Reached only after running is set to false.
			NC_MIDlet.instance.destroyApp(false);
		} catch (Exception e) {}
	}

	/**
	 * Stores the previous screen, restarts the screen timer and page index, and loads or frees
	 * resources for the new screen.
	 */
	private final void switchState() {
		prevState = screen;
		screen = nextState;
		stateTime = 0;
		subIndex = 0;
		if (menuActor != null) {
			menuActor.setAnimFrame((byte) 0);
		}
		// Level data survives the game screen (2), loading (6), controls (11) and the continue
		// countdown (8); any other screen releases it.
		if (screen != 2 && screen != 6) {
			if (screen != 11 && screen != 8) {
				releaseLevel();
			}
		} else if (effectSprite != null) {
			// Entering the game or loading frees the splash effect actor and image slot 9.
			images[9] = null;
			effectSprite = null;
			System.gc();
		}
		switch (screen) {
			case 0:
				effectSprite = createEntity((byte) 25);
				break;
			case 2:
				// Returning from the continue screen keeps the running level, so startLevel only
				// runs when coming from loading.
				if (prevState != 8) {
					startLevel();
				}
				needsRedraw = true;
				break;
			case 4:
			case 14:
				menuActor.setAnimFrame((byte) 1);
				break;
			case 6:
				// The loading screen's own paint is drawn during loadLevel, through the repaints
				// in loadEntities; the game screen follows on the next loop.
				releaseLevel();
				loadLevel(levelIndex);
				setNextState(2);
				break;
			case 8:
				// Gives the countdown 100 frames, about seven seconds at 70 ms per frame.
				stateTime = -speedFactor * 10;
				break;
			case 13:
				background = createEntity((byte) 28);
				menuActor = createEntity((byte) 9);
				// Menu actors are created before the data file is read, using the built-in rows in
				// entityDefs.
				reserveActor = createEntity((byte) 9);
				// reserveActor stays inactive: Actor stores it in a finished actor's slot, the
				// marker that tells a finished slot from an empty one.
				reserveActor.deactivate();
				// Reads the 29 sprite definitions with a progress bar, then the sounds, and goes
				// to the splash screen playing sound 11.
				loadDataFile("/data.bin");
				loadSounds();
				setNextState(0);
				playSound(11);
				break;
			case 15:
				menuActor.setAnimFrame((byte) 1);
				break;
			case 16:
				// Index -1 leaves imageStates unchanged, since the logo has no slot.
				bannerPixels = loadSpriteByName("gameloft", -1);
				break;
			default:
				break;
		}
		// Runs after every switch so freed images and levels are collected before the next frame.
		System.gc();
	}

	/**
	 * Restores full health and clears special modes, attaches the scene camera to the hero, and
	 * clears the exit and pause actors. It then shows the level name and plays sound 4.
	 */
	private final void startLevel() {
		hitDelay = -1;
		resetPlayer();
		tileScene.target = hero;
		Actor.forceExit = false;
		pausedActor = null;
		// Category 13 covers entity slots 29 and 30; the first free one shows the level name for
		// 35 frames, or nothing is shown if both are busy.
		Actor banner = acquireSprite(13);
		if (banner != null) {
			banner.text = levelNames[levelIndex];
			banner.timer = 35;
			banner.setAnimFrame((byte) 1);
		}
		playSound(4);
	}

	/**
	 * Also used by the continue screen, which keeps the level but needs a healthy hero and a
	 * redrawn HUD.
	 */
	static final void resetPlayer() {
		Actor.specialMode = -1;
		Actor.specialTimer = 0;
		needsRedraw = true;
		hero.timer = getMaxHealth(hero);
	}

	/**
	 * Consuming input here keeps the press that caused the change from also acting on the next
	 * screen.
	 */
	final void setNextState(int nextState) {
		this.nextState = nextState;
		consumeInput();
	}

	/* Draws '&'-separated lines; returns true once the last line has scrolled above the top */
	static final boolean drawText(String text, int x, int y, Graphics g, int align, int color) {
		// Splits on '&', drawing one line every 12 pixels; "A&B" at y 20 draws A at 20 and B at
		// 32, ends with lineY 44 and returns false. A trailing '&' adds no empty line, but "&&"
		// gives a blank line.
		int start = 0;
		int end = 0;
		int lineY = y;
		while (true) {
			if (end < text.length() && text.charAt(end) != '&') {
				end++;
				continue;
			}
			String line = text.substring(start, end);
			// Lines off screen are skipped but still advance lineY, which lets long text scroll in
			// from below and out at the top.
			if (lineY >= 0 && lineY <= 128) {
				if (textFont == null) {
					textFont = Font.getFont(64, 0, 8);
				}
				if (textClip) {
					// In clip mode, only the band from textClipTop to textClipBottom is visible.
					g.setClip(0, textClipTop, 128, textClipBottom - textClipTop);
				} else {
					g.setClip(0, 0, 128, 128);
				}
				// Color 1 selects the default light blue; any other value is used as an RGB color.
				g.setColor(color == 1 ? 0x88ACFD : color);
				g.setFont(textFont);
				// Align 2 centers at x 64 and ignores x, align 1 anchors the right edge at x, and
				// anything else anchors the left edge.
				if (align == 2) {
					g.drawString(line, 64, lineY, 17);
				} else if (align == 1) {
					g.drawString(line, x, lineY, 24);
				} else {
					g.drawString(line, x, lineY, 20);
				}
			}
			lineY += 12;
			end++;
			start = end;
			if (end >= text.length()) {
				// True only when the line after the last one starts above y 23, meaning the whole
				// text has scrolled past the top of the band.
				return lineY < 23;
			}
		}
	}

	private final void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 128, 128);
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}

	private final void clearScreen(Graphics g) {
		// Dark blue background shared by the menu-style screens.
		fillScreen(g, 0x090833);
	}
	
	public static final int[] thresholds = { 10, 20, 30, 40, 50, 60, 70, 80 };

	static final void ignore(final int unused) {
	}

	/* Draws text with a one-pixel outline */
	public static final void drawOutlinedText(final Graphics g, int red, int green, int blue, final String text, final int outlineR, final int outlineG, final int outlineB, final int x, final int y, final int anchor) {
		// Bold medium proportional font, drawn at four one-pixel offsets in the outline color
		// before the fill color on top.
		final Font font = Font.getFont(64, 1, 0);
        g.setClip(0, 0, 128, 128);
		g.setFont(font);
		g.setColor(outlineR, outlineG, outlineB);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(red, green, blue);
		g.drawString(text, x, y, anchor);
	}
	
	/* Draws a region of a 4444 pixel buffer at (x, y) */
	public static final void drawSprite(final short[] pixels, final int srcX, final int srcY, final int width, final int height, int x, int y, final Graphics graphics, final int anchor) {
		// Shows the width×height region at (srcX, srcY) of the whole buffer at (x, y). Negative x
		// or y shrink the clip, so x -3 with width 9 clips to six columns from 0, and nothing is
		// drawn if the region is fully off the left or top.
		int clipX = x;
		int clipY = y;
        int clipHeight = height;
        int clipWidth = width;
		if (x < 0) {
			clipX = 0;
			clipWidth += x;
		}
		 if (y < 0) {
			clipY = 0;
			clipHeight += y;
		}
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		final int stride = pixels[pixels.length - 2];
		// The whole buffer is drawn shifted so that (srcX, srcY) lands on (x, y), and the clip
		// rectangle keeps only the requested region.
		directGraphics.drawPixels(pixels, true, 0, stride, x - srcX, y - srcY, stride, pixels[pixels.length - 1], 0, 4444);
		// Leaves the clip at the 128x96 area rather than the caller's clip.
		graphics.setClip(0, 0, 128, 96); //reset clipping
	}

	/**
	 * Synchronous version of the stepped load in advanceLoad, reading the same file format.
	 */
	private static final short[] loadImage(String path, int paletteIndex, int scaleX, int scaleY) {
        DataInputStream inputStream = null;
        try {
            // File layout: big-endian shorts for palette count, palette size, width and height,
            // then the palettes, then two 4-bit indices per byte. Any failure returns null. The
            // stream is closed either way.
            inputStream = new DataInputStream(path.getClass().getResourceAsStream(path + ".bin"));
			short paletteCount = inputStream.readShort();
			short paletteSize = inputStream.readShort();
			short width = inputStream.readShort();
			short height = inputStream.readShort();
			short[][] colors = new short[paletteCount][paletteSize];
			for (int i = 0; i < paletteCount; ++i) {
				for (int j = 0; j < paletteSize; ++j) {
					colors[i][j] = inputStream.readShort();
				}
			}
			// Two pixels per byte, rounded up: a 5x3 image needs 8 bytes.
			byte[] packed = new byte[(width * height + 1) / 2];
			inputStream.read(packed);
     		return unpackSprite(width, height, scaleX, scaleY, packed, colors, paletteIndex);
        } catch (Exception e) {
        	return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
	}

    /**
     * Scales a buffer in place by targetWidth/256 and targetHeight/256 using nearest pixels. It
     * relies on unpackSprite having allocated the larger size and laid the source rows out with
     * the scaled row stride.
     */
    private static final void scaleSprite(short[] sprite, int targetWidth, int targetHeight) {
        // 256 means unscaled, and the buffer is already final.
        if (targetWidth == 256 && targetHeight == 256) return;
        
        int scaleX = sprite[sprite.length - 2] * targetWidth / 256;
        int scaleY = sprite[sprite.length - 1] * targetHeight / 256;
        
        sprite[sprite.length - 2] = (short)scaleX;
        sprite[sprite.length - 1] = (short)scaleY;
        
        int i = scaleY * scaleX;
        int halfX = targetWidth / 2;
        int halfY = targetHeight / 2;
        
        // fill from the end so source pixels are read before they are overwritten
        for (int row = scaleY - 1; row >= 0; --row) {
            // Source row and column are chosen as (dest * 256 + half) / target. For a 10x10 image
            // at 308 the result is 12x12; destination (11, 11) reads source row 9, column 9, index
            // 9 * 12 + 9 = 117, before index 143 is written.
            int rowOffset = ((row << 8) + halfY) / targetHeight * scaleX;
            for (int col = scaleX - 1; col >= 0; --col) {
                --i;
                sprite[i] = sprite[rowOffset + ((col << 8) + halfX) / targetWidth];
            }
        }
    }
    
    /**
     * Slot 9 images are loaded at scale 410, the logo unscaled at 256, and all others at 308.
     */
    private static final short[] loadSpriteByName(String path, int index) {		
		 if (path.indexOf("img9") != -1) {
            return loadSpriteSized(path, 0, 410, 410, index);
        } else if (path.indexOf("gameloft") != -1) {
            return loadSpriteSized(path, 0, 256, 256, index);
        }
        return loadSpriteSized(path, 0, 308, 308, index);
	}

	/**
	 * Queues a stepped reload of the image slot used by a sprite type with another palette;
	 * advanceLoad then finishes it over the next four frames.
	 */
	static final void setImage(final int typeIndex, final int paletteIndex, final int scaleX, final int scaleY) {
		final byte layer = Actor.spriteTable[typeIndex].layer;
		// A request made while another load is in progress is dropped, not queued.
		if (loadStep == 0) {
			// A slot already holding this palette is left alone.
			if (paletteIndex == imageStates[layer]) {
				return;
			}
			// The slot is emptied at once, so drawFrame skips sprites using it until the load
			// finishes.
			images[layer] = null;
			loadPalette = paletteIndex;
			loadPath = "/img" + layer;
			imageStates[layer] = (byte)paletteIndex;
			loadWidth = scaleX;
			loadHeight = scaleY;
			loadedSlot = layer;
			loadStep = 1;
		}
	}

	/* Expands 4-bit palette indices into 4444 pixels; the last two entries hold width and height */
	private static final short[] unpackSprite(final int width, final int height, final int scaleX, final int scaleY, final byte[] packed, final short[][] palettes, final int paletteIndex) {
		// The buffer is sized for the scaled image while only the source pixels are written, each
		// row padded to the scaled stride: width 10 at scale 308 gives a stride of 12. The stored
		// size is still the source size, which scaleSprite later updates.
		final int rowStride = width * scaleX / 256;
		final short[] result = new short[2 + rowStride * (height * scaleY / 256)];
		int nibble = 0;
		int out = 0;
		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				int colorIndex;
				// Even pixel numbers use the high nibble of a byte and odd ones the low nibble, so
				// each row continues in the same byte where the previous row ended.
				if (nibble % 2 == 0) {
					colorIndex = (packed[nibble / 2] & 0xF0) >> 4;
				} else {
					colorIndex = (packed[nibble / 2] & 0xF);
				}
				result[out] = palettes[paletteIndex][colorIndex];
				out++;
				++nibble;
			}
			out += rowStride - width;
		}
		result[result.length - 2] = (short)width;
		result[result.length - 1] = (short)height;
		return result;
	}

	/**
	 * Performs one step of the queued load per call, and paint calls it once a frame, so a load
	 * spreads file opening, reading, unpacking and scaling over four frames. Any error leaves
	 * loadStep where it stopped.
	 */
	private static final void advanceLoad() {
        try {
			switch (loadStep) {
				default: break;
				case 0: break;
				case 1: //open file
					// The stream stays open in loadStream until the next frame's read step.
					loadStream = new DataInputStream(loadPath.getClass().getResourceAsStream(loadPath + ".bin"));
					++loadStep;
                    break;
				case 2: //read data
					decodedWidth = 0;
					decodedHeight = 0;
					final short paletteCount = loadStream.readShort();
					final short paletteSize = loadStream.readShort();
					decodedWidth = loadStream.readShort();
					decodedHeight = loadStream.readShort();
					loadPalettes = new short[paletteCount][paletteSize];
					for (int i = 0; i < paletteCount; ++i) {
						for (int j = 0; j < paletteSize; ++j) {
							loadPalettes[i][j] = loadStream.readShort();
						}
					}
					packedPixels = new byte[(decodedWidth * decodedHeight + 1) / 2];
					loadStream.read(packedPixels);
					loadStream.close();
					loadStream = null;
					++loadStep;
                    break;
				case 3: //uncompress
					// Packed data is kept and the palettes dropped; unpacking uses the scale
					// factors given to setImage.
					decodedPixels = unpackSprite(decodedWidth, decodedHeight, loadWidth, loadHeight, GameCanvas.packedPixels, GameCanvas.loadPalettes, loadPalette);
					loadPalettes = null;
					++loadStep;
                    break;
				case 4:
					scaleSprite(decodedPixels, loadWidth, loadHeight);
					// The slot is filled only after scaling, and loadStep returns to 0 so new
					// setImage requests are accepted.
					images[loadedSlot] = decodedPixels;
					decodedPixels = null;
					loadStep = 0;
                    break;
			}
        } catch (Exception e) {
        }
    }

	private static final short[] loadSpriteSized(String path, int paletteIndex, int scaleX, int scaleY, int index) {
		String fullPath = "/" + path;
		// Records the palette in imageStates for a real slot; -1 means no slot.
		if (index != -1) {
			imageStates[index] = (byte)paletteIndex;
		}
		final short[] loadImage = loadImage(fullPath, paletteIndex, scaleX, scaleY);
		scaleSprite(loadImage, scaleX, scaleY);
		return loadImage;
	}

	/**
	 * Each of the 13 sounds is read from its entry in sound.bin, at most 600 bytes, and copied to
	 * an exactly sized array for Sound.
	 */
	private static final void loadSounds() {
		byte[] buf = new byte[600];
		for (int i = 0; i < GameCanvas.sounds.length; ++i) {
			int size = readResourceEntry("/sound.bin", i, buf);
			byte[] data = new byte[size];
			System.arraycopy(buf, 0, data, 0, data.length);
			sounds[i] = new Sound(data, 1);
		}
	}
	
	public static final void playSound(int id) {
		if (!soundOn) {
			return;
		}
		try {
			// A sound already playing is stopped so it restarts from the start.
			if (sounds[id].getState() == 0) {
				sounds[id].stop();
			}
			sounds[id].play(1);
		} catch (Exception e) {
			// ignore
		}
	}
	
	static final void stopSounds() {
		for (int i = 0; i < sounds.length; ++i) {
			sounds[i].stop();
		}
	}

    /**
     * Loads a sprite type's image slot synchronously unless it is already filled or the stepped
     * load is working on it.
     */
    private static final void ensureImage(final int typeIndex) {
		final byte layer = Actor.spriteTable[typeIndex].layer;
        if (GameCanvas.images[layer] != null || (GameCanvas.loadedSlot == layer && GameCanvas.loadStep != 0)) {
            return;
        }
        // Before slot 2 is loaded, slots 4, 5 and 7 are freed to make room; they are reloaded when
        // next needed.
        if (layer == 2) {
            images[4] = images[5] = images[7] = null;
            System.gc();
        }
        images[layer] = loadSpriteByName("img" + layer, layer);
    }
    
    /**
     * Loads a sprite definition from data.bin only the first time its type is needed, then makes
     * sure its image is present.
     */
    private static final void ensureEntity(final byte type) {
        if (Actor.spriteTable[type] == null) {
            System.gc();
            byte[] buffer = new byte[3000];
            readResourceEntry("/data.bin", type, buffer);
            Actor.loadSprite(buffer);
        }
        ensureImage(type);
    }

	/**
	 * Draws a frame of an image slot at world position (x, y), converting to view coordinates when
	 * a scene exists; an empty slot draws nothing.
	 */
	static final void drawFrame(int x, int y, int width, int height, int imageIndex, int srcX, int srcY, int flags, final Graphics graphics) {
		final short[] pixels = GameCanvas.images[imageIndex];
		if (pixels == null) {
			return;
		}
		final TileScene scene = GameCanvas.tileScene;
		if (scene != null) {
			x -= scene.getViewX();
            y -= scene.getViewY();
        }
        // Frames entirely outside the 128x128 screen are skipped.
        if (x < 0 - width || x > 128 || y < 0 - height || y > 128) return;
        int clipY = y;
        int clipHeight = height;
        if (clipY < 0) {
			clipHeight += clipY;
			clipY = 0;
		}
		// In a level, frames are clipped at row 96 so they stay inside the play area.
		if (scene != null && clipY + clipHeight >= 96) {
			clipHeight = 96 - clipY;
		}
		graphics.setClip(x, clipY, width, clipHeight);
		// Stride and row count come from the buffer's trailing width and height.
		final int stride = pixels[pixels.length - 2];
		final int rows = pixels[pixels.length - 1];
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// 0x4000 mirrors horizontally, 0x8000 vertically
		if ((flags & 0x4000) != 0 && (flags & 0x8000) != 0) {
			// Flipping mirrors the whole buffer, so the region's left edge comes from stride -
			// srcX - width: stride 100, srcX 10 and width 20 draw at x - 70. Flags 0x4000 and
			// 0x8000 together use 180° rotation, and alone they use horizontal (8192) or vertical
			// (16384) flips.
			directGraphics.drawPixels(pixels, true, 0, stride, x - (stride - srcX - width), y - (rows - srcY - height), stride, rows, 180, 4444);
		} else if ((flags & 0x4000) != 0) {
			directGraphics.drawPixels(pixels, true, 0, stride, x - (stride - srcX - width), y - srcY, stride, rows, 8192, 4444);
		} else if ((flags & 0x8000) != 0) {
			directGraphics.drawPixels(pixels, true, 0, stride, x - srcX, y - (rows - srcY - height), stride, rows, 16384, 4444);
		} else {
			directGraphics.drawPixels(pixels, true, 0, stride, x - srcX, y - srcY, stride, rows, 0, 4444);
		}
	}

	/**
	 * Drops every per-level object (actors, scene, grid, entity data and image slots 1–9) so the
	 * next level starts from nothing.
	 */
	private static final void releaseLevel() {
        if (GameCanvas.entities != null) {
            for (int i = 0; i < GameCanvas.entities.length; ++i) {
                final Actor actor = GameCanvas.entities[i];
                if (actor != null) {
                    actor.deactivate();
                }
            }
        }
        if (GameCanvas.spritePool != null) {
            for (int j = 0; j < GameCanvas.spritePool.length; ++j) {
                GameCanvas.spritePool[j] = null;
            }
        }
        Actor.minX = 10000;
        GameCanvas.tileScene = null;
        Actor.scene = null;
        Actor.player = null;
        hero = null;
        GameCanvas.tileCounts = null;
		GameCanvas.tileEntityIds = null;
		GameCanvas.entities = null;
        //release stage resources
        for (int k = 1; k < images.length; ++k) {
            // Counting from 1 keeps slot 0, the sheet used by the HUD and result screens.
            GameCanvas.images[k]=null;
        }
        
        // With all palettes reset to 0, imageStates no longer matches the now empty slots.
        for (int l =0; l < imageStates.length; ++l) {
            GameCanvas.imageStates[l]=0;
        }
        GameCanvas.levelData = null;
        System.gc();
	}

	/**
	 * Builds a level from data.bin: the stage image and tile map, the grid of actor ids per cell,
	 * and levelData, which holds the shared actor records followed by this level's own. It then
	 * creates the actors flagged for load time.
	 */
	private final void loadLevel(int level) {
		final short[] stagePixels = loadSpriteByName(stageBackgrounds[level], -1);
		System.gc();
        byte[] tileMap = new byte[3000];
        byte[] layout = new byte[2000];
		// Entry 29 + level holds the tile map and 36 + level the layout.
		readResourceEntry("/data.bin", 29 + level, tileMap);
		GameCanvas.tileScene = new TileScene(stagePixels, tileMap);
		readResourceEntry("/data.bin", 36 + level, layout);
		// The layout's first four bytes are not read here; groupSize tells how many bytes of grid
		// data follow.
		int index = 4;
		final short groupSize = readShortLE(layout, index);
		index += 2;
		readTileGroups(layout, index);
		index += groupSize;
		// The short after the grid data is skipped over.
		readShortLE(layout, index);
		index += 2;
		final byte[] shared = new byte[500];
		// Entry 43 holds the shared records: a two-byte count followed by the records, copied
		// without the count.
		final int sharedSize = readResourceEntry("/data.bin", 43, shared) - 2;
		final int sharedCount = readShortLE(shared, 0);
        // The layout's count includes the shared records, so only records from sharedCount upward
        // are present in the layout: with three shared and a count of 10, records 3–9 are there.
        final int blockSize = readEntityBlock(layout, index, sharedCount);
        // shared entities first, then the level's own
        GameCanvas.levelData = new byte[blockSize + sharedSize];
        // levelData keeps the layout's total count, followed by the shared records and then the
        // level's records, matching the layout that loadEntities reads.
        GameCanvas.levelData[0] = layout[index];
        GameCanvas.levelData[1] = layout[index + 1];
        System.arraycopy(shared, 2, GameCanvas.levelData, 2, sharedSize);
        System.arraycopy(layout, index + 2, GameCanvas.levelData, 2 + sharedSize, GameCanvas.levelData.length - 2 - sharedSize);
		GameCanvas.loadEntities(true, -1);
		Actor.scene = GameCanvas.tileScene;
		Actor.player = hero;
	}

	/**
	 * Reads cell width and height as little-endian shorts, then a one-byte group count and, per
	 * group, a one-byte length followed by that many actor ids.
	 */
	private final void readTileGroups(final byte[] array, int offset) {
		GameCanvas.tileWidth = readShortLE(array, offset);
		offset += 2;
		GameCanvas.tileHeight = readShortLE(array, offset);
		offset += 2;
		GameCanvas.tileGroupCount = (short)(array[offset++] & 0xFF);
		GameCanvas.tileCounts = new short[GameCanvas.tileGroupCount];
		GameCanvas.tileEntityIds = new byte[GameCanvas.tileGroupCount][];
		for (int i = 0; i < GameCanvas.tileGroupCount; ++i) {
			GameCanvas.tileCounts[i] = (short)(array[offset++] & 0xFF);
			GameCanvas.tileEntityIds[i] = new byte[GameCanvas.tileCounts[i]];
			System.arraycopy(array, offset, GameCanvas.tileEntityIds[i], 0, GameCanvas.tileCounts[i]);
			offset += GameCanvas.tileCounts[i];
		}
	}

	/**
	 * Numbers grid cells row by row, with 960 / tileWidth cells per row: for 128x96 cells, view
	 * (300, 100) is row 1, column 2, cell 1 * 7 + 2 = 9.
	 */
	private final void computeTile(final int viewX, final int viewY) {
		GameCanvas.tileIndex = (short)(viewY / tileHeight * (960 / tileWidth) + viewX / tileWidth);
	}
	
	/* Draw map entities */
	private final void updateAndDrawEntities(final int viewX, final int viewY, final int width, final int height, final Graphics graphics) {
		// Only actors listed for the cell under the view's top-left corner are updated and drawn.
		this.computeTile(viewX, viewY);
        nextSpriteIndex = 0;
        
        // Past the last group there is nothing to draw this frame.
        if(GameCanvas.tileIndex >= tileCounts.length) {
        	return;
        }
        if (!GameCanvas.paused) {
            // First every active actor applies its queued state and updates, and only then are all
            // of them ticked, so no actor ticks before the others have updated.
            int i = 0;
            while (i < GameCanvas.tileCounts[GameCanvas.tileIndex]) {
                final Actor actor = GameCanvas.entities[GameCanvas.tileEntityIds[GameCanvas.tileIndex][i]];
                if (actor != null && actor.isActive()) {
                    actor.applyNextState();
                    actor.update();
                    GameCanvas.spritePool[nextSpriteIndex] = actor;
                    ++nextSpriteIndex;
                }
                ++i;
            }
            
            i = 0;
            while (i < GameCanvas.tileCounts[GameCanvas.tileIndex]) {
            	Actor actor = GameCanvas.entities[GameCanvas.tileEntityIds[GameCanvas.tileIndex][i]];
                if (actor != null && actor.isActive()) {
                	actor.tick();
                }
                ++i;
            }
        } else {
        	// While paused, only pausedActor advances; level actors are collected unchanged so the
        	// frozen scene is still drawn.
        	if (GameCanvas.pausedActor != null) {
                GameCanvas.pausedActor.update();
                GameCanvas.pausedActor.tick();
    		}
			for (int j = 0; j < GameCanvas.tileCounts[GameCanvas.tileIndex]; ++j) {
                final Actor actor = GameCanvas.entities[GameCanvas.tileEntityIds[GameCanvas.tileIndex][j]];
                if (actor != null && actor.isActive()) {
                    GameCanvas.spritePool[nextSpriteIndex] = actor;
                    ++nextSpriteIndex;
                }
            }
        }
        // Sorting by ascending z draws lower actors first, so higher z ends up on top;
        // spritePool's 30 slots bound how many actors one cell can collect.
        GameCanvas.sortEntities(0, nextSpriteIndex - 1);
        for (int k = 0; k < nextSpriteIndex; ++k) {
            GameCanvas.spritePool[k].render(viewX, viewY, viewX + width, viewY + height, graphics);
        }
    }

	/**
	 * Walks the records from firstEntity to the stored count and returns the byte length of the
	 * count plus those records.
	 */
	private final int readEntityBlock(byte[] data, int index, int firstEntity) {
		final int start = index;
		index += 2;
		GameCanvas.entityCount = readShortLE(data, start);
		for (int i = firstEntity; i < GameCanvas.entityCount; ++i) {
			final short size = readShortLE(data, index);
			index += 2;
			index += size;
		}
		return index - start;
	}

	/**
	 * levelData is a little-endian count followed by size-prefixed records. With loadAll, every
	 * record whose flag byte has bit 2 set becomes an active actor and the progress bar is
	 * repainted. Otherwise only record startIndex is created and returned.
	 */
	static final Actor loadEntities(final boolean loadAll, final int startIndex) {
		final byte[] b = GameCanvas.levelData;
		int index = 0;
		GameCanvas.entityCount = readShortLE(b, index);
		index += 2;
        if (GameCanvas.entities == null) {
            GameCanvas.entities = new Actor[GameCanvas.entityCount];
        }
        if (loadAll) {
            // The scale makes the loading bar end near 64 pixels: 20 actors give 16384 / 20 = 819.
            GameCanvas.progressScale = 16384 / GameCanvas.entityCount;
            GameCanvas.progressDone = 0;
        }
		for (int i = 0; i < GameCanvas.entityCount; ++i) {
			final short size = readShortLE(b, index);
			index += 2;
			index += size;
			if (loadAll || i >= startIndex) {
				final byte[] record = new byte[size];
				System.arraycopy(b, index - size, record, 0, size);
				final byte kind = record[0];
				// In lazy mode the flag is ignored, since acquireSprite asks for a specific slot.
				if (!loadAll || (record[1] & 2) != 0x0) {
					GameCanvas.ensureEntity(kind);
					GameCanvas.entities[i] = Actor.create(record);
					GameCanvas.entities[i].activate();
					if (!loadAll) {
						return GameCanvas.entities[i];
					}
                    GameCanvas.progressDone = i + 1;
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                }
			}
		}
		return null;
	}

    /**
     * Built-in records for menu and splash actors; the first byte of each row is the type that
     * createEntity maps to it.
     */
    final static byte[][] entityDefs = {{ 25 , 3 ,  -1, 0, 75 , 0, 66 , 0 ,  0 , 0 , 0 , 0 },{ 28 , 3 ,  -1, 0, 120, 0, 60 , 0 ,  0 , 0 , 0 , 0 },{ 9  , 3 ,  33, 0, 65 , 0, 65 , 0 ,  0 , 0 , 0 , 0 }};
	
	/**
	 * Only types 9, 25 and 28 have a row here; 25 and 28 also load their sprite data and image
	 * first.
	 */
	private static final Actor createEntity(final byte type) {
		int defIndex = -1;
		Actor actor = null;
		switch (type) {
			case 9:
				defIndex = 2;
				break;
		    case 25:
		        ensureEntity(type);
		        defIndex = 0;
		        break;
		    case 28:
		        ensureEntity(type);
		        defIndex = 1;
		        break;		    
		}
		actor = Actor.create(entityDefs[defIndex]); // create entity based on ent definition
		actor.activate();
		return actor;
	}
    /**
     * Entity slots are grouped by category in this order, so a category starts at the sum of the
     * counts before it.
     */
    public final static byte[] categoryCounts = { 3, 3, 4, 3, 2, 1, 2, 0, 0, 5, 2, 2, 2, 2, 2 };
    static Random random =  new Random();
	
	/**
	 * Returns a free actor slot from the category, creating the record lazily from levelData, or
	 * null when all are active.
	 */
	static final Actor acquireSprite(final int category) {
        int i = 0;
        for (int j = 0; j < category; ++j) {
            i += GameCanvas.categoryCounts[j];
        }
        // For category 2 the range is 3 + 3 = 6 up to, but not including, 6 + 4 = 10.
        int k = i + categoryCounts[category];
        while (i < k) {
        	boolean found = false;
        	// A slot never created is built from its own record; an inactive slot is reused as is.
        	if(GameCanvas.entities[i] == null) {
                GameCanvas.loadEntities(false, i);
                found = true;
            }
        	else if(!GameCanvas.entities[i].isActive()){
                found = true;
            }
        	if(found) {
                GameCanvas.entities[i].activate();
                // Kind 6 actors restart their animation when reused.
                if(GameCanvas.entities[i].kind == 6) {
                    GameCanvas.entities[i].setAnimFrame((byte)0);
				}
                return GameCanvas.entities[i];
            }
			++i;
        }
        return null;
    }
    
	/* Quicksort of spritePool by depth */
	public static final void sortEntities(final int low, final int high) {
		// Quicksort on z from low to high, inclusive, with the element at high as pivot.
		if (high <= low) {
            return;
        }
        int i=low-1;
        int j=high;
        final int pivot = GameCanvas.spritePool[high].z;
        while (true) {
            while (GameCanvas.spritePool[++i].z < pivot) {}
            // The j != low test stops the downward scan at the range start.
            while (pivot < GameCanvas.spritePool[--j].z && j!=low) {}
            if (i>=j) {
                break;
            }
            final Actor actor = GameCanvas.spritePool[i];
            GameCanvas.spritePool[i] = GameCanvas.spritePool[j];
            GameCanvas.spritePool[j] = actor;
        }
        // Moves the pivot to its final position i, then sorts each side.
        final Actor actor2 = GameCanvas.spritePool[i];
        GameCanvas.spritePool[i] = GameCanvas.spritePool[high];
        GameCanvas.spritePool[high] = actor2;
        sortEntities(low, i - 1);
        sortEntities(i + 1, high);
    }
    
    /**
     * Two bytes, low byte first: 0x34, 0x12 gives 0x1234; values from 0x8000 upward come back
     * negative.
     */
    static final short readShortLE(final byte data[], final int offset) {
    	//little endian, so lower byte first
		return (short) ((data[offset + 1] & 0xFF) * 256 + (data[offset + 0] & 0xFF) );
	}
        
    /**
     * Returns a value from min up to max - 1, so (2, 5) gives 2, 3 or 4.
     */
    public static final int randomRange(final int min, final int max) {
        return Math.abs(random.nextInt()) % (max - min) + min;
	}
    
    /**
     * Steps through a cyclic list: index 0, count 5 and step -1 give 4; step must not be below
     * -count.
     */
    static final int wrapIndex(final int index, final int count, final int step) {
        return (index + step + count) % count;
    }

	/**
	 * Assembles four little-endian bytes starting from the highest, adding 256 for negative bytes
	 * to undo sign extension: {16, 0, 0, 0} gives 16.
	 */
	private static final int readIntLE(byte data[], final int offset) {
		int ret = 0;
		for (int i=3; i>=0; --i) {
	    	ret = (ret << 8 )+ data[i+offset];
	    	//make it unsigned
	    	if (data[i+offset] < 0) {
	    		ret += 256;
	    	}
	    }
		return ret;
	}
	
    /**
     * Resource layout: a little-endian count, then that many little-endian offsets, then the data,
     * with entry i running from offsets[i] to offsets[i + 1]. It returns the entry length, or 0
     * when the read is short or fails.
     */
    private static final int readResourceEntry(final String path, final int index, final byte[] dest) {
        InputStream stream = null;
        final byte[] buffer = new byte[4];
        try {
        	stream = path.getClass().getResourceAsStream(path);
        	stream.read(buffer);
        	
	        final int count = readIntLE(buffer, 0);
	        final int[] offsets = new int[count];
	        final byte[] table = new byte[4 * count];
	        stream.read(table);
	        for (int i = 0; i < count; ++i) {
	        	offsets[i] = readIntLE(table, i * 4);
	        }
            final int offset = offsets[index];
            final int length = offsets[index + 1] - offsets[index];
            // Offsets are counted from the end of the offset table, where the stream already is.
            stream.skip(offset);
            final int read = stream.read(dest, 0, length);
            stream.close();
            return (read != length) ? 0 : length;
        }
        catch (Exception e) {}
        return 0;
    }
	
	private static final void loadDataFile(String path) {
        InputStream stream = null;
        final byte[] buffer = new byte[4];
        try {
	        stream = path.getClass().getResourceAsStream(path);
	        stream.read(buffer);
	        final int count = readIntLE(buffer, 0);
	        final int[] offsets = new int[count];
	        final byte[] table = new byte[4 * count];
	        stream.read(table);
	        for (int i = 0; i < count; ++i) {
	        	offsets[i] = readIntLE(table, i * 4);
	        }
            // 29 entries times 564 gives 16356, which the bar shows as 63 pixels.
            progressScale = 564;
            progressDone = 0;
            byte[] entry = new byte[3000];
            // The first 29 entries are read back to back from the start of the data, each at most
            // 3000 bytes, and the loading bar is repainted after each.
            for (int i = 0; i < 29; ++i) {
                stream.read(entry, 0, offsets[i + 1] - offsets[i]);
                Actor.loadSprite(entry);
                progressDone = i + 1;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            stream.close();
        }
        catch (Exception e) {}
	}

    /**
     * Pads with leading zeros: 7 with width 2 gives "07", while longer numbers are left unchanged.
     */
    private static final String padLeft(final int value, final int width) {
        String string;
        for (string = Integer.toString(value); string.length() < width; string = "0" + string) {}
        return string;
    }

    public static final Sound[] sounds= new Sound[13];
    /**
     * Base health per actor kind, indexed by kind and scaled by getMaxHealth.
     */
    final static byte[] typeMaxHealth = {30, 10, 45,  0, 1, 0,  0, 0, 1, 1, 0, 0, 20, 0, 0,  0, 50,  0, 0, 10,  0, 0,  0, 0,  0, 0,  0, 0, 0};
    public static final short[][] vibraTable =  {{ 30, 50 },{ 70,  500 },{ 100,  1000 }};
    /**
     * '&' marks a line break, as drawText expects.
     */
    public static final String[] hints = {"PRESS 2. 4. 6. 8&TO WALK","PRESS 5 TO&STRIKE","GET 10 RED BALLS&TO GAIN 1 LIFE","STRIKE BOX, PRESS&5 TO GET ITEM","KEEP 5 PRESSED TO&BLOCK","GET YELLOW BALL&TO RESTORE LIFE","PRESS 1 AND 3 TO&JUMP AND KICK","GET BLUE BALL&GAIN A NEW SKILL&PRESS JUMP TWICE&TO DOUBLE JUMP","NEW SKILL!&PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA","NEW SKILL!&PRESS 7 OR 9 TO&USE LOST JUDGEMENT","GU...GU...","AO...AO...","IT'S TOO LATE.&THE CITY IS MINE.","WOOOO..."};
    public static final String[] controlsText = {"MOVE- 2. 4. 6. 8&STRIKE- 5&JUMP- 1 AND 3","DOUBLE JUMP-&PRESS JUMP TWICE","CONTRARY JUMP-&JUMP TO THE EDGE&OF SCREEN 1 OR 3","BLOCK- KEEP 5&PRESSED","COUNTERATTACK-&PRESS 5 AFTER BL-&OCKING AN ATTACK","LOST JUDGEMENT-&7 OR 9","PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA","KICK OF FURIES-&PRESS 5 WHEN&LYING DOWN"};
    public static final String[] levelNames = {"LEVEL 0& BJ","LEVEL 1& WENCESLAS SQUARE","LEVEL 2& THE ROYAL MILE","LEVEL 3& VLTAVA SEWER","LEVEL 4& ST. VITUS SEWER","LEVEL 5& SMICHOV CEMETERY","LEVEL 6& OLSANKE CEMETERY" };
    public static final String[] menuItems = { "NEW GAME", "CONTINUE", "SOUND : ON", "SOUND : OFF", "VIB : ON", "VIB : OFF", "HIGH SCORES", "EXIT", "MAIN MENU", "RESUME", "CONTROLS", "ABOUT", "EASY", "NORMAL", "HARD" };
	/**
	 * Number of controls pages; the controls screen clamps subIndex to the last one.
	 */
	public static final int controlsCount = controlsText.length;
    /**
     * Per-frame list of actors to draw, filled by updateAndDrawEntities and cleared by
     * releaseLevel.
     */
    static Actor[] spritePool = new Actor[30];
    public static int nextSpriteIndex = 0;

	static short[][] images=null;
	/**
	 * Palette index loaded in each image slot; setImage compares against it to skip reloads.
	 */
	public static byte[] imageStates=null;

	// file: opened data
	static DataInputStream loadStream=null;
	// path: name of data
	static String loadPath;
	// palette index of the pending image
    static int loadPalette;
	// horizontal scale of the pending image
    static int loadWidth;
	// vertical scale of the pending image
    static int loadHeight;
	// 0 = idle, 1..4 = steps of the incremental image load
    static int loadStep;
	// width of the image being loaded
    static int decodedWidth;
	// height of the image being loaded
    static int decodedHeight;
	// image slot being loaded
    static int loadedSlot;
	// packed pixel list
    static byte[] packedPixels=null;
	//unpacked pixel list
  	static short[] decodedPixels;
    // color table
	static short[][] loadPalettes=null;
    //loaded level data
    static byte[] levelData;
	
	//Progress bar
    static int progressScale = 0;
	//Progress bar done
    static int progressDone = 0;
	
	static final int[] sizes = {4, 32};
	
	static final byte[] typeWeight = { 1 , 1 , 1 , 100 , 1 , 2 , 8 , 1 , 1 , 1 , 2 , 2 , 2 , 100, 1  , 1 , 1 , 1 , 1 , 1 , 1 , 2 , 1  , 1 , 1 , 1 , 100, 1  , 1  };
	/**
	 * Keys that went down this frame, set by updateKeys and cleared by consumeInput.
	 */
	public static int pressedKeys = 0;
	
	final String[] stageBackgrounds = { "street", "street", "street", "sewer", "sewer", "churchyard", "churchyard" }; 
    /**
     * Bits currently held, maintained by the key handlers between paints.
     */
    public static int keysDown=0;
    /**
     * Keys treated as already held on the previous frame, including consumed ones.
     */
    public static int lastKeys=0;
    public static int nextThreshold = 0;
    
	/**
	 * Scales base health by difficulty, easy and hard working in opposite directions for the hero
	 * (kind 0) and for everyone else. Kind 16, kind 12 with params[2] of 2 and kind 2 with
	 * params[3] of 1 then get double health.
	 */
	static final int getMaxHealth(Actor actor) {
        final short kind = actor.kind;
        int health = typeMaxHealth[kind];
        switch (difficulty) {
            default: break;
            case 0: {
                if (kind == 0) {
                    // On easy the hero gets 30 * 4 / 3 = 40 while kind 2 gets 45 * 2 / 3 = 30.
                    health = health * 4 / 3;
                    break;
                    
                }
                health = health * 2 / 3;
                break;
            }
            case 2: {
                if (kind == 0) {
                    health = health * 2 / 3;
                    break;
                }
                // On hard the hero drops to 30 * 2 / 3 = 20 and kind 2 rises to 45 * 3 / 2 = 67,
                // in integer division.
                health = health * 3 / 2;
                break;
            	
            }
        }
        if ((kind == 12 && actor.params[2] == 2) || (kind == 2 && actor.params[3] == 1) || kind == 16) {
        	health *= 2;
        }
        return health;
    }
}

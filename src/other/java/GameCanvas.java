/*
 * Holds the game's shared state in static fields and draws each race frame. drawFrame clears the
 * play area from y 38 to 247, renders the level and the up to ten efs2 effects around the player
 * car, then calls drawHud, which draws the HUD, shows the race result and books the score once per
 * race. Actors go through registerActor into fixed arrays of 50, and short effects go through
 * addEffect into efs2. Many methods share the static scratch fields tmp, idx and row, so a later
 * step of the same call may read a value that an earlier step left in tmp. loadStep walks a staged
 * startup before frames are processed.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable
{
	public static long startTime=0L;

	public static boolean stopped=false;

	public static Image moreGamesImage=null;

	public static Image background=null;

	public static Image[] icons=null;

	public static boolean helloSent=false;

	public static int bobOffset=0;

	public static boolean bobDirection=false;

	public static long elapsed=0L;

	public static int selectedSlot=0;
	public static int previousSlot=-1;

	public static int flashTimer=0;

	public static int scrollOffset=0;

	public static int bestRank=0;

	public static int menuIndex=0;

	public static int coins=0;

	public static byte difficulty2=0;

	public static String[] labels=null;

	public static boolean loading=false;

	public static boolean exitRequested=false;

	//shared scratch value and loop counters

	public static int tmp;

	/**
	 * Holds bonusRank from before updateRank runs in drawHud, so raceStats[5] can record the gain.
	 */
	public static int savedBonusRank;

	/**
	 * X of the current speed digit, moved 8 pixels left for each further digit in drawHud.
	 */
	public static int digitX;

	public static int idx;

	public static int row;

	public static byte[] data;

	public static short[] shorts;

	public static int[] ints;

	public static Actor tempActor;

	public static String str;

	/**
	 * One-shot animation drawn by drawFrame until its cycle reaches 1, then dropped; effectAge
	 * counts its drawn frames, and at age 0 effectX, effectY and effectStep are reset first.
	 */
	public static Actor effect=null;

	public static Random random;

	public static Graphics screenGraphics;

	public static InputStream inputStream;

	public static int frameTick=0;

	public static int effectAge=0;

	public static Font[] sprites;

	//actors storage

	public static Actor[] actors;

	/**
	 * effects and efs2 are created together with actors on the first registerActor call, with 50,
	 * 50 and 10 slots.
	 */
	public static Actor[] effects;

	/**
	 * Short-lived effects filled by addEffect; drawFrame draws those with positive worldX behind
	 * the car and negative worldX in front, and empties a slot once its cycle is above zero.
	 */
	public static Actor[] efs2;

	//player car

	public static Actor car;

	public static Actor boss;

	public static Actor enemy;

	/**
	 * Guards the once-per-race score booking in drawHud; it is cleared on every frame that has no
	 * final position.
	 */
	public static boolean scoreSubmitted=false;

	/**
	 * Number of filled actor slots; registerActor starts its search for a free slot at this index.
	 */
	public static int actorCount;

	public static int effectCount;

	public static Level level;

	/**
	 * Running total that race results are added to; it feeds updateRank and raceStats[2].
	 */
	public static int gold=0;

	public static boolean resumePending=false;

	public static Image pauseImage=null;

	public static int loadProgress=0;

	public static double progressStep=0.0;

	public static int pauseTimer=0;

	public static boolean soundPlaying=false;

	public static boolean vibrating=false;

	public static String appName;

	public static int wave;

	public static int score;
	public static int bonus;
	/**
	 * Capped at 1000 by drawHud; each full 200 gives one of up to five stars.
	 */
	public static int crimePoints;
	public static int starCount;

	/**
	 * Set to 10 when the star count changes; while it is positive, even values hide the stars, so
	 * they blink.
	 */
	public static int bonusBlinkTimer;
	public static int combo;
	public static boolean ended;

	public int buttonIndex;

	public static int spawnTimer;

	public static int[] slotCounters={0,0,0,0,0,0,0,0};

	public static int[] raceStats;

	public static byte entryCount;

	public static byte[] entryTable;

	/**
	 * Color of the flash fill that drawFrame paints when fillTime counts down to 0.
	 */
	public static int fillColor;

	/**
	 * Frames left before the flash fill in drawFrame; -1 means none is pending.
	 */
	public static int fillTime=-1;

	/**
	 * Frames during which another flash is held back; drawFrame sets it to 10 after each flash.
	 */
	public static int fillBlock=-1;

	public int buttonState;

	//pointer coordinates

	public int px=0;
	public int py;

	public byte[] keyBuffer;

	public boolean animating=true;

	/**
	 * Picks the speed divisor in drawHud, 512 when true and 824 when false, and the matching unit
	 * icon.
	 */
	public static boolean metricUnits=true;

	/**
	 * Cleared by updateRank once gold reaches 50000 outside gameState 4; drawHud copies it before
	 * that call to decide the bonus medal.
	 */
	public static boolean firstRun=true;

	public int maxLives=3;

	/**
	 * Count of leading rankThresholds entries the score has reached, from 2 up to 9; see
	 * updateRank.
	 */
	public int rank=2;

	/**
	 * Same as rank, counted against bonusThresholds, up to 8.
	 */
	public int bonusRank=2;

	public int gameState=0;

	/**
	 * updateRank stores the previous rank here and ORs in bit idx for each threshold reached at or
	 * above that rank.
	 */
	public int oldRank=3;

	public int oldBonus=259;

	public static int upKey=513;
	public static int downKey=32770;
	public static int leftKey=2052;

	public static int rightKey=8200;
	public static int fireKey=4112;
	public static int mask4198416=4198416;

	public static int mask2097152=2097152;
	public static int leftKeyAlt=256;
	public static int rightKeyAlt=1024;

	public static int downLeftKey=16384;

	public static int downRightKey=65536;

	public static int oldCrimePoints;

	public int lastAnimIndex=-1;

	public int itemCount;

	public static Actor copCar;

	public static int timerValue;

	public static int oldPride;

	public Font menuFont;

	public int menuSelection;

	public int menuOffset;

	public static int gMode;

	public int selectedItem=-1;

	public int hoverItem=-1;

	public static int displayCounter=0;

	//score thresholds for ranks and bonus ranks

	public static int[] rankThresholds={0,0,30000,60000,100000,160000,250000,300000,500000};
	public static int[] bonusThresholds={0,0,20000,50000,80000,130000,200000,400000};

	public boolean fullRedraw=true;

	public int currentLap=0;

	public static int currentPosition=0;

	public static int finalPosition=-1;

	public static int levelCleared=0;

	/**
	 * drawHud clears it on the next frame after advancing currentLap.
	 */
	public static boolean nextLap=false;

	/**
	 * Forces every HUD region to be redrawn by the next drawHud; the other dirty flags redraw only
	 * their own region.
	 */
	public static boolean dirtyHud=false;

	public static boolean dirtyLabels=true;

	public static boolean dirtyScore=true;

	public static boolean dirtyStars=true;

	public static boolean dirtyCounters=true;

	public static String message=null;

	/**
	 * Frames left for the centered message; after the race result is shown it instead counts up
	 * towards the return to the menu.
	 */
	public static int messageTimer;

	//cursor actor

	public Actor cursor;

	/**
	 * Index into menuData of the event title; the line under it uses the next entry, and -1 means
	 * no event is showing.
	 */
	public static int lastEventId;

	public static int eventTimer;

	/**
	 * How many more times the same event arrived while shown; the title shows it plus one, so a
	 * count of 2 reads "3 x".
	 */
	public static int repeatCount;

	/**
	 * Stage of loadStep: 0 engine setup, 1 resource loading, 2 game setup, 3 running frames.
	 */
	public int initStage=0;
	/**
	 * Step passed to loadStage during stage 1; reset to 0 when loading ends.
	 */
	public int initCounter=0;

	public static String cachedName;

	public static String[] languageCodes={"EN"};

	public static String[] languageFiles={"/TEXT_EN.pak"};

	public static byte[][] midiHeaders=new byte[2][];

	public static short[][] shortTables=new short[4][];

	public static int[][] intTables=new int[2][];

	public static byte[][] musicChunks;

	public static byte[][] musicTracks;

	public static byte[] midiDivisions;

	public int scrollX;

	public static int optionIndex=0;

	public static int worldIndex=0;

	public static int gameMode=0;

	public static int pageIndex=0;

	public static int pageCount=0;

	public Font[] screenSprites;

	public boolean losingFocus;

	public Actor avatar;

	public int[] menuSelections=new int[]{0,0,0,0,0};
	public int[] menuStates=new int[]{-1,0,0,0,0};

	public int menuDepth=0;

	//current menu item with list of sub-items

	public int[] currentMenuItems;

	public int[][] menuItemTable=new int[][]
{
		{
			15, 16, 17, 18, 20, 19
		},
		{
			21, 22
		},
		new int[0],
		new int[0],
		{
			172, 173, 174
		},
		{
			25, 179, 182
		},
		{
			32, 32, 32, 32, 32
		},
};

	public static String inputText;

	public static int lastKey;

	public static int[] checkpointScores;

	public static int activeLanguage;

	public static int[] scores;

	public static boolean[] optionFlags={false};

	public static int soundId;

	public static int soundCount;

	public static Actor popup;

	public static Player[] players;

	public static boolean sound=true;
	public static boolean music=true;
	public static int volume=66;

	public static int trackPosition=0;

	public static int currentTrack=-1;

	public static int nextTrack=-1;

	public int menuTimer;

	public static int fontCount;

	public static short[][] glyphOffsets;

	public static short[][] glyphMetrics;

	public static int textColor;

	public static int fontIndex;

	public static byte[][] menuData;

	public static Image splashImage=null;

	public static Image logoImage=null;

	public static int effectX;
	public static int effectY;
	public static int effectStep;

	private static int savedState;

	private static int savedIndex;

	public static int nextScreen;

	public static long lastFrameTime;

	public static boolean paused=false;

	public static int pauseCount=0;

	/**
	 * Matches the 240 by 300 area whose bottom 30 pixels drawFooter paints.
	 */
	public static Image offscreen=Image.createImage(240,300);

	//footer soft key labels

	private static byte[] rightSoftKey=null;

	/**
	 * drawFooter skips either soft key label while it is null.
	 */
	private static byte[] leftSoftKey=null;

	public int stepSize=1;

	public static int tickCount=0;

	public static int lastTick=0;

	public static int frameCount=0;

	/**
	 * Puts the actor in the first empty efs2 slot; when all ten are taken the actor is dropped.
	 * efs2 must already exist, which the first registerActor call ensures.
	 */
	public static void addEffect(Actor actor)
	{
		for(int i=0; i<10; i++)
		{
			if(efs2[i]==null)
			{
				efs2[i]=actor;
				return;
			}
		}
	}

	/**
	 * Creates the three actor arrays on first use, then stores the actor in the first free slot at
	 * or after actorCount and returns that index, or -1 when none is found.
	 */
	static public int registerActor(Actor actor)
	{
		if(actors==null)
		{
			actors=new Actor[50];
			effects=new Actor[50];
			efs2=new Actor[10];
		}

		// A full table is refused at once without scanning.
		if(actorCount==50) return -1;

		// The scan starts at actorCount, so only slots at or above it are considered.
		for(int i=actorCount; i <50; i++)
		{
			if(actors[i]==null)
			{
				actors[i]=actor;
				actorCount++;
				return i;
			}
		}

		return -1;
	}

	//mixes two ARGB colors, c is the percentage of the second one

	public static int blendColor(int from,int to,int c)
	{
		// Each 8-bit channel is weighted separately and shifted back into place. For example, c=25
		// with from 0xFF000000 and to 0xFF0000FF gives alpha 255 and blue 255*25/100=63, so the
		// result is 0xFF00003F. Keep c within 0 to 100 so that each channel stays within 0 to 255.
		return
			(((to>>24&0xFF)*c+(from>>24&0xFF)*(100-c))/100<<24)+
			(((to>>16&0xFF)*c+(from>>16&0xFF)*(100-c))/100<<16)+
			(((to>>8&0xFF)*c+(from>>8&0xFF)*(100-c))/100<<8)+
			((to&0xFF)*c+(from&0xFF)*(100-c))/100;
	}

	/**
	 * Draws one play frame into screenGraphics: either a solid flash or the level with its effects
	 * and the car, then the HUD and the one-shot effect. fillTime and fillBlock count down at the
	 * end of each call.
	 */
	public void drawFrame()
	{
		// Once a flash fill is drawn, fillBlock is set to 10, so the next frames render the
		// level normally until the counter has run down again.
		if(fillTime==0&&fillBlock<=0)
		{
			screenGraphics.setColor(fillColor);
			screenGraphics.setClip(0,38,240,209);
			screenGraphics.fillRect(0,38,240,209);
			fillBlock=10;
		}
		else
		{
			screenGraphics.setColor(Level.backgroundColor);
			screenGraphics.setClip(0,38,240,209);
			screenGraphics.fillRect(0,38,240,209);

			// The level draws itself together with the first effectCount entries of effects.
			level.render(screenGraphics, effects, effectCount);

			//draw effects lying behind the player car

			for(tmp=0; tmp <10; tmp++)
			{
				if((efs2[tmp]!=null)&&(efs2[tmp].worldX>0))
				{
					//dispose non active objects
					if(efs2[tmp].cycle<=0)
					{
						efs2[tmp].draw();
						efs2[tmp].advanceAnim();
					}
					else
					{
						efs2[tmp]=null;
					}
				}
			}

			//draw the player car

			car.updateRelativeTo(null);

			//draw effects lying in front of the player car

			for(tmp=0; tmp <10; tmp++)
			{
				if((efs2[tmp]!=null)&&(efs2[tmp].cycle<=0))
				{
					if(efs2[tmp].worldX<0)
					{
						efs2[tmp].draw();
						efs2[tmp].advanceAnim();
					}

					if(efs2[tmp].cycle>0)
					{
						//dispose non active objects
						efs2[tmp]=null;
					}
				}
			}
		}

		tmp=car.speed/512;
		speedToRpm(tmp);

		tmp=crimePoints;
		if(tmp>1000)
			tmp=1000;

		drawHud();

		// The clip is widened to the full 270-pixel area so that the one-shot effect can draw over
		// the HUD.
		screenGraphics.setClip(0,0,240,270);

		if(effect!=null)
		{
			if(effectAge==0)
			{
				effectX=0;
				effectY=0;
				effectStep=0;
			}

			effect.advanceAnim();

			// An effect whose cycle has reached 1 has finished and is dropped without a final
			// draw.
			if(effect.cycle>=1)
			{
				effect=null;
			}
			else
			{
				effect.draw();
				effectAge++;
			}
		}

		// Both counters stop at -1, so fillTime==0 can occur only once per countdown.
		if(fillTime>=0) fillTime--;
		if(fillBlock>=0) fillBlock--;
	}

	//formats a number with a space between groups of three digits

	static public String formatNumber(int number)
	{
		// Digits are taken from the end and prepended, with a space before every third one, so
		// 1234567 gives "1 234 567". A minus sign counts as a digit, so -123456 gives "- 123 456".
		// The method uses the shared tmp, so any value a caller left there is lost.
		String val=new StringBuffer().append("").append(number).toString();
		String n="";
		for(tmp=0; tmp< val.length(); tmp++)
		{
			if((tmp > 0)&&(tmp%3==0))
				n=new StringBuffer().append(" ").append(n).toString();

			n=new StringBuffer().append(val.charAt(val.length()-tmp-1)).append(n).toString();
		}

		return n;
	}

	/**
	 * Draws one fixed background chosen by n: 0 a framed screen with header and footer frames; 1
	 * and 2 tiled with a top bar, where 2 adds a frame at the top menu level; 3 and 4 black with a
	 * tiled column in palette 1 or 0; 5 white with black bands. Other values draw nothing.
	 */
	public void drawScreen(int n)
	{
		switch(n)
		{
			case 0:
				screenGraphics.setClip(0,0,240,270);
				screenSprites[0].setPalette(0);
				// Ten rows 26 pixels apart tile the background downwards from y -4.
				for(row=0; row <10; row++)
				{
					screenSprites[0].drawFrame(row,0,-4+row*26,0,0);
				}

				screenGraphics.setColor(0xFF000000);
				// Black bars cover the top 51 and the bottom 27 pixels, and the red lines below
				// them sit at y 51 and 243.
				screenGraphics.fillRect(0,0,240,51);
				screenGraphics.fillRect(0,243,240,27);
				screenGraphics.setColor(0xFF850402);
				screenGraphics.fillRect(0,51,240,2);
				screenGraphics.fillRect(0,243,240,1);

				//draw header logo
				screenSprites[3].drawFrame(0,33,0,0,0);

				//draw footer

				screenSprites[3].drawFrame(1,0,270,0, 0);

				break;

			case 1:
				screenSprites[0].setPalette(0);
				for(row=0; row <10; row++)
				{
					screenSprites[0].drawFrame(row,0,9+row*26,0,0);
				}

				screenGraphics.setColor(0xFF470000);
				screenGraphics.fillRect(0,0,240,18);
				screenGraphics.setColor(0xFFFF5E00);
				screenGraphics.fillRect(0,18,240,2);

				break;

			case 2:
				screenSprites[0].setPalette(0);
				for(row=0; row <10; row++)
				{
					screenSprites[0].drawFrame(row,0,9+row*26,0,0);
				}

				screenGraphics.setColor(0xFF470000);
				screenGraphics.fillRect(0,0,240,18);
				screenGraphics.setColor(0xFFFF5E00);
				screenGraphics.fillRect(0,18,240,2);

				if(menuDepth==0)
				{
					screenSprites[3].drawFrame(2,240,2, 0, 0);
				}

				break;

			case 3:
			case 4:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0,0,240,270);

				screenSprites[2].setPalette(n==3?1:0);
				for(row=0; row <10; row++)
				{
					screenSprites[2].drawFrame(row,19,40+row*19,0,0);
				}

				break;

			case 5:

				//fill the background with white color

				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.fillRect(0,0,240,270);

				screenSprites[0].setPalette(1);
				for(row=0; row <10; row++)
				{
					screenSprites[0].drawFrame(row,0,row*26,0,0);
				}

				//draw upper black line
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0,0,240,36);

				//draw bottom black line
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0,234,240,36);

				break;

			default:
				break;
		}
	}

	public static void drawProgressBar()
	{
		//draw the loading progress bar

		screenGraphics.setColor(0xFFFF5E00);
		// loadProgress is a percentage, so 50 gives a 120-pixel bar at y 268.
		screenGraphics.fillRect(0,268,240*loadProgress/100,1);
	}

	/**
	 * Repaints the 30-pixel strip below y 270 and the soft key labels using font 0 and color 2,
	 * and leaves fontIndex and textColor set to those values.
	 */
	public static void drawFooter(Graphics g)
	{
		g.setClip(0,0,240,300);

		g.setColor(0xFFEB2222);
		g.fillRect(0,270,240,30);

		fontIndex=0;
		textColor=2;

		if(rightSoftKey != null)
		{
			// The right soft key label is right-aligned against the right edge and the left one is
			// drawn near the left edge. Each one is skipped when it is null.
			drawTextBytes(rightSoftKey,240-measureText(rightSoftKey)-2,288,Graphics.BOTTOM|Graphics.LEFT);
		}

		if(leftSoftKey != null)
		{
			drawTextBytes(leftSoftKey,measureText(leftSoftKey)+2,288,Graphics.BOTTOM|Graphics.RIGHT);
		}
	}

	/**
	 * Shows an event for time frames. The same event again raises repeatCount and restarts the
	 * timer. A different event takes over only when none is showing, except ids 35 and 29, which
	 * always take over and reset the count. Other events arriving while one shows are ignored.
	 */
	public static void showEvent(int eventId,int time)
	{
		if(eventId==lastEventId)
		{
			repeatCount++;
		}
		else
		{
			if(eventTimer==0)
			{
				repeatCount=0;
			}
			else
			{
				if((eventId==35) || (eventId==29))
					repeatCount=0;
				else return;
			}
		}

		lastEventId=eventId;
		eventTimer=time;
	}

	/**
	 * Turns a score into rank and bonusRank by counting the thresholds reached. For example,
	 * s=70000 reaches 0, 0, 30000 and 60000, so rank is 4, and reaches 0, 0, 20000 and 50000, so
	 * bonusRank is 4. In gameState 4 both stay unchanged.
	 */
	void updateRank(int s)
	{
		//set old stats mask

		oldRank=rank;
		oldBonus=bonusRank;

		//update stats mask (ranks in current game session)

		if(gameState!=4)
		{
			// Bits are set only for indexes at or above the previous rank, so they mark ranks
			// newly reached; a score of 500000 or more runs all 9 steps.
			for(idx=0; idx<9 && s>=rankThresholds[idx]; idx++)
			{
				if(idx>=rank) oldRank|=1<<idx;
			}
			rank=idx;

			//update bonus mask (bonuses in current game session)

			for(idx=0; idx<8 && s>=bonusThresholds[idx]; idx++)
			{
				if(idx>=bonusRank) oldBonus|=1<<idx;
			}
			bonusRank=idx;
		}

		//update medal rank

		if(gameState!=4 && s>=50000 && firstRun) firstRun=false;
	}

	/**
	 * Draws the top and bottom HUD strips and any centered text, redrawing each region only when
	 * its dirty flag or timer asks for it. Once a final position exists and the car is below speed
	 * 256, it shows the result, books the score once, and after about 30 more frames sets
	 * nextScreen to 2 and returns early.
	 */
	void drawHud()
	{
		final Font f=sprites[40]; //sprites used to draw the HUD

		//allocate cursor actor

		if(cursor==null)
			cursor=new Actor(f,-1,null,false);

		//show race result

		if(finalPosition!=-1 && car.speed<256)
		{
			// The race result is shown only after the car has slowed below 256 and the final
			// position is recorded in finalPosition.
			car.stats[2]=0;

			message=null;

			//draw final position

			f.drawFrame(f.frameIndex(2,finalPosition),120,90,0,0);

			//decide whether the level was cleared

			if(gameMode==0)
			{
				// Mode 0 clears the level for places 0 to 2; other modes need place 0.
				if(finalPosition<=2)
					levelCleared=1;
				else
					levelCleared=0;
			}
			else if(finalPosition==0)
				levelCleared=1;
			else
				levelCleared=0;

			//draw time bonus information

			screenGraphics.setColor(0);

			if(levelCleared==1)
			{
				if((frameTick&1)==0) screenGraphics.setColor(0xFF000000); else screenGraphics.setColor(0xFFFFB912);
				// The band is two glyph heights of the current font plus 4 pixels tall, and it
				// switches between two colors on odd and even frameTick.
				screenGraphics.fillRect(0,130,240,(glyphMetrics[fontIndex][1]<<1)+4);

				drawTextBytes(menuData[21],120,130,Graphics.HCENTER|Graphics.TOP);

				//draw time bonus

				if(gameMode==0)
				{
					// tmp keeps its previous value when finalPosition is above 2; in mode 0, though,
					// that case is reported as not cleared and this branch is not reached.
					if(finalPosition==0)
						tmp=5000;
					else if(finalPosition==1)
						tmp=3000;
					else if(finalPosition==2)
						tmp=1500;

					//set font

					fontIndex=1;
					textColor=0;

					if((frameTick&1)==0)
					{
						drawText(new StringBuffer().append("s ").append(tmp).append(" s").toString(),120,163,Graphics.TOP|Graphics.HCENTER);
					}
					else
					{
						drawText(new StringBuffer().append("$ ").append(tmp).append(" $").toString(),120,163,Graphics.TOP|Graphics.HCENTER);
					}

					//set standard font

					fontIndex=0;
				}
			}
			else
			{
				//just fill rectangle

				screenGraphics.fillRect(0,130,240,glyphMetrics[fontIndex][1]+8);

				drawTextBytes(menuData[22],120,130,Graphics.HCENTER|Graphics.TOP);
			}

			//register this level session, once

			if(!scoreSubmitted)
			{
				scoreSubmitted=true;

				if(levelCleared==1)
				{
					//allocate special array which will be used in statistic screens

					raceStats=new int[6];

					// tmp still holds the time bonus set in this same call while the band was
					// drawn, so, for example, second place adds 3000 to score before score goes
					// into gold. Other modes add score plus bonus to gold instead.
					if(gameMode==0)
					{
						score+=tmp;
						gold+=score;
						raceStats[2]=gold;
						raceStats[1]=score;
					}
					else
					{
						raceStats[1]=score+bonus;
						gold+=raceStats[1];
						raceStats[2]=gold;
					}

					//get old ranks before updating scores

					tmp=rank;
					savedBonusRank=bonusRank;
					boolean firstMedal=firstRun; // updateRank clears firstRun

					//update ranks

					updateRank(gold);

					//store special stats

					idx=bonusRank+rank-4;
					// Maps rank plus bonusRank to a percentage. The lowest reachable sum, 4, gives
					// 0, and the highest, 17, gives 13*100/13=100; rank 6 with bonus rank 5 gives
					// 7*100/13=53.
					raceStats[0]=idx*100/13;
					// tmp now holds the rank from before updateRank, so this records the number of
					// ranks gained.
					raceStats[4]=rank-tmp;
					raceStats[5]=bonusRank-savedBonusRank;

					//get bonus medal rank

					if(gameState!=4)
					{
						if(gold>=50000 && firstMedal) raceStats[3]=1;
						else raceStats[3]=0;
					}

					//register current game session
					persistSettings(true);
				}
				else if(levelCleared==0 && gameMode!=0)
				{
					// A lost race outside mode 0 ranks gold minus the bonus, floored at 0, and
					// saves that, while gold itself keeps its old value.
					int savedGold=gold;
					gold-=bonus;
					if(gold<0) gold=0;
					updateRank(gold);

					//register current game session
					persistSettings(true);

					//restore score

					gold=savedGold;
				}
			}

			// messageTimer counts up here because the message was cleared above; the return
			// happens once its value before the increment is above 30.
			if(car.speed<256 && messageTimer++>30)
			{
				//back to menu

				frameTick=0;

				nextScreen=2;
				return;
			}
		}
		else
		{
			// Clearing the flag here lets the next race book its score again.
			scoreSubmitted=false;
		}

		//next lap reached

		if(nextLap)
		{
			nextLap=false;
			currentLap++;
			// currentLap is clamped to 3. It reaching 3 triggers the race end and the music only
			// while no final position is recorded yet.
			if(currentLap>3) currentLap=3;
			// Kept at 5 at most, the number of icons the health row draws.
			if(car.stats[3]<5)
			{
				car.stats[3]++;
			}
			dirtyHud=true;
			if(finalPosition==-1 && currentLap<=3)
			{
				str=null;
				appName=null;
				// Lap messages use menuData entries 18 to 20, chosen by currentLap, which runs 1 to
				// 3.
				message = new String(menuData[18+currentLap-1]);
				messageTimer=20;
				if(currentLap==3)
				{
					if(copCar!=null)
						copCar.state=98;
					finalPosition=currentPosition;
					// The finish music plays only for places 0 to 2.
					if(finalPosition<=2) playMusic(5,1,100);
				}
			}
		}

		int value;

		if(dirtyHud)
		{
			//drawing background

			screenGraphics.setColor(0);
			screenGraphics.setClip(0,0,240,38);
			screenGraphics.fillRect(0,0,240,38);
		}

		if(dirtyHud || dirtyLabels)
		{
			//background fill

			screenGraphics.setColor(0);
			screenGraphics.setClip(0,0,34,38);
			screenGraphics.fillRect(0,0,34,38);

			//position icon
			f.drawFrame(f.frameIndex(1,finalPosition!=-1?finalPosition:currentPosition),0,6,0,0);

			//mode icon
			if(gameMode==0)	value=f.frameIndex(15,0); else value=f.frameIndex(20,0);
			f.drawFrame(value,0,6,0,0);

			dirtyLabels=false;
		}

		if(dirtyHud)
		{
			//background fill

			screenGraphics.setColor(0);
			screenGraphics.setClip(208,0,32,38);
			screenGraphics.fillRect(208,0,32,38);

			//draw lap number

			f.drawFrame(f.frameIndex(12,0),240,5,0,0);

			f.drawFrame(f.frameIndex(0,currentLap+1>3?3:currentLap+1),218,35,0,0);
			f.drawFrame(f.frameIndex(17,0),240,5,0,0);
		}

		//draw bonus stars

		if(oldCrimePoints/200!=crimePoints/200)
		{
			// Reached only when crimePoints crosses a multiple of 200; for example, going from 390
			// to 410 raises the count from 1 star to 2.
			bonusBlinkTimer=10;
			dirtyStars=true;
			if(crimePoints>1000)
				crimePoints=1000;
			oldCrimePoints=crimePoints;
			starCount=crimePoints/200;
		}

		if(dirtyHud||dirtyStars||bonusBlinkTimer>0)
		{
			//background fill

			screenGraphics.setColor(0);
			screenGraphics.setClip(83,0,74,14);
			screenGraphics.fillRect(83,0,74,14);

			//blink effect

			if(bonusBlinkTimer>0&&(bonusBlinkTimer&1)==0)
			{
				tmp=0;
			}
			else
			{
				tmp=starCount;
			}

			// Filled stars come first, then empty ones up to five, placed 15 pixels apart from x
			// 92.
			for(int k=0; k <tmp; k++)
			{
				f.drawFrame(f.frameIndex(16,0),92+k*15,0,0,0);
			}

			for(int k=tmp; k <5; k++)
			{
				f.drawFrame(f.frameIndex(16,1),92+k*15,0,0,0);
			}

			bonusBlinkTimer--;

			dirtyStars=false;
		}

		if(dirtyHud||dirtyScore||eventTimer>0)
		{
			screenGraphics.setColor(0);
			screenGraphics.setClip(35,14,150,23);
			screenGraphics.fillRect(35,14,150,23);

			//draw coins number
			fontIndex=1;
			textColor=0;
			// An odd eventTimer swaps the marks around the score, so it flickers while an event
			// shows.
			if(eventTimer>0&&(eventTimer&1)!=0)
			{
				drawText(new StringBuffer().append("s ").append(score).append(" s").toString(),120,30,Graphics.BOTTOM|Graphics.HCENTER);
			}
			else
			{
				drawText(new StringBuffer().append("$ ").append(score).append(" $").toString(),120,30,Graphics.BOTTOM|Graphics.HCENTER);
			}

			fontIndex=0;

			dirtyScore=false;
		}

		screenGraphics.setClip(0,0,240,270);

		if(eventTimer>0)
		{
			eventTimer--;

			if(repeatCount>0)
			{
				fontIndex=1;
				textColor=0;
				drawText(new StringBuffer().append(repeatCount+1).append(" x ").append(new String(menuData[lastEventId])).toString(),240,42,Graphics.TOP|Graphics.RIGHT);

				fontIndex=0;
				textColor=3;
				drawTextBytes(menuData[lastEventId+1],240,59,Graphics.TOP|Graphics.RIGHT);
				textColor=0;
			}
			else
			{
				fontIndex=1;
				textColor=0;
				drawTextBytes(menuData[lastEventId],240,42,Graphics.TOP|Graphics.RIGHT);

				fontIndex=0;
				textColor=3;
				drawTextBytes(menuData[lastEventId+1],240,59,Graphics.TOP|Graphics.RIGHT);
				textColor=0;
			}

			if(eventTimer==0)
			{
				lastEventId=-1;
				repeatCount=0;
			}
		}

		// messageTimer is decremented before the test, so a value of 20 shows the message for 19
		// frames.
		if(message!=null)
		{
			messageTimer=messageTimer-1;
			if(messageTimer>0)
			{
				if(appName!=null)
				{
					fontIndex=1;
					textColor=0;
					drawText(appName,120,130,Graphics.HCENTER|Graphics.TOP);
					fontIndex=0;
				}
				textColor=3;
				drawText(message,120,110,Graphics.HCENTER|Graphics.TOP);
				textColor=0;
			}
			else
			{
				appName=null;
				message=null;
			}
		}

		if(dirtyHud)
		{
			//background fill

			screenGraphics.setColor(0);
			screenGraphics.setClip(0,247,240,23);
			screenGraphics.fillRect(0,247,240,23);
		}

		// During the race, the bottom-right frame and one soft key label from menuData[6] are
		// shown; after the finish, both soft keys are cleared.
		if(finalPosition==-1)
		{
			f.drawFrame(f.frameIndex(19,0),240,268,0,0);
			setSoftKeys(menuData[6],null);
		}
		else
		{
			setSoftKeys(null,null);
		}

		if(dirtyHud)
		{
			if(metricUnits) value=f.frameIndex(13,0); else value=f.frameIndex(14,0);
			f.drawFrame(value,240,268,0,0);
		}

		//speed in the chosen units

		if(metricUnits)
			tmp=car.speed/512;
		else
			tmp=car.speed/824;

		// tmp is the speed in display units, for example 30720 shows 60 in metric (30720/512) and
		// 37 otherwise (30720/824); a negative speed shows 0.
		if(tmp<0) tmp=0;

		int digitBase=f.frameIndex(0,0);

		//digits are drawn from right to left

		digitX=212;

		// The field is cleared first; leading zeros are not drawn, and only the lowest three
		// digits appear.
		screenGraphics.setColor(0);
		screenGraphics.fillRect(digitX-16,251,24,16);
		f.drawFrame(digitBase+tmp%10,digitX,268,0,0);
		tmp/=10;

		if(tmp>0)
		{
			digitX-=8;
			f.drawFrame(digitBase+tmp%10,digitX,268,0,0);
			tmp/=10;

			if(tmp>0)
			{
				digitX-=8;
				f.drawFrame(digitBase+tmp%10,digitX,268,0,0);
			}
		}

		//draw health

		if(dirtyHud||dirtyCounters)
		{
			screenGraphics.setClip(0,247,240,23);

			tmp=0;

			// Icons below car.stats[3] are full, the icon at that index blinks while car.stats[2]
			// is non-zero, and the rest are empty.
			while(tmp<5)
			{
				int frame;
				if(tmp<car.stats[3])
				{
					frame=f.frameIndex(11,1);
				}
				else if(tmp==car.stats[3] && car.stats[2]!=0)
				{
					frame=f.frameIndex(11,1+(frameTick&1));
				}
				else
				{
					frame=f.frameIndex(11,0);
				}

				f.drawFrame(frame,0+tmp*11,268,0,0);

				tmp++;
			}

			dirtyCounters=false;
		}

		dirtyHud=false;
	}

	/**
	 * Closes and drops the first six players and resets currentTrack. An exception ends the loop
	 * and is ignored, leaving the remaining players as they were and currentTrack unchanged.
	 */
	static public void releasePlayers()
	{
		try
		{
			if(players==null) return;

			for(int i=0; i<6; i++)
			{
				if(players[i]!=null)
				{
					players[i].close();
					players[i]=null;
				}
			}
			currentTrack = -1;
		}
		catch(Exception e){}
	}

	public static void tick()
	{
	}

	//performs one step of the startup sequence, returns true once loading is complete

	public boolean loadStep(int step)
	{
		// Advances the startup by one stage per call and returns false until stage 3; from then
		// on, each call processes one frame and returns true.
		switch(initStage)
		{
			case 0:
				// Seeded from the clock, so each run gets a different sequence.
				random=new Random(System.currentTimeMillis());
				initEngine();
				initResources();
				initStage++;
				return false;

			case 1:
				// loadStage receives 0, 1, 2 and so on until it returns true. After the first
				// step, unless loading finished at once, the graphics are handed to Font and the
				// splash frame and footer are drawn once.
				if(loadStage(initCounter++))
				{
					initStage++;
					initCounter=0;
				}

				if(initCounter==1)
				{
					Font.setGraphics(screenGraphics);
					sprites[0].drawFrame(0,50,117,0,0);
					drawFooter(screenGraphics);
				}
				return false;

			case 2:
				// The menu cursor is created before initGame, after all the sprites have been
				// loaded.
				Actor.menuCursor=new Actor(sprites[41],7,null,false);
				initGame();
				initStage++;
				return false;

			case 3:
				processFrame();
				break;

			default:
				break;
		}

		return true;
	}
}

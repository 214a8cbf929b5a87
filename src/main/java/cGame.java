/*
 * Runs a 128x128 racing game with a police-pursuit wanted level on a MIDP Canvas. run() ticks
 * about every 100 ms and repaints synchronously. paint() turns key events into per-frame pressed
 * and released masks, then update() dispatches on the static _state number to loading steps,
 * menus, the race loop, pause, busted and results screens. Much of the shared state lives in
 * static fields: the instance stack race objects occupy, the display list sorted by depth each
 * frame, the HUD redraw flags, and the single resource stream _is that the pack loaders read in
 * entry order. Race outcomes are written to the record store by UpdateScore through RMS, and the
 * results screens apply the same money to memory later.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the game screen, its own frame thread (Runnable) and the receiver of the two softkey
 * commands (CommandListener).
 */
public class cGame extends Canvas implements Runnable, CommandListener {


	// 0 for singlerace, 1 for bet race
	static int _raceMode = 0;

	/**
	 * Thirteen slots filled by loadMenu params 0 to 11 and emptied by freeMenu before a race
	 * loads.
	 */
	Sprite _menu_sprites[];

	/**
	 * Index into _menuSel and _menuState; 0 is the root list and each submenu adds one.
	 */
	int _menuDepth = 0;

	/**
	 * Volume step 0 to 3; 0 disables sound through SetSoundVolume, and playSound sends (volume +
	 * 1) * 25.
	 */
	static int _sound_volume = 2;

	/**
	 * Palette used by drawString; it is applied to the font sprite only when it differs from
	 * old_font_color.
	 */
	static int _font_color;

	/**
	 * Font index; drawString uses sprite 1 + this value and the matching font tables.
	 */
	static int _font_default;

	/**
	 * Current text table, one of the three loaded by loadTexts: table 0 for menus, 1 in race (set
	 * by load), 2 for the credits.
	 */
	static byte _text_table[][];

	// width of the last string drawn by drawStaticString, -1 if none
	static int StaticStringWidth;

	/**
	 * Live key bitmask set by the key, pointer and command handlers; paint derives the frame's
	 * edges from it.
	 */
	static int _keyCurrent;

	/**
	 * Screen state dispatched by update; -1 ends the run loop and quits.
	 */
	static int _state = 0;

	/**
	 * Prerendered text id shown by the HUD message area, or -1 for none.
	 */
	static int text_ig;

	// generic purpose
	static int _int1;

	static int _int2;

	static int _int3;

	static int _int4;

	static int _int5;

	/**
	 * Scratch byte array; loadTexts stores each string it reads here before keeping it.
	 */
	static byte _buff8[];

	/**
	 * Scratch shorts; loadTexts keeps the string lengths of the table being read here.
	 */
	static short _buff16[];

	// generic purpose for the creations in update
	static int _buff32[];

	// generic purpose for the creations in update
	static Instance _instance;

	static String _string1;

	/**
	 * Overlay animation (countdown or track warning); draw() advances it and drops it after one
	 * full loop.
	 */
	Instance _countDown = null;

	/**
	 * Created in init step 0; rand and the collision knock-back depend on it.
	 */
	static Random _random;

	/**
	 * Graphics of the current paint, stored at the start of update and shared by every drawing
	 * helper.
	 */
	static Graphics _g;

	/**
	 * Shared resource stream: packInit or packOpen position it, loaders read it sequentially and
	 * then close it and set it to null.
	 */
	static InputStream _is;

	// frame counter of the current state
	static int _counter = 0;

	/**
	 * The 40 sprites of SPRITE.pak; fonts are at 1 + font id, 36 draws the HUD and countdown, 37
	 * the shadow, 22 and 23 the cop cars and 39 the roadblocks.
	 */
	static Sprite _stack_sprites[];

	/**
	 * 1024 slots kept compact: slots below _stack_current_size are non-null and the rest null, as
	 * checkInstance and deleteInstance verify.
	 */
	static Instance _stack_instances[];

	/**
	 * Instances visible this frame, rebuilt and sorted by ascending _z in state 8 before drawing.
	 */
	static Instance _display_list[];

	/**
	 * Ten effect slots filled by addFX; draw() splits them into those behind and in front of the
	 * player.
	 */
	static Instance _stack_fx[];

	/**
	 * _cam_lock is the player car the camera follows; _enemy_lock is the nearest opponent ahead,
	 * recomputed each race frame.
	 */
	static Instance _cam_lock, _enemy_lock;

	static int _cam_x;

	static int _cam_y;

	/**
	 * Number of live instances; equals the count of non-null stack slots between frames.
	 */
	static int _stack_current_size;

	static int _display_list_size;

	/**
	 * Track being raced; null outside a race after unload.
	 */
	static Stage _stage;

	static int _current_stage;

	// money_total = total cash, _money_cnt = money earned during the race;
	static int _money_total = 10000000;

	// "N x 5000 $"
	static String _money_5000_text;

	/**
	 * Count of 5000 $ milestones already announced; state 8 raises it one step per frame until it
	 * matches _money_cnt / 5000.
	 */
	static int _money_5000_cnt;

	// save the value (points) to calculate the final score
	static int _money_cnt;

	// amount of money you bet on the race
	static int _money_bet;

	/**
	 * Crime points; every 200 make one wanted star, so 1000 gives the maximum of 5.
	 */
	static int _crime_cnt;

	// wanted level 0 .. 5
	static int _stars_cnt;

	// duration of the stars' blink after get shield
	static int _starsBlinktimer;

	// number of frames left of the 2X cash reward
	static int _money_x2_cnt;

	// when money x 2 active
	static boolean _money_x2;

	// if true then redraw all unchanged elements of the race interface
	static boolean _redrawFullInterface = false;

	/**
	 * Forces the five-star row to redraw on the next HUD pass.
	 */
	static boolean _redrawStars = true;

	/**
	 * Forces the boost gauge to redraw on the next HUD pass.
	 */
	static boolean _redrawBoost = true;

	static String _text_ig = null;

	/**
	 * Frames left for the HUD message or the N x 5000 $ text; drawInterface counts it down.
	 */
	static int _text_counter;

	/**
	 * HUD helper instance created on the first drawInterface call.
	 */
	Instance _inter;

	// current page of the credits / legal screens
	int _subSelection;

	/**
	 * First stack slot of the opponents; the race loop expects _nbEnemyInRace consecutive type 4
	 * instances from here.
	 */
	static int _enemyStartIndicies;

	/**
	 * Instances marked by removeInstance and not yet taken out by deleteInstance.
	 */
	static int _removeThisFrame = 0;

	/**
	 * Highest instance count reached, printed when a race ends.
	 */
	static int maxnbintance = 0;

	String _loadingStr;

	static int count = 0;

	public static String _game_Version;

	boolean _board_init = true;

	long _time2;

	long _time_qs;

	int _time_total;

	static int _time_lap;

	int _time_limit;

	/**
	 * Paints the race view between the HUD bars (y 23 to 112), then the HUD and any overlay
	 * animation. A collision flash replaces the whole view for one frame: when _bgFillTime has
	 * reached 0 and no flash ran in the last 10 frames (_bgFillBlock), the view is filled with
	 * _bgFillColor instead of the scene. Both timers count down here and stop at -1, so a flash
	 * requested with _bgFillTime = 1 appears on the following frame.
	 */
	void draw() {
		if (_bgFillTime == 0 && _bgFillBlock <= 0) {
			_g.setColor(_bgFillColor);
			_g.setClip(0, 23, 128, 89);
			_g.fillRect(0, 23, 128, 89);
			_bgFillBlock = 10;
		} else {
			// Draw sky
			_g.setColor(Stage._sky_color);
			_g.setClip(0, 23, 128, 89);
			// The sky band covers y 23 to 55; the ground fill below runs past the view but the
			// clip stops it at y 112.
			_g.fillRect(0, 23, 128, 32);

			// Draw ground
			_g.setColor(Stage._ground_color);
			_g.fillRect(0, 55, 128, 128);

			// Draw track
			_stage.draw(_g, _display_list, _display_list_size);

			// FX behind the player
			for (int i = 0; i < 10; i++) {
				// Effects with positive _z are drawn before the player car; a slot whose animation
				// has already looped is freed instead of drawn.
				if (_stack_fx[i] != null) {
					if (_stack_fx[i]._z > 0) {
						if (_stack_fx[i]._loop <= 0) {
							_stack_fx[i].draw();
							_stack_fx[i].updateAnim();
						} else {
							_stack_fx[i] = null;
						}
					}
				}
			}
			// and draw player
			_cam_lock.drawInstance(null);
			// FX in front of the player
			for (int i = 0; i < 10; i++) {
				// Effects with negative _z are drawn over the player car, and a slot is freed as
				// soon as its animation completes a loop.
				if (_stack_fx[i] != null && _stack_fx[i]._loop <= 0) {
					if (_stack_fx[i]._z < 0) {
						_stack_fx[i].draw();
						_stack_fx[i].updateAnim();
					}
					if (_stack_fx[i]._loop > 0)
						_stack_fx[i] = null;
				}
			}
		}

		// Speed on the same /512 scale as the km/h display feeds the gear and RPM computation.
		_int1 = _cam_lock._speed / 512;
		SpeedToRPM(_int1);

		_int1 = _crime_cnt;
		if (_int1 > 1000)_int1=1000;

		// Draw interface
		drawInterface();
		_g.setClip(0, 0, 128, 128);

		// The overlay is freed once its loop count reaches 1; state 7 watches for that null to
		// start the race.
		if (_countDown != null) {
			_countDown.updateAnim();
			if (_countDown._loop >= 1) {
				_countDown = null;
			} else
				_countDown.draw();
		}

		// Both flash timers stop at -1, so idle values stay negative and the == 0 test only fires
		// once per request.
		if (_bgFillTime >= 0)
			_bgFillTime--;

		if (_bgFillBlock >= 0)
			_bgFillBlock--;
	}

	/**
	 * Blends each 8-bit channel, alpha included, linearly: percent 0 returns c1 and 100 returns
	 * c2. Example: c1 = 0x00000000, c2 = 0x00C86400 and percent 25 give red 200 * 25 / 100 = 50,
	 * green 25 and blue 0, so 0x00321900.
	 */
	static int colorGradient(int c1, int c2, int percent) {
		int a1 = ((c2 >> 24 & 0xff) * percent + (c1 >> 24 & 0xff) * (100 - percent)) / 100;
		int r1 = ((c2 >> 16 & 0xff) * percent + (c1 >> 16 & 0xff) * (100 - percent)) / 100;
		int g1 = ((c2 >> 8 & 0xff) * percent + (c1 >> 8 & 0xff) * (100 - percent)) / 100;
		int b1 = ((c2 & 0xff) * percent + (c1 & 0xff) * (100 - percent)) / 100;
		return (a1 << 24) + (r1 << 16) + (g1 << 8) + b1;
	}

	/**
	 * Formats a number with a space every three digits counted from the right, prepending digits
	 * one at a time from the end of its decimal string; 1234567 becomes "1 234 567".
	 */
	static String int2Str(int a) {
		String tmp = "" + a;
		String out = "";
		try {
			// group digits by three, separated by spaces
			for (int i = 0; i < tmp.length(); i++) {
				// A space goes in before the 4th, 7th and later digits counted from the right.
				if (i > 0 && i % 3 == 0)
					out = " " + out;
				out = tmp.charAt(tmp.length() - i - 1) + out;
			}
			return out;
		} catch (Exception e) {
			System.out.println("!!ERROR!! int2Str::" + e);
			return tmp;
		}
	}
	
	/**
	 * Paints a fixed screen background by mode: 0 the title, 1 and 2 the menus with a header bar
	 * (2 adds an extra frame at the root menu), 3 and 7 the credits and results with menu sprite 2
	 * in palette 1 or 0, 4 black with sprite 0 rows for the bet-loss screen, and 6 a dark panel
	 * with header for the track and car lists. Other modes draw nothing.
	 */
	void drawBackground(int mode) {
		// A local copy keeps the shared static _int5 untouched by the row loops.
		int _int5;
		switch (mode) {

		case 0:
			_menu_sprites[0].setPalette(0);
			// Four rows of sprite 0, frames 0 to 3, 28 px apart starting at y -11.
			for (_int5 = 0; _int5 < 4; _int5++)
				_menu_sprites[0].draw(_int5,
						0, -11 + _int5 * 28, 0, 0);

			_g.setColor(0xFF000000);
			_g.fillRect(0, 0, 128, 30);
			_g.fillRect(0, 101, 128, 27);

			_g.setColor(0xFF850402);

			_g.fillRect(0, 30, 128, 2);
			_g.fillRect(0, 101, 128, 1);

			_menu_sprites[3].draw(0, 64, 13, 0, 0);
			_menu_sprites[3].draw(1, 1, 116, 0, 0);
			break;
		case 1:
			_menu_sprites[0].setPalette(0);
			for (_int5 = 0; _int5 < 4; _int5++) {
				_menu_sprites[0].draw(_int5,
						0, 16 + _int5 * 28, 0, 0);

			}

			_g.setColor(0x470000);
			_g.fillRect(0, 0, 128, 14);
			_g.setColor(0xFF5E00);
			_g.fillRect(0, 14, 128, 2);

			break;
		case 2:
			_menu_sprites[0].setPalette(0);
			for (_int5 = 0; _int5 < 4; _int5++) {
				_menu_sprites[0].draw(_int5,
						0, 16 + _int5 * 28, 0, 0);


			}

			_g.setColor(0x470000);
			_g.fillRect(0, 0, 128, 14);
			_g.setColor(0xFF5E00);
			_g.fillRect(0, 14, 128, 2);

			
			// The extra frame appears only on the root list.
			if (_menuDepth==0)
				_menu_sprites[3].draw( 2, 76, 7, 0, 0);
			break;

		case 3:
		case 7:
			_g.setColor(0);
			_g.fillRect(0, 0, 128, 128);
		// Mode 3 uses palette 1 and mode 7 palette 0 for the four 25 px rows.
		_menu_sprites[2].setPalette(mode==3?1:0);
		for (_int5=0;_int5<4;_int5++)
			_menu_sprites[2].draw(_int5,0, 14+_int5 *25, 0, 0);

			break;

		case 4:
			_g.setColor(0);
			_g.fillRect(0, 0, 128, 128);
			_menu_sprites[0].setPalette(0);
			for (_int5 = 0; _int5 < 4; _int5++)
				_menu_sprites[0].draw(_int5,
						0, 16 + _int5 * 28, 0, 0);
			break;

		case 6:
			_g.setClip(0, 0, 128, 128);
			_g.setColor(0x0D172C);
			_g.fillRect(0, 0, 128, 128);
			_g.setColor(0x470000);
			_g.fillRect(0, 0, 128, 13);
			_g.setColor(0xFF5E00);
			_g.fillRect(0, 13, 128, 2);
			break;

		default:
			break;
		}
	}

	static int _lap_current = 0;

	int _lap_total = 3;

	static int _pos_current = 0;

	static int _pos_final = -1;

	static int _finish_state = 0;

	static boolean _nextLap = false;

	static boolean _redrawPosition = true;

	static boolean _redrawMoney = true;

	static int _nb_opponents = 0;

	static int _hint_id;

	static int _hint_timer;

	static int _hint_coeff;

	/**
	 * Starts or strengthens the HUD hint pair _hint_id and _hint_id + 1 for duration frames.
	 * Repeating the hint that is showing raises _hint_coeff, which drawInterface prints as (coeff
	 * + 1)x; a new hint starts at 0 when none is showing, and while another hint is up only ids 37
	 * and 31 take over, other ids are dropped. Example: three car hits while the hint lasts call
	 * addHint(33, 12) three times and the HUD shows 3x.
	 */
	static void addHint(int new_hint_id, int duration) {
		if (new_hint_id == _hint_id) {
			_hint_coeff++;
		} else if (_hint_timer == 0) {
			_hint_coeff = 0;
		} else {
			if (new_hint_id == 37
					|| new_hint_id == 31) {
				_hint_coeff = 0;
			} else {
				return;
			}
		}
		_hint_id = new_hint_id;
		_hint_timer = duration;
	}

	/**
	 * Draws the HUD around the race view: rank and race-mode badge top left, wanted stars and race
	 * money in the top centre, lap top right, boost gauge and speed at the bottom, plus hints and
	 * messages. Several parts redraw only when their flag or _redrawFullInterface is set, since
	 * those areas are not cleared each frame. It also advances the lap on _nextLap, fixes the
	 * final rank on reaching lap 3, and once a finished car slows below 256 it shows the result
	 * and switches to state 2.
	 */
	void drawInterface() {
		Sprite spr = _stack_sprites[36];
		// Created on first use and dropped by unload.
		if (_inter == null)
			_inter = new Instance(spr, -1, null, false);

		// Race over and the player has nearly stopped: show the result
		if (_pos_final != -1 && _cam_lock._speed < 256) {
			changeLabels("", "");
			_cam_lock._data[2] = 0;
			int frame = spr.getFrame(2, _pos_final);
			// A single race counts as won in ranks 0 to 2 (counted from 0), a bet race only in
			// rank 0.
			if (_raceMode == 0) {
				if (_pos_final <= 2)
					_finish_state = 1;
				else
					_finish_state = 0;
			} else if (_pos_final == 0) {
				_finish_state = 1;
			} else {
				_finish_state = 0;
			}
			_g.setColor(0);
			if (_finish_state == 1) {
				spr.draw(frame, 64, 37, 0, 0);
				// Clears any in-race message on an odd frame so it stays off the result banner.
				if ((_counter & 1) == 1)
					text_ig = -1;
				_font_default = 0;
				_font_color = 0;
				_g.setColor(0xFFFFB912);
				_g.fillRect(0, 47, 128, 22);
				drawString(_text_table[23], 64, 47, Graphics.TOP | Graphics.HCENTER);
				if (_raceMode == 0) {
					// Prize money by final position
					if (_pos_final == 0)
						_int1 = 5000;
					else if (_pos_final == 1)
						_int1 = 3000;
					else if (_pos_final == 2)
						_int1 = 1500;
					// The prize is 5000, 3000 or 1500 for ranks 0, 1 and 2.
					_font_default = 1;
					_font_color = 0;
					// Switching between the s and $ glyph strings every frame makes the prize line
					// blink.
					if ((_counter & 1) == 0)
						drawString("s " + _int1 + " s", 64, 69, Graphics.TOP | Graphics.HCENTER);
					else
						drawString("$ " + _int1 + " $", 64, 69, Graphics.TOP | Graphics.HCENTER);
					_font_default = 0;
				}
			} else {
				spr.draw(frame, 64, 42, 0, 0);
				drawString(_text_table[24], 64, 59, Graphics.TOP | Graphics.HCENTER);
				text_ig = -1;
			}
			// _text_counter counts up from where it stood; past 30 the race ends, the single-race
			// prize joins the race money once, and state 2 reloads the menus, which route to the
			// results.
			if (_cam_lock._speed < 256 && _text_counter++ > 30) {
				_counter = 0;
				_state = 2;
				if (_raceMode == 0 && _finish_state == 1)
					_money_cnt += _int1;

				System.out.println("max nb of instance created so far:" + maxnbintance);
				// index 99 holds the total, the others count per instance type
				int stat[] = new int[100];
				int i;
				// Counts live instances by _type, with the total in index 99; each _type must be
				// below 99 to fit.
				for (i = 0; i < 1024; i++) {
					if (_stack_instances[i] != null) {
						stat[99]++;
						stat[_stack_instances[i]._type]++;
					}
				}
				System.out.println("nb of instance still allocated:" + stat[99]);
				for (i = 0; i < 99; i++) {
					if (stat[i] > 0)
						System.out.println("nb of instance type:" + i + " still allocated:" + stat[i]);
				}
				return;
			}
		}

		// _nextLap is cleared at the end of this method, after UpdateScore on the final lap.
		if (_nextLap) {
			_lap_current++;
			// Lap 3 marks the finish, so the counter stops there.
			if (_lap_current > 3)
				_lap_current = 3;
			_redrawFullInterface = true;
			if (_pos_final == -1 && _lap_current <= 3) {
				_money_5000_text = null;
				_string1 = null;
				// Messages 20, 21 and 22 follow the lap number just reached (1 to 3).
				text_ig = 20 + _lap_current - 1;
				_text_counter = 20;
				// On lap 3 the rank is frozen, the cop car gets state 98, and sound 12 or 13 plays
				// under the same win rule as the finish banner.
				if (_lap_current == 3) {
					if (_copCar != null)
						_copCar._cop_state = 98;
					_redrawFullInterface = false;
					_pos_final = _pos_current;
					if (_pos_final <= 2 && _raceMode == 0 || _pos_final == 0 && _raceMode == 1)
						playSound(12, 1, _sound_volume, 10);
					else
						playSound(13, 1, _sound_volume, 10);
				}
			}
		}

		// A full redraw first blanks the whole 23 px top bar.
		if (_redrawFullInterface) {
			_g.setColor(0);
			_g.setClip(0, 0, 128, 23);
			_g.fillRect(0, 0, 128, 23);
		}

		// Position
		if (_redrawFullInterface || _redrawPosition) {
			_g.setColor(0);
			_g.setClip(0, 0, 28, 23);
			_g.fillRect(0, 0, 28, 23);
			// The rank frame comes from animation 1 indexed by rank, using the frozen rank once
			// set; animation 15 or 20 overlays the race-mode badge.
			int frame = spr.getFrame(1, _pos_final != -1 ? _pos_final : _pos_current);
			spr.draw(frame, 0, 0, 0, 0);
			if (_raceMode == 0)
				frame = spr.getFrame(15, 0);
			else
				frame = spr.getFrame(20, 0);
			spr.draw(frame, 0, 0, 0, 0);
			_redrawPosition = false;
		}

		// Lap
		if (_redrawFullInterface) {
			_g.setColor(0);
			_g.setClip(104, 0, 24, 21);
			_g.fillRect(104, 0, 24, 21);
			int frame = spr.getFrame(12, 0);
			spr.draw(frame, 128, 0, 0, 0);
			// Shows the lap being driven (current + 1), capped at 3.
			frame = spr.getFrame(0, _lap_current + 1 > 3 ? 3 : _lap_current + 1);
			spr.draw(frame, 110, 23, 0, 0);
			frame = spr.getFrame(17, 0);
			spr.draw(frame, 128, -2, 0, 0);
		}

		// Stars
		if (!_redrawFullInterface && !_redrawStars && _starsBlinktimer <= 0) {
			// With nothing to redraw, the stars are only recomputed: every 200 crime points is one
			// star, so 650 gives 3. A change forces a redraw and sends the cop car to state 98.
			_int1 = _crime_cnt / 200;
			if (_int1 != _stars_cnt) {
				_stars_cnt = _int1;
				_redrawStars = true;
				if (_copCar != null)
					_copCar._cop_state = 98;
			}
		} else {
			_g.setColor(0);
			_g.setClip(38, 2, 52, 8);
			_g.fillRect(38, 2, 52, 8);
			// During the blink after a shield pickup or a bust, even timer values draw every star
			// empty.
			if (_starsBlinktimer > 0 && (_starsBlinktimer & 1) == 0)
				_int1 = 0;
			else
				_int1 = _stars_cnt;
			int i;
			for (i = 0; i < _int1; i++) {
				int frame = spr.getFrame(16, 0);
				spr.draw(frame, 44 + i * 10, 2, 0, 0);
			}
			for (i = _int1; i < 5; i++) {
				int frame = spr.getFrame(16, 1);
				spr.draw(frame, 44 + i * 10, 2, 0, 0);
			}
			// The timer keeps decreasing below zero; only the > 0 tests read it.
			_starsBlinktimer--;
			_redrawStars = false;
		}

		// Money
		if (_redrawFullInterface || _redrawMoney || _hint_timer > 0) {
			// Money also redraws every frame while a hint is up, because the hint alternates the s
			// and $ glyph strings.
			_g.setColor(0);
			_g.setClip(29, 11, 74, 12);
			_g.fillRect(29, 11, 74, 12);
			_font_default = 1;
			_font_color = 0;
			if (_hint_timer > 0 && (_hint_timer & 1) != 0)
				drawString("s " + _money_cnt + " s", 64, 21, Graphics.BOTTOM | Graphics.HCENTER);
			else
				drawString("$ " + _money_cnt + " $", 64, 21, Graphics.BOTTOM | Graphics.HCENTER);
			_font_default = 0;
			_redrawMoney = false;
		}
		_g.setClip(0, 0, 128, 128);

		// Hint
		if (_hint_timer > 0) {
			_hint_timer--;
			if (_hint_coeff > 0) {
				drawStaticString(_hint_id, 128, 37, Graphics.TOP | Graphics.RIGHT);
				_font_default = 1;
				_font_color = 0;
				// firstWidth keeps the first line's StaticStringWidth, which the second
				// drawStaticString call sets again.
				int firstWidth = StaticStringWidth;
				// A 16 px box just left of the lower hint line holds the multiplier text.
				_g.fillRect(128 - StaticStringWidth - 16, 37, 16, 12);
				drawString((_hint_coeff + 1) + "x", 128 - StaticStringWidth, 37, Graphics.TOP | Graphics.RIGHT);
				_font_default = 0;
				_font_color = 3;
				drawStaticString(_hint_id + 1, 128, 25, Graphics.TOP | Graphics.RIGHT);
				int delta = firstWidth + 16 - StaticStringWidth;
				if (delta > 0)
					_g.fillRect(128 - (firstWidth + 16), 25, delta, 12);
				else
					_g.fillRect(128 - StaticStringWidth, 37, StaticStringWidth - (firstWidth + 16), 12);
				_font_color = 2;
			} else {
				_font_default = 1;
				_font_color = 0;
				drawStaticString(_hint_id, 128, 37, Graphics.TOP | Graphics.RIGHT);
				int firstWidth = StaticStringWidth;
				_font_default = 0;
				_font_color = 3;
				drawStaticString(_hint_id + 1, 128, 25, Graphics.TOP | Graphics.RIGHT);
				int delta = firstWidth - StaticStringWidth;
				if (delta > 0)
					_g.fillRect(128 - firstWidth, 25, delta, 12);
				else
					_g.fillRect(128 - StaticStringWidth, 37, StaticStringWidth - firstWidth, 12);
				_font_color = 2;
			}
			// When the hint expires its id and multiplier reset so the next addHint starts fresh.
			if (_hint_timer == 0) {
				_hint_id = -1;
				_hint_coeff = 0;
			}
		}

		// In-game text
		if (text_ig != -1) {
			// Message 22 shows only during its last four frames, other messages for the whole
			// count.
			if (--_text_counter > 0) {
				if (_text_counter < 5 || text_ig != 22) {
					drawStaticString(text_ig, 0, 25, Graphics.TOP | Graphics.LEFT);
					// While message 30 shows, key input is discarded each frame.
					if (text_ig == 30)
						_keyCurrent = 0;
				}
			} else {
				// On expiry the message, the N x 5000 $ text and any hint are all cleared
				// together.
				_money_5000_text = null;
				_hint_id = -1;
				_hint_coeff = 0;
				_hint_timer = 0;
				text_ig = -1;
			}
		}

		if (_redrawFullInterface) {
			_g.setColor(0);
			_g.setClip(0, 112, 128, 16);
			_g.fillRect(0, 112, 128, 16);
		}
		// Animation 13 or 14 is the speed-unit label, drawn bottom right.
		if (_redrawFullInterface) {
			int frame;
			if (_speedKmh)
				frame = spr.getFrame(13, 0);
			else
				frame = spr.getFrame(14, 0);
			spr.draw(frame, 128, 128, 0, 0);
		}

		// Speed
		_g.setColor(0);
		_g.setClip(86, 112, 26, 16);
		_g.fillRect(86, 112, 26, 16);
		// Displayed speed is _speed / 512 in km/h mode, otherwise _speed / 824. Up to three digits
		// are drawn right to left from x 100 in 6 px steps: 61440 / 512 = 120 puts 0 at x 100, 2
		// at 94 and 1 at 88.
		if (_speedKmh)
			_int1 = _cam_lock._speed / 512;
		else
			_int1 = _cam_lock._speed / 824;
		if (_int1 < 0)
			_int1 = 0;
		int frame = spr.getFrame(0, 0);
		_int3 = 100;
		spr.draw(frame + _int1 % 10, _int3, 126, 0, 0);
		_int1 /= 10;
		if (_int1 > 0) {
			_int3 -= 6;
			spr.draw(frame + _int1 % 10, _int3, 126, 0, 0);
			_int1 /= 10;
			if (_int1 > 0) {
				_int3 -= 6;
				spr.draw(frame + _int1 % 10, _int3, 126, 0, 0);
			}
		}

		// Boost gauge
		if (_redrawFullInterface || _redrawBoost) {
			// Five 11 px cells: those below _data[3] (the nitro count, 0 to 5 as the pickup code
			// keeps it) are full, the next one alternates frames 1 and 2 while _data[2] is
			// non-zero, the rest are empty.
			_g.setClip(0, 112, 128, 16);
			for (int i = 0; i < 5; i++) {
				if (i < _cam_lock._data[3])
					frame = spr.getFrame(11, 1);
				else if (i == _cam_lock._data[3] && _cam_lock._data[2] != 0)
					frame = spr.getFrame(11, 1 + (_counter & 1));
				else
					frame = spr.getFrame(11, 0);
				spr.draw(frame, 0 + i * 11, 124, 0, 0);
			}
			_redrawBoost = false;
		}

		// UpdateScore runs on the frame lap 3 is reached, so the outcome is stored before any
		// results screen appears.
		if (_nextLap) {
			_nextLap = false;
			if (_lap_current == 3)
				UpdateScore();
		}
		_redrawFullInterface = false;
	}

	// speed reached in race in display purpose
	int _Speed;

	// reward in cash for flashing the speed trap
	static int _flash_speed;

	/**
	 * Indices 2, 3 and 6 count collisions by kind. Index 7 holds the speed-trap cash. The results
	 * screen shows indices 0 to 6 as counts and 7 as money.
	 */
	// save the different events happened on the current track, for the final score
	static int _track_events[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	static int _results[];

	/**
	 * Number of car records, read from MENU.pak entry 12.
	 */
	static byte _nCars;

	/**
	 * Car records of 65 bytes each: byte 0 name text id, 1 race sprite, 3 menu picture sprite, 4
	 * top gear index, gears from byte 5, and three colours at 53, 57 and 61.
	 */
	static byte _cars[];

	/**
	 * Colour that fills the view on a flash frame.
	 */
	static int _bgFillColor;

	/**
	 * Frames until a flash; 0 triggers it, -1 is idle.
	 */
	static int _bgFillTime = -1;

	/**
	 * Frames before another flash may fill the view.
	 */
	static int _bgFillBlock = -1;

	/**
	 * Results page: 0 the event list, 1 the unlock summary.
	 */
	int _success_state;

	/**
	 * Highlighted pause row, 0 to 4.
	 */
	int _ingameSel = 0;

	// when pressed key, go to this state
	int _ays_nextState;

	// "Are you sure ?"
	byte _ays_title[];

	// asked in game: draws its own box over the race
	boolean _ays_ingame = true;

	int _limitBoost = 6;

	// in kmh by default
	static boolean _speedKmh = true;

	// limit mode : this is true when total money < 50000$
	static boolean _limitMode = false;

	// the number of cars that player is allowed to use for a race, depends on the total money of player
	int _limitCar = 9;

	// the number of tracks that player is allowed to use for a race, depends on the total money of player
	int _limitTrack = 8;

	/**
	 * Each direction constant ORs two getKeyMask bits: up is 0x201, code -1 plus digit 2.
	 */
	static final int _key_up = 513;

	/**
	 * 0x8002: code -6 plus digit 8.
	 */
	static final int _key_down = 32770;

	/**
	 * 0x804: code -2 plus digit 4.
	 */
	static final int _key_left = 2052;

	/**
	 * 0x2008: code -5 plus digit 6.
	 */
	static final int _key_right = 8200;

	/**
	 * 0x1010: code -20 plus digit 5.
	 */
	static final int _key_fire = 4112;

	/**
	 * 0x201010: the fire bits plus bit 21, set by code -22 and by the SCREEN softkey command.
	 */
	static final int _key_ok = 2101264;

	/**
	 * Bit 22, set by code -21 and by the BACK softkey command.
	 */
	static final int _key_cancel = 4194304;

	/**
	 * The diagonals are the single digit keys 1, 3, 7 and 9.
	 */
	static final int _key_up_left = 256;

	static final int _key_up_right = 1024;

	static final int _key_down_left = 16384;

	static final int _key_down_right = 65536;

	/**
	 * Hold screen kind: 1 and 2 for the two busted variants, 3 for the speed trap.
	 */
	int _onHoldType = -1;

	// number of money lost when busted
	int _busted_money_lost;

	// moving in or out based on the "wanted" status. Hunts you down.
	static Instance _copCar;

	// help to determine moving out frequency of cop car.
	static int _copCarFrequencies;

	// number of busted when end of race
	static int _nbBustedTime;

	/**
	 * Sprite reused while drawing the hold screen; released when it ends.
	 */
	Sprite _tmpSprite;


	
	/**
	 * Opponents in this race: all of the stage's list in a single race, one in a bet race.
	 */
	int	_nbEnemyInRace;
	

	/**
	 * Stack index of the opponent just ahead of the player in rank.
	 */
	int _enemy_inFront = -1;

	/**
	 * Stack index of the opponent just behind the player in rank.
	 */
	int _enemy_inBack = -1;

	/**
	 * Verifies the stack invariant that the number of non-null slots equals _stack_current_size; a
	 * mismatch is logged and a division by zero throws ArithmeticException, which update's catch
	 * prints, ending that frame.
	 */
	void checkInstance() {
		if (_stack_instances==null)return;
		int count = 0;
		for (int i = 0; i < 1024; i++) {
			if (_stack_instances[i] != null) {
				count++;
			}
		}
		if (count != _stack_current_size) {
			System.out
					.println("!! WARNING ERROR !! checkInstance::stack is invalid "
							+ count + "<->" + _stack_current_size);
			// deliberate crash
			int crash = 1;
			crash = crash / 0;
		}

	}

	/**
	 * Places the effect in the first free of the 10 slots; with all taken the effect is not kept.
	 */
	static void addFX(Instance instance){
		for (int i = 0; i < 10; i++) {
			if (_stack_fx[i] == null) {
				_stack_fx[i] = instance;
				break;
			}
		}
	}
	/**
	 * Allocates the 1024-slot stack, the display list and the effect slots on first use. Because
	 * deleteInstance keeps the stack compact, scanning from _stack_current_size finds the first
	 * free slot at once. Returns the slot index, or -1 when the stack is full.
	 */
	static int addInstance(Instance instance) {
		if (_stack_instances == null) {
			_stack_instances = new Instance[1024];
			_display_list = new Instance[1024];
			_stack_fx = new Instance[10];
		}

		if (_stack_current_size == 1024) {
			return -1;
		}
		
		for (int i = _stack_current_size; i < 1024; i++) {
			if (_stack_instances[i] == null) {
				_stack_instances[i] = instance;
				_stack_current_size++;
				// Tracks the high-water mark reported at race end.
				if (_stack_current_size>maxnbintance)
					maxnbintance=_stack_current_size;
				return i;
			}
		}
		System.out
				.println("!! WARNING ERROR !! addInstance::increase stack size");
		// deliberate crash
		int crash = 1;
		crash = crash / 0;
		return -1;
	}

//sprite data
//sprite vector
//AI
	// sound player

	static byte sound_buffer[] = null;
	/**
	 * One player per sound id; 0, 4, 5 and 6 are created at load and kept, the others are built
	 * per play and closed.
	 */
	static Player sound_player[] = null;
	/**
	 * Running totals of the pack sizes: sound n spans sound_offset[n] up to sound_offset[n + 1] in
	 * sound_buffer.
	 */
	static int sound_offset[] = null;
	/**
	 * Receives playSound requests; created in run, started by loadSounds and stopped by quit.
	 */
	private static cSoundServer mSoundServer;
	/**
	 * Byte length of each of the 18 sounds.
	 */
	static int midi_sizes[] = new int[18];

	/**
	 * Per font, maps a character code to its glyph frame in the font sprite.
	 */
	static short _font_table[][];
	/**
	 * Per font: extra spacing after each glyph, line height and width of a space, as drawString
	 * uses them.
	 */
	static short _font_params[][];

	/**
	 * The three text tables from TEXT_EN.pak, each an array of byte strings.
	 */
	static byte _text_table2[][][];

	/**
	 * Draws an overhead plot of instances whose _z lies strictly between inst._z + z_min and
	 * inst._z + z_max onto a cleared left half of the screen. Horizontal position is (300 - x) *
	 * 128 / 1200, so x 0 centres at 32; vertical is 128 minus the z offset scaled to 128 px, so
	 * the middle of the range lands at y 64. Oncoming traffic is red, type 4 yellow, the player
	 * pink and the rest green; type 4 and the player get 8 px squares, others 4 px.
	 */
	void drawTraffic(Instance inst, int z_min, int z_max)
	{
		_g.setClip(0,0,128,128);
		_g.setColor(0);
		_g.fillRect(0,0,64,128);
		for (int i=0;i<_stack_current_size;i++)
		{
			if (!_stack_instances[i]._removeMe && _stack_instances[i]._z>inst._z+z_min && _stack_instances[i]._z<inst._z+z_max )
			{
				if (_stack_instances[i]._speed<0)
				{
					_g.setColor(0xFFFF0000);
				} else if (_stack_instances[i]._type==4)
				{
					_g.setColor(0xFFFFFF00);
				} else if (_stack_instances[i]==_cam_lock)
				{
					_g.setColor(0xFFFF7F7F);
				} else
				{
					_g.setColor(0xFF00FF00);
				}
				if (_stack_instances[i]._type==4)
				{
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-4, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-4 ,8,8);
				} else if (_stack_instances[i]==_cam_lock)
				{
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-4, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-4 ,8,8);
				} else
				{
					_g.fillRect((600-_stack_instances[i]._x-300)*128/1200-2, 128-(_stack_instances[i]._z-inst._z-z_min)*128/(z_max-z_min)-2 ,4,4);
				}

			}
		}
	}

	int init_state=0;
	int init_subState=0;
	/**
	 * Runs start-up loading one step per call so the screen can update between steps: 0 clears the
	 * screen and shows sprite 0 once it is loaded, 1 loads the other 39 sprites, the arrays and
	 * the eight skylines, 2 the fonts, 3 the sounds. Returns true only from the last step.
	 */
	boolean init(int _param)
	{
	
		switch (init_state)
		{
			case 0://init
			{
				_g.setClip(0,0,128,128);
				_g.setColor(0);
				_g.fillRect(0,0,128,128);
				changeLabels("","");
				_random=new Random();
				// loadSprites(0) opens SPRITE.pak; the remaining sprites must follow in order from
				// the same open stream.
				loadSprites(0);
				Sprite.setGraphics(_g);
				_stack_sprites[0].draw(0,9,50,0,0);
				init_state++;
				return false;
			}

			case 1://load sprite
			{
				for (int i=0;i<40;i++)
				{
					// Sprite 0 was read in step 0 and the stream still stands after it, so the
					// loop resumes at 1.
					if (i!=0)
					{
						loadSprites(i);
					}
				}
				loadArrays();
				_stack_skylines=new Sprite[8];
				packInit("/SKYLINE.pak",0);

				for (int i=0;i<8;i++)
				{
					System.out.println("SKYLINE "+i);
					_stack_skylines[i]=new Sprite();
					// The eight skylines sit back to back in entry 0 of SKYLINE.pak.
					_stack_skylines[i].load(_is);
					_stack_skylines[i].enablePrecalcImage();
					_stack_skylines[i].initSize(0);
				}
				try{_is.close(); _is=null; }catch(Exception e){}
				init_state++;
				init_subState=0;
				System.gc();
				return false;
			}

			case 2:
				{
					loadFonts();
					init_state++;
					return false;
				}
			case 3: loadSounds();
				return true;
		}

		return true;
	}

	/**
	 * One race-loading step, called each frame from state 27 with _counter - 1. Step 0 unloads
	 * menu data, switches to the in-race text table and prerenders the HUD strings from it; later
	 * steps run loadCurrentStage until it finishes, then reset the race counters and return true.
	 */
	boolean load(int param)
	{
		// A fresh scratch array for this step; loadCurrentStage replaces it as it goes.
		_buff32=new int[5];
		loadstage_ext_counter ++;
		DrawLoadingBackground();
		DrawProgressBar(loadstage_ext_counter,18);

		if (param==0)
		{
			DrawLoadingBackground();
			unload();

			_text_table=_text_table2[1];
			createStaticStringImages();
			return false;
		} else if (loadCurrentStage(_trackID,_int1++))
		{
			// When depth-1 menu state is 1 the stage's own time limit is taken; otherwise the
			// stage receives _time_limit.
			if (_menuState[1]==1)
			{
				_time_limit=Stage._time_attack;
			} else
			{
				Stage._time_attack=_time_limit;
			}
			_finish_state=0;
			_money_cnt=0;
			_nbBustedTime=0;

			// A bet race starts already wanted, with the stake set by the bet mode: mode 0 gives
			// crime 400 (2 stars) and 5000 at stake, mode 1 600 (3 stars) and 10000, mode 2 1000
			// (5 stars) and 25000.
			if (_raceMode!=1)
			{
				_crime_cnt=0;
				_stars_cnt=0;
			} else
			{
				if (_betMode==0)
				{
					_crime_cnt=400;
					_stars_cnt=2;
					_money_bet=5000;
				}else if (_betMode==1)
				{
					_crime_cnt=600;
					_stars_cnt=3;
					_money_bet=10000;
				}else if (_betMode==2)
				{
					_crime_cnt=1000;
					_stars_cnt=5;
					_money_bet=25000;
				}
			}
			// The eight event counters feed the results screen and start each race at zero.
			for (int i=0;i<8;i++)
			{
				_track_events[i]=0;
			}
			System.out.println("Time attack base time : "+Stage._time_attack);
			return true;
		}

		return false;
	}

	/**
	 * Two byte arrays from VARIOUS.pak; the first also supplies the square-root table.
	 */
	static byte _arrays8[][]=new byte[2][];
	/**
	 * Two short arrays from VARIOUS.pak.
	 */
	static short _arrays16[][]=new short[2][];
	/**
	 * Two int arrays; index 0 holds the car prices and 1 the track prices read by the unlock and
	 * lock-screen code.
	 */
	static int _arrays32[][]=new int[2][];
	/**
	 * 256 unsigned entries copied from the first byte array, read by sqrt.
	 */
	static int SquareRootPrecalc[]=new int[256];
	int _currentTextIndex;

	/**
	 * Reads VARIOUS.pak entry 0: two byte arrays, two short arrays and two int arrays, each
	 * preceded by a 16-bit count, all values little-endian. A read failure is only logged, so
	 * arrays after the failing one stay unset.
	 */
	void loadArrays()
	{
		packInit("/VARIOUS.pak",0);

		int i=0,j;
		try
		{
			for (;i<2;i++)
			{
				// Little-endian 16-bit count: bytes 0x2C, 0x01 give 300.
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays8[i]=new byte[j];
				for (int k=0;k<j;k++)
				{
					_arrays8[i][k]=(byte)(_is.read()&0xFF);
				}
			}
			for (i=0;i<256;i++)
			{
				// Masking keeps entries 128 to 255 positive.
				SquareRootPrecalc[i]=_arrays8[0][i]&0xFF;
			}
			for (i=0;i<2;i++)
			{
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays16[i]=new short[j];
				for (int k=0;k<j;k++)
				{
					_arrays16[i][k]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				}
			}
			for (i=0;i<2;i++)
			{
				j=(_is.read()&0xFF)|((_is.read()&0xFF)<<8);
				_arrays32[i]=new int[j];
				for (int k=0;k<j;k++)
				{
					_arrays32[i][k]=(_is.read()&0xFF)|((_is.read()&0xFF)<<8)|((_is.read()&0xFF)<<16)|((_is.read()&0xFF)<<24);
				}
			}
			try{_is.close(); _is=null; }catch(Exception e){}
		}catch(Exception e)
		{
			System.out.println("Error while loading arrays: "+e);
		}
		System.gc();
	}

// stage loading
	boolean loadCurrentStage(int track,int state)
	{
		// Each call runs one step of loadstage_state and returns true only after step 5, which
		// resets the step to 0; steps 3 and 4 repeat once per opponent and per traffic lane so a
		// long load is spread over frames with the progress bar moving.
		System.out.println("load stage state = "+loadstage_state);
		loadstage_ext_counter ++;
		DrawLoadingBackground();
		DrawProgressBar(loadstage_ext_counter,18);

		switch(loadstage_state)
		{
		case 0:
			// While this flag is set, loadSprites drops a sprite's precalculated palette images.
			make_precalc_palette_null=true;
			loadstage_counter=0;
			loadstage_state++;
			break;
		case 1://stage without traffic cars
			_stage=new Stage(track);
			_buff32=new int[10];
			_stage.init(Stage._road);
			_buff32[1]=14;
			// The player car uses sprite number byte 1 of its 65-byte record in _cars.
			_cam_lock=new Instance(_stack_sprites[_cars[_carID*65+1]],1,_buff32,true);
			_cam_lock._palette=_carColor;
			// The shared shadow instance gets its scaled images with the same depth gradient as
			// traffic.
			Instance._shadow_instance =new Instance(_stack_sprites[37],7,null,false);

			Instance._shadow_instance._sprite.initScale(6,0,255,Stage._traffic_gradient);

			loadstage_state++;
			break;
		case 2://opponents
			// Lowers Stage._speed entries 0 to 4 by 22 except index 1, which is saved in _int2 and
			// put back.
			_int2=Stage._speed[1];
			for (int i=0;i<5;i++){Stage._speed[i]+=-22;}
			Stage._speed[1]=(byte)_int2;
			_buff32=new int[10];

			System.out.println("race mode " + _raceMode);
			// Stage._opponents holds 7 bytes per opponent; a bet race uses only the first.
			if (_raceMode==0){_int1=Stage._opponents.length/7;}
			if (_raceMode==1){_int1=1;}

			_nbEnemyInRace=_int1;
			opponents_count=_int1;
			traffic_count=Stage._traffic_nbLane;
			load_list=new int[1];

			System.out.println("opponents="+opponents_count);
			System.out.println("traffic="+traffic_count);

			loadstage_counter=0;
			loadstage_state++;

			break;
		case 3://loading opponents...
			// The scratch array becomes 6 ints on the first opponent; its length shows whether
			// that was done.
			if (_buff32.length!=6)
			{
				_buff32=null;
				System.gc();
				_buff32=new int[6];
			}

			System.out.println("load opponent "+loadstage_counter);
				System.out.println("_nb_opponents = "+_nb_opponents);
				System.out.println("_buff32.length = "+_buff32.length);
					_nb_opponents++;
					_int2=loadstage_counter;
					_buff32[0]=_int2;
					// Data slot 3 takes the little-endian value of record bytes 0 and 1, slot 4
					// takes byte 3, and slot 5 the car id whose sprite is used.
					_buff32[3]=(Stage._opponents[_int2*7+0]&0xFF)|((Stage._opponents[_int2*7+0+1]&0xFF)<<8);
					_buff32[4]=Stage._opponents[_int2*7+3];
					_buff32[5]=_carID;
					System.out.println("a ok");
				// Scaled images are built once per sprite; later opponents sharing it skip the
				// step.
				_instance=new Instance(_stack_sprites[_cars[_buff32[5]*65+1]],4,_buff32,true);
					System.out.println("a ok 2");
				if (_instance._sprite._scaled==null)
				{
					if (_carID!=_buff32[5])
					{
						_instance._palette=Stage._opponents[_int2*7+6];
						_instance._sprite.setPalette(_instance._palette);
					}
					_instance._sprite.initScale(6,0,255,Stage._traffic_gradient);
				}

			loadstage_counter++;
			// After the last opponent the player starts last: with 5 opponents _pos_current is 5,
			// counting from 0.
			if (loadstage_counter>=opponents_count)
			{
				_pos_current=_nbEnemyInRace;
				// The neighbours in rank start as the last two opponent slots: the one ahead at
				// start + count - 2 and the one behind just past the opponent block.
				_enemy_inFront=_enemyStartIndicies+_nbEnemyInRace-2;
				_enemy_inBack=_enemyStartIndicies+_nbEnemyInRace;
				System.out.println("_enemy_inFront "+_enemy_inFront + " _enemy_inBack"+_enemy_inBack);
				loadstage_counter=0;
				loadstage_state++;
			}
			break;
		case 4://traffic
			System.out.println("Loading traffic item no. "+loadstage_counter);
			_int4=loadstage_counter;
			// One traffic lane per call; its sprite is scaled once and recoloured.
			if (_stack_sprites[Stage._traffic[_int4][2]]==null)
			{
				System.out.println("---------------------> ERROR !!! traffic sprite is null !!! "+_int4);
			}else{
				System.out.println("Traffic sprite id = "+Stage._traffic[_int4][2]);
				if (Stage._traffic[_int4][2]==0)
				{
					System.out.println("[!] Bug occured in Stage_load: wrong traffic sprite id loaded");
					System.out.println("Traffic ids are:");
					for (int i=0;i<traffic_count;i++)
					{
						System.out.println("Traffic["+i+"]="+Stage._traffic[i][2]);
					}
					System.out.println("...that was all");
				}
				else if (_stack_sprites[Stage._traffic[_int4][2]]._scaled==null)
				{
					System.out.println("Traffic sprite "+Stage._traffic[_int4][2]+" is being scaled");
				try {
					_stack_sprites[Stage._traffic[_int4][2]].initScale(6,0,255,Stage._traffic_gradient);}
				catch (Exception e)
				{
					System.out.println("Traffic scaling exception: "+e+" for sprite "+Stage._traffic[_int4][2]);
					System.out.println("Traffic ids are:");
					for (int i=0;i<traffic_count;i++)
					{
						System.out.println("Traffic["+i+"]="+Stage._traffic[i][2]);
					}
					System.out.println("...that was all");
				}
				// The player's own car sprite keeps its colour; other traffic sprites take the
				// lane's palette, except sprites 20 and 21, which use palette 0.
				if (_cars[_carID*65+1]!=Stage._traffic[_int4][2])
				{
					if (Stage._traffic[_int4][2]!=20 && Stage._traffic[_int4][2]!=21 )
						_stack_sprites[Stage._traffic[_int4][2]].setPalette(Stage._traffic[_int4][7]);
						else
						_stack_sprites[Stage._traffic[_int4][2]].setPalette(0);
				}
				}
			}

			loadstage_counter++;
			if (loadstage_counter>=traffic_count)
			{
				loadstage_counter=0;
				loadstage_state++;
			}
			break;
		case 5:
			// Sprites 32, 38 and 39 (39 is the roadblock) also need depth-scaled images before
			// racing.
			_stack_sprites[32].initScale(6,0,255,Stage._traffic_gradient);
			_stack_sprites[38].initScale(6,0,255,Stage._traffic_gradient);
			_stack_sprites[39].initScale(6,0,255,Stage._traffic_gradient);
			load_list=null;
			System.gc();
			// Later sprite loads keep their palette images again.
			make_precalc_palette_null=false;
			loadstage_state=0;
			return true;
		}
		return false;
	}
	/**
	 * Bet level 0 to 2, from the row picked in the bet menu.
	 */
	static int _betMode=0;
	// current track
	static int _trackID=0;
	
	// current car
	static int _carID=0;
	/**
	 * Palette 0 to 2 of the chosen car.
	 */
	static int _carColor=0;
	static int _carIDSave,_carColorSave;
	/**
	 * Direction of the menu slide in calcXpos: true slides in from the left.
	 */
	boolean _menu_wayBack;
	/**
	 * Animated cursor of the race-type menu, created on first use.
	 */
	Instance _menu_sprite;

	/**
	 * Called from state 2 with params 0 to 12, one per frame. Param 0 unloads race data, draws the
	 * loading screen and opens MENU.pak; params 0 to 11 read menu sprites 0 to 11 in order from
	 * the stream, and param 12 reads the car table (a count byte, then 65 bytes per car), closes
	 * the stream and returns true.
	 */
	boolean loadMenu(int param)
	{
		if (param==0)
		{
			unload();
			changeLabels("","");
			_g.setColor(0);
			_g.fillRect(0,0,128,128);
			_text_table=_text_table2[0];
			_font_color=0;
			drawString(_text_table[31],124,122,Graphics.BOTTOM|Graphics.RIGHT);
			_g.setColor(0x3131);
			_g.fillRect(0,126,128,1);
			load_stack_skyline();
			if (_menu_sprites==null){_menu_sprites=new Sprite[13];}
			packInit(
			"/MENU.pak"
			,0);
		}
		if (param==12)
		{
			try
			{
				_nCars=(byte)_is.read();
				System.out.println("load "+_nCars+" cars");
				_cars=new byte[_nCars*65];
				_is.read(_cars);
			} catch (Exception e) {System.out.println("Error loading cars... "+e);}
		}else
		{
			System.out.println("load menu sprite "+param);
			_menu_sprites[param]=new Sprite();
			_menu_sprites[param].load(_is);
			_menu_sprites[param].enablePrecalcImage();
		}
		if (param==12)
		{
			try{_is.close(); _is=null; }catch(Exception e){}
			System.gc();
			return true;
		}
		_g.setColor(0xFFFF);
		// Progress line: param 4 fills 128 * 6 / 12 = 64 px.
		_g.fillRect(0,126,128*(param+2)/12,1);
		return false;
	}

	/**
	 * Highlighted row at each menu depth.
	 */
	int _menuSel[]={0,0,0,0,0};
	/**
	 * Which _menuTexts list each depth shows; -1 at the root means the title has not set it up
	 * yet.
	 */
	int _menuState[]={-1,0,0,0,0};
	/**
	 * The list currently shown; compared by reference to recognise the track and car screens.
	 */
	int _menuText[];
	/**
	 * Text ids per menu state: 0 main, 1 race type, 4 bet levels, 5 options; lists 2 and 3 are
	 * empty markers for the track and car screens.
	 */
	int _menuTexts[][]={
	{14,15,16,18,17}
	,{19,20}
	,{}
	,{}
	,{181,182,183}
	,{23,188,191}
	,{30,30,30,30,30}
	};

	/**
	 * Horizontal offset for menu item offs during the slide that starts at _counter = -11. Going
	 * forward the item sits (offs - 5 - _counter) * 20 px right until _counter reaches offs - 5:
	 * item 0 starts 120 px right and settles at -5. Going back the offset is -(-offs - _counter) *
	 * 20, so item 0 starts 220 px left.
	 */
	int calcXpos(int offs)
	{
		if (_menu_wayBack)
		{
			offs=-offs-_counter;
			if(offs<0){offs=0;}
			return -offs*20;
		} else
		{
			offs=offs-5-_counter;
			if(offs<0){offs=0;}
			return offs*20;
		}
	}

// sound player

	static void loadSounds()
	{
		// Reads all 18 sounds of SOUNDS.pak into one buffer; running totals of the entry sizes
		// give each sound's start, so sizes 300 and 500 yield offsets 0, 300 and 800. Players for
		// sounds 0, 4, 5 and 6 are created now; the others are built on demand by
		// PlaySoundRequest. Any failure is swallowed and the sound server starts regardless.
		try{
			System.gc();
			sound_player=new Player[20];
			sound_offset=new int[21];
			int SoundID,SoundOffset=0;
			sound_offset[0]=0;
			packInit("/SOUNDS.pak",0);
			for(SoundID=0;SoundID<18;SoundID++)
			{
				SoundOffset+=_pack_sizes[SoundID];
				midi_sizes[SoundID]=_pack_sizes[SoundID];
				sound_offset[SoundID+1]=SoundOffset;
			}
			sound_buffer = new byte[SoundOffset];
			// The entries lie back to back after the header, so one read fills the whole buffer.
			_is.read(sound_buffer,0,SoundOffset);
			for (int nb_sound=0; nb_sound<18; nb_sound++)
			{
				if (  (nb_sound==0)
				 || (nb_sound==4)
				 || (nb_sound==5)
				 || (nb_sound==6) )
				{
					if (nb_sound>=18) return;
					if (nb_sound<0) return;
					// The stream is a view over the shared buffer; no sound bytes are copied.
					ByteArrayInputStream bais = new ByteArrayInputStream(sound_buffer, sound_offset[nb_sound], midi_sizes[nb_sound]);
		    		bais.reset();
		    		if (sound_player[nb_sound]==null) sound_player[nb_sound]=Manager.createPlayer(bais, "audio/midi");
		    		sound_player[nb_sound].addPlayerListener(cMIDlet._theMIDlet);
		    	}
    		}
		}catch(Exception e){}
		try{_is.close(); _is=null; }catch(Exception e){}
    	
		mSoundServer.startServer();
	}

	/**
	 * Reads sprite param from SPRITE.pak; param 0 opens the pack and later params continue from
	 * the same stream, so calls must run 0, 1, and so on up to 39 with no other pack read between
	 * them. Returns true after sprite 39, when the stream is closed.
	 */
	boolean loadSprites(int param)
	{
		if (param==0)
		{
			if (_stack_sprites==null){_stack_sprites=new Sprite[40];}
			packInit("/SPRITE.pak",0);
		}
		System.out.println("load sprite "+param);
		_stack_sprites[param]=new Sprite();
		_stack_sprites[param].load(_is);
		// During race loading the palette images are dropped before enablePrecalcImage runs.
		if (make_precalc_palette_null==true) _stack_sprites[param]._precalc_images_pal=null;
		_stack_sprites[param].enablePrecalcImage();
		if (param==39)
		{
			try{_is.close(); _is=null; }catch(Exception e){}
			System.gc();
			return true;
		}
		return false;
	}

	/**
	 * Reads VARIOUS.pak entry 3: for each of two fonts a symbol count, the highest character code,
	 * three parameters, then one character code per symbol; font_table[code] receives the symbol's
	 * frame index. Codes with no symbol keep frame 0.
	 */
	void loadFonts()
	{
		int i=0,j;

		_font_table=new short[2][];
		_font_params=new short[2][3];

		packInit("/VARIOUS.pak",3);

		try{
			for (;i<2;i++)
			{
				short nb_symbols=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				// One more than the highest code so that code itself fits in the table.
				_font_table[i]=new short[((_is.read()&0xFF)|((_is.read()&0xFF)<<8))+1];
				for (j=0;j<3;j++){_font_params[i][j]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));}
				for (j=0;j<nb_symbols;j++) {_font_table[i][(_is.read()&0xFF)|((_is.read()&0xFF)<<8)]=(short)j;}
			}
		} catch(Exception e){System.out.println("Error loadFonts: "+e);}
		try{_is.close(); _is=null; }catch(Exception e){}
		System.gc();
	}


	/**
	 * Reads three tables from TEXT_EN.pak, each a 16-bit count, that many 16-bit byte lengths,
	 * then the strings' bytes back to back. Table 0 serves menus, 1 the race and 2 the credits, as
	 * _text_table is switched elsewhere.
	 */
	void loadTexts()
	{
		packInit("/TEXT_EN.pak",0);
		_text_table2=new byte[3][][];
		int i,j;
		for (i=0;i<3;i++)
		{
			try
			{
				_int1=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));
				_text_table2[i]=new byte[_int1][];
				_buff16=new short[_int1];
				for (j=0;j<_int1;j++){_buff16[j]=(short)((_is.read()&0xFF)|((_is.read()&0xFF)<<8));}
				for (j=0;j<_int1;j++)
				{
					// A new array per string, since each one is kept in the table.
					_buff8=new byte[_buff16[j]];
					_is.read(_buff8);
					_text_table2[i][j]=_buff8;
				}
			} catch(Exception e){System.out.println("Error loadFonts: "+e);}
		}
		try{_is.close(); _is=null; }catch(Exception e){}
		System.gc();
	}
	/**
	 * Pack whose header is in memory; packInit reuses the header when handed the same name object.
	 */
	static String _pack_filename;
	/**
	 * Entry count from the pack header.
	 */
	static int _pack_data_size;
	/**
	 * Entry offsets, relative to the start of the data.
	 */
	static int _pack_offset[];
	/**
	 * Byte position of the data: 2 + 4 * entry count.
	 */
	static int _pack_start;
	/**
	 * Entry sizes, from the gaps between offsets.
	 */
	static int _pack_sizes[];
	/**
	 * Opponents to load in step 3.
	 */
	static int opponents_count;
	/**
	 * Traffic lanes to load in step 4.
	 */
	static int traffic_count;
	/**
	 * Current loadCurrentStage step, 0 to 5.
	 */
	static int loadstage_state;
	/**
	 * loadstage_counter walks opponents or lanes; loadstage_ext_counter drives the progress bar
	 * out of 18.
	 */
	static int loadstage_counter, loadstage_ext_counter;
	static int[] load_list;
	/**
	 * Set during race loading so loadSprites drops palette images.
	 */
	static boolean make_precalc_palette_null;
	/**
	 * One skyline per track; the seven not raced are freed when the race starts.
	 */
	static Sprite _stack_skylines[];



 // stage

 static int _key;
 /**
  * Bits newly set since the previous frame.
  */
 static int _keyPressed;
 /**
  * Bits newly cleared since the previous frame.
  */
 static int _keyReleased;
 /**
  * Set by hideNotify; paint skips update while it holds.
  */
 static boolean _paused = false;
 /**
  * State the pause screen returns to on Resume.
  */
 static int _paused_state;

 /**
  * Set on screen changes and cleared once drawSKOptions sets the softkeys.
  */
 static boolean createCommand = true;

 /**
  * Applies a main-menu choice by text id: 14 starts a quick race with a random unlocked car and
  * track, 18 goes to state 24 and 17 to the credits (9). Other ids go one level deeper: 15 opens
  * the race-type menu, or the track list directly in limit mode; 16 the options; 19 the track list
  * for a single race; 20 the bet menu. At depth 3 under the bet menu, the row just chosen becomes
  * the bet mode, a random track is set and the car list opens.
  */
 void validateMenu(int id) {
  System.out.println("validateMenu (" + id + ") depth " + _menuDepth);

  if (id == 14) {
   loadstage_ext_counter = 4;
   DrawLoadingBackground();
   DrawProgressBar(loadstage_ext_counter, 18);

   _carID = rand(0, _limitCar);
   _trackID = rand(0, _limitTrack);

   freeMenu();
   _raceMode = 0;
   _counter = 0;
   _state = 5;
  } else if (id == 18) {
   _state = 24;
  } else if (id == 17) {
   _state = 9;
  } else {
   _menuDepth++;
   _menuSel[_menuDepth] = 0;

   // No branch matches an id at some depths; then the new depth keeps whatever state was stored
   // there.
   if (_menuDepth == 1) {
    if (id == 15) {
     if (_limitMode) {
      _raceMode = 0;
      _menuState[_menuDepth] = 2;
     } else {
      _menuState[_menuDepth] = 1;
     }
    } else if (id == 16) {
     _menuState[_menuDepth] = 5;
    }
   } else if (_menuDepth == 2) {
    if (id == 19) {
     _raceMode = 0;
     _menuState[_menuDepth] = 2;
    } else if (id == 20) {
     _raceMode = 1;
     _menuState[_menuDepth] = 4;
    }
   } else if (_menuDepth == 3 && _menuState[2] == 4) {
    _trackID = rand(0, _limitTrack);
    _betMode = _menuSel[_menuDepth - 1];
    _menuState[_menuDepth] = 3;
   }

   // _menuText follows the state chosen for the new depth.
   _menuText = _menuTexts[_menuState[_menuDepth]];
  }
 }

 /**
  * Drops the menu sprites, cursor and overlay before a race loads, then asks for a collection.
  */
 void freeMenu() {
  for (int i = 0; i < 13; i++) {
   _menu_sprites[i] = null;
  }

  _menu_sprite = null;
  _countDown = null;

  System.gc();
 }

 /**
  * When the canvas is hidden, pauses unless the state is 1, 2, 3, 4, 5, 12, 17 or 27, and clears
  * every key mask so a key held while hidden does not stay pressed.
  */
 protected void hideNotify() {
  if (_state != 3 && _state != 4 && _state != 12 && _state != 5 && _state != 27 && _state != 1 && _state != 2
    && _state != 17) {
   _paused = true;
  }
  _key = 0;
  _keyPressed = 0;
  _keyReleased = 0;
  _keyCurrent = 0;
 }

 /**
  * On return resumes painting, releases the softkey and forces a full HUD redraw. The menu
  * restarts its slide at -11; if a race (state 7 or 8) was running, one frame is drawn and the
  * pause screen (12) opens with the race state saved for Resume.
  */
 protected void showNotify() {
  _key = 0;
  _keyPressed = 0;
  _keyReleased = 0;
  _paused = false;
  ForceSoftkeyRelease();
  _redrawFullInterface = true;

  if (_state != 5 && _state != 27) {
   _counter = 0;
  }

  // Loading, menu-loading and hold screens keep their own counters.
  if (_state != 5 && _state != 27 && _state != 1 && _state != 2 && _state != 17 && _state != 12) {
   if (_state == 3) {
    _counter = -11;
    return;
   }
   if (_state != 10) {
    _counter = -11;
   }
   if (_state != 7 && _state != 8) {
    if (_state == 4) {
     if (_ays_ingame) {
      _counter = 0;
     } else {
      _counter = 0;
     }
     createCommand = true;
     ForceSoftkeyRelease();
     changeLabels("", "");
    } else if (_state == 19) {
     _counter = 0;
    }
   } else {
    // interrupted while racing: switch to the in-game pause
    draw();
    _paused_state = _state;
    _ingameSel = 0;
    _counter = 0;
    _state = 12;
   }
   // A remembered music id is restarted in its endless mode.
   if (_currentMusic != -1) {
    playSound(_currentMusic, -1, _sound_volume, 10);
   }
   return;
  }
 }

 /**
  * Opens a .pak resource and positions _is at entry index, returning false when the header cannot
  * be read. The header is a little-endian 16-bit entry count N followed by N little-endian 32-bit
  * offsets relative to the data, which starts at 2 + 4N; entry sizes are the differences of
  * consecutive offsets. A negative index reads only the header and closes the stream.
  */
 static boolean packInit(String filename, int index) {
  // For the pack opened last, the stored header is reused and the stream is reopened and skipped
  // to the entry.
  if (filename == _pack_filename) {
   if (_is != null) {
    try {
     _is.close();
     _is = null;
    } catch (Exception e) {}
   }
   try {
    _is = _pack_filename.getClass().getResourceAsStream(_pack_filename);
    _is.skip(_pack_offset[index] + _pack_start);
    return true;
   } catch (Exception e) {
    System.out.println(e + ": existing packOpen(" + filename + ")");
    return true;
   }
  }

  _pack_filename = filename;
  try {
   _is = _pack_filename.getClass().getResourceAsStream(filename);
   // header: 16-bit entry count, then one 32-bit little-endian offset per entry
   _pack_data_size = _is.read() & 0xff | (_is.read() & 0xff) << 8;
   // With 18 entries the data starts at 2 + 72 = 74.
   _pack_start = 2 + (_pack_data_size << 2);
   _pack_offset = new int[_pack_data_size];
   _pack_sizes = new int[_pack_data_size];
   for (int i = 0; i < _pack_data_size; i++) {
    _pack_offset[i] = _is.read() & 0xff | (_is.read() & 0xff) << 8
      | ((_is.read() & 0xff) << 16 | (_is.read() & 0xff) << 24);
    if (i != 0) {
     // Offsets 0, 120 and 400 give sizes 120 and 280 for the first two entries.
     _pack_sizes[i - 1] = _pack_offset[i] - _pack_offset[i - 1];
    }
   }
   // The last entry runs to the end of the data.
   _pack_sizes[_pack_data_size - 1] = _is.available() - _pack_offset[_pack_data_size - 1];
   if (index < 0) {
    try {
     _is.close();
     _is = null;
    } catch (Exception e) {}
    System.gc();
   } else if (index >= 0 || index < _pack_data_size) {
    // The stream already stands at the data start, so only the entry offset is skipped.
    _is.skip(_pack_offset[index]);
   }
   return true;
  } catch (Exception e) {
   System.out.println(e + ": packOpen(" + filename + ")");
   return false;
  }
 }

 /**
  * Returns the whole of entry index, allocating a buffer of the entry's size when none is given,
  * and closes the stream; returns null for an index outside the header.
  */
 static byte[] packRead(int index, byte[] buffer) {
  if (index >= 0 && index < _pack_data_size) {
   packOpen(index);
   try {
    if (buffer == null) {
     buffer = new byte[_pack_sizes[index]];
    }
    new DataInputStream(_is).readFully(buffer);
   } catch (Exception e) {
    System.out.println(e + ": packRead(" + _pack_filename + ")");
   }
   try {
    _is.close();
    _is = null;
   } catch (Exception e) {}
   System.gc();
   return buffer;
  }
  return null;
 }

 /**
  * Reopens the current pack and skips to entry index, leaving _is for the caller to read and
  * close.
  */
 static void packOpen(int index) {
  if (index >= 0 && index < _pack_data_size) {
   try {
    _is = _pack_filename.getClass().getResourceAsStream(_pack_filename);
    _is.skip(_pack_offset[index] + _pack_start);
   } catch (Exception e) {
    System.out.println(e + ": packRead(" + _pack_filename + ")");
   }
   return;
  }
  System.out.println("Error packOpen: out of boundaries");
 }

 static boolean[] _sound_adpcm = {false};

 /**
  * Volume 0 stops the playing sound and disables playSound; any other volume enables it. Does
  * nothing before the players exist.
  */
 static void SetSoundVolume() {
  if (sound_player == null) {
   return;
  }
  try {
   if (_sound_volume == 0) {
    StopSound();
    _sound_enable = false;
   } else {
    _sound_enable = true;
   }
  } catch (Exception e) {
   System.out.println("ERROR: exception for SetSoundVolume:" + e);
  }
 }
 /**
  * Sound id whose player was started last, or -1.
  */
 static int lastPlayedSound = -1;
 /**
  * Time of the last play; requests within 50 ms of it are dropped.
  */
 static long last_play_time = 0L;
 /**
  * Music id restarted by showNotify, or -1.
  */
 static int _currentMusic = -1;

 // quickSort work variables
 static int _qs_j;
 static int _qs_z;
 static Instance _qs_instance;

 /**
  * Forwards a request to the sound server when sound is enabled and at least 50 ms have passed
  * since last_play_time. Volume step 0 to 3 becomes (volume + 1) * 25, so 2 sends 75, and a loop
  * of -1 is passed on as 0.
  */
 static void playSound(int index, int loop, int volume, int priority) {
  if (!_sound_enable) {
   return;
  }
  long current_time = System.currentTimeMillis();
  if (loop == -1) {
   loop = 0;
  }
  if (current_time - last_play_time >= 50L) {
   mSoundServer.addSoundRequest(index, loop, (volume + 1) * 25);
  }
 }

 /**
  * Plays sound nb_sound on its player after stopping the previous sound. A loop of 0 becomes -1,
  * which Player.setLoopCount treats as endless, so playSound's -1 ends up looping. The player is
  * realized and its volume set, then started once realize has succeeded; the id and time are
  * recorded for throttling.
  */
 boolean PlaySoundRequest(int nb_sound, int loop, int volume) {
  StopSound();
  if (loop == 0) {
   loop = -1;
  }
  long current_time = System.currentTimeMillis();
  boolean same_sound = false;
  try {
   if (lastPlayedSound != -1 && lastPlayedSound < 18) {
    if (current_time - last_play_time < 50L) {
     return false;
    }
    if (lastPlayedSound == nb_sound) {
     same_sound = true;
    }
    if (nb_sound < 18 && nb_sound >= 0) {
     synchronized (sound_player) {
      if (!same_sound) {
       // sounds 0, 4, 5 and 6 keep their player; the others are closed
       if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
        if (sound_player[lastPlayedSound] != null
          && sound_player[lastPlayedSound].getState() != Player.CLOSED) {
         sound_player[lastPlayedSound].close();
        }
       } else {
        sound_player[lastPlayedSound].stop();
        sound_player[lastPlayedSound].deallocate();
       }
      }
     }
     lastPlayedSound = -1;
    }
   }

   ByteArrayInputStream is = null;
   if (nb_sound < 18 && nb_sound >= 0) {
    // Sounds 0, 4, 5 and 6 reuse the players built in loadSounds; the others get a stream over
    // their slice of sound_buffer.
    if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
     is = new ByteArrayInputStream(sound_buffer, sound_offset[nb_sound], midi_sizes[nb_sound]);
     is.reset();
    }
    synchronized (sound_player) {
     if (!same_sound) {
      if (nb_sound != 0 && nb_sound != 4 && nb_sound != 5 && nb_sound != 6) {
       if (sound_player[nb_sound] == null) {
        sound_player[nb_sound] = Manager.createPlayer(is, "audio/midi");
       }
       sound_player[nb_sound].addPlayerListener(cMIDlet._theMIDlet);
      }
      sound_player[nb_sound].setLoopCount(loop);
      // Any state but CLOSED gets realized and its volume set before starting.
      if (sound_player[nb_sound].getState() != Player.CLOSED) {
       try {
        sound_player[nb_sound].realize();
        VolumeControl SPC = (VolumeControl) sound_player[nb_sound]
          .getControl("javax.microedition.media.control.VolumeControl");
        if (SPC != null && SPC.getLevel() != volume) {
         SPC.setLevel(volume);
        }
       } catch (MediaException me) {}
      }
      // Start only once realize has succeeded.
      if (sound_player[nb_sound].getState() != Player.UNREALIZED) {
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
     } else if (sound_player[nb_sound] != null) {
      if (sound_player[nb_sound].getState() == Player.STARTED) {
       try {
        sound_player[nb_sound].stop();
       } catch (MediaException me) {}
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
      if (sound_player[nb_sound].getState() == Player.PREFETCHED) {
       try {
        sound_player[nb_sound].start();
       } catch (MediaException me) {}
      }
     }
    }
   }
  } catch (Exception e) {
   return true;
  }
  lastPlayedSound = nb_sound;
  last_play_time = current_time;
  return true;
 }

 /**
  * Stops the last sound: players other than 0, 4, 5 and 6 are closed and dropped, those four are
  * stopped and deallocated so they can start again. Also clears _currentMusic and moves
  * last_play_time far into the past so the next playSound passes the 50 ms check.
  */
 static void StopSound() {
  _currentMusic = -1;
  try {
   if (lastPlayedSound != -1 && lastPlayedSound < 18) {
    synchronized (sound_player) {
     if (lastPlayedSound != 0 && lastPlayedSound != 4 && lastPlayedSound != 5 && lastPlayedSound != 6) {
      if (sound_player[lastPlayedSound] != null) {
       sound_player[lastPlayedSound].close();
      }
      sound_player[lastPlayedSound] = null;
     } else if (sound_player[lastPlayedSound] != null) {
      sound_player[lastPlayedSound].stop();
      sound_player[lastPlayedSound].deallocate();
     }
    }
   }
   lastPlayedSound = -1;
   last_play_time = -1000000L;
  } catch (Exception e) {}
 }

 // sorts the display list by _z
 public static void quickSort(int left, int right) {
  // Sorts _display_list[left..right] by ascending _z, pivoting on the last element's _z. The
  // shared _qs_* fields are read only before the recursive calls, so later levels overwriting them
  // does no harm.
  if (right <= left) {
   return;
  }
  int i = left - 1;
  _qs_j = right;
  _qs_z = _display_list[right]._z;
  while (true) {
   if (_display_list[++i]._z < _qs_z) {
    continue;
   }
   // Scans down for an element not above the pivot, stopping at left.
   while (_qs_z < _display_list[--_qs_j]._z && _qs_j != left) {}
   // Once the scans cross, the pivot is swapped into place at i and both sides are sorted.
   if (i >= _qs_j) {
    _qs_instance = _display_list[i];
    _display_list[i] = _display_list[right];
    _display_list[right] = _qs_instance;
    quickSort(left, i - 1);
    quickSort(i + 1, right);
    return;
   }
   _qs_instance = _display_list[i];
   _display_list[i] = _display_list[_qs_j];
   _display_list[_qs_j] = _qs_instance;
  }
 }

 /**
  * Only marks the instance; deleteInstance removes marked ones at the end of the race frame, so
  * stack indices stay stable while that frame iterates over them.
  */
 static void removeInstance(Instance instance) {
  instance._removeMe = true;
  _removeThisFrame++;
 }

 /**
  * Compacts the stack by moving the last live instance into each marked slot, then verifies that
  * every slot from _stack_current_size up is empty. Example: size 5 with slot 1 marked moves slot
  * 4 into slot 1 and leaves size 4.
  */
 void deleteInstance() {
  int i;
  for (i = 0; i < _stack_current_size; i++) {
   if (_stack_instances[i] == null) {
    System.out.println("!! WARNING ERROR !! deleteInstance::stack is invalid");
    int crash = 1;
    crash /= 0;
   }
   if (_stack_instances[i]._removeMe) {
    // move the last instance into the freed slot
    _stack_current_size--;
    // i is stepped back afterwards so the moved instance is checked too; the scan ends early once
    // every mark is handled.
    _stack_instances[i] = _stack_instances[_stack_current_size];
    _stack_instances[_stack_current_size] = null;
    _removeThisFrame--;
    i--;
    if (_removeThisFrame == 0) {
     return;
    }
   }
  }
  // Any non-null slot at or beyond the size breaks the compact-stack rule and aborts the frame.
  for (i = _stack_current_size; i < 1024; i++) {
   if (_stack_instances[i] != null) {
    System.out.println("!! WARNING ERROR !! deleteInstance::stack is invalid 2");
    int crash = 1;
    crash /= 0;
   }
  }
 }

 /**
  * Drops the instance stack and the scaled images of every sprite; all 40 sprites must be loaded.
  */
 void resetCurrentStage(boolean reset_save) {
  _stack_instances = null;
  for (int i = 0; i < 40; i++) {
   _stack_sprites[i]._scaled = null;
  }
  System.gc();
 }

 /**
  * Saves or loads the settings record in record store AUG. The 9-byte record holds volume, limit
  * mode, car limit, track limit and speed unit, then _money_total big-endian (10000 is stored as
  * 00 00 27 10). Saving overwrites the first record or adds one; returns false on a short record
  * or a store error, and the store is closed whenever it was opened.
  */
 boolean RMS(boolean save) {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("AUG", true);
   // The enumeration only serves to find the first record id.
   RecordEnumeration re = rs.enumerateRecords(null, null, false);
   if (save) {
    // volume, limit mode, car limit, track limit, speed unit, money (big-endian)
    byte[] record = new byte[9];
    record[0] = (byte) _sound_volume;
    record[1] = (byte) (_limitMode ? 1 : 0);
    record[2] = (byte) _limitCar;
    record[3] = (byte) _limitTrack;
    record[4] = (byte) (_speedKmh ? 1 : 0);
    record[5] = (byte) (_money_total >>> 24);
    record[6] = (byte) (_money_total >>> 16);
    record[7] = (byte) (_money_total >>> 8);
    record[8] = (byte) (_money_total & 0xff);
    if (re.hasNextElement()) {
     int recID = re.nextRecordId();
     rs.setRecord(recID, record, 0, record.length);
    } else {
     rs.addRecord(record, 0, record.length);
    }
   } else {
    System.out.println("####### RMS LOAD");
    try {
     int total = re.numRecords();
     // With no record, defaults apply: volume 2, limit mode off, two cars, two tracks, km/h and no
     // money.
     if (total <= 0) {
      _sound_volume = 2;
      _limitMode = false;
      _limitCar = 2;
      _limitTrack = 2;
      _speedKmh = true;
      _money_total = 0;
      return true;
     }
     int recID = re.nextRecordId();
     byte[] record = rs.getRecord(recID);
     if (record.length < 9) {
      return false;
     }
     _sound_volume = record[0];
     _limitMode = record[1] != 0;
     _limitCar = record[2];
     _limitTrack = record[3];
     _speedKmh = record[4] != 0;
     _money_total = (record[5] & 0xff) << 24;
     _money_total |= (record[6] & 0xff) << 16;
     _money_total |= (record[7] & 0xff) << 8;
     _money_total |= record[8] & 0xff;
    } catch (InvalidRecordIDException ire) {
     System.out.println("ERROR: FAF failed to find the record" + ire);
     re.reset();
     return false;
    }
   }
  } catch (Exception e) {
   System.out.println("ERROR: failed " + (save ? "writing" : "loading") + " RMS " + e);
   return false;
  } finally {
  try {
   if (rs != null) {
    rs.closeRecordStore();
    rs = null;
   }
  } catch (Exception e) {
   System.out.println("ERROR: failed closing RMS");
  }
  }
  System.gc();
  return true;
 }

 static boolean _sound_enable = true;
 static int _sound_priority;
 int _carRPM;
 static int _carGear;

 // finds the gear for the given speed and interpolates the RPM within it
 void SpeedToRPM(int speed) {
  // Byte 4 of the car record is the top gear index, and gear g's entry starts at byte 5 + 5g with
  // its top speed at +1 and low and high RPM bytes at +2 and +3, scaled to 0..33 by * 33 / 255.
  // Example: speed 120 halves to 60; with gear 1 topping at 40, gear 2 at 80 and RPM bytes 128 and
  // 255, gear 2 is chosen and RPM is 16 + 20 * 17 / 40 = 24.
  int car = _carID * 65;
  int speedMin = 0;
  int speedMax = 0;
  speed /= 2;
  _int2 = _cars[car + 4] & 0xff;
  _carGear = 0;
  while (_carGear <= _int2) {
   speedMax = _cars[car + 5 + _carGear * 5 + 1] & 0xff;
   if (speed <= speedMax) {
    break;
   }
   speedMin = speedMax;
   _carGear++;
  }
  // Above the top gear's speed the top gear is kept and RPM pinned at 255.
  if (_carGear == _int2 + 1) {
   _carGear--;
   _carRPM = 255;
  } else {
   if (_carGear == 0) {
    speedMax = _cars[car + 5 + 5 + 1] & 0xff;
    _int1 = (_cars[car + 5 + 5 + 2] & 0xff) * 33 / 255;
    _int2 = 33;
   } else {
    _int1 = (_cars[car + 5 + _carGear * 5 + 2] & 0xff) * 33 / 255;
    _int2 = (_cars[car + 5 + _carGear * 5 + 3] & 0xff) * 33 / 255;
   }
   _carRPM = _int1 + (speed - speedMin) * (_int2 - _int1) / (speedMax - speedMin);
  }
 }

 // integer square root from the precalculated table, scaled by the magnitude of x
 static int sqrt(int x) {
  // Picks a shift that brings x into the table's 0..255 index range and rescales the entry; every
  // 2 extra bits shifted off x doubles the result relative to the x >> 8 branch. Example: x =
  // 4,000,000 uses index x >> 14 = 244 and shifts the entry left by 3. Negative input returns 0.
  if (x >= 65536) {
   if (x >= 16777216) {
    if (x >= 268435456) {
     if (x >= 1073741824) {
      return SquareRootPrecalc[x >> 24] << 8;
     }
     return SquareRootPrecalc[x >> 22] << 7;
    }
    if (x >= 67108864) {
     return SquareRootPrecalc[x >> 20] << 6;
    }
    return SquareRootPrecalc[x >> 18] << 5;
   }
   if (x >= 1048576) {
    if (x >= 4194304) {
     return SquareRootPrecalc[x >> 16] << 4;
    }
    return SquareRootPrecalc[x >> 14] << 3;
   }
   if (x >= 262144) {
    return SquareRootPrecalc[x >> 12] << 2;
   }
   return SquareRootPrecalc[x >> 10] << 1;
  }
  if (x >= 256) {
   if (x >= 4096) {
    if (x >= 16384) {
     return SquareRootPrecalc[x >> 8];
    }
    return SquareRootPrecalc[x >> 6] >> 1;
   }
   if (x >= 1024) {
    return SquareRootPrecalc[x >> 4] >> 2;
   }
   return SquareRootPrecalc[x >> 2] >> 3;
  }
  if (x >= 0) {
   return SquareRootPrecalc[x] >> 4;
  }
  return 0;
 }

 static Image _text_buffer = null;
 static Image _text_buffer_old = null;
 static int _text_display_time;
 static int _text_anchor;
 static int _text_x;
 static int _text_y;

 /**
  * Turns each char into one byte (its low 8 bits) and draws with the byte version.
  */
 static void drawString(String str, int ref_x, int ref_y, int anchor) {
  byte[] tab = new byte[str.length()];
  for (int i = 0; i < str.length(); i++) {
   tab[i] = (byte) str.charAt(i);
  }
  drawString(tab, ref_x, ref_y, anchor);
 }

 // glyph frame ids per character
 // per font: char spacing, line height, space width // the text
	static int[] ig_text_width;
	static byte[] text_ig_buffer;
	static int old_font_color;

	static long current_time = 0L;

	/**
	 * Draws bytes as glyphs of font _font_default. For RIGHT, HCENTER, BOTTOM or VCENTER anchors
	 * it first measures the first line's width and the total height and shifts the start, and each
	 * newline re-measures the next line. Bytes with no font entry are skipped. Example: a 40 px
	 * line anchored HCENTER at x 64 starts at 44, RIGHT at 124 starts at 85.
	 */
	static void drawString(byte[] str, int ref_x, int ref_y, int anchor) {
		int i;
		int id = 0, x = 0, y = 0;
		int line_width = 0;
		int string_height;

		if (_font_default >= 40)
			_font_default = 39;

		string_height = _font_params[_font_default][1];
		Sprite spr = _stack_sprites[1 + _font_default];
		short[] font_table = _font_table[_font_default];
		short[] font_params = _font_params[_font_default];
		x = ref_x;
		y = ref_y;

		int lineH = string_height;
		// old_font_color caches the colour last applied; a font sprite with a single palette has
		// colour entry 1 set directly instead.
		if (_font_color != old_font_color) {
			if (spr._pal.length > 1)
				spr.setPalette(_font_color);
			else
				spr.setPaletteColor(0, 1, _font_color);

			System.out.println("changed text color");
			old_font_color = _font_color;
		}

		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
			// measure the first line width and the total height
			for (i = 0; i < str.length; i++) {
				id = str[i] & 0xff;
				if (id >= font_table.length)
					continue;

				if (id == '\n')
					lineH += string_height;
				else if (lineH == string_height) {
					if (id == ' ') {
						line_width += font_params[2];
					}
					else {
						spr.initSize(font_table[id]);
						line_width += spr._width + font_params[0];
					}
				}
			}

			if ((anchor & Graphics.RIGHT) != 0)
				x -= line_width - 1;
			else if ((anchor & Graphics.HCENTER) != 0)
				x -= line_width >> 1;

			// Vertical anchors use the height of all lines: three 10 px lines anchored BOTTOM at y
			// 120 start at 90.
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= lineH;
			else if ((anchor & Graphics.VCENTER) != 0)
				y -= lineH >> 1;
		}

		for (i = 0; i < str.length; i++) {
			id = str[i] & 0xff;

			if (id >= font_table.length)
				continue;

			if (id == ' ')
				x += font_params[2];
			else if (id == '\n') {
				x = ref_x;
				line_width = 0;
				// get the next line length

				if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
					for (int j = i + 1; j < str.length; j++) {
						id = str[j] & 0xff;
						if (id >= font_table.length)
							continue;

						if (id == '\n')
							break;

						if (id == ' ')
							line_width += font_params[2];
						else {
							spr.initSize(font_table[id]);
							line_width += spr._width + font_params[0];
						}
					}

					if ((anchor & Graphics.RIGHT) != 0)
						x -= line_width - 1;
					else if ((anchor & Graphics.HCENTER) != 0)
						x -= line_width >> 1;
				}
				y += string_height;
			} else {
				spr.draw(font_table[id], x, y, 0, 0);
				x += spr._width + font_params[0];
			}
		}
	}

	/**
	 * Draws one top-left anchored line in font font_id, stopping at the first newline; the palette
	 * is left as it is.
	 */
	static void DrawString(byte[] str, int ref_x, int ref_y, int font_id) {
		int i;
		int id;
		int x;

		Sprite spr = _stack_sprites[1 + font_id];
		short[] font_table = _font_table[font_id];
		short[] font_params = _font_params[font_id];
		x = ref_x;
		for (i = 0; i < str.length; i++) {
			id = str[i] & 0xff;

			if (id >= font_table.length)
				continue;

			if (id == '\n')
				break;
			if (id == ' ')
				x += font_params[2];
			else {
				spr.draw(font_table[id], x, ref_y, 0, 0);
				spr.initSize(font_table[id]);
				x += spr._width + font_params[0];
			}
		}
	}

	/**
	 * Applies a colour to a font sprite directly, without the drawString cache.
	 */
	static void SetFontColor(int font_id, int color) {
		Sprite spr = _stack_sprites[1 + font_id];
		if (spr._pal.length > 1)
			spr.setPalette(color);
		else
			spr.setPaletteColor(0, 1, color);
	}

	/**
	 * Width of the first line in pixels: glyph width plus spacing for each glyph and the space
	 * width for each blank; spacing after the last glyph is included.
	 */
	static int GetTextPixWidth(byte[] text, int font_id) {
		int size = 0, id = 0;

		Sprite spr = _stack_sprites[1 + font_id];
		short[] font_table = _font_table[font_id];
		short[] font_params = _font_params[font_id];
		for (int i = 0; i < text.length; i++) {
			id = text[i] & 0xff;
			if (id >= font_table.length)
				continue;

			if (id == '\n')
				break;

			if (id != ' ') {
				spr.initSize(font_table[id]);
				size += spr._width + font_params[0];
			} else {
				size += font_params[2];
			}
		}

		return size;
	}

	// hands back the string's bytes in text_out[0] and their width in pix_width_out[0]
	static void MakeByteString(String str, byte[][] text_out, int[] pix_width_out, int font_id) {
		text_out[0] = str.getBytes();
		pix_width_out[0] = GetTextPixWidth(text_out[0], font_id);
	}

	/**
	 * Caches the width of every text in the current table; odd ids 31 to 43 are measured with font
	 * 1, all others with font 0.
	 */
	static void Init_IG_TextWidths() {
		if (ig_text_width == null)
			ig_text_width = new int[_text_table.length];
		if (text_ig_buffer == null)
			text_ig_buffer = new byte[20];
		int font_index = 0;
		for (int i = 0; i < _text_table.length; i++) {
			// these texts are measured with font 1, all others with font 0
			switch (i) {
			case 31:
			case 33:
			case 35:
			case 37:
			case 39:
			case 41:
			case 43:
				font_index = 1;
				break;
			default:
				font_index = 0;
				break;
			}

			ig_text_width[i] = GetTextPixWidth(_text_table[i], font_index);
		}
	}

	/**
	 * Prerendered text images indexed by text id, 100 slots.
	 */
	static Image[] StaticStringImage = null;
	/**
	 * Triplets beginning with a text id; the second value is 1 exactly for the ids
	 * Init_IG_TextWidths measures with font 1, and only the first value of each triplet is read
	 * when the images are built.
	 */
	final static int[] StaticStringIdx = { 20, 0, 3, 21, 0, 3, 22, 0, 3, 23, 0,
			2, 24, 0, 2, 25, 0, 2, 26, 0, 2, 27, 0, 2, 30, 0, 3, 31, 1, 3, 32,
			0, 3, 34, 0, 3, 36, 0, 3, 38, 0, 3, 40, 0, 3, 42, 0, 3, 44, 0, 3,
			45, 0, 3, 46, 0, 3, 47, 0, 3, 48, 0, 3, 49, 0, 3, 50, 0, 3, 51, 0,
			3, 52, 0, 2, 53, 0, 2, 54, 0, 2, 55, 0, 2, 33, 1, 3, 35, 1, 3, 37,
			1, 3, 39, 1, 3, 41, 1, 3, 43, 1, 3, 50, 0, 3, 51, 0, 3, 56, 0, 3 };
	/**
	 * Key bits whose release arrived before any frame saw the press; paint clears them after the
	 * next frame.
	 */
	private static int _keyOff;

	/**
	 * Last pointer position from the touch handlers.
	 */
	static int _mouseX, _mouseY;

	/**
	 * Renders a text into a new image with the current font and colour. The image is sized to the
	 * widest line (starting from 5 px) by the line count plus 2 px, filled with 0xFF00FF, and
	 * glyphs are drawn 3 px in from the left by pointing Sprite._g at the image, restored to _g at
	 * the end. Example: lines of 30 and 44 px in a 10 px font give a 49 by 22 image.
	 */
	static final Image createStaticStringImage(String s) {

		byte[] str = s.getBytes();

		int id, i, x, y, text_w = 0, text_h = 0;
		int string_height;

		Sprite spr = _stack_sprites[1 + _font_default];
		short[] font_table = _font_table[_font_default];
		short[] font_params = _font_params[_font_default];

		text_w = 5;
		x = 0;
		y = 0;

		string_height = font_params[1];
		text_h = string_height;

		id = 0;

		if (_font_default >= 40)
			_font_default = 39;

		if (spr._pal.length > 1)
			spr.setPalette(_font_color);
		else
			spr.setPaletteColor(0, 1, _font_color);

		int old_text_w = 0;
		for (i = 0; i < str.length; i++) {
			id = str[i] & 0xff;
			if (id >= font_table.length)
				continue;

			if (id == '\n') {
				text_h += string_height;
				if (text_w > old_text_w)
					old_text_w = text_w;
				text_w = 5;
			} else if (id == ' ')
				text_w += font_params[2];
			else {
				spr.initSize(font_table[id]);
				text_w += spr._width + font_params[0];
			}
		}
		if (old_text_w > text_w)
			text_w = old_text_w;

		// Height gets 2 spare pixels below the last line.
		Image StringImage = Image.createImage(text_w, text_h + 2);
		StringImage.getGraphics().setColor(0xFF00FF);
		StringImage.getGraphics().fillRect(0, 0, text_w, text_h + 3);

		// Sprite draws go to the image until Sprite._g is restored below.
		Sprite._g = StringImage.getGraphics();
		for (i = 0; i < str.length; i++) {
			id = str[i] & 0xff;
			if (id >= font_table.length) {
				continue;
			}

			if (id == ' ')
				x += font_params[2];
			else {
				if (id == '\n') {
					x = 0;
					text_w = 0;
					// get the next line length

					for (int j = i + 1; j < str.length; j++) {
						id = str[j] & 0xff;
						if (id >= font_table.length)
							continue;

						if (id == '\n')
							break;

						if (id == ' ')
							text_w += font_params[2];
						else {
							spr.initSize(font_table[id]);
							text_w += spr._width + font_params[0];
						}

					}

					y += string_height;
					continue;
				}

				spr.draw(font_table[id], x + 3, y, 0, 0);
				x += spr._width + font_params[0];
			}
		}
		// copy the image through an RGB buffer with alpha and draw it back
		int i_w = StringImage.getWidth();
		int i_h = StringImage.getHeight();
		int[] rgb = new int[i_w * i_h];
		StringImage.getRGB(rgb, 0, i_w, 0, 0, i_w, i_h);
		Image rgbImage = Image.createRGBImage(rgb, i_w, i_h, true);
		StringImage.getGraphics().drawImage(rgbImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		Sprite._g = _g;
		return StringImage;
	}

	/**
	 * Builds the image for every id listed in StaticStringIdx from the current _text_table, so it
	 * must run after the table is chosen, as load does for the race table.
	 */
	static final void createStaticStringImages() {
		if (StaticStringImage == null)
			StaticStringImage = new Image[100];

		for (int idx = 0; idx < StaticStringIdx.length; idx += 3)
			StaticStringImage[StaticStringIdx[idx]] = createStaticStringImage(new String(
					_text_table[StaticStringIdx[idx]]));
	}

	/**
	 * Returns the image's pixels with opaque black (0xFF000000) replaced by 0x00FF00FF, a value
	 * with zero alpha.
	 */
	static final int[] GetPreparedARGB(Image AuxImage) {
		int[] rgb = new int[AuxImage.getWidth() * AuxImage.getHeight()];
		AuxImage.getRGB(rgb, 0, AuxImage.getWidth(), 0, 0, AuxImage.getWidth(), AuxImage.getHeight());

		for (int i = 0; i < rgb.length; ++i) {
			if (rgb[i] == -16777216)
				rgb[i] = 0xFF00FF;
		}

		return rgb;
	}

	/**
	 * Draws the prerendered image of text idx with a Graphics anchor and stores its width in
	 * StaticStringWidth, which stays -1 when idx is negative or no image exists; exceptions are
	 * swallowed.
	 */
	static final void drawStaticString(int idx, int ref_x, int ref_y, int anchor) {
		if (idx < 0)
			return;

		try {
			StaticStringWidth = -1;

			int i;

			for (i = 0; i < StaticStringIdx.length; i++)
				if (StaticStringIdx[i] == idx)
					break;
			if (i > -1 && i < StaticStringIdx.length && StaticStringImage[StaticStringIdx[i]] != null) {
				_g.drawImage(StaticStringImage[StaticStringIdx[i]], ref_x, ref_y, anchor);
				StaticStringWidth = StaticStringImage[StaticStringIdx[i]].getWidth();
			}

		} catch (Exception e) {
		}
	}
	static int _last_state;
	/**
	 * Start time of the current frame, used to time the sleep.
	 */
	static long _tick;

	cGame() {
	}

	/**
	 * Adds the key's bit to the live mask; paint turns it into a press edge on the next frame.
	 */
	protected void keyPressed(int keyCode) {
		current_time = System.currentTimeMillis();
		_keyCurrent |= getKeyMask(keyCode);
	}

	/**
	 * Repeats only keep the bit set; they make no new press edge.
	 */
	protected void keyRepeated(int keyCode) {
		_keyCurrent |= getKeyMask(keyCode);
	}

	protected void keyReleased(int keyCode) {
		// a key already seen by a frame is cleared now, otherwise after the next frame
		if ((_key & getKeyMask(keyCode)) != 0) {
			_keyCurrent &= ~getKeyMask(keyCode);
		} else
			_keyOff |= getKeyMask(keyCode);
	}

	// maps a key code to its bit in the key state masks
	private int getKeyMask(int keyCode) {
		if (keyCode == -1)
			return 0x00000001;
		if (keyCode == -6)
			return 0x00000002;
		if (keyCode == -2)
			return 0x00000004;
		if (keyCode == -5)
			return 0x00000008;
		if (keyCode == -20)
			return 0x00000010;
		// Codes -21 and -22 share bits 22 and 21 with the BACK and SCREEN command presses from
		// commandAction.
		if (keyCode == -21)
			return 0x00400000;
		if (keyCode == -22)
			return 0x00200000;
		if (keyCode == -10)
			return 0x00000040;
		if (keyCode == -11)
			return 0x00000080;
		if (keyCode == '1')
			return 0x00000100;
		if (keyCode == '2')
			return 0x00000200;
		if (keyCode == '3')
			return 0x00000400;
		if (keyCode == '4')
			return 0x00000800;
		if (keyCode == '5')
			return 0x00001000;
		if (keyCode == '6')
			return 0x00002000;
		if (keyCode == '7')
			return 0x00004000;
		if (keyCode == '8')
			return 0x00008000;
		if (keyCode == '9')
			return 0x00010000;
		if (keyCode == '0')
			return 0x00020000;
		if (keyCode == '*')
			return 0x00040000;
		if (keyCode == '#')
			return 0x00080000;
		return 0;
	}

	protected void pointerPressed(int x, int y) {
		_mouseX = x;
		_mouseY = y;
		// Bit 20 stands for a touch; no key constant includes it.
		_keyCurrent |= 0x00100000;
	}

	protected void pointerReleased(int x, int y) {
		_mouseX = x;
		_mouseY = y;
		_keyCurrent &= ~0x00100000;
	}

	protected void pointerDragged(int x, int y) {
		_mouseX = x;
		_mouseY = y;
		_keyCurrent &= ~0x00100000;
	}

	public void start() {
		repaint();
	}

	public void pause() {
	}

	public void destroy() {
	}

	public static long _lastFrameTime = 0; // time of last frame

	/**
	 * Game loop: each tick repaints synchronously, collects garbage below 80000 free bytes, then
	 * sleeps the rest of a 100 ms frame; an overrun gives a negative sleep time, whose exception
	 * is ignored. State -1 ends the loop, stops the sound server, saves settings and destroys the
	 * MIDlet.
	 */
	public void run() {
		setCommandListener(this);
		mSoundServer = new cSoundServer(this);

		cGame._lastFrameTime = System.currentTimeMillis();

		while (_state != -1) {

			_tick = System.currentTimeMillis();
			Thread.yield();
			cGame._lastFrameTime = _tick;
			if (_paused == false) {
				// serviceRepaints makes paint, and so update, finish before the sleep is timed.
				repaint();
				serviceRepaints();
			}

			if (Runtime.getRuntime().freeMemory() < 80000)
				System.gc();

			// keep a frame time of 100 ms
			try {
				long to_sleep = (_tick + 100) - System.currentTimeMillis();
				Thread.sleep(to_sleep);
			} catch (Exception e) {
			}
		}
		if (_state == -1) {
			quit();
			cMIDlet._theMIDlet.destroyApp(true);
		}

	}

	/**
	 * Turns key state into per-frame edges: _keyPressed holds bits newly set since the last frame
	 * and _keyReleased bits newly cleared. update runs unless paused, and the strip below the 128
	 * px view is filled in a per-state colour.
	 */
	public void paint(Graphics g) {
		_keyPressed = ~_key & _keyCurrent;
		_keyReleased = _key & ~_keyCurrent;
		_key = _keyCurrent;

		if (_paused) {
			return;
		}

		update(g);

		// fill the area below the 128 pixel game view
		_g.setClip(0, 128, 128, 129);
		if (_state == 8 || _state == 2 || _state == 14 || _state == 5 || _state == 27 || _state == 19
				|| _state == 20 || _state == 7)
			_g.setColor(0);
		else if (_state == 3 || _state == 4 || _state == 12) {
			_g.setColor(0x003131);
		} else if (_state == 17)
			_g.setColor(0x292929);
		_g.fillRect(0, 128, 128, 129);

		// The command bits 21 and 22 are dropped after every frame, as are keys released before a
		// frame saw them, so each press registers exactly once.
		_keyOff |= 0x00200000;
		_keyOff |= 0x00400000;
		_keyCurrent &= ~_keyOff;
		_keyOff = 0;
	}

	/**
	 * Resets the race: drops the cop car, stage and all instances, zeroes the static stage and
	 * car-physics fields and the HUD counters, and trims every sprite's precalculated and scaled
	 * images, so the next screen starts from default values.
	 */
	void unload() {

		_copCar = null;
		if (_stage != null)
			_stage.reset();
		_stage = null;
		Instance._shadow = 0;
		Stage._x = 0;
		Stage._z = 0;
		Stage._cam_angle_x = 0;
		Stage._height_start = 0;
		Stage._height_max = 0;
		Stage._curve_start = 0;
		Stage._cam_x = 0;
		Stage._cam_y = 0;
		Stage._cam_z = 0;
		Stage._sky_offset = 0;
		Stage._offroad = 0;
		Stage._time_attack = 0;
		Stage._coll_x = 0;
		Stage._coll_y = 0;
		Stage._nLanePattern = 0;
		Stage._lanesCurPos = 0;
		Instance._hint_counter = 0;
		Instance._turn_speed = 0;
		Instance._turn_timer = 0;
		Instance._brake_speed = 0;
		Instance._drift_timer = 0;
		Instance._drift_speed = 0;
		Instance._acc = 0;
		Instance._max_speed = 0;
		Instance._item_flags = 0;
		_time_total = 0;
		_time_lap = 0;
		_time_limit = 0;
		_lap_current = 0;
		_lap_total = 3;
		_pos_current = 0;
		_pos_final = -1;
		_nextLap = false;
		_redrawFullInterface = false;
		_redrawPosition = true;
		_text_ig = null;
		_text_counter = 0;
		_nb_opponents = 0;
		_hint_id = -1;
		_hint_timer = 0;
		_hint_coeff = 0;
		_bgFillTime = -1;
		_bgFillBlock = -1;
		_money_x2 = false;
		_money_x2_cnt = -1;
		_stage = null;
		_cam_lock = null;
		_enemy_lock = null;
		_inter = null;
		_countDown = null;

		if (_stack_instances != null) {
			for (int _int1 = 0; _int1 < 1024; _int1++) {
				if (_stack_instances[_int1] != null) {
					_stack_instances[_int1] = null;
				}
			}
			_stack_instances = null;
		}
		if (_display_list != null) {
			for (int _int1 = 0; _int1 < 1024; _int1++) {
				if (_display_list[_int1] != null) {
					_display_list[_int1] = null;
				}
			}
			_display_list = null;
		}
		if (_stack_fx != null) {
			for (int _int1 = 0; _int1 < 10; _int1++) {
				if (_stack_fx[_int1] != null) {
					_stack_fx[_int1] = null;
				}
			}
			_stack_fx = null;
		}
		_pos_final = -1;
		_text_ig = null;
		_nb_opponents = 0;
		_stack_current_size = 0;

		if (_stack_sprites != null) {
			for (int i = 0; i < 40; i++) {
				if (_stack_sprites[i] != null) {
					if (_stack_sprites[i]._precalc_images != null) {
						_stack_sprites[i].removeUnusedPrecalc();
						_stack_sprites[i].enablePrecalcImage();
					}
					_stack_sprites[i]._scaled = null;
				}
			}
		}

		System.gc();
	}

	static int offy = 0;

    static int last_loaded_sprite;
    static int money_5000_text_width;
           
    static long left_state_load_time;

    /**
     * One frame of logic and drawing for the current _state, with _counter counting frames since
     * its last reset. Any exception is printed and ends the frame; ForceSoftkeyRelease runs at the
     * end of every frame that completes.
     */
    void update( final Graphics g )
    {
     try {
      _g = g;
      Sprite.setGraphics( _g );

      // Incremented before dispatch, so a state that sets _counter = 0 sees 1 on its next frame.
      _counter++;

      // draw state
      switch (_state) {
      // Boot: clears the screen, loads saved settings, resets text and loading fields, then moves
      // to state 1.
      case 0: {
    	  _g.setClip(0,0,128,128);
		  _g.setColor(0x0);
		  _g.fillRect(0,0,128,128);
		  _counter = 0;
		  _state++;
		  
		  RMS( false );
    	  // init variables
    	  
    	  text_ig = -1;
    	  ig_text_width = null;
    	  text_ig_buffer = null;
    	  old_font_color = -1;
    	  last_loaded_sprite = 0;
    	  load_list = null;
    	  make_precalc_palette_null = false;
    	  
    	  // check font size works
    	  System.out.println("Font size : " + _g.getFont().getHeight());
      	}break;  

      // splash screen & texts
      case 1: {
    	  // init is stepped each frame; when done, text loading (28) follows with the root menu
    	  // state unset (-1).
    	  if (init( _counter - 1 ))	{
    		  _menuState[0] = -1;
    	      _counter = 0;
    	      _state = 28;
    	  }
    	  System.gc();
      }break;

      // menu screen
      case 2: {
    	  // Loads the menu pack over 13 frames. Coming back from a race (_menuState[0] == 0) a win
    	  // goes to the results (19), a bet race otherwise to the bet-loss screen (20), and other
    	  // races return into the race menus; on the first pass the title (14) opens with sound
    	  // 17.
    	  StopSound();
    	  // _counter is held at 1 or more so the first loadMenu call receives param 0.
    	  if( _counter < 1 )
    		  _counter = 1;

    	  _font_color = 2;

    	  if( loadMenu(_counter - 1) ){
    		  System.out.println("Menu int value: "+_menuState[0]); 
    		  if( _menuState[0] == 0) {
    			  if( _finish_state == 1 ) {
    				  _success_state = 0;
    				  _state = 19; 
    				  _counter = 0;
    			  }
    			  else if( _raceMode == 1 ){
    				  _state = 20; 
				      _counter = 0;
    			  }
    			  else {
					  _money_cnt = 0;
				      _crime_cnt = 0;
			   	      _stars_cnt = 0;
					  
				      // Returns to the race-type list at depth 1 or, in limit mode, straight to
				      // the track list at depth 2.
				      if( _menuState[0] == 0 && _menuState[1] == 1 ){
					    if( _limitMode ){  // limit mode
						  _menuText = _menuTexts[2];
						  _menuSel[2] = 0;
						  _menuDepth = 2;
						  _menu_wayBack = false;
					      }
				      	  else{
					   	    _menuText = _menuTexts[1];
					    	_menuSel[1] = 0;
					        _menuDepth = 1;
					        _menu_wayBack = false;
					      }
				       _counter = -11;
				       _state = 3;
				       }
				       else{_state = 14;}
    			     }    			  
    	  } 
    	  else {
    		  playSound( 17, -1, _sound_volume, 10 );
    		  _state = 14;
    		  _counter = 1;
    	  	  }
     	  }
    	  System.gc();
 
      }break; 

      // Menu screen. After each change _counter restarts from -11 (or -13 after the title), and
      // the heavier drawing happens only on particular counts, such as -10, -9 and -8 on the track
      // and car screens, so the slide-in is spread over frames. The branch depends on which
      // _menuTexts list _menuText refers to: tracks, cars, options (state 5) or a plain list.
      case 3: {
        if( _counter == 0 ) {
            if( _menuState[_menuDepth] == 0 )
                playSound( 17, -1, _sound_volume, 10 );
        }
        
 		ForceSoftkeyRelease(); // allow long key presses
		
	    int y = 27;
	    
	    Sprite spr = _menu_sprites[1];

	    // main background
	    _g.setClip( 0, 0, 128, 128 );
	    ForceSoftkeyRelease(); 
	    
	    
	    // A reference comparison: the empty list of state 2 marks the track screen.
	    if( _menuText == _menuTexts[2] ){	// track choice
	    	
	    	// background
	    	if( _counter == -17 || _counter == -10 ) {
	    		drawBackground(6);	

	    		_g.setColor( 0x470000 );
	    		_g.fillRect( 0, 88, 128, 32 );
                _g.setColor( 0x638484 );
                _g.fillRect( 0, 87, 128, 1 );
                _g.fillRect( 0, 120, 128, 1 );

	    		drawSKOptions_MenuRace();

	    	}

			// The modulo 8 arithmetic leaves _int2 equal to _trackID.
			_int1 = _trackID + 8;
			
			if( _counter < -10 && _menu_wayBack == true ) _int1++;
			_int4 = (_int1-2) %8;
			_int3 = (_int1-1) %8;
			_int2 = (_int1) %8;
			_int1 = (_int1+1) %8;
			_int5++;
			
			_font_color = 1;
			drawString( _text_table[38], 3, 0, 0 );
			
			// track preview box in the middle of the screen
			if( _counter >= -10 && _counter <= -8 ){
				if( _counter == -10 ) {
					_g.setColor( 0xFF5E00 );
	                _g.fillRect( 0, 18, 128, 10 );
	                _g.setColor( 0x638484 );
	                _g.fillRect( 0, 17, 128, 1 );
	                _g.fillRect( 0, 28, 128, 1 );
		           	_g.setColor(0x470000);
		           	_g.drawRect( 33, 37, 61, 26 );
		           	_g.setColor(0xC5D5D5);
		           	_g.drawRect( 32, 36, 63, 28 );
				}
			    if( _counter == -10 ) {
	                spr.draw( spr.getFrame(12, 0),	10, 20, 0, 0);
	    	        spr.draw( spr.getFrame(13, 0),	116, 20, 0, 0);
			        }

				if( _counter == -10 ){
			        {
					// track name, split in two lines at the '-'
			        String s = new String( _text_table[44 + _trackID *5 +1 ] );

					// The name holds a '-' that splits it over two lines, e.g. "AB-CD" gives "AB"
					// and "CD".
					int delimiter = s.indexOf("-", 0);
	                
			        String first = s.substring(0, delimiter);
			        String second = s.substring(delimiter + 1, s.length());

					drawString( first.getBytes() , 64, 66, Graphics.TOP | Graphics.HCENTER );
					drawString( second.getBytes(), 64, 75, Graphics.TOP | Graphics.HCENTER );
			        }

     	        	Sprite._g = _g;
					_g.setClip(34, 38, 60, 25); // preview box
				    _stack_skylines[_trackID].draw(0,  34, 38 + _stack_skylines[_trackID]._frames_height[0] - 1, 0, 0);
					_g.setClip( 0, 0, 128, 128 ); // restore clip
	                }

				if( _counter == -9 && _trackID >= _limitTrack) {
					
		         	Sprite d=_menu_sprites[1];
					d.draw( d.getFrame(22, 0),  64, 53, 0, 1 );

				}
				
				// A locked track shows the money owned against its price from _arrays32[1].
				if( _counter == -8 ) {
					if( _trackID >= _limitTrack ) {
						_font_color = 3;
						drawString( _text_table[42], 4, 92, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[43], 4, 104, Graphics.TOP | Graphics.LEFT );

						_font_default = 1;
						_font_color = 0;

						String s = new StringBuffer().append(_money_total).append(" $").toString();
						drawString( s, 126, 92, Graphics.TOP | Graphics.RIGHT );
						String s1 = new StringBuffer().append(_arrays32[1][_trackID]).append(" $").toString();
						drawString( s1, 126, 105, Graphics.TOP | Graphics.RIGHT );

						_font_default = 0;
						}
					else{
						// track details labels
						_font_color = 1;

						drawString( _text_table[39], 4, 88, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[40], 4, 97, Graphics.TOP | Graphics.LEFT );
						drawString( _text_table[41], 4, 106, Graphics.TOP | Graphics.LEFT );
				
						// track details values
						_font_color = 0;

						// Track texts come in groups of five from id 44: title, the name to split,
						// then three detail values.
						drawString( _text_table[44 + _trackID *5 +2 ], 123, 88, Graphics.TOP | Graphics.RIGHT );
						drawString( _text_table[44 + _trackID *5 +3 ], 123, 97, Graphics.TOP | Graphics.RIGHT );
						drawString( _text_table[44 + _trackID *5 +4 ], 123, 106, Graphics.TOP | Graphics.RIGHT );

						}
					}
				}
		   
		    //set track choice text Color
		    if( _trackID >= _limitTrack ) _font_color = 3;
		    else _font_color = 2;
			drawString( _text_table[44 + _int2 *5 + 0], 64, 17, Graphics.TOP | Graphics.HCENTER );
			
			_g.setClip(26,30,82,33);   // clip choice rect
			
		    // Left and right wrap over tracks 0 to 7 and restart the slide.
		    if( (_keyPressed & _key_left) != 0 )	{	// left
				playSound( 14, 1, _sound_volume, 1 );

				_trackID--;
				if( _trackID < 0 ) _trackID = 7;
				createCommand = true;
				_menu_wayBack = true;
		   	    _counter = -11;
		   	    }
		     if( (_keyPressed & _key_right) != 0 ){	// right
				playSound( 14, 1, _sound_volume, 1 );
				_trackID++;
				if( _trackID > 7 ) _trackID = 0;
				createCommand = true;
				_menu_wayBack = false;
		   	    _counter = -11;
		   	    }
	   		 // Only unlocked tracks (below _limitTrack) can be chosen; that opens the car list one
	   		 // level deeper.
	   		 if( (_keyPressed & _key_ok) != 0 && _trackID < _limitTrack) {	// select
				System.out.println("Selected race " + _trackID);
				playSound( 15, 1, _sound_volume, 2 );

				_menuDepth++;
				_menuState[_menuDepth] = 3;
			    _menuText = _menuTexts[3];
			    _counter = -11;
 			    _menu_wayBack = false;
			    createCommand = true;
			    ForceSoftkeyRelease(); // allow long key presses
		   	    }
			 // Back returns to the list of the previous depth.
			 if( (_keyPressed & _key_cancel) != 0){	// back
				playSound( 15, 1, _sound_volume, 2 );
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true;
		   	    createCommand = true;
	    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }
		   return;	
	    }
	 	
	    else if( _menuText == _menuTexts[3] ) {   // car
	    	
	    	// background
	    	if( _counter == -17 || _counter == -10 ) {
	    		drawBackground(6);	

	    		drawSKOptions_MenuCar();
	    	}
	    	
			// title: available cars
			_font_color = 1;
			drawString( _text_table[84], 3, 0, 0 );
			
			if( _counter >= -10 && _counter <= -8 ){
				if( _counter == -10 ) {
					_g.setColor( 0xFF5E00 );
	                _g.fillRect( 0, 18, 128, 10 );
	                _g.setColor( 0x638484 );
	                _g.fillRect( 0, 17, 128, 1 );
	                _g.fillRect( 0, 28, 128, 1 );
	                
	           	// car description background
		        _g.setColor(0x470000);
	           	_g.fillRect(0, 87, 128, 32);

	           // car description background outline
	           	_g.setColor(0x638484);
	           	_g.fillRect(0, 86, 128, 1);
	           	_g.fillRect(0, 119, 128, 1);

	           // car box
				_g.setColor( 0x003131 );
			    _g.fillRect( 36, 32, 66, 28 );
				_g.setColor(0xC5D5D5);
		        _g.drawRect( 36, 32, 66, 28 );

	            // car color box outline
	            _g.setColor(0xC5D5D5);
		        _g.drawRect(26, 32, 10, 28);
		        _g.setColor(0xFF5E00);
		        _g.fillRect(27, 33, 9, 27);
	            // car color box
		        _g.setColor(0x470000);
		        _g.fillRect(27, 39, 9, 15);

				if( _carID < _limitCar ) {
					spr.draw( spr.getFrame(17, 0),	28, 34, 0, 0);
					spr.draw( spr.getFrame(17, 0),	28, 59, 64, 0);
					// The three colour swatches come from little-endian 32-bit colours at record
					// bytes 53, 57 and 61; the white frame marks the chosen one, 5 px per step.
					_g.setColor( _cars[_carID*65 + 53 +0]&0xff | (( _cars[_carID*65 + 53 +1]&0xff)<<8) | ((_cars[_carID*65 + 53 +2]&0xff)<<16) | ((_cars[_carID*65 + 53 +3]&0xff)<<24) );
					_g.fillRect(27, 39, 9, 5);
					_g.setColor( _cars[_carID*65 + 57 +0]&0xff | (( _cars[_carID*65 + 57 +1]&0xff)<<8) | ((_cars[_carID*65 + 57 +2]&0xff)<<16) | ((_cars[_carID*65 + 57 +3]&0xff)<<24) );
					_g.fillRect(27, 44, 9, 5);
					_g.setColor( _cars[_carID*65 + 61 +0]&0xff | (( _cars[_carID*65 + 61 +1]&0xff)<<8) | ((_cars[_carID*65 + 61 +2]&0xff)<<16) | ((_cars[_carID*65 + 61 +3]&0xff)<<24) );
					_g.fillRect(27, 49, 9, 5);
					_g.setColor( 0xFFFFFF );
					_g.drawRect( 27, 39+5*_carColor, 8, 4 );
				}
			}
			}
			
			if( _counter == -9 ) {
		        spr.draw( spr.getFrame(12, 0),	10, 20, 0, 0);
		        spr.draw( spr.getFrame(13, 0),	116, 20, 0, 0);
				// Record byte 3 picks the menu sprite with the car's picture, centred from its
				// width.
				_int1 = _cars[_carID*65 + 3]&0xff;
	         	_menu_sprites[_int1].draw( 0,	(128 - _menu_sprites[_int1]._rebuild_width)/2, 65, 0, 128 );
			    spr = _stack_sprites[_cars[_carID*65 + 1]];
			    spr.setPalette(_carColor);
	            spr.draw( spr.getFrame(6, 4),	71, 55, 0, 0);
			}
			
			if( _counter == -8 ) {
				// Record byte 0 is the name's text id; the details are at that id + 2, + 4 and +
				// 5.
				_int1 = _cars[_carID*65 + 0]&0xff;
			}
			
			
			if( _counter == -8 ) {
				if( _carID < _limitCar ){
					//car description
					_font_color = 1;

					drawString( _text_table[86], 4, 87, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[88], 4, 97, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[89], 4, 107, Graphics.TOP | Graphics.LEFT );
					
					_font_color = 0;

					drawString( _text_table[_int1+2], 124, 87, Graphics.TOP | Graphics.RIGHT );
					drawString( _text_table[_int1+4], 124, 97, Graphics.TOP | Graphics.RIGHT );
					drawString( _text_table[_int1+5], 124, 107, Graphics.TOP | Graphics.RIGHT );
					}
				else
				{
		         	Sprite d=_menu_sprites[1];
					d.draw( d.getFrame(22, 0),  64, 48, 0, 1 );

					// locked car: money owned and price
					_font_color = 3;
					drawString( _text_table[42], 4, 89, Graphics.TOP | Graphics.LEFT );
					drawString( _text_table[43], 4, 104, Graphics.TOP | Graphics.LEFT );

					_font_default = 1;
					_font_color = 0;

					
					String s = new StringBuffer().append(_money_total).append(" $").toString();
					drawString( s, 124, 91, Graphics.TOP | Graphics.RIGHT );
					String s1 = new StringBuffer().append(_arrays32[0][_carID]).append(" $").toString();
					drawString( s1, 124, 104, Graphics.TOP | Graphics.RIGHT );
					
					_font_default = 0;

					}
			}	
			
			_int3 = (_carID+9+1) %9;
		    _int2 = (_carID+9)%9;
		    _int1 = (_carID+9-1)%9;
		    
		    //set car choice text Color
		    if( _carID < _limitCar ) _font_color = 2;
		    else _font_color = 3;
		    
		    drawString( _text_table[(_cars[_carID*65 + 0]&0xff) +0], 64, 17, Graphics.TOP | Graphics.HCENTER );

		    
		     // Up and down cycle the colour 0 to 2 with wrap and recolour the car sprite at once.
		     if( (_keyPressed & _key_up) != 0 )	{	// up: previous color
				playSound( 14, 1, _sound_volume, 1 );
				_carColor--;
				if( _carColor < 0 ) _carColor = 2;
				_counter = -11;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
			    return;

	            }
		     if( (_keyPressed & _key_down) != 0 )	{	// down: next color
				playSound( 14, 1, _sound_volume, 1 );
				_carColor++;
				if( _carColor > 2 ) _carColor = 0;
				_counter = -11;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
			    return;
	            }  
		     // Left and right cycle cars 0 to 8 with wrap and reset the colour to 0.
		     if( (_keyPressed & _key_right) != 0 ){	// right: next car
				playSound( 14, 1, _sound_volume, 1 );
				_carID++;
				createCommand = true;
				if( _carID > 8 ) _carID = 0;
				_menu_wayBack = false;
		   	    _counter = -11;
			    _carColor = 0;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
	            return;
		   	    }
			 if( (_keyPressed & _key_left) != 0 ){	// left: previous car
				playSound( 14, 1, _sound_volume, 1 );
				_carID--;
				createCommand = true;
				if( _carID < 0 ) _carID = 8;
		   	    _counter = -11;
			    _menu_wayBack = true;
			    _carColor = 0;
			    _stack_sprites[_cars[_carID*65 + 1]].setPalette(_carColor);
	            return;
		   	    }
			 // Choosing an unlocked car shows the loading screen and starts race loading (5).
			 if( (_keyPressed & _key_ok) != 0 && _carID < _limitCar ) {	// select
				playSound( 15, 1, _sound_volume, 2 );
				ForceSoftkeyRelease(); // allow long key presses
				//Show loading screen
				DrawLoadingBackground();
				loadstage_ext_counter = 24;
				DrawProgressBar( 1, loadstage_ext_counter );
				System.out.println("Selected car " + _carID);
				_counter = 0;
				_state = 5;
				freeMenu();
				return;
		   	    }
			 if( (_keyPressed & _key_cancel) != 0){	// back
				playSound( 15, 1, _sound_volume, 2 );
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true;
		   	    createCommand = true;
	    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }
		   return;
	    }
	    else if( _menuState[_menuDepth] == 5) {  // option
	        // Options: rows for volume, speed unit and back. The whole list is drawn during the
	        // slide (_counter up to 1), and the highlighted row is redrawn on frame 1.
	        if( _counter <= 1 )	{
			_g.setClip( 0, 0, 128, 128 );

			drawBackground(2);
			
			int x = _menuSel[_menuDepth-1];
			int i = _menuState[_menuDepth-1];			

	        _font_color = 1;	// yellow
	        drawString( _text_table[_menuTexts[i][x]], 3+calcXpos( 0 )*2, 0, 0 );
        
			drawSKOptions( _text_table[3], _text_table[2] );

	        _font_color = 2;
	        for (i = 0; i < _menuText.length; ++i) {
	            x = 21 + calcXpos( i ) - 3;


				spr.draw( spr.getFrame(6, 0),	x-12, y, 0, 0);
				spr.draw( spr.getFrame(6, 0),	x+17, y, 0, 0);

	            g.setColor( 0x3131 );
		        g.fillRect( x-6, y+1, 40, 11 );
	            g.setColor( 0xAABBBB );
		        g.fillRect( x-6, y, 40, 1 );
		        g.fillRect( x-6, y+15-4, 40, 1 );
		        
		        if (i == 2) {	// Back
		        	
		            drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );
		            
		        } else {	// value with arrows
				
		        drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );

				spr.draw( spr.getFrame(18, 0),	63+x-(-3)-1-11, y+3, 0, 0);
				spr.draw( spr.getFrame(19, 0),	104+x-(-3)-1-11, y+3, 0, 0);
		        }
	            y += 15;
	        }
	        // Volume names are texts 26 to 29 and unit names 189 and 190.
	        byte [] bs = _text_table[26+_sound_volume];
        drawString( bs, 88+x-1-11, 27, Graphics.TOP | Graphics.HCENTER );

        bs = _text_table[_speedKmh ? 190 : 189];
        drawString( bs, 88+x-1-11, 42, Graphics.TOP | Graphics.HCENTER );
        }

		if( _counter == 1 )	{
	        // draw selected item
	        int i = _menuSel[_menuDepth], x = 18;
	        y = 27 + 15 * _menuSel[_menuDepth];

			spr.draw( spr.getFrame(7, 0),	x-12, y, 0, 0);
			spr.draw( spr.getFrame(7, 0),	x+17, y, 0, 0);
	        g.setColor( 0x638484 );
		    g.fillRect( x-6, y+1, 40, 11 );
	        g.setColor( 0xAABBBB );
	        g.fillRect( x-6, y, 40, 1 );
		    g.fillRect( x-6, y+15-4, 40, 1 );
	
	        if (i != 2) {
				spr.draw( spr.getFrame(12, 0),	63+x-(-3)-1-11, y+3, 0, 0);
				spr.draw( spr.getFrame(13, 0),	104+x-(-3)-1-11, y+3, 0, 0);
		    }

	        _font_color = 0;
	        drawString( _text_table[_menuText[i]], 7+x-11, y, 0 );

	        if( i == 0 ){
	        byte [] bs = _text_table[26+_sound_volume];
	        drawString( bs, 88+x-1-11, 27, Graphics.TOP | Graphics.HCENTER );
	        }
	        if( i == 1 ){
	        byte [] bs = _text_table[_speedKmh ? 190 : 189];
	        drawString( bs, 88+x-1-11, 42, Graphics.TOP | Graphics.HCENTER );
	        }
		}

 		if( (_keyPressed & _key_up) != 0 )	{	// up
	   		playSound( 14, 1, _sound_volume, 1 );
	   		_menuSel[_menuDepth]--;
	   		if( _menuSel[_menuDepth] < 0 ) _menuSel[_menuDepth] = 2;
	   		_counter = 0;
			}
        if( (_keyPressed & _key_down) != 0 )	{	// down
           	playSound( 14, 1, _sound_volume, 1 );
           	_menuSel[_menuDepth]++;
	   		if( _menuSel[_menuDepth] > 2 ) _menuSel[_menuDepth] = 0;
           _counter = 0;
            }
		int i = _menuSel[_menuDepth];
        // Left lowers the volume with 0 wrapping to 3 and saves settings at once, or toggles the
        // unit, which is not saved here.
        if( (_keyPressed & _key_left) != 0 )	{	// left: decrease value
           	if( i == 0) {
           		_sound_volume--;
           		if( _sound_volume < 0 ) _sound_volume = 3;
           		SetSoundVolume();
           		RMS( true );
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	if( i == 1 ){
           		_speedKmh = ! _speedKmh;
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	_counter = 0;
            }
		// OK or right raises the volume with 3 wrapping to 0 or toggles the unit; OK on the back
		// row opens the legal pages (21).
		if( (_keyPressed & _key_ok) != 0 || (_keyPressed & _key_right) != 0 )	{	// select or right: increase value
           	if( i == 0 ) {
           	    _sound_volume++;
 	       		if( _sound_volume > 3 ) _sound_volume = 0;
           		SetSoundVolume();
           		RMS( true );
		   		playSound( 15, 1, _sound_volume, 2 );
           		}
           	if( i == 1  ) {
           		_speedKmh = ! _speedKmh;
		   		playSound( 15, 1, _sound_volume, 2 );
		   		}
           	if( (_keyPressed & _key_ok) != 0 && i == 2) {
		   		playSound( 15, 1, _sound_volume, 2 );
           		_state = 21; //legal notify;
           		}
           	_counter = 0;
           	createCommand = true;
    	    ForceSoftkeyRelease(); // allow long key presses
            }
		 if( (_keyPressed & _key_cancel) != 0){	// back
			playSound( 15, 1, _sound_volume, 2 );
			_menuDepth--;
			_menuText = _menuTexts[_menuState[_menuDepth]];
	   	    _counter = -11;
	   	    _menu_wayBack = true; // backward transition
	   	    createCommand = true;
    	    ForceSoftkeyRelease(); // allow long key presses
		   	    }

     	  return;
	    }
	    else // Title 
	    {
		// The first visit to the root sets up the main list and holds input for ten frames.
		if( _menuState[_menuDepth] == -1 ) {
		    _menuState[_menuDepth] = 0;
		    _menuText = _menuTexts[_menuState[_menuDepth]];
		    _counter = -10;	// delay nav. of a few frames
		    }

	    //draw title / option
	    if( _menuText == _menuTexts[4] ) y += 15;

		// The list is redrawn while _counter is 2 or lower, which covers the slide.
		if( _counter <= 2 ) {
			_g.setClip( 0, 0, 128, 128 );
			if( _menuDepth == 0 ){
				drawBackground(2);
			}
			else {
				if( _menu_wayBack == false && _counter < -5 ) drawBackground(1);
				else drawBackground(2);
	
				int x = _menuSel[_menuDepth-1];
				int i = _menuState[_menuDepth-1];			
	
		        _font_color = 1;
		        drawString( _text_table[_menuTexts[i][x]], 3+calcXpos( 0 )*2, 0, 0  );
				}
			drawSKOptions_MenuTitle();

	        _font_color = 2;
	        for (int i = 0; i < _menuText.length; ++i) {
	            int x = 21 + calcXpos( i );
				spr.draw( spr.getFrame(6, 0),	x, y, 0, 0);
		        drawString( _text_table[_menuText[i]], x+16, y, 0 );
	            y += 15;
	        }
		}
        // draw selected item
        int i = _menuSel[_menuDepth];
        // Rows are 15 px apart from y 27.
        y = 27 + i * 15;
        int x = 21 + calcXpos( i );
        if( _menuText == _menuTexts[4] ) y += 15;
		
		// The race-type list redraws the strip behind the highlighted row and animates an icon
		// beside it.
		if( _counter >= 0 && _menuText == _menuTexts[1]) {
			_g.setClip( 0, y-2, 128, 15 ); 
			drawBackground(1);
			_g.setClip( 0, 0, 128, 128 );
		}
		
		spr.draw( spr.getFrame(7, 0),	x, y, 0, 0);
        _font_color = 0;
        drawString( _text_table[_menuText[i]], x+16, y, 0 );

         if( _counter >= 0 && _menuText == _menuTexts[4]) {
        	_font_color = 0;
			byte [] bs = _text_table[21];
	        drawString( bs, 64, 27, Graphics.BOTTOM | Graphics.HCENTER );
        	}
            
         if( _counter >= 0 && _menuText == _menuTexts[1]) {
            if( _menuSel[_menuDepth] != 0 )
            	spr.draw( spr.getFrame(0, 0),	99, 27, 0, 0);
            else{ x = 99; y = 25; }
            
            if( _menuSel[_menuDepth] != 1 )
            	spr.draw( spr.getFrame(2, 0),	99, 42, 0, 0);
            else{ x = 99; y = 40; }
            
            if( _menu_sprite == null )
            	_menu_sprite = new Instance( spr, -1, null, true );

            _menu_sprite.setAnim( 1 + _menuSel[_menuDepth] *2 );
            _menu_sprite.updateAnim();
            _menu_sprite._sprite.draw( _menu_sprite._frame, x, y, 0, 0);
            }
            
 		// Up and down wrap over the list; pulling _counter back to 1 redraws the list once without
 		// restarting the slide.
 		if( (_keyPressed & _key_up) != 0 ){	// up
	   		playSound( 14, 1, _sound_volume, 1 );
	   		_menuSel[_menuDepth]--;
	   		if( _menuSel[_menuDepth] < 0 ) _menuSel[_menuDepth] = _menuText.length-1;
            if( _counter > 1 )
                _counter = 1;
            }
        if( (_keyPressed & _key_down) != 0 ) {	// down
           	playSound( 14, 1, _sound_volume, 1 );
           	_menuSel[_menuDepth]++;
           	
	   		if( _menuSel[_menuDepth] >= _menuText.length )
	   			_menuSel[_menuDepth] = 0;
            if( _counter > 1 )
                _counter = 1;
            }
		 // OK hands the row's text id to validateMenu and slides the next list in.
		 if( (_keyPressed & _key_ok) != 0 ) {	// select
	   		playSound( 15, 1, _sound_volume, 2 );
            validateMenu( _menuText[_menuSel[_menuDepth]] );
            _counter = -11;
            _menu_wayBack = false;
           	ForceSoftkeyRelease(); // allow long key presses
 			}
		 
       // Back at the root asks to quit: state 4 with next state -1.
       if( (_keyPressed & _key_cancel) != 0) {	// back
    	   playSound( 15, 1, _sound_volume, 2 );
			if( _menuState[_menuDepth] != 0 ){
				_menuDepth--;
				_menuText = _menuTexts[_menuState[_menuDepth]];
		   	    _counter = -11;
		   	    _menu_wayBack = true; // backward transition
		   	    }
			else {
				_counter = 0;
				_ays_ingame = false;
				_ays_title = _text_table[6];
				_ays_nextState = -1;
				_state = 4;
				createCommand = true;
		   	    }
		   	  ForceSoftkeyRelease(); // allow long key presses
		   	  
		   }
      }
      }break;

      // Confirmation box, drawn once on frame 1, with a full panel when asked during a race. OK
      // goes to _ays_nextState, where -1 quits. Cancel returns to the pause screen or the menu.
      case 4: { // are you sure state
    	  
    	  ForceSoftkeyRelease(); // allow long key presses
   	    		
    	 if( _counter == 1 ) {


		_g.setClip( 0, 0, 128, 128 );
        
	    if( _ays_ingame ){
		    _g.setColor( 0xC5D5D5 );
	        _g.fillRect( 0, 28, 128, 1 );
	        _g.fillRect( 0, 100, 128, 1 );
	        _g.setColor( 0x470000 );
	        _g.fillRect( 0, 29, 128, 71 );
	    }
        _g.setColor( 0xC5D5D5 );
        _g.fillRect( 0, 53, 128, 1 );
        _g.fillRect( 0, 78, 128, 1 );
        _g.setColor( 0x470000 );
        _g.fillRect( 0, 54, 128, 24 );

        _font_color = 0;
		byte [] bs = _ays_title;
        drawString( bs, 64, 64, Graphics.VCENTER | Graphics.HCENTER );

				drawSKOptions( _text_table[ _ays_ingame ? 5 : 1 ], _text_table[ _ays_ingame ? 4 : 0 ] );
    	 }
    	 
	 if( (_keyPressed & _key_ok) != 0 ){	// yes
	   playSound( 15, 1, _sound_volume, 2 );
       if( _ays_nextState != -1 ) DrawLoadingBackground();
	   _counter = 0;
	   _state = _ays_nextState;
	   // Leaving a bet race for the menu first records it as a loss by running UpdateScore with
	   // rank 1.
	   if (_state == 2 && _raceMode == 1) {
		   int pos_final =_pos_final;
		   _pos_final = 1;
		   UpdateScore();
		   _pos_final = pos_final;
	   }
	   
	   createCommand = true;
	   ForceSoftkeyRelease(); // allow long key presses
	   changeLabels("", "" );
		}
	 
	 // Cancel from a race returns to the pause menu with the first row highlighted.
	 if( (_keyPressed & _key_cancel) != 0  ){	// no
	   playSound( 15, 1, _sound_volume, 2 );
	   if( _ays_ingame ) {
		   _counter = 1;
		   _ingameSel = 0;
		   _state = 12;
		   }
	   else {
		   _counter = 0;
		   _state = 3;
		   }
	   createCommand = true;
	   ForceSoftkeyRelease(); // allow long key presses
	   changeLabels("", "" );
		}
	  
	    
      }break;  // end are you sure state

      // Starts race loading, sets the progress start and falls through into state 27 on the same
      // frame.
      case 5: {
    	  StopSound();
	      _counter = 1;
		  _state = 27;
    	  loadstage_ext_counter = 6;
		  DrawLoadingBackground();
		  DrawProgressBar( loadstage_ext_counter, 18 );
      }
      // falls through to the race loading
      
      case 27:{
		  // Runs one load step per frame with param _counter - 1; on completion the bust count
		  // resets and the countdown (7) begins.
		  changeLabels("", "" );
		  StopSound();
    	  loadstage_ext_counter++;
    	  
 		  DrawLoadingBackground();
 		  DrawProgressBar( loadstage_ext_counter, 18 );
  	  
 		  // Each frame also advances the progress bar.
 		  if( load( _counter - 1 ) ) {
	    	    
	    	    _nbBustedTime = 0;
	    	  	_counter = 0;
	    	  	_state = 7;
	    		loadstage_ext_counter++;
	    		
	    		DrawLoadingBackground();
	    		DrawProgressBar( loadstage_ext_counter, 18 );

		  loadstage_state = 0;
	    		
	      left_state_load_time = System.currentTimeMillis();
	      System.out.println( "left_state_load_time = " + left_state_load_time );
	      	 }
    	  else {
		
	    	  	loadstage_ext_counter++;
	    	  		
	    	   	DrawLoadingBackground();
 		  		DrawProgressBar( loadstage_ext_counter, 18 );

    	  	}
      }break;

      // Countdown before the start: the player is held at speed 0 while draw() plays countdown
      // animation 3, with a beep at frames 10, 20 and 30. When draw() frees the countdown,
      // animation 4 starts, state 8 begins and the other tracks' skylines are freed.
      case 7: {  

	      changeLabels( "", "Menu" );
	      
    	  // 0x600000 holds both command bits, so either softkey opens the pause screen.
    	  if( (_keyPressed & 0x600000) != 0 ) {
    	        _counter = 0;
    	        _paused_state = _state;
    	        _ingameSel = 0;
    	        _state = 12;
    	      }
    	      
			// show the countdown
			if( _countDown == null ) {
				_countDown = new Instance( _stack_sprites[36], -1, null, false );
				_countDown.setAnim( 3 );
				_countDown._x = 64; _countDown._y = 64;
				// draw one frame of the race behind the countdown
				_state = 8;
				update(_g);
				_state = 7;
			    _redrawFullInterface = true;
				}
  	      
        // Three beeps, 10 frames apart.
        if( _counter == 10 ||_counter == 20 || _counter == 30 ){

            playSound( 7, 1, _sound_volume, 10 );
        }
        
    	  _cam_lock._speed = 0;   
    	  
          draw();

			// countdown finished: start the race
			if( _countDown == null ) {
				_countDown = new Instance( _stack_sprites[36], -1, null, false );
				_countDown.setAnim( 4 );
				_countDown._x = 64; _countDown._y = 64;
				_counter = 0;
				
				// a pause opened on this frame stays open
				if( _state == 7 ) _state++;
				_cam_lock._speed = 0;
		        playSound( 8, 1, _sound_volume, 10 );
		        
		        // free the skylines of the other tracks
		        for(int m = 0 ; m<8 ; m++)
		        {
		        if(m!=_trackID) _stack_skylines[m]=null;
		        }
				}          
    	  }break;

      // Race frame: spawns track items and traffic, keeps opponents ordered and ranks updated,
      // runs the cop logic for the wanted level, builds and sorts the display list, resolves the
      // player's collisions and draws; then it handles money milestones and timers and removes the
      // instances marked this frame.
      case 8: {  
    	
          // A pending flash frame (_bgFillTime 0) only draws, skipping the race logic for that
          // frame.
          if(_bgFillTime == 0 )
          { 
        	  draw();
        	  return; 
          }
    	  
        // Items spawn once the camera's view depth (Stage._cam_depth << 11 in z units) reaches
        // their z, walking the list in order; kind 2 is marked generated only when collected.
        if (Stage._items_start < Stage._items_z.length && !Stage._items_generated[Stage._items_start] && ((_cam_lock._z + (Stage._cam_depth << 11)) > Stage._items_z[Stage._items_start]) ) {
            if( Stage._items[(Stage._items_start * 5) + 0] != 2 ) {
                Stage._items_generated[Stage._items_start] = true;
            }
            if( _buff32 == null )
                _buff32 = new int[10];
            System.arraycopy( Stage._items, (Stage._items_start * 5), _buff32, 0, 5);
            _instance = new Instance(_stack_sprites[Stage._items[(Stage._items_start * 5) + 1]], 12, _buff32, true);
            System.out.println("INST1");
            _instance._z = Stage._items_z[Stage._items_start];
            _instance._data[1] = Stage._items_start;
            Stage._items_start++;
            // A speed trap (kind 0) spawning during lap 2 shows message 49.
            if( _instance._data[0] == 0 ) {
                if( _lap_current + 1 == 2 ){
					_money_5000_text = null;
                	 	text_ig = 49;
                	 	_text_counter = 10;
					}
   				}
            }

        // The OK command during the race opens the pause screen, after removing the instances
        // already marked.
        if( (_keyPressed & 0x200000) != 0 && _pos_final == -1 ) {
        	_counter = 0;
        	_paused_state = _state;
        	_ingameSel = 0;
        	_state = 12;
           deleteInstance();
           }      

        _int2 = 0;
        _enemy_lock = null;
        _cam_lock._flags &= ~(1<<22);
        // Opponents must sit in _nbEnemyInRace consecutive slots from _enemyStartIndicies, all of
        // type 4; otherwise the frame aborts with a division by zero.
        for (_int1 = _enemyStartIndicies; _int1 < _enemyStartIndicies + _nbEnemyInRace; _int1++) {
            if( _stack_instances[_int1] == null 
            ||  _stack_instances[_int1]._type != 4 ){
            	System.out.println("!! ERROR !! cGameUpdate_StateRun.h :: enemy not present in game" );
            	int crash = 1;
            	crash = crash / 0;
            }
            // Keeps the nearest opponent ahead of the player in _enemy_lock and marks with flag
            // bit 22 that one exists.
            if( _stack_instances != null &&  
            		_stack_instances[_int1] != null &&
                    _stack_instances[_int1]._z > _cam_lock._z &&
            (_enemy_lock == null || _stack_instances[_int1]._z - _cam_lock._z < _enemy_lock._z - _cam_lock._z)) {
                _enemy_lock = _stack_instances[_int1];
                _cam_lock._flags |= 1<<22;
                }
            // Keeps slot order equal to race order: an opponent found behind the next slot's
            // opponent is moved 2048000 plus that one's speed ahead of it.
            if ( _int1 + 1 < _enemyStartIndicies + _nbEnemyInRace && _stack_instances[_int1]._z < _stack_instances[_int1 + 1]._z ) {
                _stack_instances[_int1]._z = _stack_instances[_int1 + 1]._z + _stack_instances[_int1 + 1]._speed + 2048000;
            	}
 
            // Opponents past _enemy_inBack trail the previous slot by a fixed 1280000.
            if( _int1 > _enemyStartIndicies && _int1 > _enemy_inBack ) _stack_instances[_int1]._z = _stack_instances[_int1-1]._z - 1280000;

            // swap race positions when the player overtakes or is overtaken
            if( _pos_final == -1 ) {
                // Ranks swap with a gap: an opponent less than 12800 + 27392 = 40192 ahead and
                // ranked better gives its rank to the player, and one more than 67840 ahead and
                // ranked worse takes the player's rank. Between those distances nothing changes,
                // so ranks do not flip every frame. Example: player rank 3 reaching the rank 2
                // opponent becomes 2 and the opponent 3.
                if (_stack_instances[_int1]._z < _cam_lock._z + 12800 + 27392) {
                    if( _pos_current > _stack_instances[_int1]._nmy_currentPos ) {
                        _int2 = _stack_instances[_int1]._nmy_currentPos;
                        _stack_instances[_int1]._nmy_currentPos = _pos_current;
                        _pos_current = _int2;
                        _enemy_inFront = _int1-2;
                        if( _enemy_inFront < _enemyStartIndicies ) _enemy_inFront = _enemyStartIndicies;
                        _enemy_inBack = _int1;
                        _redrawPosition = true;
                        }
                    }
                else if (_stack_instances[_int1]._z > _cam_lock._z + 12800 + 55040){
                	if( _pos_current < _stack_instances[_int1]._nmy_currentPos ) {
                        _int2 = _stack_instances[_int1]._nmy_currentPos;
                        _stack_instances[_int1]._nmy_currentPos = _pos_current;
                        _pos_current = _int2;
                        _redrawPosition = true;
                        _enemy_inFront = _int1-1;
                        if( _enemy_inFront < _enemyStartIndicies ) _enemy_inFront = _enemyStartIndicies;
                        if( _int1+1 < _enemyStartIndicies + _nbEnemyInRace )
                        	_enemy_inBack = _int1+1;
                        else
                        	_enemy_inBack = _enemyStartIndicies + _nbEnemyInRace;
                        }
                	}
             }
			}

        _cam_lock.updateAnim();
        _cam_lock.update(0);
        
        _stage.move(_cam_lock);
        
        // show the next track warning
		if( _stage._warning_pos != null && _stage._warning_pos.length > 0 && _stage._warning_curPos < _stage._warning_pos.length && _stage._warning_pos[_stage._warning_curPos] < (_cam_lock._z >> 11) + (Stage._cam_depth >> 2) ) {
            // A track warning whose position (z >> 11 units) comes within a quarter of the view
            // depth shows a sign animation at y 33, one warning at a time.
            _countDown = new Instance( _stack_sprites[36], -1, null, false );
            _countDown.setAnim( _stage._warning_type[_stage._warning_curPos] );
            _countDown._x = 64; _countDown._y = 33;
            _stage._warning_curPos ++;
			}       
      
      // load the traffic patterns of the next lane section
      if (_stage._lanesCurPos < _stage._lanePosZ.length) {
          // On passing a lane section, each lane with a pattern id other than -1 copies its 8-byte
          // pattern and turns the first byte from a lane index into an x position through
          // _lanePosX.
          if (_stage._lanePosZ[_stage._lanesCurPos] < (_cam_lock._z >> 11)) {
              _int1 = 0;
              while (_int1 < _stage._traffic_nbLane) {
            	  _int2 = _stage._laneDef[_int1 + _stage._lanesCurPos * _stage._traffic_nbLane];
                  if ( _int2 != -1 ) {
                      System.arraycopy( _stage._lanePatterns, (_int2 & 0xff) * 8, _stage._traffic[_int1], 0, 8);
                      _stage._traffic[_int1][0] = _stage._lanePosX[_stage._traffic[_int1][0]];
                      }
                _int1++;
                		}
              Stage._lanesCurPos++;
        	} 
          }
      // Traffic spawns only while no cop car is out. Per lane, _traffic_speed[3n] grows by the
      // player's speed >> 8 minus twice the lane speed each frame, damped for types 2 and 3.
      // Passing the upper bound [3n + 2] spawns a car at view depth; falling under the lower bound
      // [3n + 1] spawns one at the player's z. Each spawn recentres the window to plus or minus
      // byte 6 << 8, so byte 6 = 10 gives 2560.
      if (_copCar == null) {
        _buff32[0] = 0;
          _buff32[1] = 30;
          _int4 = 0;
          while (_int4 < Stage._traffic_nbLane) {
              if (Stage._traffic[_int4][1] != -1) {
                  _int1 = _int4 * 3;
                  Stage._traffic_speed[_int1] += ((_cam_lock._speed >> 8) - (Stage._traffic[_int4][5] << 1));
                  if (Stage._traffic[_int4][1] == 2) {
                      Stage._traffic_speed[_int1] -= (_cam_lock._speed >> 9);
                  } else if (Stage._traffic[_int4][1] == 3) {
                      Stage._traffic_speed[_int1] -= (_cam_lock._speed >> 10);
                  }
                  if (Stage._traffic_speed[_int1] > Stage._traffic_speed[_int1 + 2]) {
                      Stage._traffic_speed[_int1 + 2] = Stage._traffic_speed[_int1] + ((Stage._traffic[_int4][6] & 255) << 8);
                      Stage._traffic_speed[_int1 + 1] = Stage._traffic_speed[_int1] - ((Stage._traffic[_int4][6] & 255) << 8);
                      _buff32[1] = Stage._traffic[_int4][4];
                      _buff32[2] = (Stage._traffic[_int4][5] << 9);
                      _instance = new Instance(_stack_sprites[Stage._traffic[_int4][2]], Stage._traffic[_int4][1], _buff32, true);
                      _instance._palette = 0;
                      _instance.setAnim( Stage._traffic[_int4][3]);
                      _instance._x = Stage._traffic[_int4][0] << 2;
                      // Cars ahead start at the view depth, less lane speed << 10 and one frame of
                      // player travel.
                      _instance._z = (_cam_lock._z - _cam_lock._speed) + (Stage._cam_depth << 11) - Math.abs((Stage._traffic[_int4][5] << 10));
                  }
                  if (Stage._traffic_speed[_int1] < Stage._traffic_speed[_int1 + 1]) {
                      Stage._traffic_speed[_int1 + 2] = Stage._traffic_speed[_int1] + ((Stage._traffic[_int4][6] & 255) << 8);
                      Stage._traffic_speed[_int1 + 1] = Stage._traffic_speed[_int1] - ((Stage._traffic[_int4][6] & 255) << 8);
                      _buff32[1] = Stage._traffic[_int4][4];
                      _buff32[2] = (Stage._traffic[_int4][5] << 9);
                      _instance = new Instance(_stack_sprites[Stage._traffic[_int4][2]], Stage._traffic[_int4][1], _buff32, true);
                      _instance._palette = 0;
                      _instance.setAnim( Stage._traffic[_int4][3]);
                      _instance._x = Stage._traffic[_int4][0] << 2;
                      _instance._z = _cam_lock._z;
                  }
              }
              _int4++;
          }
      }
// Counts frames while wanted, which paces the cop spawns.
if (_stars_cnt > 0) {
  _copCarFrequencies++;
  }      

// cops depending on the wanted level
if( _pos_final == -1 )
{
      // Wanted-level responses during the race: 2 stars sends cop type 5 after 150 frames; 3 stars
      // places two roadblocks on the right at view depth and two on the left at twice that every
      // 200 frames; 4 stars sends cop type 10 outside tunnels; 5 stars sends cop type 10 and
      // places one roadblock per side every 200 frames.
      switch(_stars_cnt){
      case 2:{
        if (_copCar == null && _copCarFrequencies > 150) {
        	_copCar = new Instance( _stack_sprites[22], 5, null, true );
            playSound( 11, 1, _sound_volume, 4 );
        }
        }break;
        
      case 3:{
            // roadblocks on both sides
            if (_copCarFrequencies > 200) {
                _copCarFrequencies = 0;
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
            	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11));
            	    // Roadblocks sit at x = 1.3 times their own size to the right, or its negative
            	    // to the left.
            	    _instance._x = _instance._size*13/10;
            	    _instance.setAnim( 0 );
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
          	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11)) + 200000;
          	    _instance._x = _instance._size*13/10;
          	    _instance.setAnim( 0 );
          	    _instance = new Instance( _stack_sprites[39], 11, null, true );
           	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 12));
           	    _instance._x = - _instance._size*13/10;
           	    _instance.setAnim( 0 );
           	  _instance = new Instance( _stack_sprites[39], 11, null, true );
         	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 12)) + 200000;
         	    _instance._x = - _instance._size*13/10;
         	    _instance.setAnim( 0 );
               }
              }break;
              
      case 4:{
          if (_copCar == null && _copCarFrequencies > 150 && !Stage._inside_tunnel) {
              _copCar = new Instance( _stack_sprites[23], 10, null, true );
          playSound( 10, 1, _sound_volume, 4 );
              }
             }break;
      case 5:{
          if (_copCar == null && _copCarFrequencies > 150 && !Stage._inside_tunnel) {
              _copCar = new Instance( _stack_sprites[23], 10, null, true );
          playSound( 10, 1, _sound_volume, 4 );
              }
            if (_copCarFrequencies > 200) {
                _copCarFrequencies = 0;
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
            	    _instance._z = (_cam_lock._z + (Stage._cam_depth << 11));
            	    _instance._x = _instance._size*13/10;
            	    _instance.setAnim( 0 );
            	  _instance = new Instance( _stack_sprites[39], 11, null, true );
         	      _instance._z = (_cam_lock._z + (Stage._cam_depth << 11)) + 40000;
         	      _instance._x = - _instance._size*13/10;
         	      _instance.setAnim( 0 );
                }
              }break;  
}
}
      // Rebuilds the display list. Removed instances are skipped, roadblocks are marked for
      // removal unless the wanted level is 3 or 5 during the race, and the rest update and join
      // when their z >> 8 lies between 100 behind the player and Stage._cam_depth << 3 ahead; cop
      // cars (types 5 and 10) join at any distance.
      int old_display_list_size = _display_list_size;
      _display_list_size = 0;
      _int2 = _cam_lock._z >> 8;
      for (_int1 = 0; _int1 < _stack_current_size; _int1++) {
    	  if( _stack_instances[_int1]._removeMe )
    		  continue;
    	  
    	  // roadblocks only live at wanted level 3 and 5 during the race
    	  if( _stack_instances[_int1]._type == 11
    		  && !((_stars_cnt == 3 || _stars_cnt == 5)
    				  && _pos_final == -1 )
    		  ){
    		  removeInstance( _stack_instances[_int1] );
    	      continue;
    	      }
          if (_stack_instances[_int1] != null && _stack_instances[_int1] != _cam_lock) {
              _stack_instances[_int1].update(_int1);

              _int3 = _stack_instances[_int1]._z >> 8;
              if (_stack_instances[_int1]._type == 4) { // nmy car
            	  // An opponent ranked more than two places above the player is held just ahead of
            	  // the opponent in front of the player.
            	  if( _enemy_inFront >= _enemyStartIndicies ) {
            		// enemies cannot go further than the car they run behind
            		  if( _pos_current - _stack_instances[_int1]._nmy_currentPos > 2){
	                	  _stack_instances[_int1]._z = _stack_instances[_enemy_inFront]._z + ((_stack_instances[_enemy_inFront]._speed + Stage._cam_depth) << 3);
            		  }
            	  }
                  // No opponent gets more than 2048000 ahead of the player.
                  if( _stack_instances[_int1]._z > _cam_lock._z + 2048000 )
                      _stack_instances[_int1]._z = _cam_lock._z + 2048000;  

                  if ((_int3 > _int2 - 100) && (_int3 < _int2 + (Stage._cam_depth << 3))) {
                      _display_list[_display_list_size++] = _stack_instances[_int1];
                      }
              } else if (_stack_instances[_int1]._type != 5 && _stack_instances[_int1]._type != 10) {
                  if ((_int3 > _int2 - 100) && (_int3 < _int2 + (Stage._cam_depth << 3))) {
                      _display_list[_display_list_size++] = _stack_instances[_int1];
                      }
                  } else {
                	  // cop cars are always displayed
                	  _display_list[_display_list_size++] = _stack_instances[_int1];
                	}
              }
          }
      // Entries past the new size are nulled so no stale references remain from the previous
      // frame.
      for (_int1 = _display_list_size; _int1 < old_display_list_size; _int1++) {
          _display_list[_int1] = null;
      }
      // Sorted by ascending _z for drawing.
      quickSort(0, _display_list_size - 1);

	  // collisions of the player car
	  if ( (_cam_lock._flags & (1<<18)) != 0 &&  _pos_final == -1 ) {
			// Player collisions, only while flag bit 18 is set and the race is on. An object is a
			// candidate when the lateral spans overlap, the player's half-width widened by the
			// turn speed, and its z >> 8 lies ahead of the player's front (z >> 8 + 50) by under
			// 256, or will be passed this frame. Objects flagged with bit 0 are ignored.
			_int2 = (_cam_lock._z >> 8) + 50;
			for (_int1 = 0; _int1 < _display_list_size; _int1++) {
				if (_display_list[_int1]._type != 9) {
					_int3 = _cam_lock._size + Math.abs( Instance._turn_speed );
					
					if ( (_display_list[_int1]._flags & (1<<0)) == 0 &&
					  ( _cam_lock._x - _int3 ) < ( _display_list[_int1]._x + _display_list[_int1]._size ) &&
					  ( _cam_lock._x + _int3 ) > ( _display_list[_int1]._x - _display_list[_int1]._size ) ) {
						_int3 = _display_list[_int1]._z >> 8;
						// Catches fast approaches: the test also passes when the player's next
						// position outruns the object's.
						if (_int2 < _int3 && (_int3 - _int2 < 256 || (_int2 + (_cam_lock._speed >> 8) + 50) > (_int3 + (_display_list[_int1]._speed >> 8)))) {
							// A hit more than 200 ahead and within the player's size sideways is a
							// front hit; any other hit more than 100 ahead is a side hit, and
							// nearer ones are ignored.
							boolean frontCollision = _int3 - _int2 > 200 && Math.abs( _cam_lock._x - _display_list[_int1]._x ) < _cam_lock._size;
							boolean sideCollision = frontCollision ? false : _int3 - _int2 > 100;
							if (frontCollision || sideCollision) {
                                if( _display_list[_int1]._type == 12 || _display_list[_int1]._type == 11) {
									// Item kinds: 0 speed trap, 4 double money for 120 frames, 2
									// clears crime and blinks the stars, 3 adds a nitro up to 5, 1
									// adds error and costs a quarter of _data[1], 11 halves
									// _data[1]. Every touched item or roadblock is then removed.
									if(_display_list[_int1]._data[0] == 0){
										// speed trap
										if( _lap_current + 1 == 2){
									        // The trap fires only during lap 2 and at 180 or more
									        // in /512 units; the reward base is speed - 130, so
									        // 200 gives 70, multiplied by 70 in state 13 to 4900.
									        _int4 = _cam_lock._speed/512;
									        
									        if( _speedKmh ) 
									          _Speed = _cam_lock._speed/512;
									        else 
									          _Speed = _cam_lock._speed/824;
									        
									        if( _int4 >= 180 ) {
									          _state = 13;
									          _flash_speed = (_int4-130);
							                  _bgFillColor = 0xFFFFFF;
							                  _bgFillTime = 0;
									          }
								          }
									  } 
									else if( _display_list[_int1]._data[0] == 4 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
                                        _money_5000_text = null;
                                        _money_x2_cnt = 120;
                                        _money_x2 = true;
                                        text_ig = 48;
                                        _text_counter = 10;
									  }
                                    else if( _display_list[_int1]._data[0] == 2 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
                                        Stage._items_generated[_display_list[_int1]._data[1]] = true;
	                                	_redrawStars = true;
	                                	_starsBlinktimer=10;
	                                	_crime_cnt = 0; 
                                        _money_5000_text = null;
                		        	 	text_ig = 47;
                		        	 	_text_counter = 10;
                		        	 	if( _copCar != null ){
                		        	 		_copCar._cop_state = 98;
                		        	 		}
									}
									else if( _display_list[_int1]._data[0] == 3 ) {
                                        playSound( 6, 1, _sound_volume, 4 );
										_cam_lock._data[3]++;  // nitro
										if( _cam_lock._data[3] >= 5 ) {
                                            _cam_lock._data[3] = 5;
                                        }
                                        _money_5000_text = null;
                                        _redrawBoost = true;
                                        text_ig = 46;
                                        _text_counter = 10;
									}
									else if( _display_list[_int1]._data[0] == 1 ) {
                                        playSound( 5, 1, _sound_volume, 4 );
										_cam_lock._error += 65535;
										_cam_lock._data[1] -= (_cam_lock._data[1] / 4 );
 										_money_5000_text = null;
                    		        	text_ig = 45;
                    		        	_text_counter = 10;
 									}
									else if( _display_list[_int1]._data[0] == 11 ) {
										_cam_lock._data[1] -= (_cam_lock._data[1] / 2);
										if((_cam_lock._flags & (1 << 26)) == 0) Instance._resistance_counter -= 48;
                                        playSound( 9, 1, _sound_volume, 4 );
										
									}
									removeInstance(_display_list[_int1]);
								}
                                else if (_display_list[_int1]._type == 6) {
									// Type 6 objects score 300 (600 with double money) and 25
									// crime, then get knocked aside with a random upward speed and
									// a sideways drift away from the player, and flag bit 0 keeps
									// them from being hit again.
									_track_events[6]++;
				            		_money_cnt += _money_x2 ? 600 : 300;
				            		_crime_cnt += 25;
				            		_redrawMoney=true;
				            		addHint(43,12);

	                            	_bgFillColor = 0xAFE5F0;
	                            	_bgFillTime = 1;
	                            	// A front hit above three quarters of top speed costs 1/32 of
	                            	// the speed.
	                            	if (frontCollision && _display_list[_int1]._current_anim == 0) {
	                            		if (_cam_lock._speed > Instance._max_speed * 3 / 4) {
	                            			_cam_lock._speed -= _cam_lock._speed >> 5;
	                            		}
	                            	}
	                            	// knock the hit object away
	                            	_display_list[_int1]._flags |= 1;
	                            	_display_list[_int1]._data[1] += _cam_lock._speed * 4 / 3;
	                            	_display_list[_int1]._vel_y = 255 + (_random.nextInt() & 0xff);
	                            	_display_list[_int1]._flags |= 0x20000;
	                            	if (_cam_lock._x > _display_list[_int1]._x) {
	                            		_display_list[_int1]._data[0] += _random.nextInt() & 0xf;
	                            	} else {
	                            		_display_list[_int1]._data[0] -= _random.nextInt() & 0xf;
	                            	}
                                }
                                else {
									if (frontCollision) {
										_cam_lock._flags |= 3<<11;
										}
									// Opponent hits score 500 (1000 doubled) and 20 crime; a side
									// hit also sets the opponent's flag bit 18 and a target in
									// _data[3] 65535 beyond its z.
									if (_display_list[_int1]._type == 4) {
										if (sideCollision) {
										_display_list[_int1]._data[3] = _display_list[_int1]._z + 65535;
										_display_list[_int1]._flags |= 1<<18;
										}
										_track_events[3]++;
					            		_money_cnt += _money_x2 ? 1000 : 500;
					            		_crime_cnt += 20;
					            		_redrawMoney=true;
					            		addHint(33,12);
		                			
		                            	_bgFillColor = 0xF0C8AF;
		                            	_bgFillTime = 1;
									}
									else if (_display_list[_int1]._type == 5) {
										// A cop car scores only on a front hit; a side hit just
										// sets its flag bit 18.
										if (sideCollision) {
										  _display_list[_int1]._flags |= 1<<18;
									  }
										else{
										_track_events[3]++;
					            		_money_cnt += _money_x2 ? 1000 : 500;
					            		_crime_cnt += 20;
					            		_redrawMoney=true;
					            		addHint(33,12);
			                			
			                        	_bgFillColor = 0xF0C8AF;
			                        	_bgFillTime = 1;
										}
									}
									else if (_display_list[_int1]._type == 2 || sideCollision) {
										// Type 2 objects, or any other side hit, score 200 (400
										// doubled) and 15 crime.
										_track_events[2]++;
					            		_money_cnt += _money_x2 ? 400 : 200;
					            		_crime_cnt += 15;
					            		_redrawMoney=true;
					            		addHint(35,12);
									}
									// Front hit: against a car going the same way the player
									// passes on its speed surplus and loses a quarter of its own
									// speed; against oncoming traffic the player stops dead and,
									// unless flag bit 26 is set, switches to animation 10 at frame
									// 3.
									if (frontCollision) {
										_cam_lock._flags |= 1<<21;
										_cam_lock._flags &= ~(1<<23);
	                					if (_display_list[_int1]._speed > 0) {
	                						_cam_lock._error += Stage._error[3];
		            						_display_list[_int1]._data[1] += (_cam_lock._speed - _display_list[_int1]._speed);
		            						_display_list[_int1]._flags |= 1<<18;
	                						_cam_lock._speed -= (_cam_lock._speed >> 2);
		            					}
										else if (_display_list[_int1]._speed < 0) {
		            						_display_list[_int1]._speed = -1;
											_cam_lock._error += Stage._error[4];
											_cam_lock._speed = 0;
											_cam_lock._data[1] = 0;
											if( (_cam_lock._flags & (1 << 26)) == 0 ) {
											  _cam_lock.setAnim( 10 );
											  _cam_lock._current_frame = 3;
											  Instance._resistance_counter = 0;
											}
										}
									}
									else if( sideCollision ) {
										// Side hit: the player moves half the overlap away from
										// the other car; sizes 40 and 30 with centres 50 apart
										// overlap by 20, a 10 px move.
										_int2 = _cam_lock._x - _display_list[_int1]._x;
										_int3 = (_cam_lock._size+_display_list[_int1]._size - Math.abs(_int2)) >> 1;  // half the overlap
										
										if( _int3 > 0 ) {
										_cam_lock._x += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * _int3;
		                                _display_list[_int1]._x += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * _int3;
										}
										if( _int2 < 0 ) {
											_cam_lock._flags |= (1<<11);
											}
										else {
											_cam_lock._flags |= (1<<12);
											}
			                			// The player also gets a turn impulse of 48 * 600 /
			                			// _weight in the direction of _int2's sign.
			                			Instance._turn_timer += (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * 48 * 600 / Instance._weight;
			                			
                                        _display_list[_int1]._data[0] -= ((_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)) * 48)>>1;
			                			_cam_lock._flags |= (1<<13);
										if( _display_list[_int1]._type == 5) _display_list[_int1]._data[0] = -Instance._turn_timer;
										_int2 = (_cam_lock._z >> 8) + 50; // the player's front again, for the next objects
									}
								}
							}
						}
					}
				}
			}
        }
        // Every listed instance advances its animation after the collision pass.
        for (_int1 = 0; _int1 < _display_list_size; _int1++) {
            _display_list[_int1].updateAnim();
        }
      draw();

// One milestone per frame: money jumping from 4000 to 11000 announces 1 and then 2 on the next
// frame.
if( _money_cnt / 5000 > _money_5000_cnt ) {  // display 'N x 5000 $' effect
  _money_5000_cnt++;
  if( _cam_lock._data[3] < 5 ){           // (if not max nitro)
  _text_counter = 10;
  _money_5000_text = new String( new StringBuffer().append(_money_5000_cnt).append(" x 5000 $").toString() );
  money_5000_text_width = GetTextPixWidth( _money_5000_text.getBytes(), 1);
  }
}
// Double money lasts while the count stays non-negative and switches off when it reaches -1.
if( _money_x2_cnt >= 0 ) {
  _money_x2_cnt--;
  if( _money_x2_cnt < 0 ) {
	  _money_x2 = false;
	   }
    }
		_instance = null;
		
		//check instance can be remove this frame or not
		if( _removeThisFrame > 0 )
			deleteInstance();
		checkInstance();		
      }break;   
      // Credits setup: switches to text table 2 and starts at page 0.
      case 9: {
    	drawSKOptions_About();
      	_subSelection = 0;
      	_state = 10;
      	_counter = 0;
      	offy = 0;
      	_text_table = _text_table2[2];
      	}break;  
      
      // credits screen
      case 10: {
    	      	  
      if( (_keyPressed & _key_ok) != 0 ) {
   		 playSound( 15, 1, _sound_volume, 2 );
  		  if( _subSelection < 12 ) _subSelection++; else _state = 11;
    		}
      else if( (_keyPressed & _key_cancel) != 0 ) {
   		 _state = 11;
    		}


  		// main background
  	    _g.setClip( 0, 0, 128, 128 );
  	    drawBackground(3);

  		// text area
  		_g.setClip( 0, 15, 128, 98 ); 

		int line = _subSelection * 5;
		offy= 15;
	  
		for(; line < (_subSelection+1) * 5 && line < 65 && offy <= 113; line++ ) {

	      _font_color = 3;
	    
		  switch( 0+line ) {
		  case 62:
			_font_color = 0;
  			break;
		  case 0:
			_font_color = 3;
			offy += 15;
	  		break;
		  case 61:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 56:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 52:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 50:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 46:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 42:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 40:
			offy += 15;
			_font_color = 0;
	  		break;
		  case 37:
			offy += 15;
			_font_color = 0;
  		break;
		  case 35:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 30:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 27:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 25:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 20:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 15:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 12:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 10:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 6:        	
			offy += 15;
			_font_color = 0;
	  		break;
		  case 1:
			_font_color = 3;
	  		break;
		  }
		  
if( offy > 0 && offy < 128 ) {
		  // Only lines within the screen height are drawn.
		  if (0+line == 3) {
		    	  String s = _game_Version;
		    	  drawString( s, 64, offy, Graphics.HCENTER );
		    	  } else {
		              String s = new String(_text_table[0+line]);
		              if( s.compareTo( "~" ) != 0 )
		            	  drawString( s, 64, offy, Graphics.HCENTER );
		              }
			  }
			  offy += 15;
		      }
		if( offy < 0 ) _counter =0;

      
		}break;  // draw credit screen - end

      // Back to the root list with menu table 0, sliding in from the left.
      case 11: {
     	  _text_table = _text_table2[0];
    	  _menuDepth = 0;
    	  _menuState[_menuDepth] = 0;
    	  _menuText = _menuTexts[_menuState[_menuDepth]];
    	  _state = 3;
          _counter = -11;
          _menu_wayBack = true; // backward transition

    	  }break;

	    	  // Pause menu: rows are texts 8 to 12, with the volume name (texts 13 to 16) appended
	    	  // to row 10. Up and down wrap over the five rows.
	    	  case 12: {  // pause screen
	    		  StopSound();
	  		  Sprite font = _stack_sprites[1];
	    	  _font_default = 0;
	    	  
	    	  if( _redrawFullInterface ) { // only redraw if necessary
		    		_state = 8;
		    		draw();
		    	  	_state = 12;
		    	  	_redrawFullInterface = false;
		    	  	}
	    	  
	    	  // pause background
	    	  _g.setClip( 0, 0, 128, 128 );	
	    	  _g.setColor(0x3131);
	    	  _g.fillRect( 0, 0, 128, 128 );
			  
	    	  _g.setColor( 0xC5D5D5 );
	    	  _g.fillRect( 0, 28, 128, 1 );
	    	  _g.fillRect( 0, 100, 128, 1 );
	    	  _g.setColor( 0x470000 );
	    	  _g.fillRect( 0, 29, 128, 71 );
	   
	    	  // selected item highlight
	    	  _g.setColor(0xFF5E00);
	    	  _g.fillRect( 0, 32 + _ingameSel*13, 128, 13);   
	    	 
	 	      // Text id of the row highlighted at the start of the frame; it picks the action: 8
	 	      // resume, 9 restart (confirm, then 5), 10 volume, 11 back to menu (confirm, then 2),
	 	      // 12 quit (confirm, then -1).
	 	      _int2 = 8+_ingameSel;
	 	      _int3 = 32;

	 	      font.setPalette(4);
	 	      String str_name = new String();
	 	     
		        for (int _int1 = 8; _int1 <= 12; _int1++) {
		        	font.setPalette(0);
		        	str_name = new String(_text_table[_int1]);
	 	            if( _int1 == 10 ) 
	 	            	str_name = new StringBuffer().append(str_name).append(" ").append(new String(_text_table[13 + _sound_volume])).toString();
					
					drawString( str_name, 64, _int3, Graphics.TOP | Graphics.HCENTER );
					_int3+=13;
		        }
		        str_name = null;
		        System.gc();
	    	  ForceSoftkeyRelease(); // allow long key presses
	    	  
	    	  drawSKOptions_MenuInGame();
	    	  
	    	   if( _counter == 1 ) {
	    		   _ingameSel = 0;
	    	   	  }
	    	  
			  // The OK command on row 0 also returns to the race.
			  if( (_keyPressed & 0x200000) != 0 && _ingameSel == 0) {
				  _redrawFullInterface = true;
				  _state = 8;
			      createCommand = true;
				  ForceSoftkeyRelease(); // allow long key presses
			  	  }	 
			  
			 if( (_keyPressed & _key_up) != 0 ) {	// up
				 _ingameSel--;
				if( _ingameSel < 0 ) _ingameSel = 4;
			  	}	 
			 if( (_keyPressed & _key_down) != 0 ) {	// down
				_ingameSel++;
				if( _ingameSel > 4 ) _ingameSel = 0;
			  	}	
			
			 // Volume changes here are not saved until the next settings save.
			 if( _int2 ==10 ) {  // sound volume
			 if( (_keyPressed & _key_left) != 0 ) {
      		_sound_volume--;
      		if( _sound_volume < 0 ) _sound_volume = 3;
      		SetSoundVolume();
    	    playSound( 14, 1, _sound_volume, 1 );
      		}
			 // 0x203018 is _key_ok together with _key_right.
			 if( (_keyPressed & 0x203018) != 0 ) {
       		_sound_volume++;
 	       	if( _sound_volume > 3 ) _sound_volume = 0;
       		ForceSoftkeyRelease(); // allow long key presses 
      		SetSoundVolume();
     	    playSound( 14, 1, _sound_volume, 1 );
       		}
			 }

			  if( ( _keyPressed & _key_ok) != 0 ) {
					playSound( 15, 1, _sound_volume, 2 );
					  if( _int2 == 8 ) {	// Resume
						  _redrawFullInterface = true;
						  _state = _paused_state;
						  changeLabels("", "Menu" );
					  	  }
					  else if( _int2 == 9 ) {	// restart race
						  _counter = 0;
						  _ays_ingame = true;
						  _ays_nextState = 5;
						  _state = 4;
						  _ays_title = _text_table[1];
					  	  }
					  else if( _int2 == 11 ) {	// back to menu
						  _counter = 0;
						  loadstage_ext_counter = 0;
						  _ays_title = _text_table[3];
						  _ays_ingame = true;
						  _ays_nextState = 2;
						  _state = 4;
					  	  }
					  else if( _int2 == 12 ) {	// exit
						  _counter = 0;
						  _ays_title = _text_table[2];
						  _ays_ingame = true;
						  _ays_nextState = -1;
						  _state = 4;
					  	  }
					  createCommand = true;
					  ForceSoftkeyRelease(); // allow long key presses 
			    	  }
			 
	    }break;

      // Speed-trap reward: the base from the collision times 70 is stored as event 7 and added to
      // the race money, then the hold screen shows it (kind 3).
      case 13: {
          _flash_speed *= 70;
          _track_events[7] = _flash_speed;
          _money_cnt += _flash_speed;
          _counter = 0;
          _onHoldType = 3;
    	  _state = 17;
          }break;

      case 14: {
    	  if( _counter == 0 ) playSound( 17, -1, _sound_volume, 10 );
          drawBackground(0);         
          _g.setColor( 0xFF5E00 );
          _g.drawLine( 0, 106, 128, 106 );
          _g.drawLine( 0, 108, 128, 108 );
          _g.drawLine( 0, 110, 128, 110 );

          old_font_color = 3;
          if( ((_counter/4) &1) != 0 ) {
        	  _font_default = 0;
        	  _font_color = 4;
	          drawString( _text_table[212], 112, 112, Graphics.RIGHT|Graphics.BOTTOM );
	          _font_default = 1;
	          drawString( "5", 122, 112, Graphics.RIGHT|Graphics.BOTTOM );
	          _font_default = 0;
          }
          if( (_keyPressed & _key_ok) != 0 ) {
	    	  _menuText = _menuTexts[0];
	          _menuSel[0] = 0;
	          _menuState[0] = -1;
	          _menuDepth = 0;
	          _menu_wayBack = false;
	
	       	  _counter = -13;
	          _state = 3;  // main menu
	          createCommand = true;
	          ForceSoftkeyRelease();
	          }
          }break;

      // Busted, kind 1: half the race money rounded down to tens is lost, so 2345 loses 1170;
      // crime is cleared, the stars blink and flag bits 8 to 14 are cleared.
      case 15: 
    	  _nbBustedTime++;
    	  _busted_money_lost = ( 50 * _money_cnt /100 / 10 * 10 );
          _money_cnt -= _busted_money_lost;
          
          _counter = 0;
          _starsBlinktimer = 10;
          _crime_cnt = 0; 
          _onHoldType = 1;
          _cam_lock._flags &= ~(127 << 8);
          _state = 17;
          break;

      // Busted, kind 2: the same money and crime penalty, without clearing the player's flags.
      case 16: {
    	  
    	  _nbBustedTime++;
    	  _busted_money_lost = ( 50 * _money_cnt /100 / 10 * 10 );
          _money_cnt -= _busted_money_lost;
          
          _counter = 0;
          _starsBlinktimer = 10;
          _crime_cnt = 0;
          _onHoldType = 2;
          _state = 17;
          }break;
          
   // Hold screen of about 30 frames, where any key after frame 10 jumps to the end. It shows a
   // framed scene of the skyline, a cop sprite for the busted kinds and the player car. Kind 3
   // shows the trap reward and the flashed speed; the first bust of a single race shows the money
   // lost, later busts or a bet race flash text 26.
   case 17: {  
	   changeLabels("", "" );
       _g.setColor( 0x292929 );
  	   _g.setClip( 0, 0, 128, 128 );
  	   _g.fillRect( 0, 0, 128, 128 );

       _g.setColor(Stage._ground_color);
        
       _g.setClip( 0, 32, 128, 64 );
       _g.fillRect( 0, 32, 128, 64 );
       
       _tmpSprite = Stage._skyline;
       _tmpSprite.initSize( 0);
	   _tmpSprite.draw( 0, 0, 32 + _tmpSprite._height, 0, 0);

       int f;
       
       if( _onHoldType == 1 ) {
 	      _tmpSprite = _stack_sprites[23];
 	      f = _tmpSprite.getFrame(0, _counter % _tmpSprite._aframes_count);
	      _tmpSprite.initSize( f );
          // Cop sprite 23 drifts up and left by half a pixel per frame.
          _tmpSprite.draw( f, 34-_counter/2, 46-_counter/2, 0, 0xFF );
       	  }
       else if( _onHoldType == 2 ) {
  	      _tmpSprite = _stack_sprites[22];
  	      f = _tmpSprite.getFrame(0, _counter % _tmpSprite._aframes_count);
  	      _tmpSprite.initSize( f );
          _tmpSprite.draw( f, 34, 76, 0, 0xFF );
       }
       
       _tmpSprite = _cam_lock._sprite;
       f = _tmpSprite.getFrame(9, 0);
	   _tmpSprite.initSize( f );
       _tmpSprite.draw( f, 64, 86, 0, 0xFF );

       if( _onHoldType == 1 ) {
    	   _tmpSprite = _stack_sprites[35];
    	   f = _tmpSprite.getFrame(0+ _counter % 5, 0);
		   _tmpSprite.initSize( f );
    	   _tmpSprite.draw(f, 64, 86, 0, 0xFF);
       }
       
       _g.setColor( 0xFFFFFF );
       _g.drawRect(  0, 32, 127, 63 );
       _g.drawRect(  1, 33, 125, 61 );
	   _g.setClip( 0, 0, 128, 128 );
	   
       // The flashed speed is drawn digit by digit from the right, as on the HUD.
       if( _onHoldType == 3 ) {	// flashed by the speed trap
    	   _font_default = 0;
    	   byte [] bs = _text_table[50];
    	   drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
    	   _font_default = 1;
    	   _font_color = 0;
    	   String s = new StringBuffer().append("$ +").append( int2Str(_flash_speed) ).append(" $").toString();
    	   drawString( s, 64, 112, Graphics.BOTTOM | Graphics.HCENTER );
    	   _font_default = 0;
    	   
           _g.setColor( 0xFFFFFF );
           _g.fillRect( 87, 76, 41, 20 );
           _g.setColor( 0x000000 ); //black
           _g.fillRect( 89, 78, 37, 16 );

 	       // flashed speed, digit by digit from the right
 	       _tmpSprite = _stack_sprites[36];
	       int sspeed = _Speed;
	       int frame = _tmpSprite.getFrame(0, 0);
		   _int3 = 100;
 		   _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
		   sspeed/=10;
		   if( sspeed > 0 ) {
				_int3-=6;
 			   _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
			   sspeed/=10;
			   if( sspeed > 0 ) {
					_int3-=6;
	 			    _tmpSprite.draw( frame + ( sspeed % 10 ), _int3, 94, 0, 0 );
					}
		       }

		    if( _speedKmh )
 		       frame = _tmpSprite.getFrame(13, 0);
		    else
	 		   frame = _tmpSprite.getFrame(14, 0);
				           
		    _tmpSprite.draw(frame, 128, 94, 0, 0);
	   		_g.setClip( 0, 0, 128, 128 );
	   			} else if( _nbBustedTime < 2 && _raceMode != 1 ){
	   				byte [] bs = _text_table[51];
 					drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
		         if( _busted_money_lost > 0 ){
	   				 _font_default = 1;
	 	  	    	 _font_color = 0;
		 	   	     String s = new StringBuffer().append("$ -").append( int2Str(_busted_money_lost) ).append(" $").toString();
					 drawString( s, 64, 112, Graphics.BOTTOM | Graphics.HCENTER );
					 _font_default = 0;
		         }
	   	       } else {
	   	    	    byte [] bs = _text_table[51];
	  		    	drawString( bs, 64, 16, Graphics.TOP | Graphics.HCENTER );
	  		    	
	  	   	     if( (_counter&1) == 0 ) {
	  	   	    	bs = _text_table[26];
	  			    drawString( bs, 64, 112, Graphics.TOP | Graphics.HCENTER );
	  	   	     	}
               }

        // Setting _counter to 31 ends the hold on the next check.
        if( _counter > 10 && _keyPressed != 0 ) {
            _counter = 31;
            }
        if( _counter > 30 ){
           _state = 18;
           _tmpSprite = null;
           System.gc();
        	}
    }break;              
   
    // After the hold: a bust in a bet race ends it as a loss (rank 1), and a second bust in a
    // single race ends it at rank 7; both store the result through UpdateScore, and the set
    // _pos_final makes drawInterface end the race once the car slows.
    case 18: {

    	_cam_lock._flags &= ~(1 << 25);
    	// Except after a speed trap, the player is recentred and flashed and the 5000 milestone
    	// counter is resynced.
    	if( _onHoldType != 3 ) {
	        if( _raceMode == 1 ) {
	        	_pos_final = 1;
		        UpdateScore();
	        	}
	        else if( _nbBustedTime >= 2 ) {
	        	_pos_final = 7;
		        UpdateScore();
	        	}
    	}
 		if( _onHoldType != 3 ) {
 			_cam_lock._x = 0;
 			Instance._flash_car = 20;
 			_cam_lock._flags &= ~(1 << 26);
 			}
    	if( _onHoldType != 3 ) _money_5000_cnt = _money_cnt / 5000; // resync the 5000 $ milestone counter with the money left
    	_state = 8;

      if( _nbBustedTime < 2 && (_raceMode != 1 || _onHoldType == 3) ) {
	      changeLabels("", "Menu" );
      } 
      
 	   _redrawFullInterface = true;		// draw once
    }break;  

      // race results
      case 19: {
    	  // Results: page 0 lists events 0 to 6 with texts 158 + 2i and 159 + 2i, the speed-trap
    	  // cash, then the race money (with the stake in a bet race); OK moves to page 1. Page 1
    	  // recomputes unlocks from the new total and shows completion, earnings, the total and
    	  // how many cars and tracks were unlocked; OK commits the money and returns to the menus.
    	  changeLabels("", new String(_text_table[210]) );
    	   
    	  if( _success_state == 0 ) {
    	  if( _counter == 1 ) {
		        	  
		    	  	  drawBackground(7);
		        	  
		        	  _font_default = 0;
		        	  _font_color = 3;
		        	  byte [] bs = _text_table[157];
		        	   drawString( bs, 64, 1, Graphics.TOP | Graphics.HCENTER );
		    	    	
		    	   for(_int1 = 0; _int1<7; _int1++)	{
		    	   			_font_default = 0;
		    	            _font_color = 3;
		    	            bs = _text_table[158 + 2 * _int1];
		    	            drawString( bs, 1, 16 + _int1 * 11, Graphics.TOP | Graphics.LEFT );

		    	            _font_default = 1;
		    	            _font_color = 0;
		    	            
		    	            String s = new String("" + _track_events[_int1]);
		    	            drawString( s, 72, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
		    	            s = new String("x");
		    	            drawString( s, 74, 16 + _int1 * 11, Graphics.TOP | Graphics.LEFT );
			        	    	    
				        	  bs = _text_table[158 + 2 * _int1+1];
				        	  drawString( bs, 127, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
				        	    
		    	        	  }
		    	    // speed trap money
		    	    	 _font_default = 0;
			        	  _font_color = 3;
			        	  bs = _text_table[172];
			        	  drawString( bs, 1, 93, Graphics.TOP | Graphics.LEFT );
		    	            
			        	    _font_default = 1;
			 	            _font_color = 0;
	
			 	            String s = new String("" + _track_events[7] + " $");
			 	            // _int1 is 7 after the loop, so the cash lands at y 16 + 77 = 93,
			 	            // beside text 172.
			 	            drawString( s, 127, 16 + _int1 * 11, Graphics.TOP | Graphics.RIGHT );
			 	        
			        	  //win or lose
			        	  if( _raceMode == 0)
			        	  {
				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[174];
				        	  drawString( bs, 1, 120, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	              s = new String( "" + int2Str(_money_cnt) +" $");
		    	              drawString( s, 127, 120, Graphics.VCENTER | Graphics.RIGHT );
		    	             
	    	              }
			        	  	else
			        	  	{

				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[173];
				        	  drawString( bs, 1, 109, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	             s = new String( "" + int2Str(_money_bet) +" $");
		    	              drawString( s, 127, 109, Graphics.VCENTER | Graphics.RIGHT );
		    	             
				        	  _font_default = 0;
				        	  _font_color = 3;
				        	  bs = _text_table[174];
				        	  drawString( bs, 1, 120, Graphics.VCENTER | Graphics.LEFT );
				        	  
				        	  _font_default = 1;
				 	          _font_color = 0;
				 	            
		    	              s = new String( "" + int2Str(_money_cnt+_money_bet) +" $");
		    	              drawString( s, 127, 120, Graphics.VCENTER | Graphics.RIGHT ); 
		    	              
			        	  	}
			        	  }
		      else if( (_keyPressed & _key_ok) != 0 ) {
				  		_success_state = 1;
		        	  	_counter = 0;
		        	  	ForceSoftkeyRelease(); // allow long key presses
				  	}	
		    	 if( _counter == 1 ) {
		    		 	playSound( 16, 1, _sound_volume, 10 );
		        	  		}
			  	break;
			  }	
    	  
    	 if( _success_state == 1 ) {
   	  		if( _counter == 1 ) {
   	  		// unlock new cars and tracks, show completion
  	        	   drawBackground(7);
 		        	  
   		        	  _font_default = 0;
   		        	  _font_color = 3;
   		        	  
   		        	  // previous car count and track count
   	                  _int1 = _limitCar;
 	                  _int2 = _limitTrack;
  	                  if( _raceMode == 0 )
  	                	_int3 = _money_total + _money_cnt;  // after win single race
  	                  else
  	                	_int3 = _money_total + _money_cnt + _money_bet;  // after win bet race
  	                  
             	      // Counts leading prices the total reaches: car prices 0, 0, 20000 and 50000
             	      // with 30000 unlock 3 cars.
             	      for (_int4 = 0; _int4 < 9 && _int3 >= _arrays32[0][_int4]; _int4++);  // cars
 	                  _limitCar = _int4;
 	                  for (_int4 = 0; _int4 < 8 && _int3 >= _arrays32[1][_int4]; _int4++);  // tracks
 	                  _limitTrack = _int4;
 	                  
   		              // completion percentage
   		              _int4 = (_limitTrack + _limitCar - 4);
   		              // Completion runs from 0 with the starting two cars and two tracks to 100
   		              // with all 9 and 8, as (cars + tracks - 4) * 100 / 13; 5 cars and 4 tracks
   		              // give 38.
   		              _int4 = _int4 *100/(13);
   		              
			          if (_raceMode == 0) _int5 = _money_cnt;
			          else _int5 = _money_cnt + _money_bet;  // bet earn money
   		        	  
   		        	  _font_default = 0;
   		        	  _font_color = 3;
 	            	  byte bs [] = _text_table[175];
   		        	  drawString( bs, 2, 1, Graphics.TOP | Graphics.LEFT );
   		        	    
		        	    _font_default = 1;
		 	            _font_color = 0;
		    	        String s = new String( "" + int2Str(_int4) +" %");
		    	        drawString( s, 126, 1, Graphics.TOP | Graphics.RIGHT );

		  		        _font_default = 0;
			        	_font_color = 3;
			        	bs = _text_table[176];
			    	  drawString( bs, 4, 30, Graphics.TOP | Graphics.LEFT );
   		          		        
			    	  _font_default = 1;
			          _font_color = 0;
			    	  s = new String( "+ " + int2Str(_int5) +" $");
				      drawString( s, 126, 30, Graphics.TOP | Graphics.RIGHT );

	     		        _font_default = 0;
		        	    _font_color = 3;
		        	    bs = _text_table[177];
		    	        drawString( bs, 4, 120,  Graphics.VCENTER | Graphics.LEFT );
  	                  
	    	 		      _font_default = 1;
	 		     	      _font_color = 0;
	 		    		  s = new String( "" + int2Str(_int3) +" $");
	 		     	      drawString( s, 126, 120,  Graphics.VCENTER | Graphics.RIGHT );
  	                  
	 		     	     _font_default = 0;
	 		        	 _font_color = 3;
	 		        	    // Limit mode lifts once the total reaches 50000, with a notice.
	 		        	    if( _int3 >= 50000 && _limitMode ){
 	 		        	    	_limitMode = false;
				        	    bs = _text_table[180];
				    	        drawString( bs, 64, 48,  Graphics.TOP | Graphics.HCENTER );
	 		        	    }
	 		      	 
	 		     	     _int1 =  _limitCar - _int1;	// newly unlocked cars
	 		     	    if( _int1>0 ) {
	 		     	    	String str = new StringBuffer().append(_int1).append(" x ").append(new String( _text_table[178] )).toString();
	 		     	    	drawString( str, 64, 48+18, Graphics.TOP | Graphics.HCENTER );
	 		     	    	}								

	 		     	    _int2 =  _limitTrack - _int2;	// newly unlocked tracks
	     	    		if( _int2>0 ) {
	     	    			String str = new StringBuffer().append(_int2).append(" x ").append(new String( _text_table[179] )).toString();
	     	    			drawString( str, 64, 48+36, Graphics.TOP | Graphics.HCENTER );
	     	    			}
	     	    		break;
	 		      }
   	  		if( (_keyPressed & _key_ok) != 0 ) {
				    	  _font_default = 0; 
				    	  _font_color = 0;
				    	  _counter = 0;
  						  //save reward money in total money
						  if( _raceMode == 0 )
						  {
							  // The race money, and in a bet race the stake, is committed to the
							  // total here, floored at 0.
							  _money_total += _money_cnt;
						  } else {
							  _money_total += _money_cnt + _money_bet;
						  }
						  if( _money_total  < 0 ) _money_total = 0;
						  //clean player's current money and track record
						  _money_cnt = 0;
				          _crime_cnt = 0;
				   	      _stars_cnt = 0;
				   	      
						  for (int _int1 = 0; _int1 < 8; _int1++) {
							  _track_events[_int1] = 0;
						  }
						  						  
						  _menu_sprites[2].removePrecalcImgPals(); //free memory before reloading
						  
						   if( _menuState[0] == 0 && _menuState[1] == 1 ){
							  if( _limitMode ){	// it is not possible to select car first in limit mode
								  _menuText = _menuTexts[2];
								  _menuSel[2] = 0;
								  _menuDepth = 2;
								  _menu_wayBack = false;
							  }
							  else{
								  _menuText = _menuTexts[1];
								  _menuSel[1] = 0;
								  _menuDepth = 1;
								  _menu_wayBack = false;
							  }
							  _counter = -11;
							  _state = 3;
				          }
				   	      else{
				   	    	  _state = 14;
				          	}
						changeLabels("", "" );
			          	  
					    createCommand = true;
					    ForceSoftkeyRelease(); // allow long key presses
	
					  }
    	 		}
    	 break;
      }
 
      // bet race lost
      case 20: {
    	  // Bet lost: on frame 1 the stake is taken from the total (floored at 0), limit mode
    	  // turns on below 50000 and the unlocks shrink to what the total still reaches. After 72
    	  // frames or any key the race money is dropped and play returns to the race-type list, or
    	  // to the title in limit mode or when the race came from elsewhere.
    	  changeLabels("", new String(_text_table[210]) );
    	   
    	  if( _counter == 1 ) {
        	  	drawBackground(4);
  	  			
   	            _font_default = 0;
 	            _font_color = 3;
 	            
    	         // The stake is made negative so adding it subtracts and it prints with its sign.
    	         _money_bet *= -1;

     			 _money_total += _money_bet;
     		      if( _money_total  < 0 ) _money_total = 0;
     		     if( _money_total  < 50000 ) _limitMode = true;
     		     
     		      	  for (_int4 = 0; _int4 < 9 && _money_total >= _arrays32[0][_int4]; _int4++);  // cars
     		     	  _limitCar = _int4;

  	                 for (_int4 = 0; _int4 < 8 && _money_total >= _arrays32[1][_int4]; _int4++);  // tracks
  	                 _limitTrack = _int4;
 	            		  
    	         //Bet money
        			  _font_default = 0;
	        	  _font_color = 0;
	        	  byte [] bs = _text_table[184];
	        	  drawString( bs, 64, 30, Graphics.VCENTER | Graphics.HCENTER );

	        	  bs = _text_table[185];
	        	  drawString( bs, 64, 41, Graphics.VCENTER | Graphics.HCENTER );
	        	  
	        	    _font_default = 0;
	 	            _font_color = 0;
	
	        	  bs = _text_table[186];
	        	  drawString( bs, 10, 52, Graphics.VCENTER | Graphics.LEFT );
       	          
	 	            _font_default = 1;
	 	            _font_color = 0;
	        	  String s = new StringBuffer().append("").append(_money_bet).append(" $").toString();
	              drawString( s, 118, 52, Graphics.VCENTER | Graphics.RIGHT );
	        	  
	        	    _font_default = 0;
	 	            _font_color = 0;
	 	            
	        	  bs = _text_table[187];
	        	  drawString( bs, 10, 63, Graphics.VCENTER | Graphics.LEFT );

	        	  _font_default = 1;
	 	            _font_color = 0;
	 	            
	        	  s = new StringBuffer().append("").append(_money_total).append(" $").toString();
	              drawString( s, 118, 63, Graphics.VCENTER | Graphics.RIGHT );
	        	  
    	  	}
    	  else if( _counter > 72 || _keyPressed != 0 ) {
			  _font_default = 0; 
	    	  _font_color = 0;
	    	  _counter = 0;

			  //clean player's current money and track record
			  _money_cnt = 0;
	          _crime_cnt = 0;
	   	      _stars_cnt = 0;
	   	      
			  for (_int1 = 0; _int1 < 8; _int1++) {
				  _track_events[_int1] = 0;
			  }
			  
              // Only a race started from the race menu (root row 1) returns into it.
              if( _menuState[0] == 0 && _menuSel[0] == 1 ){
				  if( _limitMode )
				  {
					  _state = 14;
				  }
				  else
				  {
					  _menuDepth = 1;
					  _menuState[1] = 1;
					  _menuText = _menuTexts[1];
					  _menuSel[1] = 0;
					  _menu_wayBack = false;
					  _counter = -11;
					  _state = 3;
				  }	  
           	  }
   	      	else {
 				  _state = 14;
   	      	      } 
  	     		}
    	 break;
      }            
      // legal notice
      case 21: { 
      	// Legal pages setup, page 0, with pending key presses discarded.
      	drawSKOptions_LegalNotify();
    	_state = 22;
    	_subSelection = 0;
    	
        _keyPressed = 0;
        System.gc();
      	}break;  
	    	  
      case 22: {
      // Nine pages (0 to 8), title text 192 + 2p and body 193 + 2p; cancel or OK past the last
      // returns through state 23 to the menu.
      if( (_keyPressed & _key_ok) != 0 ) {
		 playSound( 15, 1, _sound_volume, 2 );
		  if( _subSelection < 8 ) _subSelection++; else _state = 23;
			  }
		  else if( (_keyPressed & _key_cancel) != 0 ) {
			    playSound( 15, 1, _sound_volume, 2 );
			 _state = 23;
				}


		  // main background
		  _g.setClip( 0, 0, 128, 128 );
		  drawBackground(3);

		  _font_color = 3;
		  byte []bs = _text_table[192+2*_subSelection];
		   drawString( bs, 64, 5, Graphics.HCENTER | Graphics.VCENTER );

		   _font_color = 0;
		   bs = _text_table[193+2*_subSelection];
		   drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );

	    	  }break;  // draw Legal Notify screen - end
      case 23: {
    	System.gc();  
		_state = 3;
    	_counter = -11;
      	}break;
      	
      // Setup for the five pages of texts 145 to 149, with pending key presses discarded.
      case 24: {
        	drawSKOptions_LegalNotify();
        	_state = 25;
        	_subSelection = 0;
        	
        	_counter = 0;
        	System.gc();
        	
            _keyPressed = 0;
          	}break;

      case 25: {
       // OK steps pages 0 to 4; cancel or OK past the last returns through state 26 to the root
       // list.
       if( (_keyPressed & _key_ok) != 0 ) {
   		 playSound( 15, 1, _sound_volume, 2 );
  		  if( _subSelection < 4 ) _subSelection++; else _state = 26;
    		}
      else if( (_keyPressed & _key_cancel) != 0 ) {
    	    playSound( 15, 1, _sound_volume, 2 );
   		 _state = 26;
    		}


  		// main background
  	    _g.setClip( 0, 0, 128, 128 );
  	    drawBackground(3);

 	  	_font_color = 0;
 	  	byte[] bs = _text_table[145+_subSelection];
 		   drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );
    	  }break;
      case 26: {
    	  System.gc();
    	  _menuDepth = 0;
    	  _menuState[_menuDepth] = 0;
    	  _menuText = _menuTexts[_menuState[_menuDepth]];
    	  _state = 3;

          _counter = -11;
          _menu_wayBack = true; // backward transition
    	  }break;
    
      case 28: {
    	// Init loading
    	loadTexts();
    	// Texts load once, then the sound prompt draws on the same frame.
    	_text_table = _text_table2[0];
    	_state = 29;
      }
      // falls through
      case 29: {  // sound on/off choice
    	  // Sound prompt with texts 0 and 1 on the softkey sides: cancel (the BACK command) turns
    	  // sound on at volume 2, OK turns it off; either continues to the menu load (2).
    	  _g.setClip( 0, 0, 128, 128 );
		  _g.setColor( 0x000000 );
		  _g.fillRect( 0, 0, 128, 128 );
		
    	  _font_color = 2;
    	  byte [] bs = _text_table[213];
    	  drawString( bs, 64, 64, Graphics.HCENTER | Graphics.VCENTER );

		  _font_color = 0;
		  bs = _text_table[0];
		  drawString( bs, 2, 126, Graphics.BOTTOM | Graphics.LEFT );
		  bs = _text_table[1];
		  drawString( bs, 126, 126, Graphics.BOTTOM | Graphics.RIGHT );
		 if( (_keyPressed & _key_cancel) != 0 ) {
	    	_sound_enable = true;
 			_sound_volume = 2;

	  	  	_counter = 0;
    	    _state = 2;
			 }			
		 else if( (_keyPressed & _key_ok) != 0 ) {
    	    _sound_enable = false;
	    	_sound_volume = 0;

		  	_counter = 0;
    		_state = 2;
			}

      }break;
      }

	// The -6 key is released after every completed frame.
	ForceSoftkeyRelease();
	}catch(Exception ex){
		ex.printStackTrace();
	}

}


	static void setLight(int light)
	{
	}

	/**
	 * Vibrates for time milliseconds when _vibrate is set.
	 */
	static void setVibration(int freq,int time)
	{
		if (_vibrate)
		Display.getDisplay(cMIDlet._theMIDlet).vibrate(time);
	}
	
	/**
	 * Stops the sound server and saves the settings record on exit.
	 */
	void quit()
	{
		mSoundServer.stopServer();
		RMS(true);		
	}
	/**
	 * Returns from up to to - 1, using the magnitude of a random int modulo the span, so rand(0,
	 * 8) gives 0 to 7; when from equals to it returns to.
	 */
	public static int rand(int from, int to)
	{
		if (to != from)
		{
			int iRandom = _random.nextInt();
			if (iRandom < 0) iRandom *= -1;
			return from+(iRandom % (to-from));
		}
		return to;
	}

	static boolean _vibrate = false;


	static int progress_bar_value;
	// Opponents Parameters 
	//Loading state description
	// Internal loading-state usage


	static boolean enable_text_pallete_change;
	// sky line for stack race
	static void load_stack_skyline()
	{
		// Reloads all eight skylines from SKYLINE.pak when any is missing, as after a race frees
		// the unused ones.
		boolean not_loaded = false;
		for (int m =0 ; m < 8 && !not_loaded; m++)
		{
		   if (_stack_skylines[ m ]==null)
			not_loaded = true;
		}
		if (!not_loaded)
			return;		
			
		packInit("/SKYLINE.pak", 0);
		for (int m =0 ; m < 8; m++)
		{

			System.out.println("SKYLINE "+m);
			// instantiate SKYLINES 
			_stack_skylines[ m ] = new Sprite();
			_stack_skylines[ m ].load(_is);		
			_stack_skylines[ m ].enablePrecalcImage();
			_stack_skylines[ m ].initSize(0);
		}
		try
		{
			_is.close();
			_is = null;
		}
		catch (Exception e)
		{   }
	}

	static boolean first_time_stage_load=false;

	void drawSKOptions(byte[] left, byte[] right)
	{
		changeLabels(new String(left), new String(right));
		createCommand=false;
	}

	void drawSKOptions_MenuTitle()
	{
		// Right label is text 2; the left is text 3 in submenus and text 5 on the main list.
		changeLabels(_text_table[_menuState[_menuDepth]!=0?3:5],_text_table[2]);
	}


	void drawSKOptions_MenuCar()
	{
		 // A locked car gets no OK label.
		 if (_carID < _limitCar)
			drawSKOptions(_text_table[3], _text_table[2]);
		 else
		 {
			 changeLabels(_text_table[3], null);	
		 }
	}


	void drawSKOptions_MenuRace()
	{
		// The OK label appears when the track is unlocked or the total covers its price.
		if (_trackID < _limitTrack || _money_total >= _arrays32[1][_trackID])
		{		
			changeLabels(_text_table[3], _text_table[2]);
			createCommand = false;
		}
		else
			changeLabels(_text_table[3], null);
	}


	void drawSKOptions_LegalNotify()
	{
		 changeLabels(new String(_text_table[3]),new String(_text_table[210]));
	}


	void drawSKOptions_About()
	{
		changeLabels(new String(_text_table[3]),new String(_text_table[210]));
	}

	void drawSKOptions_MenuInGame()
	{
		changeLabels("",new String(_text_table[0]));
	}


    static short[]rewardValues = {5000, 3000, 1500};
   /**
    * Works out the total, limit mode and unlocks the race result would give, saves them with RMS,
    * then restores every changed field, so the stored record holds the outcome while memory is
    * updated later by the results and bet screens. A win adds race money plus the prize (5000,
    * 3000 or 1500 by rank) or the stake; a lost bet race adds race money and subtracts the stake,
    * floored at 0. Example: second place with 2300 earned and 10000 total saves 15300 with limit
    * mode on.
    */
   void UpdateScore()
    {do {
        {int saved_money_total=_money_total;
        boolean saved_limitMode=_limitMode;
        int saved_money_bet=_money_bet;
        int saved_limitCar=this._limitCar;
        int saved_limitTrack=this._limitTrack;
        // assign score, rewrite RMS
        boolean success=false;
        // Same win rule as the finish banner: ranks 0 to 2 in a single race, rank 0 in a bet race.
        if (_raceMode==0 && _pos_final<=2 ||
        			_raceMode==1 && _pos_final==0)
            		success=true;
        if (success)
        {
            _money_total += _money_cnt;
            
            if (_raceMode==0)
            	_money_total += rewardValues[_pos_final];
            else
            	_money_total += _money_bet;
            _limitMode = _money_total<50000;
        }
        else if (_raceMode==1)
        {
        	_money_bet*=-1;
        	_money_total += _money_cnt + _money_bet;
        	if (_money_total<0)
        		_money_total = 0;
            _limitMode = _money_total<50000;
        }
        // Unlocks count the leading car and track prices the total reaches.
        _limitCar = 0;
        while (_limitCar<9 && _money_total >= _arrays32[0][_limitCar])
        	_limitCar++;

        _limitTrack = 0;
        while (_limitTrack<8 && _money_total >= _arrays32[1][_limitTrack])
        	_limitTrack++;
        
     RMS(true);
     _money_total=saved_money_total;
     _limitMode=saved_limitMode;
     _money_bet=saved_money_bet;
     _limitCar= saved_limitCar;
     _limitTrack=saved_limitTrack;
     return;}}while(false);}
	static Command cmdLeft,cmdRight;	


	/**
	 * Softkey commands act as keys: the SCREEN command sets bit 21 (part of _key_ok) and any other
	 * sets bit 22 (_key_cancel); paint clears both after one frame.
	 */
	public void commandAction(Command cmd,Displayable s)
	{
		System.out.println("Command action called");
		
		if ( cmd.getCommandType() == Command.SCREEN )
			_keyCurrent |= 1 << ( 21 );
		else
			_keyCurrent |= 1 << ( 22 );
	}


	/**
	 * Null byte labels become empty strings.
	 */
	public void changeLabels(byte [] szLeft, byte [] szRight)
	{
		if(szLeft != null && szRight != null)
			changeLabels(new String(szLeft),new String(szRight));
		else if ( szLeft != null && szRight == null )
			changeLabels(new String(szLeft),"");
		else if ( szLeft == null && szRight != null )
			changeLabels("",new String(szRight));
		else if ( szLeft == null && szRight == null )
			changeLabels("","");
	}

	/**
	 * Replaces the two softkey commands only when a label changes or none exist yet; the left
	 * becomes a BACK command and the right a SCREEN command, which commandAction maps to cancel
	 * and OK.
	 */
	public void changeLabels(String szLeft, String szRight)
	{
		if ( szLeft == null )
			szLeft = "";
		if ( szRight == null )
			szRight = "";	
			
		// Null labels count as empty, so equal text never rebuilds the commands.
		boolean updatelabels = false;
		if (cmdLeft == null && cmdRight == null)
			updatelabels = true;
		else
			if (cmdLeft != null && cmdRight != null)
				if (!cmdLeft.getLabel().equals(szLeft) || !cmdRight.getLabel().equals(szRight))
				updatelabels = true;


		if (updatelabels)
		{	
			// the first time there is nothing to remove, and this host refuses a null command
			if (cmdLeft != null)
			{
				removeCommand(cmdLeft);
				removeCommand(cmdRight);
			}
			cmdLeft = new Command(szLeft, Command.BACK, 1);
			cmdRight = new Command(szRight, Command.SCREEN, 1);
			addCommand(cmdLeft);
			addCommand(cmdRight);
		}
	}	
    
	/**
	 * Releases key code -6 through keyReleased; of the two codes, only -6 maps to a bit (0x2,
	 * shared with _key_down).
	 */
	void ForceSoftkeyRelease()
	{
		this.keyReleased(-6);
		this.keyReleased(-7);
	}

    /**
     * Draws a 1 px bar at y 126, filled in proportion done / total; 9 of 18 fills 64 px.
     */
    void DrawProgressBar(int progress_done, int progress_total)
	{
		_g.setColor(0x3131);
		_g.fillRect(0,126,128,1);
		_g.setColor(0xffff);
		_g.fillRect(0,126,128*progress_done/progress_total,1);
    }

    /**
     * Clears the screen, draws the loading text (menu text 31) and advances the progress bar one
     * step, incrementing loadstage_ext_counter on every call.
     */
    void DrawLoadingBackground()
	{	
		changeLabels("", "");

		_g.setClip( 0, 0, 128, 129);
		
		_g.setColor(0);
		_g.fillRect(0,0,128,129);
		old_font_color = 3;
		_font_color = 2;
		
	    drawString(_text_table2[0][31],124,122, Graphics.RIGHT|Graphics.BOTTOM);   
		
		_g.setColor( 0x3131 );
		_g.fillRect( 0, 126, 128, 1 );

		_font_color = 3;
		DrawProgressBar(loadstage_ext_counter++, 18);
	}


}

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class cGame extends Canvas implements Runnable, CommandListener {

	static int _raceMode = 0;

	Sprite _menu_sprites[];

	int _menuDepth = 0;

	static int _sound_volume = 2;

	static int _font_color;

	static int _font_default;

	static byte _text_table[][];

	static int StaticStringWidth;

	static int _keyCurrent;

	static int _state = 0;

	static int text_ig;

	static int _int1;

	static int _int2;

	static int _int3;

	static int _int4;

	static int _int5;

	static byte _buff8[];

	static short _buff16[];

	static int _buff32[];

	static Instance _instance;

	static String _string1;

	Instance _countDown = null;

	static Random _random;

	static Graphics _g;

	static InputStream _is;

	static int _counter = 0;

	static Sprite _stack_sprites[];

	static Instance _stack_instances[];

	static Instance _display_list[];

	static Instance _stack_fx[];

	static Instance _cam_lock, _enemy_lock;

	static int _cam_x;

	static int _cam_y;

	static int _stack_current_size;

	static int _display_list_size;

	static Stage _stage;

	static int _current_stage;

	static int _money_total = 10000000;

	static String _money_5000_text;

	static int _money_5000_cnt;

	static int _money_cnt;

	static int _money_bet;

	static int _crime_cnt;

	static int _stars_cnt;

	static int _starsBlinktimer;

	static int _money_x2_cnt;

	static boolean _money_x2;

	static boolean _redrawFullInterface = false;

	static boolean _redrawStars = true;

	static boolean _redrawBoost = true;

	static String _text_ig = null;

	static int _text_counter;

	Instance _inter;

	int _subSelection;

	static int _enemyStartIndicies;

	static int _removeThisFrame = 0;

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

	void draw() {
		if (_bgFillTime == 0 && _bgFillBlock <= 0) {
			_g.setColor(_bgFillColor);
			_g.setClip(0, 23, 128, 89);
			// Fill the play area with the flat colour only on the frame _bgFillTime reaches 0, and
			// only once _bgFillBlock has run out. Afterwards another flat fill is held off for the
			// next 10 frames.
			_g.fillRect(0, 23, 128, 89);
			_bgFillBlock = 10;
		} else {
			// Draw sky
			_g.setColor(Stage._sky_color);
			_g.setClip(0, 23, 128, 89);
			_g.fillRect(0, 23, 128, 32);

			// Draw ground
			_g.setColor(Stage._ground_color);
			_g.fillRect(0, 55, 128, 128);

			// Draw track
			_stage.draw(_g, _display_list, _display_list_size);

			// FX behind the player
			for (int i = 0; i < 10; i++) {
				if (_stack_fx[i] != null) {
					// Effects with positive _z are drawn before the player car. Negative _z is
					// drawn after it. An effect with _z of 0 is never drawn.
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
				if (_stack_fx[i] != null && _stack_fx[i]._loop <= 0) {
					if (_stack_fx[i]._z < 0) {
						_stack_fx[i].draw();
						_stack_fx[i].updateAnim();
					}
					// The slot is freed on the same frame the animation finishes, so addFX can
					// reuse it next frame.
					if (_stack_fx[i]._loop > 0)
						_stack_fx[i] = null;
				}
			}
		}

		_int1 = _cam_lock._speed / 512;
		SpeedToRPM(_int1);

		_int1 = _crime_cnt;
		if (_int1 > 1000)_int1=1000;

		// Draw interface
		drawInterface();
		_g.setClip(0, 0, 128, 128);

		// The countdown instance is dropped once its animation has looped once.
		if (_countDown != null) {
			_countDown.updateAnim();
			if (_countDown._loop >= 1) {
				_countDown = null;
			} else
				_countDown.draw();
		}

		if (_bgFillTime >= 0)
			_bgFillTime--;

		if (_bgFillBlock >= 0)
			_bgFillBlock--;
	}

	/**
	 * Blends each 8-bit channel linearly: percent 0 gives c1, 100 gives c2. Example: c1 0x000000,
	 * c2 0xFF0000, percent 50 gives red (255*50)/100 = 127, so 0x7F0000.
	 */
	static int colorGradient(int c1, int c2, int percent) {
		int a1 = ((c2 >> 24 & 0xff) * percent + (c1 >> 24 & 0xff) * (100 - percent)) / 100;
		int r1 = ((c2 >> 16 & 0xff) * percent + (c1 >> 16 & 0xff) * (100 - percent)) / 100;
		int g1 = ((c2 >> 8 & 0xff) * percent + (c1 >> 8 & 0xff) * (100 - percent)) / 100;
		int b1 = ((c2 & 0xff) * percent + (c1 & 0xff) * (100 - percent)) / 100;
		return (a1 << 24) + (r1 << 16) + (g1 << 8) + b1;
	}

	/**
	 * Groups digits from the right, so 1234567 gives "1 234 567". The minus sign counts as a
	 * digit, so -123 gives "- 123".
	 */
	static String int2Str(int a) {
		String tmp = "" + a;
		String out = "";
		try {
			// group digits by three, separated by spaces
			for (int i = 0; i < tmp.length(); i++) {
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
	
	void drawBackground(int mode) {
		// This local shadows the static _int5.
		int _int5;
		switch (mode) {

		case 0:
			_menu_sprites[0].setPalette(0);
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

			
			if (_menuDepth==0)
				_menu_sprites[3].draw( 2, 76, 7, 0, 0);
			break;

		case 3:
		// Modes 3 and 7 share the drawing and differ only in palette. Mode 5 and unknown modes
		// draw nothing.
		case 7:
			_g.setColor(0);
			_g.fillRect(0, 0, 128, 128);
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
	 * Repeating the current hint raises its multiplier. Any other hint replaces it only when no
	 * hint is showing, or when it is 37 or 31. Otherwise it is ignored. An accepted hint always
	 * restarts the timer.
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

	void drawInterface() {
		Sprite spr = _stack_sprites[36];
		if (_inter == null)
			_inter = new Instance(spr, -1, null, false);

		// Race over and the player has nearly stopped: show the result
		if (_pos_final != -1 && _cam_lock._speed < 256) {
			changeLabels("", "");
			_cam_lock._data[2] = 0;
			int frame = spr.getFrame(2, _pos_final);
			// In race mode 0, a finish in any of the first three places counts as a win. In other
			// modes only first place does.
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
				if ((_counter & 1) == 1)
					text_ig = -1;
				_font_default = 0;
				_font_color = 0;
				_g.setColor(0xFFFFB912);
				_g.fillRect(0, 47, 128, 22);
				drawString(_text_table[23], 64, 47, 17);
				if (_raceMode == 0) {
					// Prize money by final position
					if (_pos_final == 0)
						_int1 = 5000;
					else if (_pos_final == 1)
						_int1 = 3000;
					else if (_pos_final == 2)
						_int1 = 1500;
					_font_default = 1;
					_font_color = 0;
					if ((_counter & 1) == 0)
						drawString("s " + _int1 + " s", 64, 69, Graphics.TOP | Graphics.HCENTER);
					else
						drawString("$ " + _int1 + " $", 64, 69, Graphics.TOP | Graphics.HCENTER);
					_font_default = 0;
				}
			} else {
				spr.draw(frame, 64, 42, 0, 0);
				drawString(_text_table[24], 64, 59, 17);
				text_ig = -1;
			}
			// After about 30 frames at low speed, leave the race for state 2. The return skips the
			// rest of the interface.
			if (_cam_lock._speed < 256 && _text_counter++ > 30) {
				_counter = 0;
				_state = 2;
				if (_raceMode == 0 && _finish_state == 1)
					_money_cnt += _int1;

				System.out.println("max nb of instance created so far:" + maxnbintance);
				// index 99 holds the total, the others count per instance type
				int stat[] = new int[100];
				int i;
				for (i = 0; i < 1024; i++) {
					if (_stack_instances[i] != null) {
						stat[99]++;
						// Index 99 also holds the total, so instance types must stay below 99.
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

		if (_nextLap) {
			_lap_current++;
			// Lap 3 ends the race. The final position is then fixed and sound 12 or 13 plays.
			if (_lap_current > 3)
				_lap_current = 3;
			if (_cam_lock._data[3] < 5) {}
			_redrawFullInterface = true;
			if (_pos_final == -1 && _lap_current <= 3) {
				_money_5000_text = null;
				_string1 = null;
				text_ig = 20 + _lap_current - 1;
				_text_counter = 20;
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
			// The shown lap number is _lap_current + 1, capped at 3.
			frame = spr.getFrame(0, _lap_current + 1 > 3 ? 3 : _lap_current + 1);
			spr.draw(frame, 110, 23, 0, 0);
			frame = spr.getFrame(17, 0);
			spr.draw(frame, 128, -2, 0, 0);
		}

		// Stars
		if (!_redrawFullInterface && !_redrawStars && _starsBlinktimer <= 0) {
			// One star per 200 crime points, so 650 gives 3. The change is only detected here; the
			// redraw happens next frame through _redrawStars.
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
			// While blinking, even timer values show all five stars empty.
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
			_starsBlinktimer--;
			_redrawStars = false;
		}

		// Money
		if (_redrawFullInterface || _redrawMoney || _hint_timer > 0) {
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
				drawStaticString(_hint_id, 128, 37, 24);
				_font_default = 1;
				_font_color = 0;
				// oldX keeps the first line's StaticStringWidth, which the second drawStaticString
				// call is followed by a read of again.
				int oldX = StaticStringWidth;
				_g.fillRect(128 - StaticStringWidth - 16, 37, 16, 12);
				drawString((_hint_coeff + 1) + "x", 128 - StaticStringWidth, 37, 24);
				_font_default = 0;
				_font_color = 3;
				drawStaticString(_hint_id + 1, 128, 25, 24);
				// Clear whichever line is narrower out to the width of the wider one, so no text
				// from an earlier, longer hint remains.
				int delta = oldX + 16 - StaticStringWidth;
				if (delta > 0)
					_g.fillRect(128 - (oldX + 16), 25, delta, 12);
				else
					_g.fillRect(128 - StaticStringWidth, 37, StaticStringWidth - (oldX + 16), 12);
				_font_color = 2;
			} else {
				_font_default = 1;
				_font_color = 0;
				drawStaticString(_hint_id, 128, 37, 24);
				int oldX = StaticStringWidth;
				_font_default = 0;
				_font_color = 3;
				drawStaticString(_hint_id + 1, 128, 25, 24);
				int delta = oldX - StaticStringWidth;
				if (delta > 0)
					_g.fillRect(128 - oldX, 25, delta, 12);
				else
					_g.fillRect(128 - StaticStringWidth, 37, StaticStringWidth - oldX, 12);
				_font_color = 2;
			}
			if (_hint_timer == 0) {
				_hint_id = -1;
				_hint_coeff = 0;
			}
		}

		// In-game text
		if (text_ig != -1) {
			if (--_text_counter > 0) {
				// Text 22 is only shown during its last 4 frames.
				if (_text_counter < 5 || text_ig != 22) {
					drawStaticString(text_ig, 0, 25, 20);
					if (text_ig == 30)
						_keyCurrent = 0;
				}
			} else {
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
		// The divisor is 512 when _speedKmh is set and 824 otherwise. Speed 51200 shows 100 with
		// 512 and 62 with 824.
		if (_speedKmh)
			_int1 = _cam_lock._speed / 512;
		else
			_int1 = _cam_lock._speed / 824;
		if (_int1 < 0)
			_int1 = 0;
		int frame = spr.getFrame(0, 0);
		_int3 = 100;
		// Digits are drawn right to left at x 100, 94 and 88. Only the lowest three digits of the
		// value appear.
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
			_g.setClip(0, 112, 128, 16);
			for (int i = 0; i < 5; i++) {
				// Five boost cells. Those below _data[3] are full, and the next one blinks while
				// _data[2] is non-zero.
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

		if (_nextLap) {
			_nextLap = false;
			if (_lap_current == 3)
				UpdateScore();
		}
		_redrawFullInterface = false;
	}

	int _Speed;

	static int _flash_speed;

	static int _track_events[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	static int _results[];

	static byte _nCars;

	static byte _cars[];

	static int _bgFillColor;

	static int _bgFillTime = -1;

	static int _bgFillBlock = -1;

	int _success_state;

	int _ingameSel = 0;

	int _ays_nextState;

	byte _ays_title[];

	boolean _ays_ingame = true;

	int _limitBoost = 6;

	static boolean _speedKmh = true;

	static boolean _limitMode = false;

	int _limitCar = 9;

	int _limitTrack = 8;

	static final int _key_up = 513;

	static final int _key_down = 32770;

	static final int _key_left = 2052;

	static final int _key_right = 8200;

	static final int _key_fire = 4112;

	/**
	 * _key_ok holds the bits of _key_fire plus 2097152, so a mask test against _key_ok also
	 * matches fire.
	 */
	static final int _key_ok = 2101264;

	static final int _key_cancel = 4194304;

	static final int _key_up_left = 256;

	static final int _key_up_right = 1024;

	static final int _key_down_left = 16384;

	static final int _key_down_right = 65536;

	int _onHoldType = -1;

	int _busted_money_lost;

	static Instance _copCar;

	static int _copCarFrequencies;

	static int _nbBustedTime;

	Sprite _tmpSprite;


	
	int	_nbEnemyInRace;
	

	int _enemy_inFront = -1;

	int _enemy_inBack = -1;

	void checkInstance() {
		if (_stack_instances==null)return;
		int count = 0;
		for (int i = 0; i < 1024; i++) {
			if (_stack_instances[i] != null) {
				count++;
			}
		}
		// The number of filled slots must always equal _stack_current_size. Dividing by zero
		// throws ArithmeticException to stop at the first mismatch.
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
	 * With all 10 slots in use the effect is silently not added.
	 */
	static void addFX(Instance instance){
		for (int i = 0; i < 10; i++) {
			if (_stack_fx[i] == null) {
				_stack_fx[i] = instance;
				break;
			}
		}
	}
	static int addInstance(Instance instance) {
		// The pools are created on the first add: 1024 instances, 1024 display entries and 10
		// effects.
		if (_stack_instances == null) {
			_stack_instances = new Instance[1024];
			_display_list = new Instance[1024];
			_stack_fx = new Instance[10];
		}

		if (_stack_current_size == 1024) {
			return -1;
		}
		
		// The search starts at index _stack_current_size, so a free slot below that index is not
		// taken here. Returns the slot index, or -1 when full.
		for (int i = _stack_current_size; i < 1024; i++) {
			if (_stack_instances[i] == null) {
				_stack_instances[i] = instance;
				_stack_current_size++;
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
}

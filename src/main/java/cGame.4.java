import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class cGame extends Canvas implements Runnable, CommandListener {

	static int _int1;
	Instance _countDown = null;
	static Graphics _g;
	static Sprite[] _stack_sprites;
	static Instance[] _stack_instances;
	static Instance[] _display_list;
	static Instance[] _stack_fx;
	static Instance _cam_lock;
	static Instance _enemy_lock;
	static int _stack_current_size;
	static Stage _stage;
	static int _money_x2_cnt;
	static boolean _money_x2;
	static int _bgFillTime = -1;
	static int _bgFillBlock = -1;
	static Instance _copCar;
	int _time_total;
	static int _time_lap;
	int _time_limit;

	static int _lap_current = 0;
	int _lap_total = 3;
	static int _pos_current = 0;
	static int _pos_final = -1;
	static boolean _nextLap = false;
	static boolean _redrawFullInterface = false;
	static boolean _redrawPosition = true;
	static String _text_ig = null;
	static int _text_counter;
	static int _nb_opponents = 0;
	Instance _inter;
	static int _hint_id;
	static int _hint_timer;
	static int _hint_coeff;
	private static cSoundServer mSoundServer;
	static short[][] _font_table; // glyph frame ids per character
	static short[][] _font_params; // per font: char spacing, line height, space width
	static int _font_color;
	static int _font_default;
	static byte[][] _text_table; // the text
	static int[] ig_text_width;
	static byte[] text_ig_buffer;
	static int old_font_color;

	static long current_time = 0L;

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

	static void SetFontColor(int font_id, int color) {
		Sprite spr = _stack_sprites[1 + font_id];
		if (spr._pal.length > 1)
			spr.setPalette(color);
		else
			spr.setPaletteColor(0, 1, color);
	}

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

	static void MakeByteString(String str, byte[] text_out, int pix_width_out, int font_id) {
		text_out = str.getBytes();
		pix_width_out = GetTextPixWidth(text_out, font_id);
	}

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

	static Image[] StaticStringImage = null;
	final static int[] StaticStringIdx = { 20, 0, 3, 21, 0, 3, 22, 0, 3, 23, 0,
			2, 24, 0, 2, 25, 0, 2, 26, 0, 2, 27, 0, 2, 30, 0, 3, 31, 1, 3, 32,
			0, 3, 34, 0, 3, 36, 0, 3, 38, 0, 3, 40, 0, 3, 42, 0, 3, 44, 0, 3,
			45, 0, 3, 46, 0, 3, 47, 0, 3, 48, 0, 3, 49, 0, 3, 50, 0, 3, 51, 0,
			3, 52, 0, 2, 53, 0, 2, 54, 0, 2, 55, 0, 2, 33, 1, 3, 35, 1, 3, 37,
			1, 3, 39, 1, 3, 41, 1, 3, 43, 1, 3, 50, 0, 3, 51, 0, 3, 56, 0, 3 };

	// width of the last string drawn by drawStaticString, -1 if none
	static int StaticStringWidth;

	static int _key;
	static int _keyPressed;
	static int _keyReleased;
	static int _keyCurrent;
	private static int _keyOff;

	static int _mouseX, _mouseY;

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

		Image StringImage = Image.createImage(text_w, text_h + 2);
		StringImage.getGraphics().setColor(0xFF00FF);
		StringImage.getGraphics().fillRect(0, 0, 128, text_h + 3);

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
		Image xI = Image.createRGBImage(rgb, i_w, i_h, true);
		StringImage.getGraphics().drawImage(xI, 0, 0, Graphics.TOP | Graphics.LEFT);

		Sprite._g = _g;
		return StringImage;
	}

	static final void createStaticStringImages() {
		if (StaticStringImage == null)
			StaticStringImage = new Image[100];

		for (int idx = 0; idx < StaticStringIdx.length; idx += 3)
			StaticStringImage[StaticStringIdx[idx]] = createStaticStringImage(new String(
					_text_table[StaticStringIdx[idx]]));
	}

	static final int[] GetPreparedARGB(Image AuxImage) {
		int[] rgb = new int[AuxImage.getWidth() * AuxImage.getHeight()];
		AuxImage.getRGB(rgb, 0, AuxImage.getWidth(), 0, 0, AuxImage.getWidth(), AuxImage.getHeight());

		for (int i = 0; i < rgb.length; ++i) {
			if (rgb[i] == -16777216)
				rgb[i] = 0xFF00FF;
		}

		return rgb;
	}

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

	static int _state = 0;
	static int _last_state;
	static long _tick;

	static boolean _paused = false;

	static int _paused_state;

	cGame() {
	}

	protected void keyPressed(int keyCode) {
		current_time = System.currentTimeMillis();
		_keyCurrent |= getKeyMask(keyCode);
	}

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
		_keyCurrent |= 0x00100000;
	}

	protected void pointerReleased(int x, int y) {
		_mouseX = x;
		_mouseY = y;
		_keyCurrent |= 0x00100000;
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

	public void run() {
		setCommandListener(this);
		mSoundServer = new cSoundServer(this);

		cGame._lastFrameTime = System.currentTimeMillis();

		while (_state != -1) {

			_tick = System.currentTimeMillis();
			Thread.yield();
			cGame._lastFrameTime = _tick;
			if (_paused == false) {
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

		_keyOff |= 0x00200000;
		_keyOff |= 0x00400000;
		_keyCurrent &= ~_keyOff;
		_keyOff = 0;
	}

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

}

/**
 * Models one object of a perspective road race, such as the player car, a rival car, the cop car,
 * the police body, bonuses, the finish line or an effect, with behaviour chosen only by _type.
 * Each tick update(rank) advances the object and drawInstance(camera) projects it onto the screen
 * from a camera object. With a null camera it draws the player car at its fixed screen place
 * instead; draw() blits objects that already hold screen coordinates. Static fields are shared by
 * every object: _int1.._int4 pass scratch values from drawInstance into vibration, and the
 * steering, acceleration and flash fields hold the player car's state, which the police logic also
 * reads. The constructor loads the first animation frame, runs init for the type and registers the
 * object with cGame; drawing a car needs _shadow_instance already set.
 */
final class Instance {

  /* Common datas */
  static int _int1,  _int2,  _int3,  _int4;
  boolean _removeMe = false;
  /**
   * Shared scratch reference for objects created on the fly (effects, the finish line); it is
   * overwritten by each creation, so it must be used at once.
   */
  static Instance _instance;
  static boolean _bool1;
  static int _hint_counter;
  /**
   * While null, setAnim, updateAnim and drawInstance return at once.
   */
  Sprite _sprite = null;

  /*
   * ((((((((((((((((((((((((((((((((((((((((( common datas for car ))))))))))))))))))))))))))))))))))))))))))))))))))))))))
   */
  int[] _data = new int[10];

  /**
   * Only read from the camera-locked car: a negative value lifts the police body by one pixel per
   * tick.
   */
  int _vel_y = 0;
  /* car state */
  static Instance _shadow_instance = null;
  /**
   * Ground height used for the player's shadow while flag 0x20000 is set, in place of the car's
   * own _y.
   */
  static int _shadow;

  /* double tap detection */
  static int _dtap_counter,
      _dtap_key;
  /**
   * Cleared at the start of every player update and set only on the tick a double-tap drift
   * starts.
   */
  static boolean _dtap_enabled;

  /* steering */
  static int _turn_speed,
      _turn_timer,
      _brake_speed,
      _drift_timer,
      _drift_speed;

  /* acceleration */
  static int _acc,  /* acceleration of the current gear */
  _max_speed, /* maximum speed */
      _weight,
      _resistance,  /* car's resistance to damage when offroad */
      _resistance_counter;
  /**
   * Blink countdown for the player car: each draw decrements it and skips drawing on odd values,
   * so 20 gives ten hidden frames out of twenty; repair sets it to 20.
   */
  static int _flash_car;

  static int _item_flags;

  /**
   * Flip bits for the current draw, the 0xc0 bits of the frame flags XORed with the 0xc0 bits of
   * _flags, so a flip set in both cancels out.
   */
  static int _static_flags;
  /**
   * For the player, _error is a penalty capped at 4096 that decays each tick on the road, and
   * _ranking is a score kept at zero or above; for rivals _error is the rating read from the spawn
   * parameters.
   */
  int _angle_x,
      _render_x,
      _size,
      _speed,  /* car current speed */
      _highspeed_cnt,
      _very_highspeed_cnt,
      _ranking,  /* car ranking */
      _error,  /* bad driving rating */
      _width,   // visual width
      _height,   // visual height
      _hotspot_x,
      _hotspot_y,
      _current_anim,
      _current_frame,
      _current_aframe,
      _current_time,
      _current_flags,
      _frame,
      _flags,
      _loop,
      _id,
      _type,
      _nmy_currentPos,
      _cop_state,
      _cop_counter1,
      _cop_line_color,
      _cop_turn_avg,
      _offset_spdx,
      _offset_spdy,
      _offset_y,
      _palette;
  /**
   * Rival wall-hit counter: -1 means ready, a hit sets 30 and each tick counts it down until it
   * returns to -1, so a second reward needs 31 ticks.
   */
  int _offroad = -1;
  /**
   * _x is lateral road position, _z is depth along the track (camera differences are shifted right
   * by 8 to get distance), and _scale is the sprite zoom passed to draw.
   */
  int _x,  /* current x position */
      _y,  /* current y position */
      _z,  /* current z position */
      _scale;
  /**
   * Shared scratch that holds the duration byte of the current animation frame during updateAnim.
   */
  static int _time;
  /**
   * Ticks since the police object was set up; the cop car retreats after 100 and the police body
   * leaves after 300.
   */
  int _cop_timer;

  /**
   * While false, the player's offroad slowdown stops at a quarter of the target speed; police
   * capture states set it true so the car can be stopped.
   */
  static boolean _allow_full_stop;

  /**
   * Effect code recorded by the previous vibration call; sounds start only when it was 0.
   */
  static int _specialEffectOn = 0;

  /**
   * Rebuilds the cached frame data from the 5-byte animation-frame record at
   * _sprite._anim_start[_current_anim] + _current_frame.
   */
  void updateCurrentAFrame() {
    if (_sprite == null) {
      return;
    }
    // Nothing is read until the sprite's module data exist, so the cached frame fields keep their
    // old values.
    if (_sprite._modules == null) {
      return;
    }
    // Frame counts are unsigned bytes; reaching the count wraps to frame 0 and counts one finished
    // loop in _loop.
    if (_current_frame >= (_sprite._anim_size[_current_anim] & 0xff)) {
      _current_frame = 0;
      _loop++;
    }

    // set dword from unpacked aframes data
    _frame = _sprite._anim_start[_current_anim] + _current_frame;
    _current_aframe = _frame * 5;
    // Byte 0 plus the low 5 bits of byte 1 make a 13-bit frame index; bytes 0x34 and 0x41 give (1
    // << 8) | 0x34 = 308, and the top bits 0x40 become _current_flags.
    _frame = (getData(_sprite._aframes, _current_aframe + 0) & 0xff) | ((getData(_sprite._aframes, _current_aframe + 1) & 0x1f) << 8);
    _hotspot_x = getData(_sprite._aframes, _current_aframe + 3);
    _hotspot_y = getData(_sprite._aframes, _current_aframe + 4);
    _current_flags = getData(_sprite._aframes, _current_aframe + 1) & 0xe0;

    // Sprite flag 0x200 selects per-frame sizes; otherwise every frame uses the sprite's shared
    // rebuild size.
    if ((_sprite._flags & 0x200L) != 0L) {
      _width = _sprite._frames_width[_frame] & 0xff;
      _height = _sprite._frames_height[_frame] & 0xff;
    } else {
      /* Hack for MIDP rebuild frames */
      _width = _sprite._rebuild_width;
      _height = _sprite._rebuild_height;
    }
  }

  /**
   * An index past the animation table falls back to 0. Timing and loop count reset only on a real
   * change, so calling this every frame with the same index (as drawInstance does) keeps the
   * animation running. The cached frame is always refreshed.
   */
  void setAnim(int anim) {
    if (_sprite == null) {
      return;
    }
    if (anim >= _sprite._anim_start.length) {
      anim = 0;
    }
    if (anim != _current_anim) {
      _current_time = 0;
      _current_frame = 0;
      _loop = 0;
    }
    _current_anim = anim;
    updateCurrentAFrame();
  }

  /**
   * Advances time by 3 per call and steps the frame once it reaches the record's duration byte; a
   * duration of 9 steps every third call, and 0 holds the frame forever.
   */
  void updateAnim() {
    if (_sprite == null) {
      return;
    }
    _time = _sprite._aframes[_current_aframe + 2] & 0xff;
    if (_time == 0) {
      return;
    }
    _current_time += 3;
    if (_current_time < _time) {
      return;
    }
    _current_time = 0;
    _current_frame++;
    updateCurrentAFrame();
  }

  // **************************************************************************
  // **************************************************************************
  Instance(Sprite sprite, int type, int[] params, boolean add_instance) {
    // The sprite must be set and the first frame cached before init, because init for types 11, 5,
    // 10 and 12 reads sprite data.
    _sprite = sprite;
    updateCurrentAFrame();

    System.out.println("C1");

    // Type -1 skips init and leaves _type at 0, which update ignores.
    if (type != -1) {
      init(type, params);
    }

    System.out.println("C2");
    /* Some instances should not be added to main instance list */
    if (cGame._raceMode == 1 && getData(_data, 0) == 2) {
      // In race mode 1, an object whose _data[0] is 2 is never registered, so the list never
      // updates or draws it.
      return;
    }

    System.out.println("C3");
    if (add_instance) {
      // The rival with _id 0 saves the value returned by addInstance in cGame._enemyStartIndicies.
      if ((type == 4) && (_id == 0)) {
        cGame._enemyStartIndicies = cGame.addInstance(this);
      } else {
        cGame.addInstance(this);
      }
    }

    System.out.println("C4");
    // The cop car and police body start with speed 0; the police body takes its palette from the
    // stage id.
    if (type == 5 || type == 10) {
      /* cop car & police body */
      _cop_state = 0;
      _speed = 0;
      if (type == 10) {
        _palette = Stage._id;
      }

    }

    _offset_y = 0;
    // _cop_state is reset to 0 for every type, so both police update machines start in their setup
    // state.
    _cop_state = 0;

    System.out.println("C5");


  }

  // **************************************************************************
  // **************************************************************************
  void drawInstance(Instance camera_instance) {
    // With a camera this projects a world object; with null it draws the player car at its fixed
    // screen spot and then runs vibration for its effects.
    if (_sprite == null) {
      return;
    }

    // Flag 0x20 hides the object; draw() checks the same bit.
    if ((_flags & 0x20) != 0) {
      return;
    }

    // Police objects in state 99 are being removed and are not drawn; state 98 still draws while
    // they retreat.
    if (_cop_state >= 99) {
      return;
    }
    if (camera_instance != null) {
      /* compute camera relative position */
      _int1 = _x - camera_instance._x;

      // Height and depth differences are scaled down by 256 while the lateral difference is not,
      // giving similar units for the distance sum.
      _int2 = (_y - camera_instance._y) >> 8;

      _int3 = (_z - camera_instance._z) >> 8;

      // A squared distance of zero means the object sits on the camera and is skipped, which also
      // keeps the divisions below off zero.
      _int4 = _int1 * _int1 + _int2 * _int2 + _int3 * _int3;


      if (_int4 <= 0) {
        return;
      }

      if (_int3 == 0) {
        _int3 = 1;
      }
      /* calc scale with inverse proportional to distance to screen */
      _int3 = cGame.sqrt(_int4);

      // Scale is inversely proportional to distance: a distance of 240 gives 256 and 480 gives
      // 128.
      _scale = 61440 / _int3;

      // Cars choose a view-angle frame: lateral offset per 256 of distance plus _angle_x, doubled
      // and clamped to ±15. With _int1 of 15 the base is 2 - 1 = 1 and with -15 it is 3; brake
      // flag 0x10000 adds 5.
      if ((_type == 2) || (_type == 4)) {
        /* pick the frame matching the viewing angle */
        if ((_int3 >> 8) != 0) {
          _int1 /= (_int3 >> 8);
        }
        _int1 += _angle_x;
        _int1 *= 2;
        if (Math.abs(_int1) > 15) {
          _int1 = 15 * (_int1 > 0 ? 1 : (_int1 < 0 ? -1 : 0));
        }
        if (_int2 > 255) {
          _int2 = 255;
        }
        if (_int2 < 0) {
          _int2 = 0;
        }
        setAnim(2 - _int1 / 15 + (_int2 / 127) * 5 % 5 + ((_flags & 0x10000) != 0 ? (5) : 0));
      }

      /* apply perspective */
      _int3 = (_z - camera_instance._z) >> 7;

      // A depth difference under 128 would divide by zero in the projection below, so it becomes
      // 1.
      if (_int3 == 0) {
        _int3 = 1;
      }

      /* calc "real" value for 3D */
      _int2 = (85 + ((camera_instance._angle_x * 224) / 256) + (Stage._cam_y - _y - ((_sprite._frames_height[_frame] & 0xff) << 9)) / _int3);

      /* special treatment */
      if ((_type == 6) && ((_flags & 1) != 0)) {
        // Type 6 with flag 1 breaks up: in animation 0 it spawns a type 7 effect from sprite 34
        // with a random animation 0..2 and a position jitter of up to ±14, then removes itself;
        // animation 1 moves on to 2.
        if (_current_anim == 0) {
          _instance = new Instance(cGame._stack_sprites[34], 7, null, false);
          _instance.setAnim(0 + (Math.abs(cGame._random.nextInt() % 3)));
          _instance._x = 64 + _render_x + (cGame._random.nextInt() % 15);
          _instance._y = _int2 + (cGame._random.nextInt() % 15) - 16;
          _instance._z = -1;
          cGame.addFX(_instance);
          cGame.removeInstance(this);
          return;
        } else if (_current_anim == 1) {
          setAnim(2);
        }
      }
    } else {
      /* Car case */

      if (_flash_car != 0) {
        // Decrementing before the odd test makes the car blink while the countdown runs.
        _flash_car--;
        if ((_flash_car & 1) != 0) {
          return;
        }
      }
      /* Car invariant position */
      /* compute horizon relative perspective */
      _scale = 255;
      // Road slope from the next two height samples, dy * 32 / dz reduced to -1, 0 or 1; equal
      // depth samples would divide by zero.
      _int2 = Stage._height_y[Stage._height_start + 1] - Stage._height_y[Stage._height_start];
      _int3 = Stage._height_z[Stage._height_start + 1] - Stage._height_z[Stage._height_start];

      _int3 = (_int2 * 32) / _int3;
      if (Math.abs(_int3) > 1) {
        _int3 = (_int3 > 0 ? 1 : (_int3 < 0 ? -1 : 0));
      }

      // With no drift flags the steering frame leans only past a turn timer of ±80 (its range is
      // ±240). Drift start 0x80000 leans fully; forced drift leans 1 + 2 * drift / max drift, so
      // 30 of a 60 maximum gives 2, capped at 2.
      if ((_flags & 0x180000) == 0) {
        if (Math.abs(_turn_timer) > 80) {
          _int1 = (_turn_timer > 0 ? 1 : (_turn_timer < 0 ? -1 : 0));
        } else {
          _int1 = 0;
        }
      } else {
        if ((_flags & 0x80000) != 0) {
          _int1 = (_turn_timer > 0 ? 1 : (_turn_timer < 0 ? -1 : 0)) * 2;
        } else {
          _int1 = (_turn_timer > 0 ? 1 : (_turn_timer < 0 ? -1 : 0)) * (1 + (2 * _drift_speed / ((cGame._cars[cGame._carID * 65 + 47] & 0xff))));
          if (Math.abs(_int1) > 2) {
            _int1 = (_int1 > 0 ? 1 : (_int1 < 0 ? -1 : 0)) * 2;
          }
        }
      }
      // The wrecked flag 0x4000000 shows animation 10; otherwise the lean and brake offset choose
      // among the car frames.
      if ((_flags & 0x4000000) != 0) {
        setAnim(10);
      } else {
        setAnim(2 + _int1 + ((1 + _int3)) * 5 % 5 + ((_flags & 0x10000) != 0 ? (5) : 0));
      }

      /* Car invariant vertical position */
      _int2 = 118 + (Stage._cam_y - _y >> 8) - Stage._cam_height;
      // _data[2] is the boost tick count; it lifts the car by (100 - d) * 5 / 100 pixels, 4 at
      // tick 1 and 3 at tick 30.
      if (_data[2] != 0) {
        _int2 -= (100 - _data[2]) * 5 / 100;
      }
    }

    /* Common 2D rendering part */
    _int1 = 64 + _render_x;

    /* Draw car shadow */
    if ((camera_instance == null) || (_type == 2) || ((_type == 4) && ((_flags & 0x100) == 0))) {
      // Cars draw a shadow first, unless a rival is shown only as its marker; this needs
      // _shadow_instance set, and its animation wraps the car's by 15.
      _shadow_instance.setAnim(_current_anim % 15);
      _shadow_instance._scale = _scale;
      if (camera_instance == null) {
        /* this is hero's car */
        _int1 += ((_turn_speed > 0 ? 1 : (_turn_speed < 0 ? -1 : 0)) * _drift_speed);
        // The player car shifts sideways by its drift amount in the turn direction, and on odd
        // boost ticks up to 6 it shifts by one more pixel.
        if (_data[2] <= 6) {
          _int1 += (_data[2] & 1);
        }
        // vibration reads and may change _int1 and _int2 as the car's screen position, so the
        // shadow and body below use the shaken values.
        vibration();
        _shadow_instance._scale = 255;
      }
      // Flag 0x20000 places the shadow from the stored _shadow height instead of the car's own
      // height.
      if ((_flags & 0x20000) != 0) {
        _shadow_instance._y = 118 + (Stage._cam_y - _shadow >> 8) - Stage._cam_height - 16;
      } else {
        _shadow_instance._y = _int2 - 16;
      }

      _shadow_instance._x = _int1;

      if (_type == 2) {
        /* to re-base shadow on enemy top (show height of car) */
        _shadow_instance._y -= _shadow_instance._scale / 50;
      }
      _shadow_instance.draw();
    }

    // XOR lets an instance flag reverse a flip already built into the frame.
    _static_flags = ((_current_flags & 0xc0) ^ (_flags & 0xc0));

    // Type 10 is placed relative to the car the camera follows. Its _x is an offset from that
    // car's screen x, and _offset_y is an absolute screen y. The line is drawn only while
    // _cop_counter1 counts a lock, in the colour in _cop_line_color.
    if (_type == 10) {
      _int3 = 64 + cGame._cam_lock._render_x;
      // Screen y of the camera-locked car, 5 pixels above its usual base, as the far end of the
      // line.
      _int4 = 118 + (Stage._cam_y - cGame._cam_lock._y >> 8) - Stage._cam_height - 5;

      /* render the line to the hero car */
      _int1 = _int3;
      // The same drift offset the player car gets is added so the line follows the drawn car.
      _int1 += (_turn_speed > 0 ? 1 : (_turn_speed < 0 ? -1 : 0)) * _drift_speed;
      _int1 += _x;
      _int2 = _offset_y;

      if (_cop_counter1 > 0) {
        Sprite._g.setColor(_cop_line_color);
        Sprite._g.drawLine(_int1, _int2 - 16, _int3, _int4 - 16);
      }
    } else {
      // Other types add their own screen-space vertical offset.
      _int2 += _offset_y;
    }

    /* Render instance on virtual buffer */
    _sprite.setPalette(_palette);

    // A rival with flag 0x100 shows only the marker; type 2 is raised by scale / 50 to match its
    // shadow.
    if ((_type != 4) || ((_flags & 0x100) == 0)) {
      if (_type == 2) {
        _sprite.draw(_frame, _int1, _int2 - 16 - (_scale / 50), _static_flags, _scale);
      } else {
        _sprite.draw(_frame, _int1, _int2 - 16, _static_flags, _scale);
      }
    }

    /* Draw the marker over the enemy car */
    if (_type == 4 && (_flags & 0x100) != 0) {
      // The locked rival, when ahead of the camera car, uses animation 9 with a frame picked by
      // its position; others use animation 10 frame 0, drawn scale / 4 above the car.
      if (this == cGame._enemy_lock && _z > cGame._cam_lock._z) {
        _int3 = cGame._stack_sprites[36].getFrame(9, _nmy_currentPos);
      } else {
        _int3 = cGame._stack_sprites[36].getFrame(10, 0);
      }
      cGame._stack_sprites[36].draw(_int3, _int1, _int2 - (_scale >> 2) - 16, 0, 0);
    }
  }

  // **************************************************************************
  // **************************************************************************
  /* mini routine used by fx for scrolling with road */
  // **************************************************************************
  // **************************************************************************
  void draw() {
    // Draws at _x and _y as screen coordinates with no projection or sprite null check; the shadow
    // and effects use it after their position is set.
    if ((_flags & 0x20) != 0) {
      return;
    }

    _static_flags = ((_current_flags & 0xc0) ^ (_flags & 0xc0));

    _sprite.draw(_frame, _x, _y, _static_flags, _scale);

  }

  // **************************************************************************
  // **************************************************************************
  final int getData(int tab[], int n) {
    return tab[n];
  }
  // **************************************************************************
  // **************************************************************************

  final int getData(byte tab[], int n) {
    // Bytes come back signed, so callers mask with 0xff when they need 0..255.
    return tab[n];
  }
  // **************************************************************************
  // **************************************************************************

  void init(int type, int params[]) {
    // params, when given, hold id, size and speed in slots 0..2; type 4 also reads slots 3..5 and
    // type 12 reads up to slot 4, so both need params with those slots.
    _type = type;

    if (params != null) {
      _id = getData(params, 0);
      _size = getData(params, 1);
      _speed = getData(params, 2);
      _y = -10;
    }

    switch (type) {
      case 4:
        System.out.println("Instance_init: TYPE CAR ENEMY");
        // _data[3] starts at half the rating; update treats it as the depth at which the rival
        // next reconsiders its lane.
        _error = getData(params, 3);
        _data[3] = _error >> 1;
        // _data[2] is a lane index into Stage._traffic and _data[4] is the car model, whose record
        // is 65 bytes long.
        _data[2] = getData(params, 4);
        _data[4] = getData(params, 5);
        System.out.println("Instance_init: TYPE CAR ENEMY: getData(params,ok)");

        // _data[5] is the acceleration, gear 1's first byte times 32.
        _data[5] = (cGame._cars[_data[4] * 65 + 5] & 0xff) << 5;

        System.out.println("Instance_init: C1");

        System.out.println("_data.length = " + _data.length);

        /* top speed entry of the last gear */
        // Gear records of 5 bytes start at offset 5. This reads byte 1 of the record numbered by
        // the value at offset 4. Example: car 2 with 3 there reads index 130 + 5 + 15 + 1 = 151.
        _data[7] = (cGame._cars[_data[4] * 65 + 5 + cGame._cars[_data[4] * 65 + 4] * 5 + 1] & 0xff) << 10;

        System.out.println("Instance_init: C2");

        // The size is replaced by the model's byte 42, read signed.
        _size = cGame._cars[_data[4] * 65 + 42];
        System.out.println("Instance_init: C3");
        /* place it following selected lane */
        _x = Stage._traffic[_data[2]][0] << 2;
        System.out.println("Instance_init: C4");

        // The distance ahead of the camera car is shifted, not the camera car's z. With _id 0 in
        // race mode 1 it is the sum times 16, and each higher _id halves it. Outside that mode the
        // shift is 9 - _id.
        if (cGame._raceMode == 1) {
          /* place enemies in front of player */
          _z = cGame._cam_lock._z + (12800 + 55040 + Stage._cam_depth << (4 - _id));
          // The rating is halved again after _data[3] has been taken from the unhalved value.
          _error = _error / 2;
        } else {
          _z = cGame._cam_lock._z + (12800 + 55040 + Stage._cam_depth << (9 - _id));
        }
        _nmy_currentPos = _id;
        System.out.println("Instance_init: C5");

        // _data[6] is the current gear, starting at 1, and _data[8] is the smoothed speed
        // difference to the camera car.
        _data[6] = 1;
        _data[8] = 0;

        _offroad = -1;
        System.out.println("Instance_init: TYPE CAR ENEMY: block ok");
        break;
      case 1:
        // The player starts with 5 boosts in _data[3]. The top speed is the last gear's byte 1
        // shifted left by 10, so 200 gives 204800.
        _data[3] = 5;

        _max_speed = ((cGame._cars[cGame._carID * 65 + 5 + cGame._cars[cGame._carID * 65 + 4] * 5 + 1] & 0xff)) << 10;
        _weight = cGame._cars[cGame._carID * 65 + 49] & 0xff;
        _resistance = cGame._cars[cGame._carID * 65 + 50] & 0xff;
        // The damage counter starts full and is drained while offroad.
        _resistance_counter = _resistance;
        break;
      case 12:
        // A bonus takes _data[0], x, size and animation from params slots 0, 3, 4 and 2.
        _data[0] = params[0];
        _x = params[3];
        System.out.println("gen bonus x " + _x);
        _size = params[4];
        setAnim(params[2]);
        break;

    }

    // Runs on _type, so the default case of the first switch also reaches it; the width read needs
    // a sprite with frames.
    switch (_type) {
      case 11:
        _data[0] = 11;
        _size = _sprite._frames_width[0];
        break;
      case 5:
      case 10:
        _cop_timer = 0;
        _cop_counter1 = 0;
        _cop_line_color = 0;
        _cop_turn_avg = 0;
        _size = _sprite._frames_width[0];
        break;
    }
  }

  // **************************************************************************
  // **************************************************************************
  final void setData(int tab[], int n, int val) {
    tab[n] = val;
  }
  // **************************************************************************
  // **************************************************************************
  void turn(int side, int speed) {
    // Steering works only from speed 256 upward and never while flag 0x20000 is set; side is -1, 0
    // or 1.
    if (_speed >= 256 && (_flags & 0x20000) == 0) {

      if (side == 0) {
        /* no control: reset turn if applicable */
        if (_turn_timer == 0) {
          return;
        }
        // With no key the turn timer returns toward 0 by model byte 44 per call, becoming 0 if the
        // step would cross zero: 50 with step 20 gives 30, 10, then 0. Forced drift 0x100000 holds
        // it.
        if ((_flags & 0x100000) == 0) {
          _int1 = ((_turn_timer > 0 ? 1 : (_turn_timer < 0 ? -1 : 0)));
          if (((_turn_timer - _int1 * cGame._cars[cGame._carID * 65 + 44]) > 0 ? 1 : ((_turn_timer - _int1 * cGame._cars[cGame._carID * 65 + 44]) < 0 ? -1 : 0)) != _int1) {
            _turn_timer = 0;
          } else {
            _turn_timer -= _int1 * cGame._cars[cGame._carID * 65 + 44];
          }
        }
      } else {
        // Steering against the current turn: during a drift the drift amount drops by byte 45
        // offroad (0x100) or half that on the road, and reaching 0 ends both drift flags;
        // otherwise it counter-steers by byte 44.
        if ((_turn_speed != 0) && (side != (_turn_speed > 0 ? 1 : (_turn_speed < 0 ? -1 : 0)))) {
          /* opposite turn direction */
          if ((_flags & 0x180000) != 0) {
            if ((_flags & 0x100) != 0) {
              _drift_speed -= cGame._cars[cGame._carID * 65 + 45];
            } else {
              _drift_speed -= cGame._cars[cGame._carID * 65 + 45] >> 1;
            }
            if (_drift_speed <= 0) {
              _drift_speed = 0;
              _flags &= ~0x180000;
            }
          } else {
            /* simple turn */
            _turn_timer += cGame._cars[cGame._carID * 65 + 44] * side;
          }
        } else {
          /* same turn direction */
          if ((_flags & 0x180000) == 0x80000) {
            /* incr drift */
            _drift_speed += cGame._cars[cGame._carID * 65 + 45];
            if (_drift_speed >= (cGame._cars[cGame._carID * 65 + 47] & 0xff)) {
              _flags |= 0x100000;
              _drift_speed = (cGame._cars[cGame._carID * 65 + 47] & 0xff);
            }
          }
          // The turn timer grows by byte 43 and is clamped to ±240.
          _turn_timer += cGame._cars[cGame._carID * 65 + 43] * side;
          if (Math.abs(_turn_timer) > 240) {
            _turn_timer = side * 240;
          }
        }
      }

      /* compute turn speed */
      _turn_speed = (_turn_timer * (cGame._cars[cGame._carID * 65 + 5 + cGame._carGear * 5 + 4]) * (speed >> 8)) >> 14;

      _int1 = _x;
      // In forced drift the car slides further, by turn speed times the drift fraction times byte
      // 48 / 64.
      if ((_flags & 0x100000) != 0) {
        _x += _turn_speed + (((_turn_speed * _drift_speed * (cGame._cars[cGame._carID * 65 + 48] & 0xff)) / (((cGame._cars[cGame._carID * 65 + 47] & 0xff) << 6))));
      } else {
        _x += _turn_speed;
      }

      /* reduce forced drift value */

      if ((_flags & 0x180000) == 0x100000) {
        System.out.println("reduce drift");
        if ((_flags & 0x100) != 0) {
          _drift_speed -= cGame._cars[cGame._carID * 65 + 46] << 1;
        } else {
          _drift_speed -= cGame._cars[cGame._carID * 65 + 46];
        }
        if (_drift_speed <= 0) {
          _drift_speed = 0;
          _flags &= ~0x100000;
        }
      } else if ((_flags & 0x180000) == 0) {
        /* quick cancel rear slide */
        if (_drift_speed != 0) {
          _drift_speed = 0;
        }
      }
    }
  }
  // **************************************************************************
  // **************************************************************************

  void update(int rank) {
    // rank is this object's index in cGame._display_list; rivals scan only the entries after it.
    switch (_type) {
      case 5:

        _cop_timer++;

        // After 100 ticks in any active state the cop car flashes and retreats.
        if (_cop_state < 98 && _cop_timer > (100)) {
          /* will immediately vanish, but turn on flashing */
          setAnim(1);
          _cop_state = 98;
          _offset_spdy = -1536;
        }

        switch (_cop_state) {

          // Setup places the cop 12800 + _speed ahead of the camera car; _x ends at -16 when the
          // player is left of centre and 16 otherwise.
          case 0:
            setAnim(0);
            _sprite.initSize(0);

            _size = Sprite._width / 4;
            _speed = 17920;
            if (Math.abs(cGame._cam_lock._x) < cGame._cam_lock._size) {
              _x = cGame._cam_lock._x + (2 * cGame._cam_lock._size);
            } else {
              _x = 0;
            }
            if (cGame._cam_lock._x < 0) {
              _x = -1 * 16;
            } else {
              _x = 16;
            }
            _y = 0;
            _z = cGame._cam_lock._z + 12800 + _speed;
            _offset_y = 0;
            _cop_timer = 0;
            _cop_state = 1;
            break;

          // Here _speed is the gap ahead of the camera car, kept within 17920..55040. With the gap
          // counter at 0 it gains 1536 per tick, so from 17920 it passes 37376 after 13 ticks and
          // starts the capture.
          case 1:
            /* "following" */

            _y = 0;
            _offset_y = 0;

            _z = cGame._cam_lock._z + 12800 + _speed;

            if (cGame._cam_lock._data[2] != 0) {
              _offset_spdy = -20;
              _speed -= 1536;
            }

            if (_speed > 37376) {
              _flags &= ~0x40000;
              _data[0] = 0;
              _cop_state = 2;
            } else if (_offset_spdy == 0) {
              _offset_spdy = 1;
            }

            if (_offset_spdy > 0) {
              _offset_spdy--;
              _speed += 1536;
            } else if (_offset_spdy < 0) {
              _offset_spdy++;
              _speed -= 1536;
            }

            // A boosting player pushes the cop back; dropping below 17920 sends it to removal.
            if (cGame._cam_lock._data[2] != 0) {
              _offset_spdy = -5;
              _speed -= 1536;
            }

            if (_speed > 55040) {
              /* if hero continues to go faster.. */
              _speed = 55040;
            } else if (_speed < 17920) {
              /* stay at the furthest */
              _speed = 17920;
              _cop_state = 99;
            }
            break;

          case 2:
            /* "attempting capture" */

            /* toggle this flag to allow full stop and stay down */
            _allow_full_stop = true;

            // Offroad, the player loses a quarter of its speed each tick; at speed / 512 of 20 or
            // less the chase ends as caught and sets game state 16.
            if (Math.abs(cGame._cam_lock._x) >= Stage._offroad) {
              /* hero is offroad: slow him down */
              cGame._cam_lock._speed *= 6;
              cGame._cam_lock._speed /= 8;
            }
            if ((cGame._cam_lock._speed / 512) <= 20) {
              /* low speed: caught */
              setAnim(1);
              cGame._state = 16;
              _cop_state = 98;
              _offset_spdy = -1536;
              break;
            }

            // Without the knock flag 0x40000 the cop closes on the player's x by 5 per tick; a
            // knock in _data[0] starts a sideways speed of a third of it that fades by 7/8 per
            // tick and clears the flag at 0. The speed is capped at ±25.
            if ((_flags & 0x40000) == 0) {
              if (_x < cGame._cam_lock._x) {
                _offset_spdx += 5;
              } else if (_x > cGame._cam_lock._x) {
                _offset_spdx -= 5;
              }
            } else {
              if (_data[0] != 0) {
                _offset_spdx = (_data[0] / 3);
                _data[0] = 0;
              } else {
                _offset_spdx *= 7;
                _offset_spdx /= 8;
                if (_offset_spdx == 0) {
                  _flags &= ~0x40000;
                }
              }
            }
            if (_offset_spdx > 25) {
              _offset_spdx = 25;
            } else if (_offset_spdx < -25) {
              _offset_spdx = -25;
            }
            _x += _offset_spdx;

            // Near the road edge the sideways speed is pushed back inward.
            if (Math.abs(_x) >= Stage._offroad - 5) {
              if (_x < 0) {
                _offset_spdx++;
              } else {
                _offset_spdx -= 2;
              }
            }

            _y = 0;
            _offset_y = 0;

            // Boosting pushes the cop back, while braking (flag 0x10000) lets it close in.
            if (cGame._cam_lock._data[2] != 0) {
              _offset_spdy = -5;
              _speed -= 1536;
            } else if ((cGame._cam_lock._flags & 0x10000) != 0) {
              _offset_spdy = 0;
              _speed += 1536;
            }
            // The gap counter pulls toward 37376, is clamped to ±10 and moves the gap by 256 per
            // unit.
            if (_speed > 37376) {
              _offset_spdy--;
            } else {
              _offset_spdy++;
            }
            if (_offset_spdy > 10) {
              _offset_spdy = 10;
            } else if (_offset_spdy < -10) {
              _offset_spdy = -10;
            }
            if (_offset_spdy > 0) {
              _offset_spdy--;
              _speed += 256;
              if (_current_anim != 0) {
                setAnim(0);
              }
            } else if (_offset_spdy < 0) {
              _offset_spdy++;
              _speed -= 256;
            }
            if (_speed > 55040) {
              /* if hero continues to go faster.. */
              _speed = 55040;
              if (_offset_spdy > 0) {
                _offset_spdy = 0;
              }
            } else if (_speed < 17920) {
              /* fallen behind */
              _speed = 17920;
              _cop_state = 99;
              cGame._track_events[0]++;
              cGame._money_cnt += 5000;
              cGame._crime_cnt = 200 * (1 + cGame._crime_cnt / 200);
              cGame._redrawMoney = true;
              cGame.addHint(37, 12);
            }

            _z = cGame._cam_lock._z + 12800 + _speed;

            // Running into the wall ends the chase with the same reward and a flashing retreat.
            if (Math.abs(_x) >= Stage._offroad + 3) {
              /* hit wall */
              _cop_state = 98;
              _offset_spdy = -1536;
              setAnim(1);
              cGame._track_events[0]++;
              cGame._money_cnt += 5000;
              cGame._crime_cnt = 200 * (1 + cGame._crime_cnt / 200);
              cGame._redrawMoney = true;
              cGame.addHint(37, 12);
            }

            break;

          case 98:
            /* slide back to the center and drop behind */
            _allow_full_stop = false;
            // The retreat moves 1 toward the centre and closes the gap by 1536 per tick until it
            // falls below 17920.
            if (_x > 0) {
              _x -= (1);
            } else if (_x < 0) {
              _x += (1);
            }

            _z = cGame._cam_lock._z + 12800 + _speed;

            _speed -= 1536;
            if (_speed < 17920) {
              /* fallen behind */
              _speed = 17920;

              _cop_state = 99;
            }

            break;

          case 99:
            /* death */
            cGame.removeInstance(this);
            cGame._copCar = null;
            _allow_full_stop = false;
            cGame._copCarFrequencies = 0;

            break;

        }

        break;

      case 4:
        // The speed difference is averaged with a target, (old + player speed * factor >> 8) / 2.
        // The factor is entry 0 of Stage._speed while the player boosts, 2 or 3 by comparing
        // ratings, 1 when behind a worse-rated player, and otherwise the difference halves. From 0
        // with speed 10000 and factor 64 it becomes 1250.
        if (cGame._cam_lock._data[2] != 0) {
          _data[8] = ((_data[8] + (((cGame._cam_lock._speed * Stage._speed[0]) >> 8))) >> 1);
        } else if ((cGame._cam_lock._error > (_error >> 1)) && (cGame._cam_lock._error < _error)) {
          _data[8] = ((_data[8] + (((cGame._cam_lock._speed * Stage._speed[2]) >> 8))) >> 1);
        } else if (cGame._cam_lock._error <= _error) {
          _data[8] = ((_data[8] + (((cGame._cam_lock._speed * Stage._speed[3]) >> 8))) >> 1);
        } else if (_z < cGame._cam_lock._z && cGame._cam_lock._error > _error) {
          _data[8] = ((_data[8] + (((cGame._cam_lock._speed * Stage._speed[1]) >> 8))) >> 1);
        } else {
          _data[8] >>= 1;
        }

        if (cGame._pos_current == 0 && _data[8] < 0) {
          _data[8] >>= 1;
        }

        // Player flag 0x400000 makes every rival but the locked one match the player. Close
        // rivals, while the player isn't boosting, scale the difference by distance / (2 * camera
        // depth).
        if ((cGame._cam_lock._flags & 0x400000) != 0 && cGame._enemy_lock != this) {
          _speed = cGame._cam_lock._speed;
        } else if (cGame._cam_lock._data[2] == 0 && (_z - cGame._cam_lock._z) + 51200 < (Stage._cam_depth << 8)) {
          _speed = cGame._cam_lock._speed + (((_data[8] >> 8) * Math.abs((_z - cGame._cam_lock._z) + 51200)) / (Stage._cam_depth << 1));
        } else {
          _speed = cGame._cam_lock._speed + _data[8];
        }

        // _max_speed is static, so this compares with the value set by the player's init. Below
        // half of it, gear 1 accelerates and shifts up once over its top speed; gear 2 or higher
        // snaps to half.
        if (_speed < _max_speed >> 1) {
          if (_data[6] >= 2) {
            _speed = _max_speed >> 1;
          } else {
            /* shift gears while accelerating */
            _int1 = _data[4] * 65 + 5;
            if (_speed > (((cGame._cars[_int1 + _data[6] * 5 + 1]) & 0xff) << 10)) {
              _data[6]++;
              _data[5] = ((cGame._cars[_int1 + _data[6] * 5]) & 0xff) << 5;
            }
            _speed += _data[5];
          }
        }

        // Near the edge, before the wall-hit counter drops under 20, the rival loses a sixteenth
        // of its speed and its lane deadline moves closer by that speed.
        if (Math.abs(_x) >= (Stage._offroad - 3) && _offroad < 20) {
          _data[3] -= _speed;
          _speed -= (_speed >> 4);
        }

        if (_speed > _data[7]) {
          _speed = _data[7];
        }

        _z += _speed;

        // Ranking impulses halve each tick; an arithmetic shift keeps -1 at -1, so it is cleared
        // by hand.
        if (_data[1] != 0) {
          _ranking += _data[1];
          _data[1] >>= 1;
          if (_data[1] == -1) {
            _data[1] = 0;
          }
        }

        // Lateral knock impulse; when it reaches 0 the knock flag 0x40000 is cleared.
        if (_data[0] != 0) {
          _x += _data[0];
          // Decays by a quarter per tick, and by 1 below 4; -1 is cleared as above.
          _data[0] -= Math.abs(_data[0]) < 4 ? (_data[0] > 0 ? 1 : -1) : _data[0] >> 2;
          if (_data[0] == -1) {
            _data[0] = 0;
          }
          if (_data[0] == 0) {
            _flags &= ~0x40000;
          }
        }

        /* compute traffic following */
        _int2 = 4095;
        _int3 = Stage._traffic[_data[2]][0] << 2;
        _int4 = _data[2];

        // Only objects later in the display list are scanned, stopping past 500 << 10 of depth
        // ahead.
        for (_int1 = rank + 1; _int1 < cGame._display_list_size; _int1++) {
          if (cGame._display_list[_int1]._z - _z > 500 << 10) {
            break;
          }
          /* check if an instance is front to this car */
          if (cGame._display_list[_int1]._z - _z > 0 && cGame._display_list[_int1]._x == _int3) {
            /* compute which lane we should take */
            _int2 >>= 2;
            for (_int1 = 0; _int1 < Stage._traffic_nbLane; _int1++) {
              if (Math.abs(Stage._traffic[_int1][0] - _int2) < 2) {
                break;
              }
            }
            if (_int1 == Stage._traffic_nbLane) {
              /* can't find any free lane: pick a neighbour lane */
              _int1 = cGame._random.nextInt() % 2;
              if (_int1 == 0) {
                _int1 = 1;
              }
              _data[2] += _int1;
              if (_data[2] < Stage._opponents[_id * 7 + 4]) {
                _data[2] = Stage._opponents[_id * 7 + 4] + 1;
              }
              if (_data[2] > Stage._opponents[_id * 7 + 5]) {
                _data[2] = Stage._opponents[_id * 7 + 5] - 1;
              }
            } else if (_data[2] < _int1) {
              _data[2]--;
              if (_data[2] < Stage._opponents[_id * 7 + 4]) {
                _data[2] = Stage._opponents[_id * 7 + 4] + 1;
              }
            } else if (_data[2] >= _int1) {
              _data[2]++;
              if (_data[2] > Stage._opponents[_id * 7 + 5]) {
                _data[2] = Stage._opponents[_id * 7 + 5] - 1;
              }
            }
            break;
          }

          /* record the position nearest to the current lane */
          if (Math.abs(_int2 - _int3) > Math.abs(cGame._display_list[_int1]._x - _int3)) {
            _int2 = cGame._display_list[_int1]._x;
          }
        }

        // Past the deadline, a new one is set 4 * gap plus a random 0..65535 ahead, and the lane
        // shifts by a random -1, 0 or 1 within the bounds.
        if (_z > _data[3]) {
          /* having passed the interval reconsider lane */
          _data[3] = _z + (Math.abs(_z - cGame._cam_lock._z) << 2) + (cGame._random.nextInt() & 0xFFFF);
          _int1 = cGame._random.nextInt() % 2;
          _data[2] += _int1;
          if (_data[2] < Stage._opponents[_id * 7 + 4]) {
            _data[2] = Stage._opponents[_id * 7 + 4] + 1;
          }
          if (_data[2] > Stage._opponents[_id * 7 + 5]) {
            _data[2] = Stage._opponents[_id * 7 + 5] - 1;
          }
        }

        // Steers toward the lane at 4 times its x: lane 100 from x 0 adds 50, or 12 while knocked.
        if ((_flags & 0x40000) != 0) {
          _x += Stage._traffic[_data[2]][0] - (_x >> 2) >> 3;
        } else {
          _x += Stage._traffic[_data[2]][0] - (_x >> 2) >> 1;
        }


        // The first wall hit stops the rival and pays 2500 (5000 when doubled), with a background
        // flash.
        if (Math.abs(_x) >= (Stage._offroad - 3) && _offroad == -1) {
          _offroad = 30;

          _speed = 0;

          cGame._track_events[1]++;
          cGame._money_cnt += cGame._money_x2 ? 5000 : 2500;
          cGame._crime_cnt += 50;
          cGame._redrawMoney = true;
          cGame.addHint(31, 12);

          cGame._bgFillColor = 0xAFE5F0;
          cGame._bgFillTime = 1;
        }

        if (_offroad >= 0) {
          _offroad--;
        }

        break;
      case 1:
        // The flag is set again below only on the tick a double-tap drift begins.
        _dtap_enabled = false;
        // While wrecked (0x4000000) or under flag 0x20000 all driving input is skipped.
        if ((_flags & 0x4020000) == 0) {
          // Once caught (0x2000000) speed halves each tick, and at 0 the game moves to state 15.
          if ((_flags & 0x2000000) != 0) {
            /* caught: stop the car */
            if (_speed > 0) {
              _speed /= 2;
            } else {
              cGame._state = 15;
            }
          } else {
            if (_speed > (_max_speed >> 4)) {
              // Above 1/16 of top speed, keys in 0x14500 start a drift at once. Otherwise a press
              // of _key_down or 0x280c opens a 5-tick window, and pressing _dtap_key again within it
              // starts a drift that also sets 0x800000. 10252 equals 0x280c.
              if ((_flags & 0x180000) == 0 && ((cGame._keyPressed & 0x14500) != 0)) {
                _data[2] = 0; /* reset power booster */
                cGame._redrawBoost = true; /* draw boost progressively */
                // 0x80000 marks drift start and 0x400 requests smoke, which vibration shows and
                // clears.
                _flags |= 0x80400;
              }
              if (_dtap_counter > 0) {
                _dtap_counter--;
                if ((_flags & 0x180000) == 0 && ((cGame._keyPressed & _dtap_key) != 0)) {
                  _data[2] = 0; /* reset power booster */
                  cGame._redrawBoost = true; /* draw boost progressively */
                  _flags |= 0x880400;
                  _dtap_counter = 0;
                  _dtap_enabled = true;
                }
              } else {
                if ((cGame._keyPressed & cGame._key_down) != 0) {
                  _dtap_counter = 5;
                  _dtap_key = 10252;
                } else if ((cGame._keyPressed & 0x280c) != 0) {
                  _dtap_counter = 5;
                  _dtap_key = cGame._keyPressed;
                } else if ((_flags & 0x80000) != 0
                    && (cGame._keyReleased & (_dtap_key | cGame._key_up_left | cGame._key_up_right
                        | cGame._key_down_left | cGame._key_down_right)) != 0) {
                  // Releasing the drift or diagonal keys ends a drift start and its 0x800000
                  // marker.
                  if ((_flags & 0x800000) != 0) {
                    _flags &= ~(0x800000);
                  }
                  _flags &= ~(0x80000);
                }
              }
            }
            // After the finish, braking ramps by 4 a tick up to 64 and takes brake * byte 40 off
            // the target speed and twice that off the speed, floored at 0.
            if (cGame._pos_final != -1) {
              /* game end */
              /* brake smoothly */
              if (_brake_speed < 64) { /* progressive braking */
                _brake_speed += 4;
              }
              _flags |= 0x10000;
              _data[1] -= (_brake_speed * cGame._cars[cGame._carID * 65 + 40]);
              if (_data[1] < 0) {
                _data[1] = 0;
              }
              _speed -= (_brake_speed * cGame._cars[cGame._carID * 65 + 40]) << 1;
              if (_speed < 0) {
                _speed = 0;
              }
            } else {
              _flags &= ~0x10000;
              // Acceleration is the current gear's first byte times 32.
              _acc = (((cGame._cars[cGame._carID * 65 + 5 + cGame._carGear * 5] & 0xff)) << 5);
              // Keys in 0x1211 start a boost only when one is left and none is running, and use
              // one up.
              if ((cGame._keyPressed & 0x1211) != 0
                  && _data[3] != 0 && _data[2] == 0) {
                if (_data[3] != 0) {
                  _data[3]--;
                }
                _data[2]++;
                cGame._redrawBoost = true; /* draw boost progressively */
              }


              // A boost runs until its counter passes 30; each tick adds 256 ranking, sets effect
              // flag 0x200, raises the target by twice the acceleration up to 6/5 of top speed and
              // adds acceleration to speed.
              if (_data[2] != 0) {
                /* boost active */
                _ranking += 256;
                _flags |= 0x200;
                _data[2]++;
                if (_data[2] > 30) {
                  _data[2] = 0;
                }
                _data[1] += (_acc * 2);
                _speed += _acc;


                /* speed up */
                if (_data[1] > ((_max_speed * 6) / 5)) {
                  _data[1] = ((_max_speed * 6) / 5);
                }
                cGame._redrawBoost = true; /* draw boost progressively */
              } else {
                /* speed up */
                _data[1] += _acc;
                if (_data[1] > _max_speed) {
                  _data[1] = _max_speed;
                }
              }

              /* brake */
              if ((cGame._key & 0x1c002) != 0) {
                _data[2] = 0; /* reset power booster */
                cGame._redrawBoost = true; /* draw boost progressively */
                if (_brake_speed < 64) { /* progressive braking */
                  _brake_speed += 4;
                }
                _flags |= 0x10000;
                _data[1] -= (_brake_speed * cGame._cars[cGame._carID * 65 + 40]);
                if (_data[1] < 0) {
                  _data[1] = 0;
                }
              } else if (_brake_speed > 0) {
                _brake_speed -= 8;
              }

              /* be sure to increase speed */
              if (_speed < _data[1]) {
                _speed += _acc;
              }
            }

            /* be sure to slow down */
            if (_speed > _data[1]) {
              _speed -= (cGame._cars[cGame._carID * 65 + 40] << 4);
            }
            if (_speed < 0) {
              _speed = 0;
            }
          }
        }

        /* spawn the finish line when it enters the view */
        _int1 = _z + (Stage._cam_depth << 11);
        _int2 = Stage._height_z[Stage._height_z.length - 1] << 8;
        if (_int1 < _int2 && _int1 + _speed > _int2) {
          System.out.println(">>>>>>>>>>>>>>>>>>>>>>> show finish line <<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
          _instance = new Instance(cGame._stack_sprites[32], 9, null, true);
          _instance.setAnim(4);
          _instance._x = 0;
          _instance._z = _int1;
        }

        _z += _speed;

        // Passing the track end starts the next lap: every object's depth drops by the track
        // length, rivals' lane deadlines reset and the stage cursors restart.
        if (_z > _int2) {
          /* next lap: move everything back to the track start */
          System.out.println("**************************************************** NEXT LAP " + _z + " "
              + (Stage._height_z[Stage._height_z.length - 1] << 8));
          Stage._lanesCurPos = 0;
          cGame._nextLap = true;
          for (int i = 0; i < cGame._stack_current_size; i++) {
            cGame._stack_instances[i]._z -= _int2;
            if (cGame._stack_instances[i]._type == 4) {
              cGame._stack_instances[i]._data[3] = 0;
            }
          }
          cGame._stage._warning_curPos = 0;
          Stage._height_start = 0;
          Stage._curve_start = 0;
          Stage._tunnel_start = 0;
          Stage._items_start = 0;
          for (int i = 0; i < Stage._items_generated.length; i++) {
            Stage._items_generated[i] = false;
          }
        }

        // Lateral knock halves each tick, with the -1 case cleared.
        if (_data[0] != 0) {
          _x += _data[0];
          _data[0] >>= 1;
          if (_data[0] == -1) {
            _data[0] = 0;
          }
        }

        if ((_flags & 0x20000) == 0) {
          // Right keys are tested before left, so pressing both turns right.
          if ((cGame._key & 0x4904) != 0) {
            /* turn right */
            turn(1, _speed);
          } else if ((cGame._key & 0x12408) != 0) {
            /* turn left */
            turn(-1, _speed);
          } else {
            /* no control */
            turn(0, _speed);
          }
        }
        // The curve value times 82 / 100, clamped to ±256, picks an angle. The code's sin table is
        // read at (angle - 256) & 1023, and the push scales with speed / 256 and is cut by brake /
        // 128 of itself.
        _int2 = Stage._curve_value[Stage._curve_start];
        _int2 *= 82;
        _int2 /= 100;
        if (Math.abs(_int2) > 256) {
          _int2 = (256 * (_int2 > 0 ? 1 : (_int2 < 0 ? -1 : 0)));
        }
        _int3 = (((_speed >> 8) * cGame._arrays16[0/* sin */][(_int2 - 256) & 1023]) / 32767) >> 2;
        if (_brake_speed > 0) {
          _int3 -= (_int3 * _brake_speed) >> 7;
        }

        _int1 = _z;

        // The depth step is corrected by push * x * speed, so the lateral position changes the
        // distance covered on curves.
        _z -= (((_int3 * _x) * (_speed >> 8)) >> 9);
        /* compute lateral acceleration (outside curves) */
        _x += _int3;

        // Steering that beats the curve push by more than -10 adds (difference + 10) * speed >> 8
        // to the ranking while on a curve with the locked rival more than 511 ahead. Difference 0
        // at speed 2560 adds 100. With no steering, the score grows with the curve size.
        if (((_flags & 0x20000) == 0) && (_turn_speed != 0)) {
          _int3 = Math.abs(_turn_speed) - Math.abs(_int3);
          if (_int2 != 0 && cGame._enemy_lock != null && ((cGame._enemy_lock._z - _z) >> 8) > 511) {
            if (_int3 > -10) {
              _ranking += ((_int3 - -10) * _speed) >> 8;
            } else if (Math.abs(_turn_timer) <= 60) {
              _ranking -= (-10 * _speed) >> 7;
            }
          }
        } else {
          _ranking += ((Math.abs(Stage._curve_value[Stage._curve_start]) - -10) * _speed) >> 9;
        }



        /* MANAGE FALLS AND CRASHES */
        if (Math.abs(_x) >= (Stage._offroad - 96)) {
          if (Stage._curve_value[Stage._curve_start] < 0 && _x < 0) {
            _error += Stage._error[2];

          } else {
            _error -= (Stage._error[2] / 4);
          }
        }
        // Offroad, the car gets effect flag 0x100 above speed 256 and is marked for this tick so
        // the penalty doesn't decay. It is pushed by half its turn speed, loses a sixteenth of its
        // speed (floored at a quarter of the target unless full stop is allowed) and takes 4
        // damage unless already wrecked.
        if (Math.abs(_x) >= Stage._offroad) {
          if (_speed > 256) {
            _flags |= 0x100;
          }

          _flags &= ~0x800000;

          _error += Stage._error[1];
          _flags |= 0x200000;
          _x += (_turn_speed >> 1);
          _speed -= _speed >> 4;

          if (!_allow_full_stop && _speed < (_data[1] / 4)) {
            _speed = _data[1] / 4;
          }

          if ((_flags & 0x4000000) == 0) {
            _resistance_counter -= 4;
          }
        }
        // Lateral position is clamped to 10 past the edge on either side.
        if (Math.abs(_x) > (Stage._offroad + 10)) {
          _x = ((Stage._offroad + 10) * (_x > 0 ? 1 : (_x < 0 ? -1 : 0)));
        }

        /* store current coordinates */
        Stage._x = _x;
        Stage._z = _z;

        if (_error > 4096) {
          _error = 4096;
        }
        if ((_flags & 0x200000) == 0) {
          if (_error > Stage._error[5]) {
            _error -= Stage._error[5];
          } else {
            _error = 0;
          }
        } else {
          _flags &= ~0x200000;
        }
        if (_ranking < 0) {
          _ranking = 0;
        }
        // speed >> 9 from 200 to 299 counts as high and 300 up as very high; 110000 gives 214.
        // Each range pays out after 26 straight ticks and then starts counting again.
        _int1 = _speed >> 9;
        if (_int1 > 200) {
          if (_int1 < 300) {
            _highspeed_cnt++;
            _very_highspeed_cnt = 0;
            if (_highspeed_cnt > 25) {
              _highspeed_cnt = 0;
              cGame._track_events[4]++;
              cGame._money_cnt += (cGame._money_x2 ? 200 : 100);
              cGame._crime_cnt += 15;
              cGame._redrawMoney = true;
              cGame.addHint(39, 12);
            }
          } else {
            /* very high speed */
            _highspeed_cnt = 0;
            _very_highspeed_cnt++;
            if (_very_highspeed_cnt > 25) {
              _very_highspeed_cnt = 0;
              cGame._track_events[5]++;
              cGame._money_cnt += (cGame._money_x2 ? 400 : 200);
              cGame._crime_cnt += 25;
              cGame._redrawMoney = true;
              cGame.addHint(41, 12);
            }
          }
        } else {
          _highspeed_cnt = 0;
          _very_highspeed_cnt = 0;
        }

        // Used-up resistance wrecks the car, adds error entry 4 and shows message 30 once.
        if (_resistance_counter <= 0) {
          _error += Stage._error[4];
          _drift_speed = 0;
          if ((_flags & 0x4000000) == 0) {
            cGame._money_5000_text = null;
            cGame._text_ig = new String(cGame._text_table[30]);
            cGame.text_ig = 30;
            cGame._text_counter = 20;
          }
          _flags |= 0x4000000;
        }

        // Resistance refills by byte 51 intact or 52 wrecked; full again while wrecked repairs the
        // car at the centre at speed 256 with a 20-frame blink.
        if (_resistance_counter < _resistance) {
          if ((_flags & 0x4000000) == 0) { /* car intact */
            _resistance_counter += cGame._cars[cGame._carID * 65 + 51];
          } else {                            /* car flashing */
            _resistance_counter += cGame._cars[cGame._carID * 65 + 52];
          }
        } else {
          if ((_flags & 0x4000000) != 0) {
            _x = 0;
            _flash_car = 20;
            _flags &= ~0x4000000;
            _speed = 256;
            _turn_speed = 0;
            _data[0] = 0;
            _flags &= ~(0x180000);
          }
        }
        break;
      case 8:
      case 9:
        // Finish lines and other type 8 objects are removed once the camera car passes them.
        if (_z < cGame._cam_lock._z) {
          /* if not in front, then ... */
          cGame.removeInstance(this);
        }
        break;
      case 2:
        // Moves at its own speed plus two thirds of the player's, with halving depth and lateral
        // impulses. It is removed once more than 256 behind or beyond 2048 times the camera depth
        // ahead.
        _z += (_speed + ((cGame._cam_lock._speed * 2) / 3));

        if (_data[1] != 0) {
          _z += _data[1];
          _data[1] >>= 1;
          if (_data[1] == -1) {
            _data[1] = 0;
          }
        }

        if (_data[0] != 0) {
          _x += _data[0];
          _data[0] >>= 1;
          if (_data[0] == -1) {
            _data[0] = 0;
          }
        }

        if (_z < (cGame._cam_lock._z - 256) || _z > (cGame._cam_lock._z + (Stage._cam_depth << 11))) {
          cGame.removeInstance(this);
        }

        break;

      case 3:
        // The step is forced to -1 or less, so this object always moves toward the camera car; it
        // is removed by the same range test as type 2.
        _int1 = _speed + (cGame._cam_lock._speed / 2);
        if (_int1 > -1) {
          _int1 = -(1);
        }
        _z += _int1;

        if (_data[1] != 0) {
          _z += _data[1];
          _data[1] >>= 1;
          if (_data[1] == -(1)) {
            _data[1] = 0;
          }
        }

        if (_data[0] != 0) {
          _x += _data[0];
          _data[0] >>= 1;
          if (_data[0] == -1) {
            _data[0] = 0;
          }
        }

        if (_z < (cGame._cam_lock._z - 256) || _z > (cGame._cam_lock._z + (Stage._cam_depth << 11))) {
          cGame.removeInstance(this);
        }
        break;

      case 6:
        if (_data[1] != 0) {
          _z += _data[1];
          // Type 6 impulses decay by 1/16 per tick, and by 1 below 16.
          _data[1] -= Math.abs(_data[1]) < 16 ? (_data[1] > 0 ? 1 : -1) : _data[1] >> 4;
          if (_data[1] == -1) {
            _data[1] = 0;
          }
        }

        if (_data[0] != 0) {
          _x += _data[0];
          _data[0] -= Math.abs(_data[0]) < 16 ? (_data[0] > 0 ? 1 : -1) : _data[0] >> 4;
          if (_data[0] == -1) {
            _data[0] = 0;
          }
        }

        if (_z < (cGame._cam_lock._z - 256) || _z > (cGame._cam_lock._z + (Stage._cam_depth << 11))) {
          cGame.removeInstance(this);
        }
        break;

      case 10:
        // _turn_timer and _turn_speed are static, so the police body reacts to the player's
        // steering.
        _cop_timer++;

        // After 300 ticks the police body leaves, moving sideways by the side it faces; before
        // that it dodges inside a tunnel (states 50 and 51).
        if (_cop_state < 98) {
          if (_cop_timer <= 300) {
            if (Stage._inside_tunnel) {
              // Inside a tunnel, byte 3 of the 6-int record of the tunnel just entered picks the
              // dodge: below 50 rises toward the top, otherwise drops lower. This needs
              // _tunnel_start of at least 1.
              if (Stage._tunnels[(Stage._tunnel_start - 1) * 6 + 3] < 50) {
                _cop_state = 50;
              } else {
                _cop_state = 51;
              }
            }
          } else {
            /* time is up: leave */
            if (_current_anim == 0) {
              _offset_spdx = 2;
            } else {
              _offset_spdx = -2;
            }
            _cop_state = 98;
          }
        }

        switch (_cop_state) {
          case 0:
            setAnim(0);
            // Setup places the body 25900 ahead with a screen offset of x 128 and y 23.
            _flags = 1;
            _x = 128;
            _offset_y = 23;
            _z = cGame._cam_lock._z + 25600 + 300;
            _speed = cGame._cam_lock._speed;
            _offset_spdx = 2;
            _cop_timer = 0;
            _cop_counter1 = 0;
            _cop_state = 1;
            _allow_full_stop = true;
            _cop_turn_avg = 0;
            break;

          case 1:
            /* coming down towards the hero */
            _z = cGame._cam_lock._z + 25600 + 200;
            // _x follows 3/2 of the turn speed's change against its running average _cop_turn_avg,
            // then shrinks to 13/16. With no steering, 128 becomes 104, then 84.
            if (_turn_timer < 0) {
              _x += (_turn_speed - _cop_turn_avg) * 3 / 2;
            } else if (_turn_timer > 0) {
              _x += (_turn_speed - _cop_turn_avg) * 3 / 2;
            }
            _cop_turn_avg = (_cop_turn_avg + _turn_speed) / 2;
            _x *= 13;
            _x /= 16;
            if (_turn_speed > 0) {
              setAnim(0);
            } else if (_turn_speed < 0) {
              setAnim(1);
            }
            // The body descends 2 pixels a tick until it is within 60 of the player's screen y;
            // player vertical movement and boost lift it.
            _int2 = 118 + (Stage._cam_y - cGame._cam_lock._y >> 8) - Stage._cam_height;
            if (_int2 - _offset_y > 60) {
              _offset_y += 2;
            } else {
              _cop_state = 2;
            }
            if (cGame._cam_lock._vel_y < 0) {
              _offset_y--;
            }
            if (cGame._cam_lock._data[2] != 0) {
              _offset_y -= 5;
            }
            break;

          case 2:
            /* hovering over the hero */
            _z = cGame._cam_lock._z + 25600 + 200;
            // Hovering follows steering less than the descent does, and the gap to the target
            // decays by 13/16.
            if (_turn_timer < 0) {
              _x += (_turn_speed - _cop_turn_avg) / 2;
            } else if (_turn_timer > 0) {
              _x += (_turn_speed - _cop_turn_avg) / 2;
            }
            _cop_turn_avg = (_cop_turn_avg + _turn_speed) / 2;
            _x *= 13;
            _x /= 16;
            if (_turn_speed > 0) {
              setAnim(0);
            } else if (_turn_speed < 0) {
              setAnim(1);
            }
            // The vertical speed fades toward 0, follows the road slope and pulls toward 60 above
            // the player, held between 75 and 45 above.
            if (_offset_spdy > 0) {
              _offset_spdy--;
            } else if (_offset_spdy < 0) {
              _offset_spdy++;
            }
            _offset_spdy += (Stage._height_y[Stage._height_start + 1] - Stage._height_y[Stage._height_start]) / 32;
            _int2 = 118 + (Stage._cam_y - cGame._cam_lock._y >> 8) - Stage._cam_height;
            if (_offset_y > _int2 - 60) {
              _offset_spdy--;
            } else if (_offset_y < _int2 - 60) {
              _offset_spdy += 2;
            }
            if (cGame._cam_lock._vel_y < 0) {
              _offset_spdy--;
            }
            // A boost knocks the body 10 up, in a wider window of 80 to 45 above.
            if (cGame._cam_lock._data[2] != 0) {
              _offset_y -= 10;
              _offset_spdy = 0;
              if (_offset_y > _int2 - 45) {
                _offset_y = _int2 - 45;
              } else if (_offset_y < _int2 - 80) {
                _offset_y = _int2 - 80;
              }
            } else {
              _offset_y += _offset_spdy;
              if (_offset_y > _int2 - 45) {
                _offset_y = _int2 - 45;
                _offset_spdy = 0;
              } else if (_offset_y < _int2 - 75) {
                _offset_y = _int2 - 75;
                _offset_spdy = 0;
              }
            }
            // Lock needs the body within 67 above and |x| under 10; counts 1-4 green, 5-8 yellow,
            // 9-12 orange, 13-16 red, 17-26 white, and the 27th tick catches the player.
            if (_offset_y > _int2 - 67 && Math.abs(_x) < 10) {
              /* locked on the hero: line color shows the progress */
              _cop_counter1++;
              if (_cop_counter1 > 26) {
                if ((cGame._cam_lock._flags & 0x2000000) == 0) {
                  cGame._cam_lock._flags |= 0x2000000;
                }
                _cop_state = 98;
                if (_current_anim == 0) {
                  _offset_spdx = -2;
                } else {
                  _offset_spdx = 2;
                }
              } else if (_cop_counter1 > 16) {
                _cop_line_color = 0xFFFFFF;
              } else if (_cop_counter1 > 12) {
                _cop_line_color = 0xFF0000;
              } else if (_cop_counter1 > 8) {
                _cop_line_color = 0xFF7F00;
              } else if (_cop_counter1 > 4) {
                _cop_line_color = 0xFFFF00;
              } else {
                _cop_line_color = 0x00FF00;
              }
            } else {
              _cop_counter1 = 0;
            }
            break;

          case 50:
            // Dodging clears the lock and follows steering fully; leaving the tunnel returns to
            // descent.
            _cop_counter1 = 0;
            if (_turn_timer < 0) {
              _x += _turn_speed - _cop_turn_avg;
            } else if (_turn_timer > 0) {
              _x += _turn_speed - _cop_turn_avg;
            }
            _cop_turn_avg = (_cop_turn_avg + _turn_speed) / 2;
            _x *= 13;
            _x /= 16;
            if (_turn_speed > 0) {
              setAnim(0);
            } else if (_turn_speed < 0) {
              setAnim(1);
            }
            if (_offset_y > 23) {
              _offset_y -= 5;
            }
            _z = cGame._cam_lock._z + 25600 + 200;
            if (!Stage._inside_tunnel) {
              _cop_state = 1;
            }
            break;

          case 51:
            _cop_counter1 = 0;
            if (_turn_timer < 0) {
              _x += _turn_speed - _cop_turn_avg;
            } else if (_turn_timer > 0) {
              _x += _turn_speed - _cop_turn_avg;
            }
            _cop_turn_avg = (_cop_turn_avg + _turn_speed) / 2;
            _x *= 13;
            _x /= 16;
            if (_turn_speed > 0) {
              setAnim(0);
            } else if (_turn_speed < 0) {
              setAnim(1);
            }
            // Drops 5 a tick down to 30 above the player; leaving the tunnel returns to hovering.
            _offset_y += 5;
            _int2 = 118 + (Stage._cam_y - cGame._cam_lock._y >> 8) - Stage._cam_height;
            if (_offset_y > _int2 - 30) {
              _offset_y = _int2 - 30;
            }
            _z = cGame._cam_lock._z + 25600 + 200;
            if (!Stage._inside_tunnel) {
              _cop_state = 2;
            }
            break;

          case 98:
            /* fly away */
            _allow_full_stop = false;
            _cop_counter1 = 0;
            _z = cGame._cam_lock._z + 25600 + 200;
            // Leaving rises 3 a tick and drifts sideways until the screen offset reaches 23, then
            // is removed.
            if (_offset_y > 23) {
              _offset_y -= 3;
              _x += _offset_spdx;
            } else {
              _cop_state = 99;
            }
            break;

          case 99:
            /* death */
            cGame.removeInstance(this);
            cGame._copCar = null;
            _allow_full_stop = false;
            cGame._copCarFrequencies = 0;
            break;
        }
        break;

      case 12:
        // Moves at 80 percent of the player's speed, so the player overtakes it and it is removed
        // once behind.
        _z += cGame._cam_lock._speed * 80 / 100;
        if (_z < cGame._cam_lock._z) {
          cGame.removeInstance(this);
        }
        break;
      case 11:

        // Same drift as type 12, but kept until 256 behind the camera car.
        _z += cGame._cam_lock._speed * 80 / 100;
        if (_z < (cGame._cam_lock._z - 256)) {
          cGame.removeInstance(this);
        }
        break;

    }
  }



  // **************************************************************************
  // **************************************************************************
  void vibration() {
    // Picks one effect by priority, and tmpEffect equals the chosen flag bit: brake before the
    // finish, offroad, side hits 0x1800, smoke 0x400, 0x4000, boost, then an engine shake unless
    // caught.
    int tmpEffect = 0;

    if ((_flags & 0x10000) != 0 && cGame._pos_final == -1) {
      tmpEffect = 65536;
      if (_specialEffectOn == 0) {
      }
    } else if ((_flags & 0x100) != 0) {
      /* offroad */
      tmpEffect = 256;
      if (_specialEffectOn == 0) {
        cGame.playSound(2, 1, cGame._sound_volume, 2);
      }
      // _data[5] is a draw counter: offroad shakes by 2 on odd draws and throws dust every 8th, by
      // side.
      _int2 += ((_data[5] & 1) << 1);
      if ((_data[5] & 0x7) == 0) {
        _instance = new Instance(cGame._stack_sprites[33], 7, null, false);
        if (_x < 0) {
          _instance.setAnim(3);
        } else {
          _instance.setAnim(2);
        }
        _instance._x = _int1;
        _instance._y = _int2 - 16;
        _instance._z = -1;
        cGame.addFX(_instance);
      }
    } else if ((_flags & 0x1800) != 0) {
      tmpEffect = 6144;
      if (_specialEffectOn == 0) {
        cGame.playSound(0, 1, cGame._sound_volume, 6);
      }
      // Side hits shake x; 0x800 and 0x1000 each add a spark one pixel to their side, and 0x2000
      // picks the spark animation.
      _int1 += ((_data[5] & 1) << 1);

      if ((_flags & 0x800) != 0) {
        _instance = new Instance(cGame._stack_sprites[33], 7, null, false);
        if ((_flags & 0x2000) != 0) {
          _instance.setAnim(5);
        } else {
          _instance.setAnim(6);
        }
        _instance._x = _int1 + 1;
        _instance._y = _int2 - 8;
        _instance._z = 1; /* behind */
        cGame.addFX(_instance);
      }

      if ((_flags & 0x1000) != 0) {
        _instance = new Instance(cGame._stack_sprites[33], 7, null, false);
        if ((_flags & 0x2000) != 0) {
          _instance.setAnim(7);
        } else {
          _instance.setAnim(8);
        }
        _instance._x = _int1 - 1;
        _instance._y = _int2 - 8;
        _instance._z = 1;
        cGame.addFX(_instance);
      }
    } else if ((_flags & 0x400) != 0) {
      tmpEffect = 1024;
      if (_specialEffectOn == 0) {
      }

      /* smoke */
      if ((_flags & 0x80000) != 0) {
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!! SMOKE !!!!!!!!!!!!!!!!!!!!!!!!!!");
        _instance = new Instance(cGame._stack_sprites[33], 7, null, false);
        // Smoke animation 0 while a key in 0x904 is pressed, otherwise 1.
        if ((cGame._keyPressed & 0x904) != 0) {
          _instance.setAnim(0);
        } else {
          _instance.setAnim(1);
        }
        _instance._x = _int1;
        _instance._y = _int2 - 16;
        _instance._z = -1;
        cGame.addFX(_instance);
      }
    } else if ((_flags & 0x4000) != 0) {
      tmpEffect = 16384;
      if (_specialEffectOn == 0) {
      }
    } else if ((_flags & 0x200) != 0) {
      /* boost */
      tmpEffect = 512;
      if (_specialEffectOn == 0) {
        cGame.playSound(4, 1, cGame._sound_volume, 4);
      }
      // Boost trails are added every other draw.
      if ((_data[5] & 0x1) == 0) {
        _instance = new Instance(cGame._stack_sprites[33], 7, null, false);
        _instance.setAnim(9);
        _instance._x = _int1;
        _instance._y = _int2 - 16;
        _instance._z = -1;
        cGame.addFX(_instance);
      }
    } else if ((_flags & 0x2000000) == 0) {
      /* engine shake, faster at low speed */
      _int3 = (_max_speed - _speed) / 8191;
      if (_int3 < 2) {
        _int3 = 2;
      }
      if ((_data[5] % _int3) == 0) {
        _int2++;
      }
    }
    _data[5]++;
    // Clears effect flags 0x100 to 0x4000, so each lasts one draw unless update sets it again.
    _flags &= ~0x7f00;

    // Recorded so the next call can tell if an effect was already running.
    _specialEffectOn = tmpEffect;
  }
}

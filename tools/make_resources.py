#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, from the project's root:
    python3 tools/make_resources.py
Art is a blank placeholder (black backgrounds, a white one for the skill screen, transparent sprite pieces)
and music is silent; the animation sets, their hit boxes and the fighters' scripts are the real data the game runs on.
Not written: /_bb, the publisher's protected splash blob."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- placeholder art and silent music ---------------------------------------------------------

def png(w, h, opaque, rgb=b'\0\0\0'):
    pixel = rgb + (b'\xff' if opaque else b'\0')
    raw = b''.join(b'\0' + pixel * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def silent_midi():
    # one track: a tempo, then the end of the track one bar (384 ticks) later
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def pak(entries):
    """GameCanvas.loadPak: u16 LE count of offsets, u32 LE offsets relative to the data (one more than the entries)."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return (struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries))


def bank(sizes):
    """SpriteBank: the pieces side by side on one transparent sheet."""
    out, x = bytes([len(sizes)]), 0
    for w, h in sizes:
        out += struct.pack('>BBBhh', w, h, 0, x, 0)
        x += w
    sheet = png(x, max(h for _, h in sizes), False)
    return out + bytes([1]) + struct.pack('>i', len(sheet)) + sheet


# ---- animation sets (GameCanvas.readAnimation) ------------------------------------------------
# A frame is (piece, boxes); its piece is drawn centred on the sprite (fighters: standing on it).
# The 12 box bytes of a frame are three boxes x, y, w, h relative to the sprite's position:
# boundsA = the attack box, boundsB = the body (hurt) box, boundsC = the second hurt box.
# An animation is a list of (frame, duration); one that the code waits for ends with duration 0.

NO_BOX = (0, 0, 0, 0)
BODY = (-10, -56, 20, 56)


def anim_set(sid, pieces, frames, anims, feet=False):
    out = bytes([sid]) + struct.pack('>H', len(pieces)) + bytes(5 * len(pieces))
    out += bytes([len(frames)]) + bytes([1] * len(frames))
    for piece, _ in frames:
        w, h = pieces[piece]
        out += struct.pack('>BbbB', piece, -h if feet else -(h // 2), -(w // 2), 0)
    for _, boxes in frames:
        out += struct.pack('>12b', *[v for box in boxes for v in box])
    out += bytes([len(anims)]) + bytes(len(a) for a in anims)
    out += bytes(f for a in anims for f, _ in a) + bytes(d for a in anims for _, d in a)
    return out + bytes(2 * sum(len(a) for a in anims))


def ui_set(sid, size, frame_count, anims):
    return anim_set(sid, [size] * frame_count, [(i, (NO_BOX,) * 3) for i in range(frame_count)], anims)


def loop(frame):
    return [(frame, 5)]


def once(frame, time):
    return [(frame, time), (frame, 0)]


FIGHTER_FRAMES = [
    (0, (NO_BOX, BODY, NO_BOX)),                   # 0 body
    (0, ((4, -46, 32, 16), BODY, NO_BOX)),         # 1 light attack
    (0, (NO_BOX, (-24, -12, 48, 12), NO_BOX)),     # 2 lying
    (0, ((4, -56, 40, 36), BODY, NO_BOX)),         # 3 heavy attack, super
    (0, ((0, -50, 26, 30), BODY, NO_BOX)),         # 4 rush
]
STAND, WALK, JUMP, DASH, GUARD, HIT, FALL, LIE, GETUP, WIN, INTRO, LIGHT, HEAVY, RUSH, CAST, SUPER = range(16)
FIGHTER_ANIMS = [
    [(0, 10)], loop(0), loop(0), loop(0), loop(0), loop(0), loop(0), [(2, 10)], loop(0), [(0, 10)], [(0, 10)],
    [(0, 3), (1, 4), (0, 6), (0, 0)],              # LIGHT
    [(0, 5), (3, 5), (0, 8), (0, 0)],              # HEAVY
    [(4, 6)],                                      # RUSH
    once(0, 20),                                   # CAST
    [(0, 4), (3, 20), (0, 0)],                     # SUPER
]
# set 13, the effects: sparks that finish, projectiles that fly until they hit or leave the screen
EFFECT_FRAMES = [
    (0, (NO_BOX,) * 3),                                            # 0 spark
    (1, ((-12, -60, 24, 60), (-12, -60, 24, 60), NO_BOX)),         # 1 rising dragon
    (2, ((-8, -4, 16, 8), (-8, -4, 16, 8), NO_BOX)),               # 2 dart
    (3, ((-10, -10, 20, 20), (-10, -10, 20, 20), NO_BOX)),         # 3 energy ball
]
HIT_SPARK, GUARD_SPARK, SMALL_SPARK, SUPER_FLASH, DRAGON, DART, BURST, BALL = range(8)
EFFECT_ANIMS = [[(0, 3), (0, 3), (0, 0)], [(0, 3), (0, 0)], [(0, 2), (0, 0)], [(0, 10), (0, 0)],
                loop(1), loop(2), [(0, 4), (0, 0)], loop(3)]
FIGHTERS = [  # file name, animation set, group (which state numbers Fighter.update starts for 7, 9 and 0)
    ('GuanYu', 7, 'A'), ('DiaoChan', 8, 'B'), ('SunShangXiang', 9, 'B'),
    ('XiaoQiao', 10, 'A'), ('ZhuGeLiang', 11, 'A'), ('DongZhuo', 12, 'C')]


def animations():
    sets = [
        anim_set(0, [(120, 60)], [(0, (NO_BOX,) * 3)], [[(0, 10)], once(0, 6)]),               # logo
        ui_set(1, (80, 20), 14, [loop(11), loop(9), loop(12), loop(13)]),                      # main menu: items 0-8, 10
        ui_set(2, (10, 10), 4, [loop(i) for i in range(4)]),                                   # arrows
        ui_set(3, (20, 16), 19, [once(10 + i, 15) for i in range(8)] + [[]] * 10 + [loop(18)]),  # text: digits 0-9
        ui_set(4, (36, 36), 30, [loop(26 + i) for i in range(4)]),                             # select
        ui_set(5, (36, 36), 27, [loop(0)]),                                                    # interface
        ui_set(6, (36, 36), 24, [loop(i) for i in range(4)]),                                  # teach
    ]
    sets += [anim_set(sid, [(40, 60)], FIGHTER_FRAMES, FIGHTER_ANIMS, True) for _, sid, _ in FIGHTERS]
    sets.append(anim_set(13, [(16, 16), (24, 60), (16, 8), (20, 20)], EFFECT_FRAMES, EFFECT_ANIMS))
    return b''.join(sets) + bytes([255])


# ---- fighters' scripts (DataLoader, Fighter) --------------------------------------------------
# An expression is Fighter.evaluateExpression's code: (kind, value) pairs in postfix order.
# Every script number is stored shifted left by 2 (Fighter.shiftBits); 1 unshifted means "not set".

def C(n):
    return [0, n * 4]


RAW1 = [0, 1]


def V(var_id, opponent=False):
    return [7 if opponent else 1, var_id]


def F(fn, *args):
    return [2, fn] + list(args)


def var(n):
    return F(11, 8, n * 4)


def fresh(key):   # newly pressed
    return F(12, 8, key * 4)


def held(key):
    return F(13, 8, key * 4)


def double_tap(key):
    return F(15, 8, key * 4)


def op(code):
    return lambda a, b: a + b + [4, code]


AND, OR, EQ, NE, LT, LE, GT, GE, ADD = (op(i) for i in range(9))
TIME, LIFE, POWER, PHASE, VELY, OFFSET_Y, P2_DIST, CAN_ACT, HIT_OVER, FACING, MOVE_HIT = (
    V(42), V(16), V(31), V(36), V(45), V(30), V(25), V(12), V(10), V(48), V(20))
S, CR, A, L = (C(0), C(1), C(2), C(3))            # pose: stand, crouch, air, lying
ATTACK, IDLE, GETHIT = (C(2), C(4), C(5))         # move type


def press(key):   # the player presses the key; the computer (vars[9] > 0) holds it for a frame
    return OR(fresh(key), AND(GT(var(9), C(0)), held(key)))


def toward(read, forward):
    right, left = (6, 4) if forward else (4, 6)
    return OR(AND(GT(FACING, C(0)), read(right)), AND(LT(FACING, C(0)), read(left)))


FWD, BACK = toward(held, True), toward(held, False)


def ctrl(kind, triggers, *args, persistent=0):
    """A controller: trigger rows (group, expression), group 0 = all must hold; arguments after
    persistent and ignorehitpause."""
    return kind, triggers, [C(persistent), C(0)] + [a if isinstance(a, list) else C(a) for a in args]


def change(state, *triggers):
    return ctrl(4, [(1, t) for t in triggers] if triggers else [(1, C(1))], state)


def at(t):
    return EQ(TIME, C(t))


def after(t):
    return GE(TIME, C(t))


def statedef(pose, move, anim, control, vel=(0, 0), power=0, face=0):
    vx, vy = (C(v) if v is not None else RAW1 for v in vel)
    return [C(0), C(0), pose, move, C(anim), C(control), C(0), vx, vy, C(power), C(face)]


def hit_attrs(damage, pause=5, shake=6, hittime=10, push=-3, fall=0, power=40, spark=HIT_SPARK):
    a = [0] * 81
    a[0] = a[2] = a[3] = 1                      # hits air, standing, crouching
    a[5] = a[6] = a[7] = 1                      # guarded standing, crouching, in the air
    a[11], a[12], a[57] = damage, 1, damage     # damage, guard damage
    a[13] = a[15] = pause                       # attacker's hit pause (on hit, on guard)
    a[14] = a[16] = shake                       # opponent's shake (on hit, on guard)
    a[17], a[18], a[19], a[20] = spark, GUARD_SPARK, -8, -40
    a[26] = a[27] = a[28] = hittime             # ground, guard and air hit time
    a[32], a[34], a[35], a[36] = push, push, -3, -6  # ground, guard, air velocity
    a[41], a[42], a[43], a[48], a[49] = 176, 220, 1, -1, -1
    a[52] = a[58] = fall
    a[66] = a[67] = a[68] = 1                   # may KO
    a[69], a[70], a[71], a[72], a[73] = 1, power, power // 4, power // 2, power // 4
    return [C(v) for v in a]


HIT_ATTR = [[0, 0], [0, 200], [0, 200], [0, 200]]  # stand attack, normal class (200)


def hitdef(trigger, attrs):
    return ctrl(15, [(1, trigger)], *(HIT_ATTR + attrs))


def projectile(trigger, anim, vx, vy, ox, oy, attrs):
    v = [1, anim, -1, -1, -1, 0, 0, 1, -1, vx, vy, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, ox, oy, 0, 0, 0, 0]
    return ctrl(35, [(1, trigger)], *(v + HIT_ATTR + attrs))


def vel_set(trigger, vx, vy):
    return ctrl(56, [(1, trigger)], vx if vx is not None else RAW1, vy if vy is not None else RAW1)


def land(*then):
    return [ctrl(4, [(1, AND(GE(OFFSET_Y, C(0)), GT(VELY, C(0)))), (0, t)], s) for s, t in then]


GRAVITY = ctrl(54, [(1, C(1))], 0, 1)
TURN = ctrl(50, [(1, LT(P2_DIST, C(0)))])
SKILLS = {0: 6000, 1: 6010, 2: 6020, 3: 6030, 4: 6040, 6: 6060, 7: 6070}  # vars[45] on *, vars[46] on #
SKILL_POWER = 500  # "some learned skills use up power": the dragon, the heal and the dart


def commands():
    """What a fighter in control does from standing or walking."""
    skills = [ctrl(4, [(1, AND(press(10), EQ(var(45), C(s)))), (2, AND(press(11), EQ(var(46), C(s))))]
                   + ([(0, GE(POWER, C(SKILL_POWER)))] if s in (0, 2, 7) else []), state) for s, state in SKILLS.items()]
    return [TURN, change(180, AND(EQ(PHASE, C(3)), GT(LIFE, V(16, True))))] + skills + [
        change(100, toward(double_tap, True)), change(105, toward(double_tap, False)),
        change(41, press(1)), change(42, press(2)), change(43, press(3)),
        change(1000, press(5)), change(2000, press(8))]


def guard_hit(pose):
    return (statedef(pose, IDLE, GUARD, 0), [change(5020, LE(LIFE, C(0))), ctrl(20, [(1, GT(CAN_ACT, C(0)))], 1, 0),
                                             change(130, GT(HIT_OVER, C(0)))])


def jump(vx):
    return (statedef(A, IDLE, JUMP, 0, (vx, -9)), [GRAVITY] + land((52, C(1))))


COMMON = {
    0: (statedef(S, IDLE, STAND, 1, face=1), commands() + [change(20, OR(FWD, BACK))]),
    20: (statedef(S, IDLE, WALK, 1, (None, None)),
         commands() + [vel_set(FWD, C(3), None), vel_set(BACK, C(-3), None), change(0, EQ(OR(FWD, BACK), C(0)))]),
    41: jump(3), 42: jump(0), 43: jump(-3),
    52: (statedef(S, IDLE, STAND, 0), [ctrl(32, [(1, at(0))], RAW1, 0), change(0, after(3))]),
    100: (statedef(S, IDLE, DASH, 0, (6, 0)), [change(0, after(10))]),
    105: (statedef(S, IDLE, DASH, 0, (-6, 0)), [change(0, after(8))]),
    130: (statedef(S, IDLE, GUARD, 0),  # until the opponent neither attacks nor has a projectile out
          [change(0, AND(NE(V(23, True), ATTACK), EQ(V(24, True), C(0))))]),
    150: guard_hit(S), 151: guard_hit(CR), 152: guard_hit(A),
    180: (statedef(S, IDLE, WIN, 0), []),
    190: (statedef(S, IDLE, INTRO, 0), []),
    5000: (statedef(S, GETHIT, HIT, 0), [change(5020, LE(LIFE, C(0))), ctrl(20, [(1, GT(CAN_ACT, C(0)))], 1, 0),
                                         change(0, GT(HIT_OVER, C(0)))]),
    5010: (statedef(CR, GETHIT, HIT, 0), [change(5020, LE(LIFE, C(0))), ctrl(20, [(1, GT(CAN_ACT, C(0)))], 1, 0),
                                          change(0, GT(HIT_OVER, C(0)))]),
    5020: (statedef(A, GETHIT, FALL, 0), [ctrl(20, [(1, GT(CAN_ACT, C(0)))], 1, 1, persistent=1),
                                          ctrl(54, [(1, GT(CAN_ACT, C(0)))], 0, 1)]
           + land((5150, LE(LIFE, C(0))), (5110, C(1)))),
    5110: (statedef(L, IDLE, GETUP, 0), [ctrl(32, [(1, at(0))], RAW1, 0), change(0, after(15))]),
    5150: (statedef(L, IDLE, LIE, 0), [ctrl(32, [(1, at(0))], RAW1, 0)]),
    # the learned skills (GameCanvas.updateStoryLearn)
    6000: (statedef(S, ATTACK, CAST, 0, power=-SKILL_POWER), [projectile(at(5), DRAGON, 4, -1, 24, 0, hit_attrs(10, fall=1)),
                                          change(0, after(20))]),
    6010: (statedef(S, ATTACK, HEAVY, 0), [hitdef(at(0), hit_attrs(12, 6, 8, 14, -5, power=60)), change(0, after(18))]),
    6020: (statedef(S, IDLE, CAST, 0, power=-SKILL_POWER), [ctrl(21, [(1, C(1))], 8, 0, 1, persistent=1), change(0, after(20))]),
    6030: (statedef(S, ATTACK, SUPER, 0), [hitdef(at(0), hit_attrs(10, 8, 8, 14, -4, fall=1)), change(0, after(24))]),
    6040: (statedef(S, IDLE, DASH, 0), [ctrl(30, [(1, C(1))], ADD(P2_DIST, C(24)), 0, persistent=1),
                                        ctrl(50, [(1, C(1))], persistent=1), change(0, after(8))]),
    6060: (statedef(S, IDLE, CAST, 0), [ctrl(46, [(1, C(1))], -500, 0, persistent=1), change(0, after(20))]),
    6070: (statedef(S, ATTACK, CAST, 0, power=-SKILL_POWER), [projectile(at(5), DART, 6, 0, 20, -40, hit_attrs(4, shake=30)),
                                          change(0, after(20))]),
}


def own_states(group):
    rush, proj, super_ = {'A': (3100, 7100, 4100), 'B': (3100, 4100, 4200), 'C': (4200, 4100, 4300)}[group]
    light = [(1000, 1010, 4, -3), (1010, 1020, 4, -3), (1020, None, 5, -5)]
    states = {}
    for state, chain, damage, push in light:
        states[state] = (statedef(S, ATTACK, LIGHT, 0), [hitdef(at(0), hit_attrs(damage, 4, 6, 10, push))]
                         + ([change(chain, AND(after(5), press(5)))] if chain else []) + [change(0, after(13))])
    states[2000] = (statedef(S, ATTACK, HEAVY, 0), [hitdef(at(0), hit_attrs(8, 6, 8, 14, -5, power=70)),
                                                    change(0, after(18))])
    states[rush] = (statedef(S, ATTACK, RUSH, 0, (5, 0)), [hitdef(at(0), hit_attrs(10, 6, 8, 14, -4, 1, 100)),
                                                           vel_set(GT(MOVE_HIT, C(0)), C(0), None), change(0, after(12))])
    states[proj] = (statedef(S, ATTACK, CAST, 0), [projectile(at(6), BALL, 5, 0, 24, -40, hit_attrs(8, power=80)),
                                                   change(0, after(22))])
    states[super_] = (statedef(S, ATTACK, SUPER, 0), [
        change(0, AND(at(0), LT(POWER, C(1000)))),                          # a super needs 1000 power
        ctrl(41, [(1, at(0))], SUPER_FLASH, 20, 0, 0, -40, 0, -1000, 0),  # super pause, costs the power
        hitdef(at(0), hit_attrs(25, 10, 12, 20, -4, 1, 0)),
        vel_set(at(4), C(6), None), vel_set(at(16), C(0), None), change(0, after(24))])
    return states


def tables(states):
    """defIndex rows {state, statedef entry, count, (entry, controller kind)...}; trigger and data entries."""
    triggers, data, rows = [], [], []

    def entry(trigger_rows, args):
        if len(triggers) == 58:  # Fighter.executeState keeps no persistence for entry 58: leave it unused
            triggers.append([[1] + C(0)])
            data.append([C(0), C(0)])
        triggers.append([[group] + expr for group, expr in trigger_rows])
        data.append(args)
        return len(triggers) - 1
    for state, (sd, controllers) in sorted(states.items()):
        row = [state, entry([(1, C(1))], sd), len(controllers)]
        for kind, trigger_rows, args in controllers:
            row += [entry(trigger_rows, args), kind]
        rows.append(row)
    return rows, triggers, data


def shorts(rows):
    return struct.pack('>H', len(rows)) + b''.join(struct.pack('>H%dh' % len(r), len(r), *r) for r in rows)


def write_scripts(prefix, states, constants=None):
    rows, triggers, data = tables(states)
    write(prefix + 'defIndex.bin', shorts(rows))
    write(prefix + 'trigger.bin', struct.pack('>H', len(triggers)) + b''.join(shorts(t) for t in triggers))
    write(prefix + 'data.bin', struct.pack('>H', len(data)) + b''.join(shorts(d) for d in data))
    if constants:  # life 100, front and back widths standing and in the air, body height
        write(prefix + 'const.bin', struct.pack('>H%di' % len(constants), len(constants), *[c * 4 for c in constants]))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in ('Splash', 'menubg', 'help', 'select', 'changjing_0', 'changjing_1', 'changjing_2', 'end_1'):
        write(name, png(176, 220, True))
    write('teachbg', png(176, 220, True, b'\xff\xff\xff'))   # white: the skill screen's texts are black
    write('Load', png(176, 16, True))
    write('BGM.pak', pak([silent_midi()] * 8))
    write('SFX.pak', pak([silent_midi()] * 11))
    for name, size, count in (('BJAlogo', (120, 60), 1), ('mainmenu', (80, 20), 14), ('arrow', (10, 10), 4),
                              ('wenzi', (20, 16), 19), ('selectplayer_0', (36, 36), 30), ('interface', (36, 36), 27),
                              ('teach', (36, 36), 24)):
        write(name, bank([size] * count))
    write('effect', bank([(16, 16), (24, 60), (16, 8), (20, 20)]))
    write('anim.bin', animations())
    write_scripts('SanGuoCommon', COMMON)
    for name, _, group in FIGHTERS:
        write(name, bank([(40, 60)]))
        write_scripts(name, own_states(group), [100, 0, 0, 12, 12, 12, 12, 50])


if __name__ == '__main__':
    main()

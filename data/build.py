#!/usr/bin/env python3
"""Builds src/main/resources/menu.bin (the table that MenuScreen reads) and levels.bin (the play
stand-in's cells) from menu.txt beside this script. Run: python3 data/build.py"""
import os
import re
import struct

here = os.path.dirname(os.path.abspath(__file__))
lines = [l.split('  #')[0].rstrip() for l in open(os.path.join(here, 'menu.txt'), encoding='latin-1')]
lines = [l for l in lines if l and not l.startswith('#')]

texts = {int(l.split(None, 2)[1]): l.split(None, 2)[2] for l in lines if l.startswith('text ')}
texts.setdefault(max(int(n) for n in re.findall(r'#(\d+)', ' '.join(lines))), '')  # the highest text named
first_free = max(texts) + 1


def text_no(t):
    """'#N' is text N, '-' none (255), anything else a text numbered after the fixed ones."""
    if t.startswith('#'):
        return int(t[1:])
    if t == '-':
        return 255
    for n, s in texts.items():
        if s == t and n >= first_free:
            return n
    texts[max(texts) + 1] = t
    return max(texts)


groups, layouts, screens, levels = {}, {}, {}, []
for l in lines:
    w = l.split()
    if w[0] == 'group':
        groups[int(w[1])] = [text_no(t) for t in l.split(None, 2)[2].split('|')]
    elif w[0] == 'layout':
        layout = layouts[int(w[1])] = [bytes(int(v) for v in w[2:5]) + b'\0', []]
    elif w[0] == 'cell':
        fill = -1 if w[1] == '-' else int(w[1], 16)
        layout[1].append(struct.pack('<iii', fill, int(w[2], 16), int(w[3], 16)) + bytes(int(v) for v in w[4:10]))
    elif w[0] == 'screen':
        screen = screens[int(w[1])] = {'head': [int(w[2]), int(w[3])], 'cells': [0] * 4,
                                       'left': b'\xff' * 4, 'right': b'\xff' * 4, 'entries': b'', 'rows': b''}
    elif w[0] in ('left', 'right', 'row', 'entry'):
        v = l.split(None, 4 if w[0] != 'entry' else 5)
        if w[0] == 'entry':
            screen['cells'][int(v.pop(1))] += 1
        rec = bytes([text_no(v[4])] + [int(x) & 0xFF for x in v[1:4]])
        if w[0] in ('left', 'right'):
            screen[w[0]] = rec
        else:
            screen[w[0] + 's' if w[0] == 'row' else 'entries'] += rec
    elif w[0] == 'level':
        cell = {'.': 0, 'G': 8192, 'g': 131072, 'M': 32768, 'Z': 16384}
        levels.append(struct.pack('>16i', *[cell[c] for c in w[1:]]))

data = bytearray(4 + 4 * 8)
struct.pack_into('<i', data, 0, 4)


def section(slot, key, recs):
    """A table of offsets to the records, at the key's place in the header; equal records are
    written once."""
    base = len(data)
    struct.pack_into('<ii', data, 4 + slot * 8, key, base)
    data.extend(struct.pack('<i', len(recs)) + bytes(4 * len(recs)))
    seen, offsets = {}, []
    for i, r in enumerate(recs):
        if r not in seen:
            seen[r] = len(data)
            data.extend(r)
        struct.pack_into('<i', data, base + 4 + 4 * i, seen[r])
        offsets.append(seen[r])
    return offsets


def text_rec(s):
    b = s.encode('latin-1')
    return struct.pack('<H', len(b)) + b


text_at = section(0, 0, [text_rec(texts.get(n, '')) for n in range(max(texts) + 1)])
section(1, 1, [struct.pack('<i', len(groups[g])) + b''.join(struct.pack('<i', text_at[t]) for t in groups[g])
               for g in range(max(groups) + 1)])
section(2, 2, [bytes(18) if n not in screens else
               bytes([len(s['entries']) // 4, len(s['rows']) // 4] + s['head'] + [0, 0] + s['cells'])
               + s['left'] + s['right'] + s['entries'] + s['rows']
               for n in range(max(screens) + 1) for s in [screens.get(n)]])
section(3, 4, [struct.pack('<i', len(layouts[n][1])) + layouts[n][0] + b''.join(layouts[n][1])
               for n in range(max(layouts) + 1)])
assert len(data) <= 6072, len(data)
assert max(texts) < 255
out = os.path.join(here, '..', 'src', 'main', 'resources')
open(os.path.join(out, 'menu.bin'), 'wb').write(data)
if levels:
    open(os.path.join(out, 'levels.bin'), 'wb').write(b''.join(levels))
print('menu.bin', len(data), 'bytes,', max(texts) + 1, 'texts')
